/*
 * Adapts the HMS push service to the Courier and TopicCourier contracts. Registration state is
 * read and written through HmsTokenStore. Topic subscribe and unsubscribe calls wrap HMS task
 * callbacks in Completables, and outgoing parcels are flattened into string data entries of an
 * upstream RemoteMessage. Topic and send calls check HmsServiceManager.isInitialized() first and
 * emit an error when it is false. The store moves to REGISTRATION_SYNCED only when
 * syncRegistration has set REGISTRATION_SYNCING and logTokenSync then runs while that state still
 * holds.
 */
package co.brimevio.plus.hms

import android.content.Context
import co.brimevio.plus.messaging.Courier
import co.brimevio.plus.messaging.ParcelSendException
import co.brimevio.plus.messaging.Parcel
import co.brimevio.plus.messaging.RegistrationState
import co.brimevio.plus.messaging.RegistrationState.NEW_REGISTRATION
import co.brimevio.plus.messaging.RegistrationState.NOT_REGISTERED
import co.brimevio.plus.messaging.RegistrationState.REGISTRATION_SYNCED
import co.brimevio.plus.messaging.RegistrationState.REGISTRATION_SYNCING
import co.brimevio.plus.messaging.RegistrationState.UNAVAILABLE
import co.brimevio.plus.messaging.TopicCourier
import com.huawei.hms.push.RemoteMessage
import core.MoshiProvider
import core.backgroundThread
import core.callbackThread
import hmsinternal.HmsManifest
import hmsinternal.HmsMessagingWrapper
import hmsinternal.HmsServiceManager
import hmsinternal.HmsTokenStore
import hmstoken.TokenFetcher
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import logging.logger
import rxutils.singleFrom

