// Stand-in for the HMS SDK and the Push Kit server: issues and keeps a token per app id, and the instance id.
package com.huawei.hms.aaid

import android.content.Context
import java.util.UUID

class HmsInstanceId private constructor() {
    val id = UUID.randomUUID().toString()
    private val tokens = mutableMapOf<String, String>()

    fun getToken(appId: String, scope: String): String {
        require(appId.isNotBlank()) { "No app id" }
        return tokens.getOrPut("$appId/$scope") { UUID.randomUUID().toString() }
    }

    companion object {
        private val instances = mutableMapOf<Context, HmsInstanceId>()

        fun getInstance(context: Context) = instances.getOrPut(context.applicationContext) { HmsInstanceId() }
    }
}
