/*
 * Hosts the app's single Compose activity. onCreate shows the system splash, then an animated
 * splash, with MainContent composed beneath it. MainContent keeps navigation, session, payment,
 * playback and dialog state as remembered MutableState values and picks the visible screen from a
 * string key. Side effects are LaunchedEffect and DisposableEffect blocks keyed on that state.
 * Several of them hand the raw state holders to helper classes, which can then read and write the
 * live values after suspending. The three top-level functions after the class save progress, seek
 * to saved progress and clear the video context, all working on those same holders.
 */
@file:OptIn(SupabaseExperimental::class)

package com.example.testemultiplo

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.testemultiplo.auth.AuthManager
import com.example.testemultiplo.auth.LoginScreen
import com.example.testemultiplo.auth.UserProfile
import com.example.testemultiplo.data.model.AppUpdate
import com.example.testemultiplo.data.model.SaraflixCanal
import com.example.testemultiplo.data.model.SaraflixGame
import com.example.testemultiplo.data.model.StreamSource
import com.example.testemultiplo.data.model.TmdbMovie
import com.example.testemultiplo.data.model.TvDetails
import com.example.testemultiplo.data.repository.AppUpdateRepository
import com.example.testemultiplo.data.repository.CatalogRepository
import com.example.testemultiplo.data.repository.FavoritesRepository
import com.example.testemultiplo.data.repository.TermsAcceptanceRepository
import com.example.testemultiplo.data.repository.TrialWelcomeRepository
import com.example.testemultiplo.data.repository.WatchHistoryRepository
import com.example.testemultiplo.player.PlayerLoader
import com.example.testemultiplo.player.PlayerManager
import com.example.testemultiplo.ui.CatalogViewModel
import com.example.testemultiplo.ui.app.CanaisScreen
import com.example.testemultiplo.ui.app.HomeScreen
import com.example.testemultiplo.ui.app.MoviesScreen
import com.example.testemultiplo.ui.app.PlaceholderScreen
import com.example.testemultiplo.ui.app.ProfileScreen
import com.example.testemultiplo.ui.app.SearchScreen
import com.example.testemultiplo.ui.app.SeriesScreen
import com.example.testemultiplo.ui.components.AnimatedSplashScreen
import com.example.testemultiplo.ui.components.AppUpdateDialog
import com.example.testemultiplo.ui.components.PaymentSuccessDialog
import com.example.testemultiplo.ui.components.RenewalReminderDialog
import com.example.testemultiplo.ui.components.TermsNoticeDialog
import com.example.testemultiplo.ui.components.TrialWelcomeDialog
import com.example.testemultiplo.ui.screens.ChannelPlayerScreen
import com.example.testemultiplo.ui.screens.DetailsScreen
import com.example.testemultiplo.ui.screens.PlayerScreen
import com.example.testemultiplo.util.AppUpdateInstaller
import com.example.testemultiplo.util.DebugLog
import com.example.testemultiplo.util.DeviceIdManager
import com.example.testemultiplo.util.SoundManager
import io.github.jan.supabase.annotations.SupabaseExperimental
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

/**
 * Builds its whole UI in Compose and also plays a click sound for hardware key presses before
 * normal key dispatch.
 */
