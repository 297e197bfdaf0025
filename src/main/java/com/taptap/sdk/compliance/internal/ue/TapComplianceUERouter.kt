/*
 * Turns a JSON request from Unreal Engine into one call on TapComplianceUEBridge and returns a
 * JSON string. route decodes the request into RouteRequest, finds the RouteMethod whose name
 * matches, and checks the flags on that entry: whether it needs an Activity, needs params, or
 * needs a callback because it is async. It then dispatches through a when over the entries. The
 * bridge's string is returned as it is, and every rejection or thrown exception becomes a
 * {"success":false,"message":...} response. nativeOnComplianceEvent is implemented in native code.
 */
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Compliance SDK 的 UE 路由分发器
 * 根据方法名字符串分发到 TapComplianceUEBridge 的对应方法
 * 供 Unreal Engine 通过 JNI 调用
 */
object TapComplianceUERouter {
    private const val TAG = "TapComplianceUERouter"

    /**
     * 路由方法枚举
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false  // 标记需要异步返回的方法
    ) {
        /**
         * The flags default to false, so this entry needs only its name. route checks the flags
         * before dispatch, and that check is what keeps the `!!` in the matching branch from
         * throwing. An entry flagged wrongly would fail there and come back as a "Route error"
         * response.
         */
        REGISTER_COMPLIANCE_CALLBACK("registerComplianceCallback"),
        UNREGISTER_COMPLIANCE_CALLBACK("unregisterComplianceCallback"),
        SET_SHOW_SWITCH_ACCOUNT("setShowSwitchAccount", requiresParams = true),
        SET_USE_AGE_RANGE("setUseAgeRange", requiresParams = true),
        STARTUP("startup", requiresActivity = true, requiresParams = true),
        EXIT("exit"),
        /**
         * This entry sets all three flags. The outcome goes through the callback, and the string
         * returned right away is whatever the bridge method returns.
         */
        CHECK_PAYMENT_LIMIT("checkPaymentLimit", requiresActivity = true, requiresParams = true, isAsync = true),
        SUBMIT_PAYMENT("submitPayment", requiresParams = true, isAsync = true),
        GET_AGE_RANGE("getAgeRange"),
        GET_USER_REMAIN_TIME("getUserRemainTime"),
        GET_CURRENT_ACCESS_TOKEN("getCurrentAccessToken");

        companion object {
            fun fromString(methodName: String): RouteMethod? {
                // The match is exact and case-sensitive, and an unmatched name gives null. For
                // example, "Startup" yields null, and route answers "Unknown method: Startup".
                return entries.find { it.methodName == methodName }
            }
        }
    }

    /**
     * 请求封装数据类
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String? = null
    )

    /**
     * JNI 回调到 UE
     */
    @JvmStatic
    external fun nativeOnComplianceEvent(code: Int, extraJson: String?)

    /**
     * 主路由方法 - 根据请求JSON分发到对应的 Bridge 方法
     *
     * @param activity Activity 上下文（可为 null）
     * @param requestJson 请求JSON，格式：{"method": "methodName", "params": "paramsJson"}
     * @param callback 回调接口（用于异步操作）
     * @return 响应JSON字符串
     */
    @JvmStatic
    fun route(activity: Activity?, requestJson: String, callback: EngineBridgeCallback?): String {
        /**
         * Any exception from decoding, logging or a bridge call is caught below and returned as an
         * error string, so it never leaves this method.
         */
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapComplianceUERouter.route START")
            TapLogger.logi(TAG, "RequestJson: $requestJson")
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName}")

            // 1. 解析请求
            val request = TapJson.decodeFromString<RouteRequest>(requestJson)
            // A null decode result is rejected here. A decode that throws is handled by the catch
            // block instead.
            if (request == null) {
                return createErrorResponse("Failed to parse route request")
            }

            val methodName = request.method
            val params = request.params

            // Params are cut to their first 200 characters in the log. The full string is still
            // passed on.
            TapLogger.logi(TAG, "Method: $methodName, Params: ${params?.take(200)}")

            // 2. 查找方法
            val method = RouteMethod.fromString(methodName)
            if (method == null) {
                return createErrorResponse("Unknown method: $methodName")
            }

            // 3. 验证必需参数
            if (method.requiresActivity && activity == null) {
                return createErrorResponse("Activity is required for ${method.methodName}")
            }

            // An empty string counts as missing, so `"params": ""` is rejected just like an absent
            // field.
            if (method.requiresParams && params.isNullOrEmpty()) {
                return createErrorResponse("Params is required for ${method.methodName}")
            }

            // 4. 异步方法必须提供 callback，否则直接返回错误
            if (method.isAsync && callback == null) {
                // The checks run in this order: activity, then params, then callback. Only the
                // first one that fails is reported.
                return createErrorResponse("Callback is required for async method: ${method.methodName}")
            }

            // 5. 分发到对应方法
            val result = when (method) {
                RouteMethod.REGISTER_COMPLIANCE_CALLBACK -> {
                    TapComplianceUEBridge.registerComplianceCallback()
                }

                RouteMethod.UNREGISTER_COMPLIANCE_CALLBACK -> {
                    TapComplianceUEBridge.unregisterComplianceCallback()
                }

                RouteMethod.SET_SHOW_SWITCH_ACCOUNT -> {
                    TapComplianceUEBridge.setShowSwitchAccount(params!!)
                }

                RouteMethod.SET_USE_AGE_RANGE -> {
                    TapComplianceUEBridge.setUseAgeRange(params!!)
                }

                RouteMethod.STARTUP -> {
                    TapComplianceUEBridge.startup(activity!!, params!!)
                }

                RouteMethod.EXIT -> {
                    TapComplianceUEBridge.exit()
                }

                RouteMethod.CHECK_PAYMENT_LIMIT -> {
                    TapComplianceUEBridge.checkPaymentLimit(activity!!, params!!, callback!!)
                }

                RouteMethod.SUBMIT_PAYMENT -> {
                    TapComplianceUEBridge.submitPayment(params!!, callback!!)
                }

                RouteMethod.GET_AGE_RANGE -> {
                    TapComplianceUEBridge.getAgeRange()
                }

                RouteMethod.GET_USER_REMAIN_TIME -> {
                    TapComplianceUEBridge.getUserRemainTime()
                }

                RouteMethod.GET_CURRENT_ACCESS_TOKEN -> {
                    TapComplianceUEBridge.getCurrentAccessToken()
                }
            }

            // 访问令牌不写入日志
            val loggedResult = if (method == RouteMethod.GET_CURRENT_ACCESS_TOKEN) "<redacted>" else result
            // Only the access-token result is replaced before logging. Every other bridge result
            // is written to the log in full.
            TapLogger.logi(TAG, "Route success: ${method.methodName}, result: $loggedResult")
            TapLogger.logi(TAG, "========================================")

            // 6. 返回结果
            result
        } catch (e: Exception) {
            // If the exception has no message, the text reads "Route error: null".
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            TapLogger.logi(TAG, "========================================")
            createErrorResponse("Route error: ${e.message}")
        }
    }

    /**
     * 创建成功响应
     */
    private fun createSuccessResponse(): String {
        // Returns a fixed JSON literal with no message field.
        return """{"success":true}"""
    }

    /**
     * 创建错误响应
     */
    private fun createErrorResponse(message: String): String {
        // The message is written as a JSON string, with quotes, backslashes and control characters
        // escaped. For example, `Unknown method: a"b` becomes
        // `{"success":false,"message":"Unknown method: a\"b"}`.
        return """{"success":false,"message":${JsonPrimitive(message)}}"""
    }

}
