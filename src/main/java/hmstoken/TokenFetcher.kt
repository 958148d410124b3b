/*
 * Fetches the HMS push token for the manifest's app id with scope "HCM" on the io scheduler. A
 * missing app id fails with no cause, while a getToken failure is kept as the cause.
 */
package hmstoken

import android.content.Context
import co.brimevio.plus.hms.HmsTokenException
import com.huawei.hms.aaid.HmsInstanceId
import core.backgroundThread
import hmsinternal.HmsManifest
import io.reactivex.Single
import rxutils.singleFrom

object TokenFetcher {
    fun fetch(context: Context): Single<String> = singleFrom {
        val appId = HmsManifest(context).appId() ?: throw HmsTokenException("No HMS app id in the app manifest")
        try {
            HmsInstanceId.getInstance(context).getToken(appId, "HCM")
        } catch (e: Exception) {
            throw HmsTokenException("Fetching the HMS token failed", e)
        }
    }.subscribeOn(backgroundThread())
}
