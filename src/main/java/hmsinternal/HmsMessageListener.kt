/*
 * Turns HMS push callbacks into events on core Messaging's PublishSubjects, which drop any event
 * that arrives while nothing subscribes. A new token instead starts a fetch-and-store through
 * HmsTokenStore.
 */
package hmsinternal

import co.brimevio.plus.messaging.Messaging
import com.huawei.hms.push.RemoteMessage
import javax.inject.Inject
import logging.logger

class HmsMessageListener @Inject constructor(
    private val messaging: Messaging,
    private val hmsTokenStore: HmsTokenStore
) {
    fun messageReceived(message: RemoteMessage) = messaging.messages.onNext(message.dataOfMap)

    fun messageSent(messageId: String) = messaging.parcelOutcomes.onNext(messageId to null)

    fun sendError(messageId: String, cause: Exception) = messaging.parcelOutcomes.onNext(messageId to cause)

    fun messagesDeleted() = messaging.deletedMessages.onNext(Unit)

    fun newToken() {
        // Failures here are only logged, so the HMS callback never sees them.
        hmsTokenStore.refreshToken()
            .subscribe({}, { logger.warn("HMS", "Token", "Refreshing the HMS token failed: $it") })
    }
}
