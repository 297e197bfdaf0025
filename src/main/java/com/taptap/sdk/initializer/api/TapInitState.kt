package com.taptap.sdk.initializer.api

/**
 * TapTap SDK 初始化状态
 *
 * 代表 TapTapSDK 初始化状态的密闭类
 * 该密闭类用于表示初始化的不同阶段：
 *
 * - Idle：SDK 初始化开始前的初始状态
 * - InProgress：SDK 初始化正在进行中
 * - Success：SDK 初始化成功
 * - Failed：SDK 初始化失败，包含错误代码和错误信息
 */
sealed class TapInitState {
    /**
     * 初始化状态：已就绪（未初始化）。
     * 这是初始化前的状态。
     */
    object Idle : TapInitState()

    /**
     * Initialization state: in progress, between Idle and the concluding Success or Failed; being
     * an object, it carries no data.
     */
    object InProgress : TapInitState()

    /**
     * 初始化状态：成功。
     * 这是一个“结论”状态，不需要 message。
     */
    object Success : TapInitState()

    /**
     * 初始化状态：失败。
     *
     * @param errorCode 错误码
     * @param errorMsg 错误描述/调试信息
     */
    data class Failed(val errorCode: Int, val errorMsg: String) : TapInitState()
}
