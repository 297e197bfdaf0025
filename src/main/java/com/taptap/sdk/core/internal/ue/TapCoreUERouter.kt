/*
 * Routes JSON requests from an engine layer to TapCoreUEBridge and TapEventUEBridge, and returns a
 * JSON string. The route method decodes a method/params request and finds the matching RouteMethod
 * by name. It then checks that entry's flags against the activity, params and callback it was
 * given, and dispatches through a when expression. Branches that call a bridge method directly
 * pass its return value through as the response, while others build it with the create*Response
 * helpers. Every failed check and every caught exception becomes a {"success":false,"message":...}
 * response, so route never throws an Exception to the engine. The object keeps no mutable state.
 */
package com.taptap.sdk.core.internal.ue

import android.app.Activity
import android.util.Log
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import org.json.JSONObject

/**
 * 引擎 → Kotlin 统一路由器
 * 接收引擎层发送的路由请求，解析并分发到对应的内部类处理
 *
 * 支持的路由方法：
 * - 初始化相关：init, addInitCallback, isInitialized
 * - 配置相关：updateLanguage, setPlatformAndVersion, setSDKArtifact, sendOpenLog
 * - 用户相关：setUserId, clearUser
 * - 设备相关：getDeviceId
 * - 事件相关：logEvent, logPurchaseEvent
 * - 数据上报：deviceInitialize, deviceUpdate, deviceAdd, userInitialize, userUpdate, userAdd
 * - 属性管理：addCommonProperty, addCommonProperties, clearCommonProperty,
 *            clearCommonProperties, clearAllCommonProperties
 * - 设备信息：setOAID, logDeviceLogin, registerDynamicProperties
 */
object TapCoreUERouter {

	private const val TAG = "TapCoreUERouter"

	/**
	 * 路由方法枚举
	 */
	enum class RouteMethod(
		val methodName: String,
		val requiresActivity: Boolean = false,
		val requiresParams: Boolean = false,
		val isAsync: Boolean = false
	) {
		// 初始化相关
		INIT("init", requiresActivity = true, requiresParams = true),
		/**
		 * isAsync makes route reject this method with an error response when no callback is given.
		 */
		ADD_INIT_CALLBACK("addInitCallback", isAsync = true),
		IS_INITIALIZED("isInitialized"),

		// 配置相关
		UPDATE_LANGUAGE("updateLanguage", requiresParams = true),
		SET_PLATFORM_AND_VERSION("setPlatformAndVersion", requiresParams = true),
		SET_SDK_ARTIFACT("setSDKArtifact", requiresParams = true),
		SEND_OPEN_LOG("sendOpenLog", requiresParams = true),

		// 用户相关
		SET_USER_ID("setUserId", requiresParams = true),
		CLEAR_USER("clearUser"),

		// 设备相关
		GET_DEVICE_ID("getDeviceId"),

		// 事件相关
		LOG_EVENT("logEvent", requiresParams = true),
		LOG_PURCHASE_EVENT("logPurchaseEvent", requiresParams = true),

		// 数据上报
		DEVICE_INITIALIZE("deviceInitialize", requiresParams = true),
		DEVICE_UPDATE("deviceUpdate", requiresParams = true),
		DEVICE_ADD("deviceAdd", requiresParams = true),
		USER_INITIALIZE("userInitialize", requiresParams = true),
		USER_UPDATE("userUpdate", requiresParams = true),
		USER_ADD("userAdd", requiresParams = true),

		// 属性管理
		ADD_COMMON_PROPERTY("addCommonProperty", requiresParams = true),
		ADD_COMMON_PROPERTIES("addCommonProperties", requiresParams = true),
		CLEAR_COMMON_PROPERTY("clearCommonProperty", requiresParams = true),
		CLEAR_COMMON_PROPERTIES("clearCommonProperties", requiresParams = true),
		CLEAR_ALL_COMMON_PROPERTIES("clearAllCommonProperties"),

		// 设备信息
		SET_OAID("setOAID", requiresParams = true),
		LOG_DEVICE_LOGIN("logDeviceLogin"),
		REGISTER_DYNAMIC_PROPERTIES("registerDynamicProperties");

		companion object {
			/**
			 * Does a linear, case-sensitive exact match over all entries. An unknown name such as
			 * "Init" yields null, which route turns into an "Unknown method" error.
			 */
			fun fromString(methodName: String): RouteMethod? {
				return values().find { it.methodName == methodName }
			}

			/**
			 * Names come back in enum declaration order.
			 */
			fun getAllMethodNames(): List<String> {
				return values().map { it.methodName }
			}
		}
	}

	/**
	 * 路由请求数据类
	 */
	@Serializable
	internal data class RouteRequest(
		val method: String,
		val params: String?
	)

