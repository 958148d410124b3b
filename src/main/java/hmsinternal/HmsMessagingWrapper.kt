/*
 * Sends a RemoteMessage through HmsServiceManager's HmsMessaging once the returned Completable is
 * subscribed.
 */
package hmsinternal

import co.brimevio.plus.hms.HmsParcelTooBigException
import co.brimevio.plus.messaging.ParcelSendException
import com.huawei.hms.push.RemoteMessage
import io.reactivex.Completable
import javax.inject.Inject

class HmsMessagingWrapper @Inject constructor(private val hmsServiceManager: HmsServiceManager) {
    fun send(message: RemoteMessage): Completable = Completable.fromAction {
        // Null means initialize has not run yet, so sending fails with ParcelSendException.
        val hmsMessaging = hmsServiceManager.hmsMessaging()
            ?: throw ParcelSendException("HMS services have not been initialized")
        try {
            hmsMessaging.send(message)
        } catch (e: IllegalArgumentException) {
            throw HmsParcelTooBigException("HMS refused the parcel for its size", e)
        }
    }
}
