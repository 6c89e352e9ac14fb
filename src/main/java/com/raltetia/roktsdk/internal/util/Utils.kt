/*
 * Assorted injectable helpers: an MD5 hex digest, file storage in the app's private files
 * directory, a wrapper over a SharedPreferences file, the clock, and Android logging.
 */
package com.raltetia.roktsdk.internal.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import javax.inject.Inject

internal object Constants {
    enum class DiagnosticsErrorType { FONT, VIEW }
}

/** Hex MD5 of the string's UTF-8 bytes. */
internal fun md5(value: String): String =
    MessageDigest.getInstance("MD5").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

/** Files in the app's private files directory, where downloaded fonts are kept under their names. */
internal class AssetUtil @Inject constructor(private val context: Context) {
    fun isFileExists(name: String) = File(context.filesDir, name).exists()

    /**
     * The input stream is always closed. An IOException while opening or copying returns false
     * instead of throwing.
     */
    fun saveFilePrivate(name: String, input: InputStream): Boolean = try {
        input.use { context.openFileOutput(name, Context.MODE_PRIVATE).use { output -> it.copyTo(output) } }
        true
    } catch (e: IOException) {
        false
    }

    fun deletePrivateFile(name: String) = context.deleteFile(name)
}

internal class PreferenceUtil @Inject constructor(context: Context) {
    /**
     * All values live in the private "rokt_sdk" preferences file.
     */
    private val preferences = context.getSharedPreferences("rokt_sdk", Context.MODE_PRIVATE)

    /**
     * Absent keys read as an empty set, 0L or null rather than failing.
     */
    fun getStringSet(key: String): Set<String> = preferences.getStringSet(key, null) ?: emptySet()

    /**
     * apply writes to disk in the background, but a read right after it already sees the new value
     * in memory.
     */
    fun saveStringSet(key: String, value: Set<String>) = preferences.edit().putStringSet(key, value).apply()

    fun getLong(key: String) = preferences.getLong(key, 0L)

    fun saveLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun getString(key: String): String? = preferences.getString(key, null)

    fun saveString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun removeKey(key: String) = preferences.edit().remove(key).apply()
}

internal class TimeProvider @Inject constructor() {
    fun getCurrentTimeMillis() = System.currentTimeMillis()
}

internal class Logger @Inject constructor() {
    /**
     * log writes at warning level, and logInternal writes at debug level.
     */
    fun log(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun logInternal(tag: String, message: String) {
        Log.d(tag, message)
    }
}
