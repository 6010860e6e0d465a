package com.example.testemultiplo.data.model

/** The app-update manifest: the newest version and where its APK is. */
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String
)
