// Stand-in for Google Play services' advertising id (an ad service, not served here): an id made
// once per install and kept, under the member names the app calls.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient {

    class Info(val id: String)

    companion object {
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info {
            val prefs = context.getSharedPreferences("advertising", Context.MODE_PRIVATE)
            val id = prefs.getString("id", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
            return Info(id)
        }
    }
}
