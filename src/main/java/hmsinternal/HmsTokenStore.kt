/*
 * Persists the HMS token and registration state in private SharedPreferences. It mirrors the state
 * in a BehaviorSubject seeded from storage, so subscribers get the current state first, then each
 * change.
 */
package hmsinternal

import android.content.Context
import co.brimevio.plus.hms.HmsTokenException
import co.brimevio.plus.messaging.RegistrationState
import com.huawei.hms.aaid.HmsInstanceId
import hmstoken.TokenFetcher
import io.reactivex.subjects.BehaviorSubject
import rxutils.singleFrom
import javax.inject.Inject
import javax.inject.Singleton

/** Keeps the HMS token and the registration state in SharedPreferences. */
@Singleton
class HmsTokenStore @Inject constructor(private val context: Context) {
    private val preferences = context.getSharedPreferences("brimevio_hms", Context.MODE_PRIVATE)
    private val states = BehaviorSubject.createDefault(registrationState())

    fun registrationState() =
        RegistrationState.valueOf(preferences.getString("state", null) ?: RegistrationState.NOT_REGISTERED.name)

    fun setState(state: RegistrationState) {
        preferences.edit().putString("state", state.name).apply()
        states.onNext(state)
    }

    fun tokenStates() = states

    /**
     * skip(1) drops the replayed current state, so the Single gives the next state set, such as
     * NEW_REGISTRATION after a refresh.
     */
    fun tokenChanges() = states.skip(1).firstOrError()

    fun cachedToken() = singleFrom { preferences.getString("token", null) ?: throw HmsTokenException("No HMS token cached") }

    fun instanceId() = HmsInstanceId.getInstance(context).id

    fun refreshToken() = TokenFetcher.fetch(context).doOnSuccess {
        // The token is written before the state is emitted, so whoever sees NEW_REGISTRATION can
        // already read the token.
        preferences.edit().putString("token", it).apply()
        setState(RegistrationState.NEW_REGISTRATION)
    }.ignoreElement()
}
