package com.example.testemultiplo.util

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

// WebChromeClient dos extratores: repassa as mensagens de console da página para o DebugLog.
class DebugWebChromeClient : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            DebugLog.d("WEBVIEW_CONSOLE", "${it.messageLevel()}: ${it.message()} (${it.sourceId()}:${it.lineNumber()})")
        }
        return true
    }
}
