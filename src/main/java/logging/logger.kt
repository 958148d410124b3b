/*
 * Logs under a single fixed tag, joining the arguments with " | ", so ("Core", "Registry", "x")
 * logs "Core | Registry | x".
 */
package logging

import android.util.Log

object logger {
    fun debug(vararg tagsThenMessage: String) = Log.d("Brimevio", tagsThenMessage.joinToString(" | "))

    fun info(vararg tagsThenMessage: String) = Log.i("Brimevio", tagsThenMessage.joinToString(" | "))

    fun warn(vararg tagsThenMessage: String) = Log.w("Brimevio", tagsThenMessage.joinToString(" | "))
}
