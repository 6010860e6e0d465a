/*
 * Pass-through to android.util.Log for debug, warning and error messages; the optional throwable
 * is forwarded unchanged.
 */
package com.example.testemultiplo.util

import android.util.Log

object DebugLog {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String, throwable: Throwable? = null) {
        Log.w(tag, msg, throwable)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
    }
}
