/*
 * Starts the SDK when Android creates this provider. It registers the core component, then runs
 * the HMS initializer's two phases in order, and it answers every data request with null or zero.
 */
package core

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import co.brimevio.plus.hms.HmsInitializer
import coredi.CoreComponent

/** The start: Android creates this provider when the app starts. */
class StartProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val context = context!!.applicationContext
        // This must come first: with no component registered, preInitialize throws
        // ComponentNotAvailableException, as the module test checks.
        ComponentRegistry.register("core", CoreComponent(context))
        HmsInitializer().apply {
            preInitialize(context)
            postInitialize(context).subscribe()
        }
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
