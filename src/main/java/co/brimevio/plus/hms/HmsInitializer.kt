/*
 * Builds the HMS dependency graph on top of the registered core component and wires it into core
 * messaging during preInitialize. The core component must already be registered; otherwise
 * ComponentNotAvailableException is thrown. The same courier instance is added as both courier and
 * topic courier, and the HMS message listener replaces core's listener. The HMS component is then
 * registered so that HmsService can look it up.
 */
package co.brimevio.plus.hms

import android.content.Context
import co.brimevio.plus.internal.ComponentNotAvailableException
import core.ComponentRegistry
import core.Initializer
import coredi.CoreComponent
import hmsdi.DaggerHmsComponent
import hmsdi.HmsComponent
import hmsinternal.HmsFeature
import io.reactivex.Completable
import logging.logger

class HmsInitializer : Initializer() {
    private lateinit var hmsComponent: HmsComponent

    override fun preInitialize(context: Context) {
        logger.debug("HMS", "Initialization", "Initializing Brimevio hms component")
        val coreComponent = ComponentRegistry.get<CoreComponent>()
                ?: throw ComponentNotAvailableException("core")
        hmsComponent = DaggerHmsComponent.builder()
            .coreComponent(coreComponent)
            .build()

        logger.info("HMS", "Registering HMS to core")
        hmsComponent.courier().let {
            coreComponent.messaging().addCourier(it)
            coreComponent.messaging().addTopicCourier(it)
        }

        coreComponent.messaging().listener = hmsComponent.messageListener()

        ComponentRegistry.register<HmsComponent>("hms", hmsComponent)
        ComponentRegistry.registerService("hms", HmsFeature::class.java, hmsComponent.feature())
        ComponentRegistry.start(hmsComponent.initializer())
    }

    override fun postInitialize(context: Context): Completable {
        logger.info("HMS", "Post initializing hms component")
        return Completable.complete()
    }
}
