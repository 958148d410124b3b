/*
 * Holds the graph's single HmsMessaging, which is null until initialize runs. HmsFeature is an
 * empty injectable class that start-up places among the registry's services, as the module test
 * checks.
 */
package hmsinternal

import android.content.Context
import com.huawei.hms.push.HmsMessaging
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class HmsServiceManager @Inject constructor(private val context: Context) {
    private var hmsMessaging: HmsMessaging? = null

    fun initialize() {
        hmsMessaging = HmsMessaging.getInstance(context)
    }

    fun isInitialized() = hmsMessaging != null

    fun hmsMessaging() = hmsMessaging
}

class HmsFeature @Inject constructor()