class MainActivity : ComponentActivity() {
    /**
     * onAuthReady is called exactly once, after the saved session has been resolved either way.
     * While showContent is false, every effect below is still registered but no UI is emitted, and
     * the update check waits.
     */
    @Composable
    private fun MainContent(onAuthReady: () -> Unit = {}, showContent: Boolean = true) {
        val context = LocalContext.current
        // One remembered player instance is shared by the movie player, the details mini player,
        // the channel player and the top-level helpers, so they all act on the same playback.
        val playerManager = remember { PlayerManager(context) }
        val playerLoader = remember { PlayerLoader(context) }
        val catalogRepository = remember { CatalogRepository() }
        val watchHistoryRepository = remember { WatchHistoryRepository(context) }
        val favoritesRepository = remember { FavoritesRepository(context) }
        val trialWelcomeRepository = remember { TrialWelcomeRepository(context) }
        // Aceite dos Termos/Aviso legal persistido.
        val termsRepository = remember { TermsAcceptanceRepository(context) }
        val appUpdateRepository = remember { AppUpdateRepository() }
        val appUpdateInstaller = remember { AppUpdateInstaller(context) }
        val scope = rememberCoroutineScope()
        val authManager = remember { AuthManager() }
        // Unlike the remembered objects above, this ViewModel comes from the composition's
        // ViewModelStoreOwner, so the catalog state is shared by Home, Movies and Series.
        val mainViewModel: CatalogViewModel = viewModel()

        // The keys used are "Splash", "Login", "Início", "Buscar", "Filmes", "Séries", "Canais",
        // "Perfil" and "Detalhes"; any other key renders PlaceholderScreen. The value stays
        // "Splash" until session restore switches it to "Início" or "Login". The holder itself,
        // not only the delegated var, is passed to helper classes.
        val currentScreenState = remember { mutableStateOf("Splash") }
        var currentScreen by currentScreenState
        // Records which tab opened the details. onBack returns to it, and the "Detalhes" branch
        // draws that tab behind the details.
        var previousScreen by remember { mutableStateOf("Início") }
        // These holders (movie, channel, playing flag, TV details) are exposed so the helpers and
        // top-level functions can change them outside this scope.
        val selectedMovieState = remember { mutableStateOf<TmdbMovie?>(null) }
        var selectedMovie by selectedMovieState
        val selectedCanalState = remember { mutableStateOf<SaraflixCanal?>(null) }
        var selectedCanal by selectedCanalState
        val isPlayingState = remember { mutableStateOf(false) }
        var isPlaying by isPlayingState
        val currentTvDetailsState = remember { mutableStateOf<TvDetails?>(null) }
        var currentTvDetails by currentTvDetailsState

        // Perfil do usuário logado, mantido apenas em memória.
        val userProfileState = remember { mutableStateOf<UserProfile?>(null) }
        // Stays null until restore or login succeeds; every dialog and payment check tests for
        // that.
        var userProfile by userProfileState
        // Horário de referência usado para validar o VIP.
        val serverTimeMsState = remember { mutableStateOf<Long?>(null) }
        // Held in milliseconds. Each consumer below receives it divided by 1000, so
        // renewalReminder and isVipActive get seconds, or null when the time is unknown.
        var serverTimeMs by serverTimeMsState

        var showRenewalDialog by remember { mutableStateOf(false) }
        // Set only when a reminder is actually shown, so at most one renewal reminder appears per
        // composition. While no reminder applies, later key changes evaluate it again.
        var renewalChecked by remember { mutableStateOf(false) }
        var renewalDaysLeft by remember { mutableIntStateOf(0) }
        var renewalIsTrial by remember { mutableStateOf(false) }

        // Aviso de boas-vindas do teste, mostrado uma vez por usuário.
        var showTrialWelcomeDialog by remember { mutableStateOf(false) }

        // Estado do aceite dos Termos, inicializado do repositório.
        var hasAcceptedTerms by remember { mutableStateOf(termsRepository.hasAccepted()) }
        var showTermsNoticeDialog by remember { mutableStateOf(false) }

        var availableAppUpdate by remember { mutableStateOf<AppUpdate?>(null) }
        var showAppUpdateDialog by remember { mutableStateOf(false) }
        // Guards the one-time update check against running again when showContent changes later.
        var appUpdateChecked by remember { mutableStateOf(false) }
        var isDownloadingAppUpdate by remember { mutableStateOf(false) }
        // Estado do download para feedback visual (progresso e erro).
        var appUpdateProgress by remember { mutableStateOf<Int?>(null) }
        var appUpdateError by remember { mutableStateOf<String?>(null) }

        val isPaymentPendingState = remember { mutableStateOf(false) }
        var isPaymentPending by isPaymentPendingState
        var isCheckingPayment by remember { mutableStateOf(false) }
        val showPaymentSuccessDialogState = remember { mutableStateOf(false) }
        var showPaymentSuccessDialog by showPaymentSuccessDialogState
        val paymentSuccessProfileState = remember { mutableStateOf<UserProfile?>(null) }
        var paymentSuccessProfile by paymentSuccessProfileState
        // Holds the last payment id already accounted for. Any refreshed profile whose non-null id
        // differs from it counts as a newly confirmed payment. It is seeded from the restored or
        // logged-in profile, so a payment that already existed is not announced again.
        val lastPaymentIdState = remember { mutableStateOf<String?>(null) }
        var lastPaymentId by lastPaymentIdState
        // Written by the monitor and polling helpers, which receive the holder, and read here only
        // to key the realtime watch.
        val isRealtimeActiveState = remember { mutableStateOf(false) }
        val isRealtimeActive by isRealtimeActiveState

        // Confere se um pagamento pendente já foi confirmado.
        LaunchedEffect(isPaymentPending, currentScreen) {
            // No check before the session is known or while the login UI is up.
            if (!isPaymentPending || currentScreen == "Splash" || currentScreen == "Login") return@LaunchedEffect
            // A failed refresh ends this run silently; the next change of either key tries again.
            val refreshed = authManager.refreshProfile(userProfile) ?: return@LaunchedEffect
            val paymentId = refreshed.last_payment_id
            // Example: with lastPaymentId "A", a refreshed id "B" shows the success dialog and
            // stores "B"; a refreshed id of "A" or null changes nothing.
            if (paymentId != null && paymentId != lastPaymentId) {
                lastPaymentId = paymentId
                paymentSuccessProfile = refreshed
                showPaymentSuccessDialog = true
                isPaymentPending = false
                isCheckingPayment = false
            }
        }

        // One-shot check, triggered by setting isCheckingPayment to true.
        LaunchedEffect(isCheckingPayment) {
            if (!isCheckingPayment) return@LaunchedEffect
            val refreshed = authManager.refreshProfile(userProfile)
            if (refreshed != null) {
                val paymentId = refreshed.last_payment_id
                if (paymentId != null && paymentId != lastPaymentId) {
                    lastPaymentId = paymentId
                    paymentSuccessProfile = refreshed
                    showPaymentSuccessDialog = true
                    isPaymentPending = false
                }
            }
            // Cleared on every path. If the flag stayed true, a later assignment of true would not
            // change the key and so would not restart the check.
            isCheckingPayment = false
        }

        // Restarts on every screen change. Cancelling the previous run also cancels the monitor
        // coroutine it started.
        LaunchedEffect(currentScreen) {
            // Example: with a payment pending, moving from "Perfil" to "Início" triggers an
            // immediate check through the effect above.
            if (isPaymentPending && currentScreen != "Perfil") isCheckingPayment = true
            // Showing "Perfil" (where the payment QR is) starts the monitoring; after leaving it, it
            // runs 10 more minutes in the background.
            MainContentPaymentMonitorTimeout(currentScreenState, isPaymentPendingState, isRealtimeActiveState)
                .invoke(this)
        }

        // Consulta o perfil a cada 20 s enquanto o pagamento é monitorado.
        LaunchedEffect(isPaymentPending, currentScreen) {
            // Keyed on both values, so any change of either key cancels the running polling loop
            // and starts a fresh one that reads the current holders.
            MainContentPaymentPolling(
                authManager,
                isPaymentPendingState,
                currentScreenState,
                lastPaymentIdState,
                userProfileState,
                isRealtimeActiveState,
                paymentSuccessProfileState,
                showPaymentSuccessDialogState,
            ).invoke(this)
        }

        // Com um checkout em andamento, acompanha o perfil em tempo real.
        LaunchedEffect(isRealtimeActive) {
            // Each toggle of isRealtimeActive cancels the previous watch coroutine and starts a
            // new one; the helper reads the flag to decide whether to watch.
            MainContentRealtimePaymentWatch(
                authManager,
                isRealtimeActiveState,
                lastPaymentIdState,
                userProfileState,
                paymentSuccessProfileState,
                showPaymentSuccessDialogState,
                isPaymentPendingState,
            ).invoke(this)
        }

        // Restaura a sessão salva ao abrir e avisa a splash quando terminar.
        LaunchedEffect(Unit) {
            // Keyed on Unit, this block runs only once, when MainContent enters composition. The
            // dialog state is put into its hidden form before the session result is known.
            showRenewalDialog = false
            renewalChecked = false
            renewalIsTrial = false
            showTrialWelcomeDialog = false
            showPaymentSuccessDialog = false
            paymentSuccessProfile = null

            // Restore and login both load the session through this call with the device id, so
            // both paths fill the state the same way.
            val profile = authManager.loadSavedSession(DeviceIdManager.getDeviceId(context))
            if (profile != null) {
                userProfile = profile
                // Copied right after the load returns, so the VIP and renewal checks use the time
                // obtained with this session.
                serverTimeMs = authManager.serverTimeMs
                lastPaymentId = profile.last_payment_id
                currentScreen = "Início"
            } else {
                currentScreen = "Login"
            }
            // Called on both branches, after currentScreen is set, so the splash can only close
            // once the destination is decided.
            onAuthReady()
        }

        // Lembrete de renovação do VIP (reavaliado quando os Termos são aceitos e o boas-vindas fecha).
        LaunchedEffect(currentScreen, userProfile?.id, userProfile?.vip_until, userProfile?.last_payment_id,
            hasAcceptedTerms, showTrialWelcomeDialog) {
            // Runs after Terms acceptance and only on regular screens. It waits while the trial
            // welcome still applies, and it is keyed on showTrialWelcomeDialog so it runs again
            // when that dialog closes.
            val profile = userProfile
            if (profile == null || renewalChecked || !hasAcceptedTerms ||
                currentScreen == "Splash" || currentScreen == "Login"
            ) {
                return@LaunchedEffect
            }
            if (trialWelcomeRepository.shouldShowWelcome(profile) != null) return@LaunchedEffect
            // A null reminder means none is due. renewalChecked stays false, so a later profile or
            // screen change re-evaluates it.
            val reminder = profile.renewalReminder(serverTimeMs?.div(1000)) ?: return@LaunchedEffect
            // Set before the dialog flag so that reruns triggered by the same keys return early.
            renewalChecked = true
            renewalDaysLeft = reminder.daysLeft
            renewalIsTrial = reminder.isTrial
            showRenewalDialog = true
        }

        // Estado das abas preservado entre navegações.
        var cachedCanais by remember { mutableStateOf<Map<String, List<SaraflixCanal>>>(emptyMap()) }
        var selectedChannelCategory by remember { mutableStateOf<String?>(null) }
        var cachedLiveGames by remember { mutableStateOf<List<SaraflixGame>>(emptyList()) }

        // Stream state for the movie player, filled by the stream-loading helper and emptied by
        // clearVideoContext.
        val activeStreamsState = remember { mutableStateOf<List<StreamSource>>(emptyList()) }
        var activeStreams by activeStreamsState
        val isLoadingStreamsState = remember { mutableStateOf(false) }
        var isLoadingStreams by isLoadingStreamsState
        val activeSeasonState = remember { mutableStateOf<Int?>(null) }
        var activeSeason by activeSeasonState
        val activeEpisodeState = remember { mutableStateOf<Int?>(null) }
        var activeEpisode by activeEpisodeState

        // The progress, resume and clearing rules are top-level functions below the class, shared
        // with the effect classes; these local forms bind them to this composition's state.
        fun savePlaybackProgress(reason: String) = com.example.testemultiplo.savePlaybackProgress(
            playerManager, watchHistoryRepository, selectedMovieState, selectedCanalState,
            activeSeasonState, activeEpisodeState, reason,
        )

        // Called only after PlayerScreen reports that streams loaded, so the seek hits media that
        // is already prepared.
        fun seekToSavedProgressIfNeeded() = com.example.testemultiplo.seekToSavedProgressIfNeeded(
            watchHistoryRepository, playerManager, selectedMovieState, activeSeasonState, activeEpisodeState,
        )

        // Passing resetContentToken = false keeps the selected title, season, episode and TV
        // details and clears only the playback side.
        fun clearVideoContext(reason: String, resetContentToken: Boolean = true) =
            com.example.testemultiplo.clearVideoContext(
                playerManager, watchHistoryRepository, selectedMovieState, selectedCanalState,
                activeSeasonState, activeEpisodeState, activeStreamsState, isLoadingStreamsState,
                currentTvDetailsState, reason, resetContentToken,
            )

        // Merges the stored resume point into a clicked title. Example: history for id 42 with
        // season 2, episode 5 at 754000 ms of 2700000 ms returns a copy carrying those four
        // values, so onMovieClick opens S2E5. With no history entry the title is returned
        // unchanged.
        fun movieWithHistoryProgress(movie: TmdbMovie): TmdbMovie {
            val saved = watchHistoryRepository.getHistoryItem(movie.id) ?: return movie
            return movie.copy(
                lastSeason = saved.lastSeason,
                lastEpisode = saved.lastEpisode,
                lastPositionMs = saved.lastPositionMs,
                lastDurationMs = saved.lastDurationMs,
            )
        }

        // Ao voltar das configurações (ON_RESUME), retoma a instalação da atualização.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Registered once per lifecycle owner. onDispose removes the observer, so a re-keyed
        // effect never leaves two observers that would both resume the install.
        DisposableEffect(lifecycleOwner, appUpdateInstaller) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Launched on the composition scope so the resume work can suspend without
                    // blocking the lifecycle callback.
                    scope.launch { resumePendingUpdate(appUpdateInstaller) }
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // Salva o progresso quando a Activity é pausada ou parada.
        DisposableEffect(lifecycleOwner, selectedMovie?.id, activeSeason, activeEpisode) {
            // The reason string becomes "lifecycle_ON_PAUSE" or "lifecycle_ON_STOP". Both events
            // usually arrive when the app leaves the foreground, so progress can be saved twice,
            // each time at the current position.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                    savePlaybackProgress("lifecycle_" + event.name)
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // Null when the context is not an Activity; exiting and the screen-on flag are then
        // skipped.
        val activity = context as? Activity
        // Starts at 0, so the first press is always far outside the window and only shows the
        // toast.
        var lastBackPressedTime by remember { mutableLongStateOf(0L) }

        // Voltar duas vezes dentro de 4 s fecha o app; fica desligado no player,
        // nos detalhes, na splash e no login.
        BackHandler(
            enabled = !isPlaying &&
                currentScreen != "Detalhes" &&
                currentScreen != "Splash" &&
                currentScreen != "Login",
        ) {
            val now = System.currentTimeMillis()
            val doublePressWindowMs = 4_000L

            // Example: a press at 100000 ms is stored; a second press at 102500 ms (2500 < 4000)
            // exits. A second press at 105000 ms instead shows the toast again and opens a new
            // window.
            if (now - lastBackPressedTime < doublePressWindowMs) {
                // Segunda pressão dentro da janela: encerra a Activity.
                playerManager.stopPlaybackAndClearMedia()
                activity?.finishAndRemoveTask()
            } else {
                lastBackPressedTime = now
                Toast.makeText(
                    context,
                    "Clique voltar novamente para sair",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }

        // Mantém a tela acesa enquanto o player estiver visível.
        DisposableEffect(isPlaying) {
            // Recomputed on every isPlaying change. A null window, when there is no Activity,
            // skips both branches.
            val window = activity?.window
            if (isPlaying) {
                window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            // Runs before each rerun and when leaving composition, so the screen-on flag never
            // outlives the player.
            onDispose {
                activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        // Limpa o player quando não há mais nada reproduzindo nem detalhes abertos.
        LaunchedEffect(currentScreen, isPlaying, selectedMovie?.id, selectedCanal?.nome) {
            // Keyed on navigation and selection, so the helper re-checks for idle playback each
            // time one of them changes.
            MainContentIdlePlayerCleanup(
                playerManager,
                selectedMovieState,
                selectedCanalState,
                isPlayingState,
                currentScreenState,
                watchHistoryRepository,
                activeSeasonState,
                activeEpisodeState,
                activeStreamsState,
                isLoadingStreamsState,
                currentTvDetailsState,
            ).invoke(this)
        }

        // Salva o progresso ao sair de composição (cada troca de conteúdo, temporada ou episódio salva o anterior).
        LaunchedEffect(selectedMovie?.id, activeSeason, activeEpisode, selectedCanal?.nome) {
            // Snapshot of the content this effect was started for, compared in finally.
            val content = listOf(selectedMovie?.id, activeSeason, activeEpisode, selectedCanal?.nome)
            try {
                // This coroutine only suspends. Its finally block runs when any key changes or the
                // composable leaves composition. savePlaybackProgress reads the state as it stands
                // when the cancellation happens, so it saves only while that is still the content
                // this effect started with: after a switch the state names the new content while the
                // player still holds the old one (each switch saves the old one before it).
                awaitCancellation()
            } finally {
                // Example: started for movie 10, S1E2. Picking E3 changes activeEpisode to 3, so
                // the lists differ and nothing is saved here (the click handler already saved E2).
                // Leaving composition while still on 10/S1E2 saves it.
                if (content == listOf(selectedMovie?.id, activeSeason, activeEpisode, selectedCanal?.nome)) {
                    savePlaybackProgress("troca_midia")
                }
            }
        }

        // Exibe o aviso dos Termos enquanto não houver aceite.
        LaunchedEffect(currentScreen, hasAcceptedTerms) {
            // Shown again on every screen change until accepted. Only the dialog's onAccept clears
            // it.
            if (!hasAcceptedTerms && currentScreen != "Splash" && currentScreen != "Login") {
                showTermsNoticeDialog = true
            }
        }

        // Checagem única de atualização do app.
        LaunchedEffect(showContent) {
            // showContent becomes true once the animated splash ends. The guard flag is set before
            // the suspending call, so a restart during the check does not query twice.
            if (showContent && !appUpdateChecked) {
                appUpdateChecked = true
                // A null result means no update; no dialog is shown.
                val update = appUpdateRepository.checkForUpdate() ?: return@LaunchedEffect
                availableAppUpdate = update
                showAppUpdateDialog = true
            }
        }

        // Aviso de boas-vindas do teste.
        LaunchedEffect(
            currentScreen,
            userProfile?.id,
            userProfile?.vip_until,
            userProfile?.last_payment_id,
            serverTimeMs,
            hasAcceptedTerms,
        ) {
            // Waits for a profile and for Terms acceptance, and yields to the renewal dialog when
            // that is already visible.
            val profile = userProfile
            // showRenewalDialog is read but is not a key, so closing the renewal dialog alone does
            // not re-run this check.
            if (profile == null || !hasAcceptedTerms || showRenewalDialog ||
                currentScreen == "Splash" || currentScreen == "Login"
            ) {
                return@LaunchedEffect
            }
            // Only a non-null result shows the dialog. The dialog's buttons record the user as
            // seen.
            trialWelcomeRepository.shouldShowWelcome(profile)?.let {
                showTrialWelcomeDialog = true
            }
        }

        // Carrega as fontes do conteúdo selecionado, somente com VIP ativo.
        LaunchedEffect(selectedMovie?.id, activeSeason, activeEpisode, userProfile, serverTimeMs) {
            // Keyed on the whole profile and on the time, so a VIP change such as a confirmed
            // payment reloads the streams for the open title.
            if (selectedMovie == null) return@LaunchedEffect
            // A playing channel uses its own sources, so no movie streams are fetched.
            if (selectedCanal != null) return@LaunchedEffect
            // Streams are only needed while the movie player or the details mini player is
            // visible.
            if (!isPlaying && currentScreen != "Detalhes") return@LaunchedEffect

            // Without an active VIP the player is cleared (the details stay open). Otherwise the
            // players are fetched and extracted, the first streams found are played with
            // fallback and later ones are added as sources.
            MainContentLoadStreams(
                context,
                playerManager,
                catalogRepository,
                playerLoader,
                selectedMovieState,
                userProfileState,
                serverTimeMsState,
                watchHistoryRepository,
                selectedCanalState,
                activeSeasonState,
                activeEpisodeState,
                activeStreamsState,
                isLoadingStreamsState,
                currentTvDetailsState,
                currentScreenState,
                isPlayingState,
            ).invoke(this)
        }

        // Salva o progresso a cada 30 s enquanto um título toca.
        LaunchedEffect(selectedMovie?.id, selectedCanal?.nome) {
            // Restarts whenever the title or channel changes, so the periodic save always targets
            // the current content.
            MainContentProgressAutosave(
                playerManager,
                selectedMovieState,
                selectedCanalState,
                watchHistoryRepository,
                activeSeasonState,
                activeEpisodeState,
            ).invoke(this)
        }

        // Returning after the effects keeps restore, payment and playback logic running behind the
        // animated splash while nothing is drawn.
        if (!showContent) return

        // Records the tab as previousScreen and opens details at the title's saved season and
        // episode, or null for both when there is no history.
        val onMovieClick: (TmdbMovie) -> Unit = { movie ->
            val withProgress = movieWithHistoryProgress(movie)
            selectedMovie = withProgress
            previousScreen = currentScreen
            currentScreen = "Detalhes"
            activeSeason = withProgress.lastSeason
            activeEpisode = withProgress.lastEpisode
        }

        // Children are layered in order: tab content, then the player or the details, then a
        // single dialog on top.
        Box(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Each tab receives a callback that sets currentScreen, which is how navigation
                // between tabs happens.
                when (currentScreen) {
                    "Início" -> HomeScreen(
                        catalogViewModel = mainViewModel,
                        onMovieClick = onMovieClick,
                        onGameClick = { game ->
                            selectedCanal = SaraflixCanal(
                                game.title,
                                game.poster,
                                game.category,
                                game.sources,
                            )
                            isPlaying = true
                        },
                        onTabSelected = { tab -> currentScreen = tab },
                        cachedLiveGames = cachedLiveGames,
                        onLiveGamesLoaded = { cachedLiveGames = it },
                    )
                    "Buscar" -> SearchScreen(
                        onMovieClick = onMovieClick,
                        onTabSelected = { tab -> currentScreen = tab },
                    )
                    "Filmes" -> MoviesScreen(
                        catalogViewModel = mainViewModel,
                        onMovieClick = onMovieClick,
                        onTabSelected = { tab -> currentScreen = tab },
                    )
                    "Séries" -> SeriesScreen(
                        catalogViewModel = mainViewModel,
                        onMovieClick = onMovieClick,
                        onTabSelected = { tab -> currentScreen = tab }
                    )
                    "Canais" -> CanaisScreen(
                        onChannelClick = { canal -> selectedCanal = canal; isPlaying = true },
                        onTabSelected = { tab -> currentScreen = tab },
                        cachedCategory = selectedChannelCategory,
                        onCategorySelected = { selectedChannelCategory = it },
                        cachedCanais = cachedCanais,
                        onCanaisLoaded = { cachedCanais = it },
                    )
                    "Perfil" -> ProfileScreen(
                        authManager = authManager,
                        onMovieClick = onMovieClick,
                        onTabSelected = { tab -> currentScreen = tab },
                        userProfile = userProfile,
                        onProfileUpdated = { updated -> userProfile = updated },
                    )
                    "Splash", "Login" -> LoginScreen(
                        authManager = authManager,
                        onLoginSuccess = {
                            // Loads the new session's profile and network time, as the restore
                            // on opening does.
                            scope.launch {
                                val profile = authManager.loadSavedSession(DeviceIdManager.getDeviceId(context))
                                    ?: return@launch
                                userProfile = profile
                                serverTimeMs = authManager.serverTimeMs
                                lastPaymentId = profile.last_payment_id
                            }
                            currentScreen = "Início"
                        },
                    )
                    "Detalhes" -> {
                        // Mantém a aba de origem montada por trás dos detalhes.
                        when (previousScreen) {
                            "Início" -> HomeScreen(
                                catalogViewModel = mainViewModel,
                                onMovieClick = onMovieClick,
                                onGameClick = {},
                                onTabSelected = { tab -> currentScreen = tab },
                                cachedLiveGames = cachedLiveGames,
                            )
                            "Filmes" -> MoviesScreen(
                                catalogViewModel = mainViewModel,
                                onMovieClick = onMovieClick,
                                onTabSelected = { tab -> currentScreen = tab }
                            )
                            "Séries" -> SeriesScreen(
                                catalogViewModel = mainViewModel,
                                onMovieClick = onMovieClick,
                                onTabSelected = { tab -> currentScreen = tab }
                            )
                            "Canais" -> CanaisScreen(
                                onChannelClick = { _ -> },
                                onTabSelected = { tab -> currentScreen = tab },
                                cachedCategory = selectedChannelCategory,
                                onCategorySelected = { selectedChannelCategory = it },
                                cachedCanais = cachedCanais,
                                onCanaisLoaded = { cachedCanais = it },
                            )
                            "Perfil" -> ProfileScreen(
                                authManager = authManager,
                                onMovieClick = onMovieClick,
                                onTabSelected = { tab -> currentScreen = tab },
                                userProfile = userProfile,
                            )
                            "Buscar" -> SearchScreen(
                                onMovieClick = onMovieClick,
                                onTabSelected = { tab -> currentScreen = tab },
                            )
                            else -> PlaceholderScreen(previousScreen) { tab -> currentScreen = tab }
                        }
                    }
                    else -> {
                        // Any key not matched above is shown by PlaceholderScreen, which can still
                        // switch tabs.
                        PlaceholderScreen(currentScreen) { tab -> currentScreen = tab }
                    }
                }
            }

            // A selected channel takes precedence over a selected movie when both are set.
            if (isPlaying) {
                val canal = selectedCanal
                if (canal != null) {
                    // onExit clears both flags, which changes keys of the idle cleanup effect so
                    // it can release the player.
                    ChannelPlayerScreen(
                        canal = canal,
                        playerManager = playerManager,
                        cachedCanais = cachedCanais,
                        onCanaisLoaded = { cachedCanais = it },
                        onChannelChanged = { selectedCanal = it },
                        onExit = {
                            isPlaying = false
                            selectedCanal = null
                        },
                    )
                } else {
                    // Only movie or series playback reaches here, since a selected channel was
                    // handled above.
                    val movie = selectedMovie
                    if (movie != null) {
                        // onEpisodeChange saves before changing season and episode, because
                        // savePlaybackProgress reads those holders and must record the old
                        // episode. Whether or not loading succeeded, onStreamsLoaded ends the
                        // loading state.
                        PlayerScreen(
                            movie = movie,
                            playerManager = playerManager,
                            fetchedStreams = activeStreams,
                            isLoadingStreams = isLoadingStreams,
                            activeSeason = activeSeason,
                            activeEpisode = activeEpisode,
                            tvDetails = currentTvDetails,
                            onEpisodeChange = { season, episode ->
                                savePlaybackProgress("troca_episodio")
                                activeSeason = season
                                activeEpisode = episode
                                watchHistoryRepository.addToHistory(selectedMovie!!, season, episode)
                            },
                            onStreamsLoaded = { loaded ->
                                if (loaded) {
                                    // Seeks only when streams actually loaded; otherwise there is
                                    // nothing to position.
                                    seekToSavedProgressIfNeeded()
                                }
                                isLoadingStreams = false
                            },
                            onPause = { savePlaybackProgress("pause_player") },
                            onExit = {
                                savePlaybackProgress("sair_player")
                                isPlaying = false
                            },
                        )
                    }
                }
            } else if (currentScreen == "Detalhes") {
                // The details sheet appears only while the full player is closed.
                val movie = selectedMovie
                if (movie != null) {
                    // Passed to isVipActive along with the time in seconds; a null profile counts
                    // as not VIP.
                    val deviceId = DeviceIdManager.getDeviceId(context)
                    // onBack saves first, while the title is still selected, then navigates, then
                    // clears the context, which also nulls the title. onSimilarClick and
                    // onEpisodeClick likewise save before switching.
                    DetailsScreen(
                        movie = movie,
                        playerManager = playerManager,
                        isLoadingStreams = isLoadingStreams,
                        activeSeason = activeSeason,
                        activeEpisode = activeEpisode,
                        isVipActive = userProfile?.isVipActive(serverTimeMs?.div(1000), deviceId) ?: false,
                        onBack = {
                            savePlaybackProgress("sair_detalhes")
                            currentScreen = previousScreen
                            clearVideoContext("Saindo da tela de detalhes. Limpando player.")
                        },
                        onPlayClick = {
                            watchHistoryRepository.addToHistory(movie, activeSeason, activeEpisode)
                            isPlaying = true
                        },
                        onSimilarClick = { nextMovie ->
                            savePlaybackProgress("troca_conteudo")
                            val withProgress = movieWithHistoryProgress(nextMovie)
                            selectedMovie = withProgress
                            activeSeason = withProgress.lastSeason
                            activeEpisode = withProgress.lastEpisode
                        },
                        onPause = { savePlaybackProgress("pause_miniplayer") },
                        onEpisodeClick = { season, episode ->
                            savePlaybackProgress("selecionar_episodio")
                            activeSeason = season
                            activeEpisode = episode
                            watchHistoryRepository.addToHistory(movie, season, episode)
                        },
                        onOpenProfile = { currentScreen = "Perfil" },
                        // Só interage quando nenhum dialog está aberto por cima.
                        isInteractive = !showTermsNoticeDialog && !showTrialWelcomeDialog &&
                            !showRenewalDialog && !showPaymentSuccessDialog && !showAppUpdateDialog,
                    )
                }
            }

            // Only one dialog shows at a time, in the order Terms, welcome, renewal, payment
            // success, update. Flags lower in the chain stay set and their dialogs appear once the
            // ones above close.
            if (showTermsNoticeDialog) {
                TermsNoticeDialog(
                    onAccept = {
                        termsRepository.accept()
                        hasAcceptedTerms = true
                        showTermsNoticeDialog = false
                    }
                )
            } else if (showTrialWelcomeDialog) {
                // Captured while the dialog is composed, so both buttons mark the same user.
                val welcomeUserId = userProfile?.id

                TrialWelcomeDialog(
                    onPrimaryClick = {
                        if (welcomeUserId != null) trialWelcomeRepository.markSeen(welcomeUserId)
                        showTrialWelcomeDialog = false
                    },
                    onSecondaryClick = {
                        if (welcomeUserId != null) trialWelcomeRepository.markSeen(welcomeUserId)
                        showTrialWelcomeDialog = false
                        currentScreen = "Perfil"
                    }
                )
            } else if (showRenewalDialog) {
                // Both actions close the reminder; renewalChecked stays true, so it does not
                // return during this composition.
                RenewalReminderDialog(
                    daysLeft = renewalDaysLeft,
                    isTrial = renewalIsTrial,
                    onDismiss = { showRenewalDialog = false },
                    onOpenPayment = {
                        showRenewalDialog = false
                        currentScreen = "Perfil"
                    }
                )
            } else if (showPaymentSuccessDialog) {
                val successScope = rememberCoroutineScope()
                // The profile captured at confirmation is applied immediately, so the VIP date
                // updates before the follow-up refresh returns.
                PaymentSuccessDialog(
                    vipUntil = paymentSuccessProfile?.vip_until,
                    onDismiss = {
                        paymentSuccessProfile?.let { userProfile = it }
                        showPaymentSuccessDialog = false
                        successScope.launch {
                            authManager.refreshProfile(userProfile)?.let { userProfile = it }
                        }
                    },
                )
            } else if (showAppUpdateDialog && availableAppUpdate != null) {
                // Safe to unwrap because the branch condition has just checked it for null.
                val update = availableAppUpdate!!
                // Tapping Update requires the install permission first; without it, settings open
                // and the ON_RESUME observer picks up the update afterwards. A second tap during a
                // download is ignored.
                AppUpdateDialog(
                    update = update,
                    isDownloading = isDownloadingAppUpdate,
                    downloadProgress = appUpdateProgress,
                    downloadError = appUpdateError,
                    onUpdate = {
                        val currentUpdate = availableAppUpdate ?: return@AppUpdateDialog
                        // Verifica a permissão de instalação antes de baixar.
                        if (!appUpdateInstaller.canRequestPackageInstalls()) {
                            // Tells the user to grant the permission and come back, since the flow
                            // continues only on return.
                            Toast.makeText(
                                context,
                                "Autorize a instalação de apps e volte para continuar.",
                                Toast.LENGTH_LONG,
                            ).show()
                            // Leaves the app for the system settings screen; the dialog stays
                            // open.
                            appUpdateInstaller.openInstallPermissionSettings()
                            return@AppUpdateDialog
                        }
                        if (isDownloadingAppUpdate) return@AppUpdateDialog
                        isDownloadingAppUpdate = true
                        appUpdateProgress = null
                        appUpdateError = null
                        scope.launch {
                            // The returned String? is stored as the error, so a null result clears
                            // any earlier message.
                            appUpdateError = appUpdateInstaller.download(currentUpdate) { progress ->
                                appUpdateProgress = progress
                            }
                            // Cleared after the download finishes with either outcome, so Update
                            // can be pressed again.
                            isDownloadingAppUpdate = false
                        }
                    },
                )
            }
        }
    }

    // Ao clicar em qualquer botão do controle remoto, toca som
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Toca som em pressionamentos de botão (não em soltura nem repetição rápida)
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // Only the first down event of a press reaches here; key-up events and auto-repeat are
            // excluded by the check above.
            val code = event.keyCode
            // Ignora botões de volume — não faz sentido tocar som de clique
            val isVolume = code == KeyEvent.KEYCODE_VOLUME_UP
                    || code == KeyEvent.KEYCODE_VOLUME_DOWN
                    || code == KeyEvent.KEYCODE_VOLUME_MUTE
            // Volume keys are skipped; every other key, including back and D-pad, clicks.
            if (!isVolume) {
                SoundManager.playClick()
            }
        }
        // The sound never consumes the event, so normal dispatch and Compose focus handling still
        // receive every key.
        return super.dispatchKeyEvent(event)
    }

    /**
     * installSplashScreen must run before super.onCreate, as the core splashscreen library
     * requires. SoundManager is initialised before setContent so key presses can play sounds from
     * the first frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash do sistema; a MainContent exibe em seguida a splash animada.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Inicializa o SoundManager com o contexto da Activity
        SoundManager.init(this)
        setContent {
            // True until the animation reports it finished, which needs authReady to be true
            // first.
            var showAnimatedSplash by remember { mutableStateOf(true) }
            // Vira true quando a MainContent termina de restaurar a sessão.
            var authReady by remember { mutableStateOf(false) }

            // MainContent below is composed while the splash is up, so session restore runs during
            // the animation.
            if (showAnimatedSplash) {
                AnimatedSplashScreen(
                    isReadyToDismiss = authReady,
                    onAnimationFinished = { showAnimatedSplash = false },
                )
            }

            // Receives !showAnimatedSplash, so its UI and the update check begin only after the
            // splash goes away.
            MainContent(
                onAuthReady = { authReady = true },
                showContent = !showAnimatedSplash,
            )
        }
    }

}

/**
 * Does nothing without a selected movie, while a channel is selected, or at position 0 or below,
 * so an unstarted player never overwrites saved history with zero. A non-positive duration is
 * stored as null. Example: position 754000 ms and duration 2700000 ms are saved with the active
 * season and episode.
 */
internal fun savePlaybackProgress(
    sharedPlayerManager: PlayerManager,
    watchHistoryRepository: WatchHistoryRepository,
    selectedMovie: MutableState<TmdbMovie?>,
    selectedCanal: MutableState<SaraflixCanal?>,
    activeSeason: MutableState<Int?>,
    activeEpisode: MutableState<Int?>,
    reason: String,
) {
    val movie = selectedMovie.value ?: return
    if (selectedCanal.value != null) return
    // Read from the shared player at call time, so callers must save before they stop or switch
    // media.
    val positionMs = sharedPlayerManager.getCurrentPosition()
    val durationMs = sharedPlayerManager
        .getDuration()
        .takeIf { it > 0L }
    if (positionMs <= 0L) return
    DebugLog.d(
        "MAIN_NAV",
        "Salvando progresso ($reason): ${movie.displayTitle} pos=$positionMs duration=$durationMs",
    )
    watchHistoryRepository.addToHistory(
        movie = movie,
        season = activeSeason.value,
        episode = activeEpisode.value,
        positionMs = positionMs,
        durationMs = durationMs,
    )
}

/**
 * Resumes only within the active season and episode. Example: active S2E5 with history at S2E5,
 * 754000 ms, seeks to 754000 ms; history at S2E4 is ignored. The title's own lastPositionMs is
 * used only when its lastSeason and lastEpisode match. For a film, all four are null, and null
 * equals null, so they match.
 */
internal fun seekToSavedProgressIfNeeded(
    watchHistoryRepository: WatchHistoryRepository,
    sharedPlayerManager: PlayerManager,
    selectedMovie: MutableState<TmdbMovie?>,
    activeSeason: MutableState<Int?>,
    activeEpisode: MutableState<Int?>,
) {
    val movie = selectedMovie.value ?: return
    val sameEpisode = movie.lastSeason == activeSeason.value && movie.lastEpisode == activeEpisode.value
    val saved = watchHistoryRepository.getHistoryItem(movie.id)?.takeIf {
        it.lastSeason == activeSeason.value && it.lastEpisode == activeEpisode.value
    }

    // Usa o progresso do histórico; sem ele, só o do próprio item se for o mesmo episódio.
    val savedPositionMs = saved?.lastPositionMs
        ?: movie.lastPositionMs?.takeIf { sameEpisode }
        ?: return
    // Positions under 10 s start from the beginning; for example, 8000 ms causes no seek.
    if (savedPositionMs < 10_000L) return

    DebugLog.d(
        "MAIN_NAV",
        "Retomando progresso salvo: ${movie.displayTitle} -> $savedPositionMs ms",
    )
    sharedPlayerManager.seekTo(savedPositionMs)
}

/**
 * Saves progress, stops the player, then resets the stream, loading and channel state. The
 * selection fields are cleared only when resetContentToken is true.
 */
internal fun clearVideoContext(
    sharedPlayerManager: PlayerManager,
    watchHistoryRepository: WatchHistoryRepository,
    selectedMovie: MutableState<TmdbMovie?>,
    selectedCanal: MutableState<SaraflixCanal?>,
    activeSeason: MutableState<Int?>,
    activeEpisode: MutableState<Int?>,
    activeStreams: MutableState<List<StreamSource>>,
    isLoadingStreams: MutableState<Boolean>,
    currentTvDetails: MutableState<TvDetails?>,
    reason: String,
    resetContentToken: Boolean = true,
) {
    DebugLog.d("MAIN_NAV", reason)
    // Must run before stopPlaybackAndClearMedia, because it reads the position from the player
    // that is about to be cleared.
    savePlaybackProgress(
        sharedPlayerManager,
        watchHistoryRepository,
        selectedMovie,
        selectedCanal,
        activeSeason,
        activeEpisode,
        "clearVideoContext",
    )
    sharedPlayerManager.stopPlaybackAndClearMedia()
    sharedPlayerManager.currentPlayToken = null
    activeStreams.value = emptyList()
    isLoadingStreams.value = false
    // The channel is cleared whatever the flag, so the keep-the-content path still leaves the
    // movie branch in charge of the player.
    selectedCanal.value = null
    if (resetContentToken) {
        selectedMovie.value = null
        activeSeason.value = null
        activeEpisode.value = null
        currentTvDetails.value = null
    }
}
