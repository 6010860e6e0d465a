/*
 * Downloads an update package with OkHttp into the app cache, reporting whole-percent progress,
 * then streams it into a PackageInstaller session and commits it with a broadcast PendingIntent. A
 * receiver registered at runtime handles the result of that broadcast. download() stores the
 * finished file in pendingApk and then calls resume(). resume() installs only when install
 * permission is held; otherwise the file stays in pendingApk so a later resume() can install it
 * once openInstallPermissionSettings() has led to the permission being granted. The receiver opens
 * the system confirmation screen when the session asks for user action, and logs other failures.
 */
package com.example.testemultiplo.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings as AndroidSettings
import androidx.core.content.ContextCompat
import com.example.testemultiplo.data.model.AppUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Baixa a nova versão para o cache do app e a entrega ao instalador do sistema (sessão do PackageInstaller,
 * sem FileProvider). Sem permissão de instalação, o arquivo baixado fica pendente até resume().
 */
class AppUpdateInstaller(context: Context) {
    /**
     * The application context is kept, so registering the receiver and starting activities never
     * ties this object to an Activity.
     */
    private val context = context.applicationContext
    private val httpClient = OkHttpClient()
    /**
     * Downloaded file that is waiting for install permission. download() sets it, and resume()
     * clears it just before installing.
     */
    private var pendingApk: File? = null
    /**
     * Guards registerStatusReceiver() so that one instance registers at most one receiver.
     */
    private var statusReceiverRegistered = false

    /**
     * Before Android O there is no per-app install permission, so true is returned without asking
     * PackageManager.
     */
    fun canRequestPackageInstalls(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Abre a tela do sistema que autoriza este app a instalar pacotes. */
    fun openInstallPermissionSettings() {
        val intent = Intent(
            AndroidSettings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity can throw when no screen handles the action; the failure is only logged.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            DebugLog.e("APP_UPDATE", "Não foi possível abrir as configurações de instalação: ${e.message}")
        }
    }

    /**
     * Baixa a atualização informando o progresso (0-100) e a entrega ao instalador.
     * Devolve a mensagem de erro, ou null quando deu certo.
     */
    suspend fun download(update: AppUpdate, onProgress: (Int) -> Unit): String? = withContext(Dispatchers.IO) {
        // Every download reuses the same cache file name, so each one overwrites the file left by
        // the previous one.
        val apk = File(context.cacheDir, APK_FILE_NAME)
        try {
            val request = Request.Builder().url(update.downloadUrl).build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx response returns early with its code in the message, e.g. a 404
                    // gives "... (HTTP 404).", and nothing becomes pending.
                    return@withContext "Falha no download da atualização (HTTP ${response.code})."
                }
                val body = response.body
                // contentLength() is -1 when the server sends no length, and it can also be 0. In
                // both cases progress stays -1 and onProgress is never called.
                val totalBytes = body.contentLength()
                body.byteStream().use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var copiedBytes = 0L
                        var lastProgress = -1
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            copiedBytes += read
                            // Whole percent so far, multiplied before dividing so the Long math
                            // does not truncate to 0. Example: 250,000 of 1,000,000 bytes gives
                            // 25.
                            val progress = if (totalBytes > 0) (copiedBytes * 100 / totalBytes).toInt() else -1
                            // Reports only changes, so even a file read in thousands of chunks
                            // yields at most 101 values (0 to 100), never decreasing.
                            if (progress >= 0 && progress != lastProgress) {
                                lastProgress = progress
                                onProgress(progress)
                            }
                        }
                    }
                }
            }
            DebugLog.d("APP_UPDATE", "Atualização ${update.versionName} baixada (${apk.length()} bytes)")
            // Marked pending before resume(), which installs at once only if permission is already
            // held.
            pendingApk = apk
            resume()
            // null means success, even when installation is still waiting for permission.
            null
        } catch (e: Exception) {
            // Exceptions from install(), reached through resume(), also land here and get the same
            // connection message as network failures.
            DebugLog.e("APP_UPDATE", "Falha ao baixar a atualização: ${e.message}")
            "Não foi possível baixar a atualização. Verifique sua conexão e tente novamente."
        }
    }

    /** Ao voltar das configurações: instala o arquivo pendente se a permissão já foi dada. */
    suspend fun resume() {
        // With nothing pending, a repeated resume() after a hand-off does nothing.
        val apk = pendingApk ?: return
        if (!canRequestPackageInstalls()) return
        // Cleared before installing so that a second resume() cannot open another session for the
        // same file.
        pendingApk = null
        withContext(Dispatchers.IO) { install(apk) }
    }

    private fun install(apk: File) {
        val packageInstaller = context.packageManager.packageInstaller
        // A full install: the session carries a complete package, not a split for an installed
        // app.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            apk.inputStream().use { input ->
                session.openWrite(APK_FILE_NAME, 0, apk.length()).use { output -> input.copyTo(output) }
            }
            // Must happen before commit(), or a status broadcast that arrives quickly could find
            // no receiver.
            registerStatusReceiver()
            // The package is set so the status intent goes only to this app's receiver.
            val statusIntent = Intent(ACTION_INSTALL_STATUS).setPackage(context.packageName)
            // From Android 12 the PendingIntent must be mutable so the installer can add
            // EXTRA_STATUS and the confirmation intent to it.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using sessionId as the request code gives each session its own PendingIntent,
            // instead of FLAG_UPDATE_CURRENT rewriting the one used by another session.
            session.commit(PendingIntent.getBroadcast(context, sessionId, statusIntent, flags).intentSender)
        }
        DebugLog.d("APP_UPDATE", "Atualização entregue ao instalador (sessão $sessionId)")
    }

    // O instalador pede a confirmação do usuário pela intent que devolve em EXTRA_INTENT.
    private fun registerStatusReceiver() {
        // The flag is set before registering, so every later install on this instance reuses the
        // first receiver.
        if (statusReceiverRegistered) return
        statusReceiverRegistered = true
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // A missing status is read as failure, so it is logged rather than ignored.
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    @Suppress("DEPRECATION")
                    val confirmIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                    // NEW_TASK is required because a receiver's context is not an Activity.
                    receiverContext.startActivity(confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else if (status != PackageInstaller.STATUS_SUCCESS) {
                    DebugLog.e("APP_UPDATE", "Instalação falhou: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                }
            }
        }
        // ContextCompat applies RECEIVER_NOT_EXPORTED on the versions that support it, so other
        // apps cannot deliver this action here.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(ACTION_INSTALL_STATUS),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private companion object {
        /**
         * Serves both as the cache file name and as the session entry name.
         */
        const val APK_FILE_NAME = "update.apk"
        const val ACTION_INSTALL_STATUS = "com.example.testemultiplo.APP_UPDATE_INSTALL_STATUS"
    }
}
