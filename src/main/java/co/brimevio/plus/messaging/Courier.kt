/*
 * Defines what a push channel offers the core: a Courier reports its registration state, exposes
 * token changes, states and parameters as Rx streams, fetches a token and sends a Parcel as a
 * Completable. A TopicCourier subscribes and unsubscribes topics, and one object may be both, as
 * the HMS tests cast a Courier to TopicCourier. A Parcel pairs an id with a free-form payload.
 */
package co.brimevio.plus.messaging

import android.content.Context
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface Courier {
    val name: String
    val maxParcelSize: Int
    val registrationState: RegistrationState

    fun syncRegistration()
    fun logTokenSync()
    fun observeTokenChanges(): Single<RegistrationState>
    fun observeTokenStates(): Observable<RegistrationState>
    fun observeCachedToken(): Single<Map<String, Any>>
    fun observeEmptyParams(): Single<Map<String, Any>>
    fun fetchToken(context: Context): Single<String>
    fun sendParcel(parcel: Parcel): Completable
}

interface TopicCourier {
    fun subscribe(topic: String): Completable
    fun unsubscribe(topic: String): Completable
}

enum class RegistrationState { NOT_REGISTERED, NEW_REGISTRATION, REGISTRATION_SYNCING, REGISTRATION_SYNCED, UNAVAILABLE }

data class Parcel(val id: String, val payload: Map<String, Any?>)

class ParcelSendException(message: String) : Exception(message)

open class ParcelTooBigException(message: String, cause: Throwable? = null) : Exception(message, cause)
