/*
 * Builds one Moshi with Kotlin reflection support and serves every JSON adapter from it.
 */
package core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class MoshiProvider {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

    fun <T> adapter(type: Class<T>): JsonAdapter<T> = moshi.adapter(type)
}
