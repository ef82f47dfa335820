/*
 * Wraps one private SharedPreferences file as a process-wide singleton with typed read, write and
 * remove helpers keyed by the constants below. init must run before any other call, because every
 * method uses the lateinit prefs field and would throw until it is set.
 */
package com.obtavo.aura.storage

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val PREFS_NAME = "user_info"
    const val SESSION_ID = "session_id"
    const val CSRF_TOKEN = "csrf-token"
    const val SESSION_ID_WV = "session_id_wv"
    const val URL_FROM_PUSH = "url_from_push"
    const val INVITATION_COUNT = "invitations_count"
    const val MESSAGES = "messages"
    const val SHARE_HASH = "share_hash"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun writeString(key: String, value: String) {
        val edit = prefs.edit()
        edit.putString(key, value)
        // apply writes to disk asynchronously, but the new value is visible to later reads at
        // once.
        edit.apply()
    }

    fun writeInt(key: String, value: Int) {
        val edit = prefs.edit()
        edit.putInt(key, value)
        edit.apply()
    }

    fun getString(key: String): String? {
        // A missing key returns an empty string rather than null, so callers need contains to tell
        // an absent key from a stored empty value.
        return prefs.getString(key, "")
    }

    fun getInt(key: String): Int? {
        return prefs.getInt(key, 0)
    }

    fun remove(key: String) {
        val edit = prefs.edit()
        edit.remove(key)
        edit.apply()
    }

    operator fun contains(key: String): Boolean {
        return prefs.contains(key)
    }
}
