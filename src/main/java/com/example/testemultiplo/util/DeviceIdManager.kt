package com.example.testemultiplo.util

import android.content.Context
import java.util.UUID

/** A stable id for this install, made once and kept in SharedPreferences. */
object DeviceIdManager {
    private const val PREFS = "device_id_prefs"
    private const val KEY = "device_id"

    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY, id).apply()
        return id
    }
}
