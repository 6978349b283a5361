/*
 * Backs properties with one private SharedPreferences file: subclasses delegate each property to a
 * PreferenceDelegate from a factory, and every read or write goes straight to the file under its
 * key.
 */
package com.tp.inappbilling.prefs

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A SharedPreferences file whose values are read and written through PreferenceDelegates.
 */
open class BasePrefs(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun longPreference(key: String, default: Long) = PreferenceDelegate(prefs, key, default)

    fun booleanPreference(key: String, default: Boolean) = PreferenceDelegate(prefs, key, default)

    fun intPreference(key: String, default: Int) = PreferenceDelegate(prefs, key, default)
}

/**
 * One key of the file, of the type of its default; writing null removes the key.
 */
class PreferenceDelegate(private val prefs: SharedPreferences, private val key: String, private val default: Any) :
    ReadWriteProperty<Any, Any?> {

    /**
     * The default's runtime type picks the getter; any other default is cast to Int, so only Long,
     * Boolean and Int defaults can be read.
     */
    override fun getValue(thisRef: Any, property: KProperty<*>): Any? = when (default) {
        is Long -> prefs.getLong(key, default)
        is Boolean -> prefs.getBoolean(key, default)
        else -> prefs.getInt(key, default as Int)
    }

    /**
     * The value's type, not the default's, picks the putter; the last apply() commits in memory at
     * once and writes to disk in the background.
     */
    override fun setValue(thisRef: Any, property: KProperty<*>, value: Any?) {
        prefs.edit().apply {
            when (value) {
                is Long -> putLong(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                else -> remove(key)
            }
        }.apply()
    }
}
