/*
 * Persists typed values in the private SharedPreferences file ring_notify, shared through one
 * lazily created instance. Boolean, Long, Float and String use the native SharedPreferences calls,
 * and any other type is stored as a Gson JSON string, so a value must be read back with the same
 * class it was put with.
 */
package com.obralix.ringtonefree.forphone.storage

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

class PrefsStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("ring_notify", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        private var instance: PrefsStore? = null

        // The first caller's context builds the store, and contexts passed in later calls are
        // ignored.
        @Synchronized
        fun getInstance(context: Context): PrefsStore {
            if (instance == null) instance = PrefsStore(context)
            return instance!!
        }
    }

    private fun openEditor(): SharedPreferences.Editor = prefs.edit()

    fun getLong(key: String?, defaultValue: Long): Long {
        // Long::class.java is the primitive long class, so this call takes the Long branch of get.
        return get(key, Long::class.java, defaultValue) as Long
    }

    fun <T> get(key: String?, clazz: Class<T>, defaultValue: T): T {
        try {
            return when (clazz) {
                // The branches compare against primitive class objects, so a boxed class such as
                // java.lang.Long::class.java falls through to the JSON branch.
                java.lang.Boolean.TYPE -> prefs.getBoolean(key, defaultValue as Boolean) as T
                java.lang.Long.TYPE -> prefs.getLong(key, defaultValue as Long) as T
                java.lang.Float.TYPE -> prefs.getFloat(key, defaultValue as Float) as T
                String::class.java -> prefs.getString(key, defaultValue as String) as T
                else -> gson.fromJson(prefs.getString(key, ""), clazz) ?: defaultValue
            }
        } catch (e: ClassCastException) {
            // Reached when the stored entry has a different type from the one requested, for
            // example a String read through getLong.
            return defaultValue
        }
    }

    fun <T> put(key: String?, value: T?) {
        return when (value) {
            // A null value deletes the key. Any type not listed below, including Int, is written
            // as JSON. apply() writes to disk asynchronously.
            null -> openEditor().remove(key)
            is Boolean -> openEditor().putBoolean(key, value)
            is Long -> openEditor().putLong(key, value)
            is Float -> openEditor().putFloat(key, value)
            is String -> openEditor().putString(key, value)
            else -> openEditor().putString(key, gson.toJson(value))
        }.apply()
    }
}
