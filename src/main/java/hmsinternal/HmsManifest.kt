/*
 * Reads the HMS app id from manifest meta-data, or null when it is absent. "appid=10492" yields
 * "10492", and a value without the prefix is returned unchanged.
 */
package hmsinternal

import android.content.Context
import android.content.pm.PackageManager
import javax.inject.Inject

class HmsManifest @Inject constructor(private val context: Context) {
    /** The app id of meta-data com.huawei.hms.client.appid, less "appid=". */
    fun appId(): String? = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("com.huawei.hms.client.appid")?.removePrefix("appid=")
}
