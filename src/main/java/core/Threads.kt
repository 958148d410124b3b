package core

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

/** The SDK's own single thread, on which callbacks run. */
private val callbackExecutor = Executors.newSingleThreadExecutor()

fun runOnThread(block: () -> Unit) = callbackExecutor.execute(block)

fun callbackThread(): Scheduler = Schedulers.from(callbackExecutor)

fun backgroundThread(): Scheduler = Schedulers.io()
