/*
 * Runs the HMS module end to end under Robolectric and prints each numbered step instead of
 * asserting. The steps are start-up, an incoming message, upstream outcomes, a new token, a
 * parcel, a topic, registration sync, token parameters and a fetched token.
 */
package co.brimevio.plus.hms

import android.os.Bundle
import co.brimevio.plus.messaging.Parcel
import co.brimevio.plus.messaging.TopicCourier
import com.huawei.hms.push.HmsMessaging
import com.huawei.hms.push.RemoteMessage
import core.ComponentRegistry
import core.StartProvider
import coredi.CoreComponent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The example, run by `mvn test -Dtest=HmsExample`: Robolectric is Android, stubs/ is HMS. */
@RunWith(RobolectricTestRunner::class)
class HmsExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // This must be set before steps 4 and 9, whose token fetches read it; "appid=" is
        // stripped, leaving "10492".
        app.applicationInfo.metaData = Bundle().apply { putString("com.huawei.hms.client.appid", "appid=10492") }
        Robolectric.setupContentProvider(StartProvider::class.java)
        val messaging = ComponentRegistry.get<CoreComponent>()!!.messaging()
        // single() throws unless start-up added exactly one courier.
        val courier = messaging.couriers.single()
        println("1 start: ${messaging.topicCouriers} ${ComponentRegistry.components.keys}")
        val service = Robolectric.buildService(HmsService::class.java).create().get()
        // The stub keeps one instance per application context, so this is the same instance the
        // module sends and subscribes with.
        val hms = HmsMessaging.getInstance(app)
        // Each subscription is made before its trigger, since PublishSubjects replay nothing.
        val received = messaging.messages.test()
        service.onMessageReceived(RemoteMessage("app", "m1", 0, mapOf("courier" to "brimevio", "text" to "hi")))
        println("2 received: ${received.awaitCount(1).values()}")
        val outcomes = messaging.parcelOutcomes.test()
        service.onMessageSent("p1")
        service.onSendError("p2", Exception())
        println("3 upstream: ${outcomes.awaitCount(2).values()}")
        // Subscribed before onNewToken, so it catches the NEW_REGISTRATION that follows the fetch.
        val change = courier.observeTokenChanges().test()
        service.onNewToken("t")
        println("4 new token: ${change.awaitCount(1).values()}")
        courier.sendParcel(Parcel("p3", mapOf("tags" to listOf("a")))).blockingAwait()
        println("5 sent: ${hms.sent.map { it.dataOfMap }}")
        (courier as TopicCourier).subscribe("/topics/news").blockingAwait()
        println("6 topics: ${hms.topics}")
        courier.syncRegistration()
        courier.logTokenSync()
        println("7 registration: ${courier.registrationState}")
        println("8 params: ${courier.observeCachedToken().blockingGet()} ${courier.observeEmptyParams().blockingGet()}")
        println("9 fetched token: ${courier.fetchToken(app).blockingGet()}")
    }
}