class HmsCourier @Inject constructor(
    private val hmsServiceManager: HmsServiceManager,
    private val hmsMessaging: HmsMessagingWrapper,
    private val hmsTokenStore: HmsTokenStore,
    hmsManifest: HmsManifest,
    moshi: MoshiProvider
) : Courier, TopicCourier {
    /**
     * parcelAdapter turns a Parcel into a JSON value tree for sendParcel, and mapAdapter turns
     * nested maps and lists from that tree back into JSON text.
     */
    private val parcelAdapter = moshi.adapter(Parcel::class.java)
    /**
     * serializeNulls keeps null entries inside nested maps and lists as explicit nulls instead of
     * dropping them.
     */
    private val mapAdapter = moshi.adapter(Any::class.java).serializeNulls()

    override val name = "hms"

    override val maxParcelSize: Int = 650

    override val registrationState: RegistrationState
        get() = hmsTokenStore.registrationState()

    /**
     * This only marks the store as syncing; logTokenSync finishes the transition.
     */
    override fun syncRegistration() {
        hmsTokenStore.setState(REGISTRATION_SYNCING)
    }

    /**
     * When HMS is not initialized, the returned Completable errors without touching HMS. For
     * example, "/topics/news" becomes "news", while "news" is passed unchanged.
     */
    override fun subscribe(topic: String): Completable {
        if (!hmsServiceManager.isInitialized()) {
            return Completable.error(
                HmsSubscriptionException(
                    "Cannot subscribe HMS to topic, HMS has not been initialized"
                )
            )
        }
        // Strip the "/topics/" prefix if present
        val correctTopic = topic.removePrefix("/topics/")

        // The create lambda runs on every subscription, so each subscriber issues its own HMS
        // subscribe call on backgroundThread.
        return Completable.create { emitter -> subscribeToTopic(correctTopic, emitter) }
            .subscribeOn(backgroundThread())
            .doOnSubscribe { logSubscribeTopic(correctTopic, it) }
    }

    private fun logSubscribeTopic(correctTopic: String, disposable: Disposable) {
        logger.debug("Topic", "HMS", "Subscribing to topic $correctTopic on Hms courier")
    }

    override fun observeTokenChanges(): Single<RegistrationState> {
        return hmsTokenStore.tokenChanges()
    }

    override fun observeTokenStates(): Observable<RegistrationState> {
        return hmsTokenStore.tokenStates()
    }

    override fun logTokenSync() {
        // Only REGISTRATION_SYNCING advances the state. Every other state just logs a warning and
        // leaves the store unchanged.
        when (hmsTokenStore.registrationState()) {
            REGISTRATION_SYNCING -> {
                logger.debug("HMS", "Registration", "HMS token sync successful")
                hmsTokenStore.setState(REGISTRATION_SYNCED)
            }
            NOT_REGISTERED -> logger.warn(
                "HMS", "Registration", "HMS token sync was successful " +
                        "but no HMS token exists. The token was probably invalidated"
            )
            NEW_REGISTRATION -> logger.warn(
                "HMS", "Registration", "HMS token sync was successful " +
                        "but new HMS token has been generated. Will need to register again"
            )
            REGISTRATION_SYNCED -> logger.warn(
                "HMS", "Registration", "HMS token sync was successful " +
                        "but registration has already been performed"
            )
            UNAVAILABLE -> logger.warn(
                "HMS", "Registration",
                "HMS token sync successful message received but HMS is unavailable."
            )
        }
    }

    /**
     * An error from the store becomes an empty token string rather than failing the Single. The
     * result is a map with "token" and "instance_id" keys, built on callbackThread.
     */
    override fun observeCachedToken(): Single<Map<String, Any>> {
        return hmsTokenStore.cachedToken()
            .onErrorReturn { "" }
            .subscribeOn(backgroundThread())
            .observeOn(callbackThread())
            .map { token ->
                buildTokenParams(token)
            }
    }

    override fun fetchToken(context: Context) = TokenFetcher.fetch(context)

    override fun unsubscribe(topic: String): Completable {
        if (!hmsServiceManager.isInitialized()) {
            return Completable.error(
                HmsSubscriptionException(
                    "Cannot unsubscribe HMS from topic, HMS has not been initialized"
                )
            )
        }
        // Strip the "/topics/" prefix if present
        val correctTopic = topic.removePrefix("/topics/")

        return Completable.create { emitter -> unsubscribeFromTopic(correctTopic, emitter) }
            .subscribeOn(backgroundThread())
            .doOnSubscribe { logUnsubscribeTopic(correctTopic, it) }
    }

    private fun logUnsubscribeTopic(correctTopic: String, disposable: Disposable) {
        logger.debug("Topic", "HMS", "Unsubscribing from topic $correctTopic on Hms courier")
    }

    override fun observeEmptyParams(): Single<Map<String, Any>> {
        return Single.just(emptyMap())
    }

    /**
     * The message is built lazily inside singleFrom, so the initialization check and any build
     * failure surface as an error of the returned Completable. The built message then goes to
     * hmsMessaging.send.
     */
    override fun sendParcel(parcel: Parcel): Completable {
        return singleFrom {
            if (!hmsServiceManager.isInitialized()) {
                throw ParcelSendException("HMS services have not been initialized")
            }

            // The message id comes from the parcel, and the TTL is fixed at 10.
            val builder = RemoteMessage.Builder("push.hcm.upstream")
            builder.setMessageId(parcel.id)
            builder.setTtl(10)
            // The cast requires the Parcel to serialize to a JSON object. Each top-level entry
            // becomes one data entry: a nested list such as ["x","y"] is sent as its JSON text, a
            // string is sent as is, and a null value becomes "null" through Kotlin's nullable
            // toString.
            val parcelMap = parcelAdapter.toJsonValue(parcel) as Map<*, *>
            for ((key, value) in parcelMap) {
                val rawValue = when (value) {
                    is Map<*, *>, is List<*> -> mapAdapter.toJson(value)
                    else -> value.toString()
                }
                builder.addData(key.toString(), rawValue)
            }
            builder.build()
        }.flatMapCompletable { message -> hmsMessaging.send(message) }
    }

    /**
     * If hmsMessaging() returns null, the safe-call chain yields null and the elvis branch fails
     * the emitter. Otherwise the task outcome completes the emitter or fails it, with
     * task.exception as the cause.
     */
    private fun subscribeToTopic(correctTopic: String, emitter: CompletableEmitter) {
        hmsServiceManager.hmsMessaging()?.subscribe(correctTopic)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                emitter.onComplete()
            } else {
                emitter.onError(
                    HmsSubscriptionException(
                        "Subscribing HMS to topic failed",
                        cause = task.exception
                    )
                )
            }
        } ?: emitter.onError(
            HmsSubscriptionException(
                "Subscribing HMS to topic failed. HMS is not available"
            )
        )
    }

    /**
     * This mirrors subscribeToTopic, using HMS unsubscribe and its own error messages.
     */
    private fun unsubscribeFromTopic(correctTopic: String, emitter: CompletableEmitter) {
        hmsServiceManager.hmsMessaging()?.unsubscribe(correctTopic)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                emitter.onComplete()
            } else {
                emitter.onError(
                    HmsSubscriptionException(
                        "Unsubscribing Hms from topic failed",
                        cause = task.exception
                    )
                )
            }
        } ?: emitter.onError(
            HmsSubscriptionException(
                "Unsubscribing Hms from topic failed. Hms is not available"
            )
        )
    }

    override fun toString(): String {
        return "HMS Courier"
    }

    /**
     * instanceId() is read each time a token is mapped, not once when the courier is built.
     */
    private fun buildTokenParams(token: String) = mapOf(
        "token" to token,
        "instance_id" to hmsTokenStore.instanceId()
    )

    class HmsSubscriptionException(message: String, cause: Throwable? = null) : Exception(message, cause)
}
