// Stand-in for the HMS SDK's Push Kit and its server: the service base class whose callbacks do nothing,
// messages, and the messaging that keeps the app's topics and the messages sent upstream.
package com.huawei.hms.push

import android.app.Service
import android.content.Context
import android.content.Intent
import com.huawei.hmf.tasks.Task

open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?) = null

    open fun onMessageReceived(message: RemoteMessage?) {}

    open fun onMessageSent(messageId: String) {}

    open fun onSendError(messageId: String, cause: Exception) {}

    open fun onNewToken(token: String) {}

    open fun onDeletedMessages() {}
}

class RemoteMessage(val to: String, val messageId: String?, val ttl: Int, val dataOfMap: Map<String, String>) {
    class Builder(private val to: String) {
        private var messageId: String? = null
        private var ttl = 0
        private val data = mutableMapOf<String, String>()

        fun setMessageId(messageId: String) = apply { this.messageId = messageId }

        fun setTtl(ttl: Int) = apply { this.ttl = ttl }

        fun addData(key: String, value: String) = apply { data[key] = value }

        fun build() = RemoteMessage(to, messageId, ttl, data.toMap())
    }
}

class HmsMessaging private constructor() {
    val topics = mutableSetOf<String>()
    val sent = mutableListOf<RemoteMessage>()

    fun subscribe(topic: String) = topicTask(topic) { topics += topic }

    fun unsubscribe(topic: String) = topicTask(topic) { topics -= topic }

    private fun topicTask(topic: String, change: () -> Unit): Task<Void> {
        if (!topic.matches(TOPIC)) return Task(IllegalArgumentException("Invalid topic name: $topic"))
        change()
        return Task()
    }

    /**
     * This stub delivers nothing, unlike the HMS SDK's send, which hands the message to the push
     * service. It only checks that summed key and value lengths stay within 4096 and records the
     * message in sent.
     */
    fun send(message: RemoteMessage) {
        val size = message.dataOfMap.entries.sumOf { it.key.length + it.value.length }
        require(size <= MAX_DATA_SIZE) { "Message data of $size bytes is over the limit of $MAX_DATA_SIZE" }
        sent += message
    }

    companion object {
        private val TOPIC = Regex("[\\w\\-.~%]{1,900}")
        private const val MAX_DATA_SIZE = 4096
        private val instances = mutableMapOf<Context, HmsMessaging>()

        fun getInstance(context: Context) = instances.getOrPut(context.applicationContext) { HmsMessaging() }
    }
}