	/**
	 * 统一路由入口
	 *
	 * @param activity 当前Activity
	 * @param requestJson 引擎层发送的请求JSON字符串
	 * @param callback 异步回调（用于初始化回调等）
	 * @return String 同步返回结果（用于不需要回调的方法）
	 */
	@JvmStatic
	fun route(
		activity: Activity?,
		requestJson: String,
		callback: EngineBridgeCallback?
	): String {
		/**
		 * Exceptions thrown anywhere below, such as a JSONException from malformed params, land in
		 * the catch at the end and become an error response.
		 */
		try {
			Log.i(TAG, "========================================")
			Log.i(TAG, "Routing request: $requestJson")
			TapLogger.logi(TAG, "Routing request: $requestJson")

			// 1. 解析请求（空字符串或解析失败时为 null）
			val request = (if (requestJson.isEmpty()) {
				null
			} else {
				try {
					// A string that does not decode as a RouteRequest is logged and treated like
					// an empty request.
					TapJson.json.decodeFromString<RouteRequest>(requestJson)
				} catch (e: Exception) {
					TapLogger.loge("TapJson", throwable = e)
					null
				}
			}) ?: return createErrorResponse("Failed to parse route request")

			val method = request.method
			val params = request.params

			// The log shows at most the first 100 characters of params, and a null params prints
			// as null.
			Log.i(TAG, "Method: $method, Params: ${params?.take(100)}")

			// 2. 验证方法名
			val routeMethod = RouteMethod.fromString(method)
				?: return createErrorResponse("Unknown method: $method")

			// 3. 验证前置条件
			if (routeMethod.requiresActivity && activity == null) {
				return createErrorResponse("Activity is required for ${routeMethod.methodName} method")
			}

			// Both null and "" are rejected here, so the params!! in the branches below cannot
			// fail on null for methods flagged requiresParams. Likewise, the requiresActivity
			// check keeps activity!! in INIT from failing.
			if (routeMethod.requiresParams && params.isNullOrEmpty()) {
				return createErrorResponse("Params is required for ${routeMethod.methodName} method")
			}

			// Only ADD_INIT_CALLBACK is flagged isAsync.
			if (routeMethod.isAsync && callback == null) {
				return createErrorResponse("Callback is required for async method: ${routeMethod.methodName}")
			}

			// 4. 路由到对应的处理方法
			val result = when (routeMethod) {
				// ==================== 初始化相关 ====================
				RouteMethod.INIT -> {
					// Both the activity and the raw params string go to the bridge unparsed.
					TapCoreUEBridge.init(activity!!, params!!)
				}

				RouteMethod.ADD_INIT_CALLBACK -> {
					// This test narrows callback to a non-null type for addInitCallback. The
					// isAsync check above already returns an error for the same case.
					if (callback == null) {
						return createErrorResponse("Callback is required for addInitCallback")
					}
					TapCoreUEBridge.addInitCallback(callback)
					// The response only confirms that the callback was registered, and the init
					// result reaches the engine later through that callback.
					createAsyncResponse()
				}

				RouteMethod.IS_INITIALIZED -> {
					// The Boolean becomes "true" or "false", giving
					// {"success":true,"data":"true"}.
					TapCoreUEBridge.isInitialized().toString()
						.let { createSuccessResponse(it) }
				}

				// ==================== 配置相关 ====================
				RouteMethod.UPDATE_LANGUAGE -> {
					// Here params is a bare integer string rather than JSON. For example, "2"
					// passes 2, while "en" returns an "Invalid language code" error.
					val languageCode = params!!.toIntOrNull()
					if (languageCode != null) {
						TapCoreUEBridge.updateLanguage(languageCode)
					} else {
						return createErrorResponse("Invalid language code: $params")
					}
				}

				RouteMethod.SET_PLATFORM_AND_VERSION -> {
					// JSONObject throws if params is not a JSON object, and the catch handles it.
					// optString returns the given default "" for a missing key, so
					// {"platform":"UE"} sends version "".
					val json = JSONObject(params!!)
					val platform = json.optString("platform", "")
					val version = json.optString("version", "")
					TapCoreUEBridge.setPlatformAndVersion(platform, version)
				}

				RouteMethod.SET_SDK_ARTIFACT -> {
					val json = JSONObject(params!!)
					val artifact = json.optString("artifact", "")
					TapCoreUEBridge.setSDKArtifact(artifact)
				}

				RouteMethod.SEND_OPEN_LOG -> {
					val json = JSONObject(params!!)
					val project = json.optString("project", "")
					val version = json.optString("version", "")
					val action = json.optString("action", "")
					// optString gives the text form of a non-string value, so a nested properties
					// object arrives as its JSON text.
					val properties = json.optString("properties", "")
					TapCoreUEBridge.sendOpenLog(project, version, action, properties)
				}

				// ==================== 用户相关 ====================
				RouteMethod.SET_USER_ID -> {
					val json = JSONObject(params!!)
					val userId = json.optString("userId", "")
					// A missing or empty properties field reaches the bridge as null rather than
					// "".
					val properties = json.optString("properties", "").ifEmpty { null }
					TapCoreUEBridge.setUserId(userId, properties)
				}

				RouteMethod.CLEAR_USER -> {
					TapCoreUEBridge.clearUser()
				}

				// ==================== 设备相关 ====================
				RouteMethod.GET_DEVICE_ID -> {
					// The id is placed between the quotes of the data field as given.
					TapCoreUEBridge.getDeviceId()
						.let { createSuccessResponse(it) }
				}

				// ==================== 事件相关 ====================
				RouteMethod.LOG_EVENT -> {
					val json = JSONObject(params!!)
					val eventName = json.optString("eventName", "")
					val properties = json.optString("properties", "").ifEmpty { null }
					TapCoreUEBridge.logEvent(eventName, properties)
				}

				RouteMethod.LOG_PURCHASE_EVENT -> {
					// This branch and the other TapEventUEBridge branches that take params receive
					// the raw, still-nullable params string and do their own parsing.
					TapEventUEBridge.logPurchasedEvent(params)
				}

				// ==================== 数据上报 ====================
				RouteMethod.DEVICE_INITIALIZE -> {
					TapEventUEBridge.deviceInitialize(params)
				}

				RouteMethod.DEVICE_UPDATE -> {
					TapEventUEBridge.deviceUpdate(params)
				}

				RouteMethod.DEVICE_ADD -> {
					TapEventUEBridge.deviceAdd(params)
				}

				RouteMethod.USER_INITIALIZE -> {
					TapEventUEBridge.userInitialize(params)
				}

				RouteMethod.USER_UPDATE -> {
					TapEventUEBridge.userUpdate(params)
				}

				RouteMethod.USER_ADD -> {
					TapEventUEBridge.userAdd(params)
				}

				// ==================== 属性管理 ====================
				RouteMethod.ADD_COMMON_PROPERTY -> {
					val json = JSONObject(params!!)
					// Without a default, optString returns "" for a missing key, so a missing
					// value is sent as an empty string.
					val key = json.optString("key")
					val value = json.optString("value")
					TapEventUEBridge.addCommonProperty(key, value)
				}

				RouteMethod.ADD_COMMON_PROPERTIES -> {
					TapEventUEBridge.addCommonProperties(params)
				}

				RouteMethod.CLEAR_COMMON_PROPERTY -> {
					val json = JSONObject(params!!)
					val key = json.optString("key")
					TapEventUEBridge.clearCommonProperty(key)
				}

				RouteMethod.CLEAR_COMMON_PROPERTIES -> {
					val json = JSONObject(params!!)
					// The keys are sent as a string, so a JSON array such as ["a","b"] reaches the
					// bridge as its text form.
					val keysArray = json.optString("keys")
					TapEventUEBridge.clearCommonProperties(keysArray)
				}

				RouteMethod.CLEAR_ALL_COMMON_PROPERTIES -> {
					TapEventUEBridge.clearAllCommonProperties()
				}

				// ==================== 设备信息 ====================
				RouteMethod.SET_OAID -> {
					val json = JSONObject(params!!)
					val oaid = json.optString("oaid")
					TapEventUEBridge.setOAID(oaid)
				}

				RouteMethod.LOG_DEVICE_LOGIN -> {
					TapEventUEBridge.logDeviceLoginEvent()
				}

				RouteMethod.REGISTER_DYNAMIC_PROPERTIES -> {
					TapEventUEBridge.registerDynamicProperties()
				}
			}

			// The whole response string is logged, not a truncated one.
			Log.i(TAG, "Route success: ${routeMethod.methodName}, result: $result")
			Log.i(TAG, "========================================")

			TapLogger.logi(TAG, "Route success: ${routeMethod.methodName}")
			return result

		} catch (e: Exception) {
			// The message may be null, in which case the response reads "Route error: null".
			Log.i(TAG, "Route error: ${e.message}")
			Log.i(TAG, "========================================")

			TapLogger.loge(TAG, "Route error: ${e.message}", e)
			return createErrorResponse("Route error: ${e.message}")
		}
	}

	/**
	 * 创建成功响应（同步）
	 */
	private fun createSuccessResponse(data: String): String {
		// The data is inserted between quotes without the JsonPrimitive encoding that
		// createErrorResponse uses.
		return """{"success":true,"data":"$data"}"""
	}

	/**
	 * 创建错误响应
	 */
	private fun createErrorResponse(message: String): String {
		// Quotes, backslashes and control characters in the message are escaped. For example,
		// Unknown method: a"b becomes Unknown method: a\"b inside the JSON.
		return """{"success":false,"message":${JsonPrimitive(message)}}"""
	}

	/**
	 * 创建异步响应（表示已注册回调）
	 */
	private fun createAsyncResponse(): String {
		// The async flag tells the engine to wait for the callback rather than read a result here.
		return """{"success":true,"async":true}"""
	}

	/**
	 * 创建成功响应（无数据）
	 */
	private fun createSuccessResponse(): String {
		// This is the same success shape without a data field.
		return """{"success":true}"""
	}
}
