/*
 * Checks the HMS module against the Robolectric app and the HMS stubs. It covers start-up wiring,
 * which incoming messages reach Messaging, upstream outcomes, token caching, parcel encoding and
 * size limits, topics, registration states, token parameters and app-id lookup. Each test first
 * restarts the module through StartProvider.
 */
package co.brimevio.plus.hms

import android.os.Bundle
import co.brimevio.plus.internal.ComponentNotAvailableException
import co.brimevio.plus.messaging.Messaging
import co.brimevio.plus.messaging.Parcel
import co.brimevio.plus.messaging.ParcelSendException
import co.brimevio.plus.messaging.RegistrationState
import co.brimevio.plus.messaging.RegistrationState.*
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import com.huawei.hms.push.RemoteMessage
import core.ComponentRegistry
import core.StartProvider
import coredi.CoreComponent
import hmsdi.DaggerHmsComponent
import hmsinternal.HmsFeature
import hmsinternal.HmsMessageListener
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HmsModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same instance the module uses, since the stub keys instances by application
     * context.
     */
    private val hms get() = HmsMessaging.getInstance(app)
    /**
     * The stub issues one token per app id and scope, so this is the token the module fetched.
     */
    private val token get() = HmsInstanceId.getInstance(app).getToken("10492", "HCM")
    private val service by lazy { Robolectric.buildService(HmsService::class.java).create().get() }
    private lateinit var messaging: Messaging
    private lateinit var courier: HmsCourier

    @Before
    fun start() {
        // get() returns the first CoreComponent registered, so clearing keeps one from an earlier
        // test from being found.
        ComponentRegistry.components.clear()
        app.applicationInfo.metaData = Bundle().apply { putString("com.huawei.hms.client.appid", "appid=10492") }
        Robolectric.setupContentProvider(StartProvider::class.java)
        messaging = ComponentRegistry.get<CoreComponent>()!!.messaging()
        courier = messaging.couriers.single() as HmsCourier
    }

    private fun message(courier: String?) = RemoteMessage("app", "m", 0, listOfNotNull(courier?.let { "courier" to it }).toMap())

    /**
     * A graph whose start-up is never run, so its HmsServiceManager holds no HmsMessaging.
     */
    private fun unstartedCourier() = DaggerHmsComponent.builder().coreComponent(CoreComponent(app)).build().courier()

    @Test
    fun startJoinsTheModule() {
        assertEquals(listOf(courier), messaging.topicCouriers)
        assertTrue(messaging.listener is HmsMessageListener)
        assertTrue(ComponentRegistry.services[HmsFeature::class.java] is HmsFeature)
        // With the registry emptied, preInitialize throws.
        ComponentRegistry.components.clear()
        assertThrows(ComponentNotAvailableException::class.java) { HmsInitializer().preInitialize(app) }
    }

    @Test
    fun onlyThisCouriersMessagesArePublished() {
        val messages = messaging.messages.test()
        val held = messaging.listener
        // While no listener is held, even a matching message is dropped.
        messaging.listener = null
        service.onMessageReceived(message("brimevio"))
        messaging.listener = held
        // Other couriers, a missing key and a null message are all dropped; "BrimeVio" passes, so
        // the match ignores case.
        listOf(message("other"), message(null), null, message("BrimeVio")).forEach(service::onMessageReceived)
        messages.awaitCount(1).assertValue(mapOf("courier" to "BrimeVio"))
    }

    @Test
    fun upstreamOutcomesArePublished() {
        val outcomes = messaging.parcelOutcomes.test()
        val cause = Exception("refused")
        service.onMessageSent("p1")
        service.onSendError("p2", cause)
        outcomes.awaitCount(2).assertValues("p1" to null, "p2" to cause)
        val deleted = messaging.deletedMessages.test()
        service.onDeletedMessages()
        deleted.awaitCount(1).assertValue(Unit)
    }

    @Test
    fun newTokenIsCachedAsNewRegistration() {
        val changes = courier.observeTokenChanges().test()
        // The cached token is the one fetched from HMS, not this "t".
        service.onNewToken("t")
        changes.awaitCount(1).assertValue(NEW_REGISTRATION)
        // The token can be read at once, because the store writes it before emitting
        // NEW_REGISTRATION.
        assertEquals(mapOf("token" to token, "instance_id" to HmsInstanceId.getInstance(app).id), courier.observeCachedToken().blockingGet())
    }

    @Test
    fun sendParcelWritesOneStringEntryPerField() {
        courier.sendParcel(Parcel("p1", mapOf("x" to true, "y" to listOf("v")))).blockingAwait()
        val sent = hms.sent.single()
        // Sent to push.hcm.upstream with the parcel id as the message id and a ttl of 10.
        assertEquals(listOf("push.hcm.upstream", "p1", 10), listOf(sent.to, sent.messageId, sent.ttl))
        assertEquals(mapOf("id" to "p1", "payload" to """{"x":true,"y":["v"]}"""), sent.dataOfMap)
        // The JSON payload alone is 5008 characters; adding "payload", "id" and "p2" gives 5019,
        // over the stub's 4096 limit, so HMS refuses it.
        courier.sendParcel(Parcel("p2", mapOf("x" to "v".repeat(5000)))).test().assertError(HmsParcelTooBigException::class.java)
        unstartedCourier().sendParcel(Parcel("p3", emptyMap())).test().assertError(ParcelSendException::class.java)
    }

    @Test
    fun topicsGoThroughHms() {
        // The "/topics/" prefix is stripped before HMS sees the name.
        courier.subscribe("/topics/news").blockingAwait()
        assertEquals(setOf("news"), hms.topics)
        courier.unsubscribe("/topics/news").blockingAwait()
        assertEquals(emptySet<String>(), hms.topics)
        // The space and "!" fail the stub's topic pattern, and the error's cause is that
        // IllegalArgumentException.
        courier.subscribe("no news!").test().awaitCount(1).assertError { it.cause is IllegalArgumentException }
        courier.unsubscribe("no news!").test().awaitCount(1).assertError { it.cause is IllegalArgumentException }
        unstartedCourier().subscribe("news").test().assertError(HmsCourier.HmsSubscriptionException::class.java)
        unstartedCourier().unsubscribe("news").test().assertError(HmsCourier.HmsSubscriptionException::class.java)
    }

    @Test
    fun onlySyncingMovesToSynced() {
        // NOT_REGISTERED comes first, replayed because nothing is stored yet.
        val states = courier.observeTokenStates().test()
        courier.syncRegistration()
        courier.logTokenSync()
        states.assertValues(NOT_REGISTERED, REGISTRATION_SYNCING, REGISTRATION_SYNCED)
        for (state in RegistrationState.values().filter { it != REGISTRATION_SYNCING }) {
            // Sets the state directly in the store's own file and key; 0 equals MODE_PRIVATE.
            app.getSharedPreferences("brimevio_hms", 0).edit().putString("state", state.name).commit()
            courier.logTokenSync()
            assertEquals(state, courier.registrationState)
        }
    }

    @Test
    fun tokenParamsWithNoCachedToken() {
        // The store's cachedToken fails when nothing is cached, yet the courier's parameters still
        // arrive, with an empty token.
        assertEquals("", courier.observeCachedToken().blockingGet()["token"])
        assertEquals(emptyMap<String, Any>(), courier.observeEmptyParams().blockingGet())
    }

    @Test
    fun fetchTokenNeedsTheManifestAppId() {
        assertEquals(token, courier.fetchToken(app).blockingGet())
        app.applicationInfo.metaData = null
        // No meta-data means no app id, so the error is the fetcher's own, without a cause.
        courier.fetchToken(app).test().awaitCount(1).assertError { it is HmsTokenException && it.cause == null }
    }
}
