/*
 * Starts a module in two phases: synchronous setup, then deferred work returned as a Completable.
 */
package core

import android.content.Context
import io.reactivex.Completable

abstract class Initializer {
    abstract fun preInitialize(context: Context)

    abstract fun postInitialize(context: Context): Completable
}
