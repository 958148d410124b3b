/*
 * Dagger graph for the HMS module, built on CoreComponent's context and Messaging. It exposes the
 * courier, the listener, the feature marker and the start-up work. HmsModule reads the listener
 * that core messaging holds and wraps HmsServiceManager.initialize as the start-up Completable.
 */
package hmsdi

import co.brimevio.plus.hms.HmsCourier
import coredi.CoreComponent
import dagger.Component
import dagger.Module
import dagger.Provides
import hmsinternal.HmsFeature
import hmsinternal.HmsMessageListener
import hmsinternal.HmsServiceManager
import io.reactivex.Completable
import javax.inject.Named
import javax.inject.Singleton

@Singleton
@Component(dependencies = [CoreComponent::class], modules = [HmsModule::class])
interface HmsComponent {
    fun courier(): HmsCourier

    fun messageListener(): HmsMessageListener

    /** The listener that core messaging holds now, or null when it holds none of HMS's. */
    @Named("held")
    fun listener(): HmsMessageListener?

    fun feature(): HmsFeature

    fun initializer(): Completable
}

@Module
object HmsModule {
    @Provides
    @Named("held")
    fun listener(core: CoreComponent): HmsMessageListener? = core.messaging().listener as? HmsMessageListener

    @Provides
    fun initializer(manager: HmsServiceManager): Completable = Completable.fromAction(manager::initialize)
}
