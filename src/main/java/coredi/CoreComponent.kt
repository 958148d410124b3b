/*
 * Holds the app context with one Messaging and one MoshiProvider, created with the component and
 * shared by everything that uses it.
 */
package coredi

import android.content.Context
import co.brimevio.plus.messaging.Messaging
import core.MoshiProvider

class CoreComponent(private val context: Context) {
    private val messaging = Messaging()
    private val moshi = MoshiProvider()

    fun context() = context

    fun messaging() = messaging

    fun moshi() = moshi
}
