/*
 * Routes string-encoded requests from an engine bridge to login operations and always answers with
 * a JSON string. route decodes the request into RouteRequest (a method name plus an optional
 * params string) and looks up the RouteMethod with exactly that name. It then checks that method's
 * activity, params and callback flags and calls the matching TapLoginUEBridge function. A failed
 * decode, unknown name, unmet requirement or thrown Exception is turned into an error response
 * instead of propagating to the caller. Only loginWithScopes receives the callback; the other two
 * methods ignore it.
 */
package com.taptap.sdk.login.internal.ue

import android.app.Activity
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/**
 * Login UE 路由器
 * 
 * 接收UE传来的方法名和参数，根据不同方法调用相应接口
 * 支持同步返回和异步回调
 * 
 * 支持的方法：
 * - loginWithScopes(scopesJson, engineCallback): 异步登录
 * - logout(): 同步登出
 * - getCurrentAccount(): 同步获取当前账号
 */
object TapLoginUERouter {
    
    private const val TAG = "TapLoginUERouter"
    
    /**
     * 路由方法枚举
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        /** 带scopes的登录（异步，使用UE回调） */
        LOGIN_WITH_SCOPES("loginWithScopes", requiresActivity = true, requiresParams = true, isAsync = true),
        
        /** 登出（同步） */
        LOGOUT("logout"),
        
        /** 获取当前账号（同步） */
        GET_CURRENT_ACCOUNT("getCurrentAccount");
        
        companion object {
            /**
             * 根据方法名获取枚举
             */
            fun fromString(methodName: String): RouteMethod? {
                // Matching is exact and case-sensitive, so "Logout" or " logout" yields null and
                // route answers "Unknown method".
                return values().find { it.methodName == methodName }
            }
        }
    }
    
    /**
     * 路由请求数据类
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String? = null
    )
    
    /**
     * 路由方法
     * 根据方法名调用相应的接口
     * 
     * @param activity 当前Activity（部分方法需要）
     * @param requestJson 完整的路由请求JSON
     * @param callback 异步方法的回调（异步方法必填，同步方法可为null）
     * @return 方法执行结果JSON，失败时返回错误响应JSON
     */
    @JvmStatic
    fun route(
        activity: Activity?,
        requestJson: String,
        callback: EngineBridgeCallback?
    ): String {
        try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "TapLoginUERouter.route START")
            TapLogger.logi(TAG, "Activity: ${activity?.javaClass?.simpleName ?: "null"}")
            TapLogger.logi(TAG, "RequestJson: $requestJson")
            TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName ?: "null"}")
            
            // 解析路由请求
            TapLogger.logi(TAG, "Parsing route request...")
            // An empty string skips decoding entirely. Malformed JSON, or JSON lacking the
            // required "method" field, makes decodeFromString throw; that is logged and mapped to
            // null. Both cases end in the same parse-error response.
            val routeRequest: RouteRequest? = if (requestJson.isNotEmpty()) {
                try {
                    TapJson.json.decodeFromString<RouteRequest>(requestJson)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }
            } else {
                null
            }
            if (routeRequest == null) {
                val errorMsg = "Failed to parse route request"
                TapLogger.loge(TAG, errorMsg)
                return createErrorResponse(errorMsg)
            }
            
            val methodName = routeRequest.method
            val params = routeRequest.params
            
            // 获取方法枚举
            val method = RouteMethod.fromString(methodName)
            if (method == null) {
                return createErrorResponse("Unknown method: $methodName")
            }
            
            // 验证参数
            if (method.requiresActivity && activity == null) {
                // Checks run in the order activity, params, callback, so only the first unmet
                // requirement is reported.
                return createErrorResponse("Activity is required for ${method.methodName} method")
            }
            
            // isNullOrEmpty treats "params":"" the same as an absent params field.
            if (method.requiresParams && params.isNullOrEmpty()) {
                return createErrorResponse("Params is required for ${method.methodName} method")
            }
            
            // 异步方法需要callback
            if (method.isAsync && callback == null) {
                return createErrorResponse("Callback is required for async method: ${method.methodName}")
            }
            
            // 执行路由
            val result = when (method) {
                // 异步方法 - 使用UE回调
                RouteMethod.LOGIN_WITH_SCOPES -> {
                    // The !! assertions rely on LOGIN_WITH_SCOPES having all three flags set,
                    // because the checks above return early otherwise. Clearing any of those flags
                    // would let a null reach here and throw NullPointerException, which the outer
                    // catch reports as "Route error".
                    TapLoginUEBridge.loginWithScopes(activity!!, params!!, callback!!)
                }
                
                // 同步方法 - 直接返回结果
                RouteMethod.LOGOUT -> {
                    TapLoginUEBridge.logout()
                }
                
                RouteMethod.GET_CURRENT_ACCOUNT -> {
                    TapLoginUEBridge.getCurrentAccount()
                }
            }
            
            TapLogger.logi(TAG, "Route success: ${method.methodName}")
            // The bridge's string is returned unchanged, not wrapped in a success envelope.
            return result
            
        } catch (e: Exception) {
            // Only Exception subclasses are caught, so Errors still propagate. A null message
            // produces "Route error: null".
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            return createErrorResponse("Route error: ${e.message}")
        }
    }
    
    // ============ 辅助方法 ============
    
    private fun createSuccessResponse(data: String): String {
        return """{"success":true,"data":"${data}"}"""
    }
    
    private fun createSuccessResponse(): String {
        return """{"success":true}"""
    }
    
    private fun createAsyncResponse(): String {
        return """{"success":true,"async":true}"""
    }
    
    private fun createErrorResponse(message: String): String {
        // Quotes, backslashes and control characters are escaped. For example, a"b becomes a\"b.
        val escapedMessage = JsonPrimitive(message)
        // JsonPrimitive's string form already includes the surrounding quotes, so none appear in
        // the template. For example, "Unknown method: x" becomes
        // {"success":false,"message":"Unknown method: x"}.
        return """{"success":false,"message":$escapedMessage}"""
    }
}
