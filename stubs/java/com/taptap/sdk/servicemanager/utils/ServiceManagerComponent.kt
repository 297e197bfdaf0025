// Stand-in for the TapTap SDK's service locator: hands out the services this build registers.
package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.common.services.LocalOpenLogService
import com.taptap.sdk.common.services.OpenLogService

/**
 * Lazily resolves registered services; only OpenLogService is mapped, so injecting any other type
 * throws NoSuchElementException on first access.
 */
object ServiceManagerComponent {
    val services: Map<Class<*>, Any> = mapOf(OpenLogService::class.java to LocalOpenLogService)

    inline fun <reified T : Any> inject(): Lazy<T> = lazy { services.getValue(T::class.java) as T }
}
