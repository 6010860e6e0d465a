package com.example.testemultiplo.util

/** Outside base URLs: the code's value unless a Java system property names another (e.g. the local stand-ins). */
object Settings {
    fun url(key: String, default: String): String = System.getProperty(key) ?: default
}
