/*
 * Turns a JSON configuration string into TapTap SDK settings and then into the SDK's native option
 * objects. fromJson decodes the string, and any field missing from the JSON keeps the default
 * declared in the constructor. validate reports the first problem it finds. toNativeConfig and
 * toEventOptions build the core options and the event options, and neither of them calls validate.
 * In toEventOptions, entries in customProperties are applied after the plain fields, so they can
 * override them. toSafeString gives a summary for logs that leaves out the token and shortens the
 * client ID.
 */
package com.taptap.sdk.core.internal.ue

import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdkOptions
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * TapCore Unreal Engine 配置类
 * 负责解析来自虚幻引擎的完整配置 JSON
 */
@Serializable
data class TapCoreUEConfig(
    /**
     * TapTap 应用的客户端 ID
     */
    val clientId: String = "",
    
    /**
     * TapTap 应用的客户端令牌
     */
    val clientToken: String = "",
    
    /**
     * 区域配置 (0:CN中国大陆, 1:IO海外)
     */
    val region: Int = 0,
    
    /**
     * 是否开启日志
     */
    val enableLog: Boolean = false,
    
    /**
     * 是否开启 TapDB
     */
    val enableTapDB: Boolean = true,
    
    /**
     * CAID
     */
    val caid: String? = null,
    
    /**
     * 用户自定义版本号
     */
    val gameVersion: String? = null,
    
    /**
     * 渠道号
     */
    val channel: String? = null,
    
    /**
     * 公共属性 JSON 字符串
     */
    val properties: String? = null,
    
    /**
     * 首选语言
     */
    val preferredLanguage: Int = 0,
    
    /**
     * 是否开启 IAP 支付事件自动上报
     */
    val autoIAPEventEnabled: Boolean = true,
    
    /**
     * 是否覆盖内置参数
     */
    val overrideBuiltInParameters: Boolean = false,
    
    /**
     * OAID 证书
     */
    val oaidCert: String? = null,
    
    /**
     * 是否禁止反射获取 OAID
     */
    val disableReflectionOAID: Boolean = true,
    
    /**
     * 是否禁止自动记录设备登录
     */
    val disableAutoLogDeviceLogin: Boolean = false,
    
    /**
     * 屏幕方向
     */
    val screenOrientation: Int = 1,
    
    /**
     * 是否为 RND 模式
     */
    val isRND: Boolean = false,
    
    /**
     * 其他扩展模块配置
     */
    val otherOptions: List<TapCoreUEModuleOption> = emptyList(),
    
    /**
     * 自定义属性，键值对形式
     */
    val customProperties: Map<String, String>? = null
) {
    companion object {
        /**
         * 从 JSON 字符串解析配置
         */
        fun fromJson(json: String): TapCoreUEConfig? {
            // Malformed JSON, a value of the wrong type, or a key the class does not declare makes
            // the default Json instance throw, and each of these yields null here.
            return try {
                Json.decodeFromString<TapCoreUEConfig>(json)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * 验证配置
     */
    fun validate(): String? {
        // The checks run in order and return only the first message. Blank values are tested
        // before length, so clientId "" gives "cannot be empty", while "abc" gives "too short". An
        // empty clientToken is reported before a short clientId.
        return when {
            clientId.isBlank() -> "ClientId cannot be empty"
            clientToken.isBlank() -> "ClientToken cannot be empty"
            clientId.length < 10 -> "ClientId is too short"
            clientToken.length < 10 -> "ClientToken is too short"
            // Only 0 and 1 pass, so region 2 or -1 returns this message.
            region < 0 || region >= 2 -> "Invalid region value: $region (must be 0 or 1)"
            else -> null
        }
    }

    /**
     * 转换为原生配置
     */
    fun toNativeConfig(): TapTapSdkOptions {
        // 将区域映射到正确的服务器区域
        val serverRegion = when (region) {
            // Any other value falls to the else branch, so region 5 is sent as 0, which is why
            // validate should be checked first.
            1 -> 1      // IO 海外 (Global)
            0 -> 0      // CN 中国大陆 (China)
            else -> 0   // 默认中国大陆
        }
        // A null gameVersion becomes an empty string.
        return TapTapSdkOptions(
            clientId = clientId,
            clientToken = clientToken,
            region = serverRegion,
            gameVersion = gameVersion ?: "",
            enableLog = enableLog,
            preferredLanguage = TapTapLanguage.from(preferredLanguage),
            screenOrientation = screenOrientation,
        )
    }

    /**
     * 转换为事件选项
     */
    fun toEventOptions(): TapTapEventOptions {
        val builder = TapTapEventOptions.builder()
            .enableTapTapEvent(enableTapDB)
            .channel(channel ?: "")
            .autoIAPEventEnabled(autoIAPEventEnabled)
            .overrideBuiltInParameters(overrideBuiltInParameters)
            .disableAutoLogDeviceLogin(disableAutoLogDeviceLogin)
            .setOaidCert(oaidCert)
            .disableReflectionOAID(disableReflectionOAID)
        
        // 添加 JSON 格式的公共属性
        properties?.let { props ->
            if (props.isNotBlank()) {
                // If props is not valid JSON, the exception is caught and the property set is
                // dropped with no error.
                runCatching {
                    JSONObject(props)
                }.getOrNull()?.let {
                    builder.properties(it)
                }
            }
        }
        
        // 添加自定义属性（放在后面，可以覆盖前面的）
        customProperties?.let { props ->
            // 处理关键的 TapEventOptions 字段（可能为空的情况）
            val processedKeys = setOf(
                "channel", "overrideBuiltInParameters",
                "disableAutoLogDeviceLogin", "autoIAPEventEnabled",
                "enableTapTapEvent"
            )
            
            // An empty channel value is ignored, so the channel set earlier stays in force.
            props["channel"]?.takeIf { it.isNotEmpty() }?.let { 
                builder.channel(it)
            }
            props["overrideBuiltInParameters"]?.let { 
                // Any value other than "true", in any letter case, sets false: "TRUE" gives true,
                // and "yes" or "1" gives false.
                builder.overrideBuiltInParameters(it.equals("true", ignoreCase = true))
            }
            props["disableAutoLogDeviceLogin"]?.let { 
                builder.disableAutoLogDeviceLogin(it.equals("true", ignoreCase = true))
            }
            props["autoIAPEventEnabled"]?.let { 
                builder.autoIAPEventEnabled(it.equals("true", ignoreCase = true))
            }
            props["enableTapTapEvent"]?.let {
                builder.enableTapTapEvent(it.equals("true", ignoreCase = true))
            }
            
            // 添加其他不在 TapEventOptions 模型中的自定义属性
            // Only keys outside processedKeys land here; all values are stored as strings, so "5"
            // stays "5".
            val customProps = JSONObject()
            // The keys handled above are always skipped here, even when they were ignored, so an
            // empty "channel" is not added as a property either.
            props.forEach { (key, value) ->
                if (key !in processedKeys) {
                    // With {"level":"5","channel":"x"}, only "level" lands here, stored as the
                    // string "5".
                    customProps.put(key, value)
                }
            }
            // 如果有自定义属性，添加到 properties 中
            if (customProps.length() > 0) {
                // This call comes after the earlier properties call for the JSON string, so the
                // builder can receive two property objects in that order.
                builder.properties(customProps)
            }
        }
        
        return builder.build()
    }

    /**
     * 获取安全字符串（隐藏敏感信息）
     */
    fun toSafeString(): String {
        // take(4) keeps at most four characters, so "abcdefghij" shows as "abcd***", while a
        // three-character ID appears in full.
        return "TapCoreUEConfig(clientId=${clientId.take(4)}***, region=$region, enableLog=$enableLog, enableTapDB=$enableTapDB)"
    }
}
