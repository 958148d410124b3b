/*
 * Keeps components by name and services by class for the whole process, and runs start-up work so
 * that a failure is logged instead of thrown.
 */
package core

import io.reactivex.Completable
import logging.logger

object ComponentRegistry {
    val components = mutableMapOf<String, Any>()
    val services = mutableMapOf<Class<*>, Any>()

    /**
     * Gives the first registered component of type T, or null if there is none.
     */
    inline fun <reified T> get(): T? = components.values.firstOrNull { it is T } as T?

    fun <T : Any> register(name: String, component: T) {
        components[name] = component
    }

    fun registerService(name: String, type: Class<*>, service: Any) {
        services[type] = service
    }

    /** Sets a module's start-up work going. */
    fun start(initializer: Completable) {
        initializer.subscribe({}, { logger.warn("Core", "Registry", "Start-up work failed: $it") })
    }
}
