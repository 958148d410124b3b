/*
 * Builds a Single that runs the block again on each subscription.
 */
package rxutils

import io.reactivex.Single

fun <T : Any> singleFrom(block: () -> T): Single<T> = Single.fromCallable { block() }
