/*
 * Receives HMS push callbacks and forwards each one to the registered HmsComponent's listener via
 * runOnThread. The component is looked up on every callback. Events that arrive before the
 * component is registered, or while its listener is null, are dropped. Incoming messages are also
 * filtered by their courier data entry, while deletion, sent, new-token and send-error events pass
 * through unfiltered.
 */
package co.brimevio.plus.hms

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage
import core.ComponentRegistry
import core.runOnThread
import hmsdi.HmsComponent

class HmsService : HmsMessageService() {
    private val hmsComponent: HmsComponent?
        get() = ComponentRegistry.get()

    override fun onDeletedMessages() {
        hmsComponent?.listener()?.let { runOnThread { it.messagesDeleted() } }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        hmsComponent?.let {
            val messagingListener = it.listener() ?: return
            val courier = message?.dataOfMap?.get("courier")
            // Only messages whose "courier" data entry equals "brimevio", ignoring case, are
            // forwarded. Other messages are ignored.
            if (message != null && courier?.lowercase() == "brimevio") {
                runOnThread { messagingListener.messageReceived(message) }
            }
        }
    }

    override fun onMessageSent(messageId: String) {
        hmsComponent?.let {
            val messagingListener = it.listener() ?: return
            runOnThread { messagingListener.messageSent(messageId) }
        }
    }

    override fun onNewToken(token: String) {
        // The base handler runs before the component check, so it still runs when nothing is
        // registered.
        super.onNewToken(token)
        hmsComponent?.let {
            val messagingListener = it.listener() ?: return
            runOnThread { messagingListener.newToken() }
        }
    }

    override fun onSendError(messageId: String, cause: Exception) {
        hmsComponent?.let {
            val messagingListener = it.listener() ?: return
            runOnThread { messagingListener.sendError(messageId, cause) }
        }
    }
}
