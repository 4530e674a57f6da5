/*
 * Shows the cloud account connection state and lets the user start device-code pairing, open or
 * copy the verification URL, cancel pairing, refresh the plan allowance or disconnect. Every
 * operation goes through runTask, which runs one coordinator call on a shared background thread
 * and posts the resulting AccountStatusSnapshot back to the main thread. There render updates the
 * views and may chain follow-up work such as an entitlement refresh or a delayed poll. A
 * generation counter, bumped on each submission and on destroy, lets only the newest task's result
 * reach the UI. While the state is "pairing" and the screen is started, pollPairing is scheduled
 * on the main handler, and onStop and onDestroy remove it.
 */
package ai.ogin.voice.account

import ai.ogin.voice.R
import ai.ogin.voice.ui.ProductWindowInsets
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong

/** アカウント接続状態の表示と明示操作を担う画面。 */
class AccountActivity : Activity() {
    private lateinit var errorLabel: TextView
    private lateinit var stateMessage: TextView
    private lateinit var identityName: TextView
    private lateinit var identityEmail: TextView
    private lateinit var planLabel: TextView

    private lateinit var pairingCard: View
    private lateinit var userCodeLabel: TextView
    private lateinit var pairingStatus: TextView
    private lateinit var pairingUrlLabel: TextView
    private lateinit var openBrowserButton: Button
    private lateinit var copyUrlButton: Button
    private lateinit var cancelPairingButton: Button
    private lateinit var loginButton: Button
    private lateinit var refreshButton: Button
    private lateinit var logoutButton: Button
    private lateinit var clearButton: Button

    /**
     * Background results are posted through this handler, so view and field updates happen on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented on every runTask submission and in onDestroy; a posted result is applied only
     * when its captured value still matches, so newer submissions supersede in-flight results.
     */
    private val generation = AtomicLong()
    /**
     * Kept as a single instance so removeCallbacks can cancel a pending poll.
     */
    private val pollRunnable = Runnable { pollPairing() }

    /**
     * Last rendered snapshot, null until the first result arrives, so the browser and copy buttons
     * do nothing before then.
     */
    private var latest: AccountStatusSnapshot? = null
    /**
     * Set only by user-initiated tasks; it blocks overlapping user actions, while status, poll and
     * entitlement tasks still run.
     */
    private var busy = false
    /**
     * True between onStart and onStop; render and handleFailure schedule polls only while it is
     * set.
     */
    private var started = false
    /**
     * Suppresses the expiry error when a pairing-to-disconnected change came from the user's own
     * cancel; cleared once the state leaves "pairing".
     */
    private var userCancelledPairing = false
    private var browserLaunchFailed = false
    private var urlCopied = false
    /**
     * User code the browser was last requested for; the failure and opened texts apply only while
     * it equals the current pairing code, so a new code starts with neutral text.
     */
    private var browserLaunchCode: String? = null
    /**
     * Limits automatic entitlement refresh to one per entry into the connected state.
     */
    private var entitlementRefreshRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        ProductWindowInsets.applyToRoot(findViewById(R.id.accountRoot))

        errorLabel = findViewById(R.id.accountErrorLabel)
        stateMessage = findViewById(R.id.accountStateMessage)
        identityName = findViewById(R.id.accountIdentityName)
        identityEmail = findViewById(R.id.accountIdentityEmail)
        planLabel = findViewById(R.id.accountPlanLabel)
        pairingCard = findViewById(R.id.accountPairingCard)
        userCodeLabel = findViewById(R.id.accountUserCode)
        pairingStatus = findViewById(R.id.accountPairingStatus)
        pairingUrlLabel = findViewById(R.id.accountPairingUrl)
        openBrowserButton = findViewById(R.id.accountOpenBrowserButton)
        copyUrlButton = findViewById(R.id.accountCopyUrlButton)
        cancelPairingButton = findViewById(R.id.accountCancelPairingButton)
        loginButton = findViewById(R.id.accountLoginButton)
        refreshButton = findViewById(R.id.accountRefreshButton)
        logoutButton = findViewById(R.id.accountLogoutButton)
        clearButton = findViewById(R.id.accountClearButton)

        findViewById<Button>(R.id.accountBackButton).setOnClickListener { finish() }
        // On success runTask opens the browser itself for the returned pairing code.
        loginButton.setOnClickListener { runTask("start", true) { it.startPairing() } }
        openBrowserButton.setOnClickListener {
            latest?.pairing?.let { openVerificationBrowser(it.userCode) }
        }
        copyUrlButton.setOnClickListener { copyVerificationUrl() }
        // Set before the task so the resulting disconnected render does not report an expired
        // code.
        cancelPairingButton.setOnClickListener {
            userCancelledPairing = true
            runTask("cancel", true) { it.cancelPairing() }
        }
        refreshButton.setOnClickListener { runTask("refresh", true) { it.refreshEntitlement() } }
        logoutButton.setOnClickListener { runTask("disconnect", true) { it.disconnect() } }
        clearButton.setOnClickListener { runTask("disconnect", true) { it.disconnect() } }
    }

    override fun onStart() {
        super.onStart()
        started = true
        // Not user-initiated, so it runs even while busy, but it still bumps the generation and
        // thereby discards the result of a user task still in flight.
        runTask("status", false) { it.status() }
    }

    override fun onStop() {
        started = false
        // Polling stops while the screen is hidden; the status fetch in onStart reschedules it
        // through render.
        mainHandler.removeCallbacks(pollRunnable)
        super.onStop()
    }

    override fun onDestroy() {
        // Invalidates any in-flight result in addition to the isDestroyed check in the posted
        // block.
        generation.incrementAndGet()
        mainHandler.removeCallbacks(pollRunnable)
        super.onDestroy()
    }

    /**
     * Lazily builds one coordinator shared by all instances, using double-checked locking on the
     * class and the volatile field. It runs on the worker thread, so a construction failure is
     * caught in runTask and reported through handleFailure.
     */
    @Throws(IOException::class)
    private fun obtainCoordinator(): AccountSessionCoordinator =
        sharedCoordinator ?: synchronized(AccountActivity::class.java) {
            sharedCoordinator ?: AccountSessionCoordinator(
                AccountSessionStore(applicationContext),
                System.getProperty(MANAGED_CLOUD_ORIGIN_PROPERTY)?.let { HttpManagedCloudTransport(origin = it) }
                    ?: HttpManagedCloudTransport(),
            ).also { sharedCoordinator = it }
        }

    /**
     * Submits block to the worker, then posts its snapshot or exception back to the main thread,
     * where a stale generation is dropped. Example: refresh tapped (generation 4), then onStart
     * queues status (generation 5); the refresh result still clears busy, but 4 differs from 5, so
     * only the status result renders.
     */
    private fun runTask(
        action: String,
        userInitiated: Boolean,
        block: (AccountSessionCoordinator) -> AccountStatusSnapshot,
    ) {
        if (userInitiated) {
            if (busy) return
            setBusy(true)
            showError(null)
        }
        // Any new task cancels a pending poll; render schedules another if the state is still
        // "pairing".
        mainHandler.removeCallbacks(pollRunnable)
        val expected = generation.incrementAndGet()
        val submitted = runCatching {
            worker.execute {
                var snapshot: AccountStatusSnapshot? = null
                var failure: Exception? = null
                try {
                    // Every exception, including coordinator construction failure, becomes failure
                    // and is reported instead of escaping the worker thread.
                    snapshot = block(obtainCoordinator())
                } catch (error: Exception) {
                    failure = error
                }
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    // Busy is cleared before the generation check so a superseded user task still
                    // re-enables the buttons.
                    if (userInitiated) setBusy(false)
                    // 古い世代の結果は破棄する
                    if (expected != generation.get()) return@post
                    val delivered = snapshot
                    if (delivered != null) {
                        render(delivered)
                        // Only a fresh pairing start opens the browser automatically; poll results
                        // never do.
                        if (action == "start") {
                            delivered.pairing?.let { pairing ->
                                openVerificationBrowser(pairing.userCode)
                            }
                        }
                    } else {
                        handleFailure(action, failure)
                    }
                }
            }
        }
        // Only a rejected submission is handled here, resetting busy so the buttons do not stay
        // disabled.
        if (submitted.exceptionOrNull() is RejectedExecutionException && userInitiated) {
            setBusy(false)
        }
    }

    private fun pollPairing() {
        // A poll that fires after the state has left "pairing" does nothing.
        if (latest?.state != "pairing") return
        runTask("poll", false) { it.completePairing() }
    }

    /**
     * freshResult is false when the same snapshot is re-rendered after a browser or copy action,
     * which keeps the current error visible.
     */
    private fun render(snapshot: AccountStatusSnapshot, freshResult: Boolean = true) {
        val previous = latest
        latest = snapshot
        if (freshResult) showError(null)
        // Pairing falling back to disconnected without a user cancel is treated as the code having
        // run out.
        if (previous?.state == "pairing" &&
            snapshot.state == "disconnected" &&
            !userCancelledPairing
        ) {
            showError("アカウント接続の有効時間が終了しました。もう一度接続してください。")
        }
        if (snapshot.state != "pairing") {
            userCancelledPairing = false
        }
        // The entitlement result calls render again, but the flag is still set while connected, so
        // no loop forms.
        if (snapshot.state == "connected") {
            if (!entitlementRefreshRequested) {
                entitlementRefreshRequested = true
                runTask("entitlement", false) { it.refreshEntitlement() }
            }
        } else {
            entitlementRefreshRequested = false
        }

        val connected = snapshot.state == "connected"
        val eligibilityVerified = snapshot.eligibilityStatus == "verified"
        stateMessage.text = stateMessageText(snapshot, connected, eligibilityVerified)

        // A blank display name counts as absent; with name "" and an email present, the top line
        // shows the email and the second line is hidden.
        val displayName = snapshot.accountDisplayName?.takeIf { it.isNotBlank() }
        val email = snapshot.accountEmail
        val topText = if (connected) displayName ?: email else null
        identityName.text = topText.orEmpty()
        identityName.visibility =
            if (connected && (displayName != null || email != null)) View.VISIBLE else View.GONE
        val secondaryText = if (connected && displayName != null) email else null
        identityEmail.text = secondaryText.orEmpty()
        identityEmail.visibility =
            if (connected && displayName != null && email != null) View.VISIBLE else View.GONE

        val planText = planLabelText(snapshot, connected, eligibilityVerified)
        planLabel.text = planText.orEmpty()
        planLabel.visibility = if (planText == null) View.GONE else View.VISIBLE

        renderPairing(snapshot)
        renderActions(snapshot)
        if (started && snapshot.state == "pairing") {
            // The poll interval follows the server's retryAfterSeconds, defaulting to 5 seconds.
            schedulePoll(snapshot.pairing?.retryAfterSeconds ?: 5)
        }
    }

    private fun stateMessageText(
        snapshot: AccountStatusSnapshot,
        connected: Boolean,
        eligibilityVerified: Boolean,
    ): String = when (snapshot.state) {
        "connected" -> {
            // In this branch connected is true, so the three messages split on whether eligibility
            // is verified and, if so, whether the account is eligible.
            if (connected && eligibilityVerified && snapshot.eligible) {
                "アカウント認証と利用枠を確認しました。PCと同じアカウントで接続されています。"
            } else if (connected && eligibilityVerified) {
                "認証済みですが、今月の利用枠が残っていません。"
            } else {
                "接続済みです。利用枠を確認しています。"
            }
        }
        "pairing" -> "普段使うブラウザで表示中のコードを確認してください。"
        "expired" -> "接続の有効期限が切れました。もう一度接続してください。"
        "denied" -> "接続は許可されませんでした。必要な場合はもう一度開始してください。"
        "unavailable" -> "この端末では資格情報を安全に保存できないため、ログインできません。ローカル処理はそのまま利用できます。"
        "invalid" -> "保存済みの接続を安全に検証できません。接続記録を消去してから、もう一度接続してください。"
        else -> "未接続です。ローカル処理はそのまま利用できます。"
    }

    /**
     * Returns null, which hides the label, unless connected with verified eligibility and a known
     * plan. "UP" shows no allowance; otherwise remainingSeconds of 5400.0 appends "残り 1時間30分".
     */
    private fun planLabelText(
        snapshot: AccountStatusSnapshot,
        connected: Boolean,
        eligibilityVerified: Boolean,
    ): String? {
        if (!connected || !eligibilityVerified) return null
        val planName = snapshot.plan ?: return null
        return if (planName == "UP") {
            "UPプラン・管理者"
        } else {
            val remaining = snapshot.remainingSeconds
            if (remaining == null) {
                "${planName}プラン"
            } else {
                "${planName}プラン・残り ${formatAllowance(remaining)}"
            }
        }
    }

    private fun renderPairing(snapshot: AccountStatusSnapshot) {
        val pairing = snapshot.pairing
        if (snapshot.state == "pairing" && pairing != null) {
            pairingCard.visibility = View.VISIBLE
            userCodeLabel.text = pairing.userCode
            // The code is spelled out character by character so screen readers read it one symbol
            // at a time.
            userCodeLabel.contentDescription =
                "確認コード。${pairing.userCode.toCharArray().joinToString(" ")}"
            val browserRequestedForCurrentCode = browserLaunchCode == pairing.userCode
            val showBrowserFailure = browserRequestedForCurrentCode && browserLaunchFailed
            val browserOpened = browserRequestedForCurrentCode && !browserLaunchFailed
            val statusText = buildString {
                if (showBrowserFailure) {
                    append("ブラウザを開けませんでした。ログインURLをコピーして、アドレス欄へ貼り付けてください。")
                } else if (browserOpened) {
                    append("承認待ち。ブラウザを開きました。承認すると、この画面は自動で更新されます。コードの有効期限は約10分です。")
                } else {
                    append("承認待ち。ブラウザで表示中のコードを確認し、接続を承認してください。コードの有効期限は約10分です。")
                }
                if (urlCopied) append("コピーしました。アドレス欄へ貼り付けると確認コードまで反映されます。")
            }
            // Text is set and announced only when it changes, so repeated poll renders do not
            // repeat the announcement.
            if (pairingStatus.text?.toString() != statusText) {
                pairingStatus.text = statusText
                pairingStatus.announceForAccessibility(statusText)
            }
            // The raw URL and copy button appear only after a browser launch failed for the
            // current code.
            pairingUrlLabel.text = if (showBrowserFailure) verificationUrl(pairing.userCode) else ""
            pairingUrlLabel.visibility = if (showBrowserFailure) View.VISIBLE else View.GONE
            copyUrlButton.visibility = if (showBrowserFailure) View.VISIBLE else View.GONE
            copyUrlButton.text = if (urlCopied) "コピー済み" else "ログインURLをコピー"
        } else {
            // Leaving pairing clears the per-code browser and copy flags for the next attempt.
            pairingCard.visibility = View.GONE
            browserLaunchCode = null
            browserLaunchFailed = false
            urlCopied = false
        }
    }

    private fun renderActions(snapshot: AccountStatusSnapshot) {
        // Login is offered for disconnected, expired and denied; clearing the record is offered
        // only for invalid.
        val showLogin = snapshot.state == "disconnected" ||
            snapshot.state == "expired" ||
            snapshot.state == "denied"
        loginButton.visibility = if (showLogin) View.VISIBLE else View.GONE
        loginButton.text = if (snapshot.state == "disconnected") {
            "ログイン"
        } else {
            "もう一度ログイン"
        }
        val connected = snapshot.state == "connected"
        refreshButton.visibility = if (connected) View.VISIBLE else View.GONE
        logoutButton.visibility = if (connected) View.VISIBLE else View.GONE
        clearButton.visibility = if (snapshot.state == "invalid") {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun schedulePoll(retryAfterSeconds: Int) {
        mainHandler.removeCallbacks(pollRunnable)
        // Clamped to 1 to 30 seconds; a retry hint of 0 polls after 1 second and 60 polls after 30
        // seconds.
        val seconds = retryAfterSeconds.coerceIn(1, 30)
        mainHandler.postDelayed(pollRunnable, seconds * 1000L)
    }

    private fun handleFailure(action: String, error: Exception?) {
        // The server reports no pairing in progress, so the current status is fetched instead of
        // polling further.
        if (action == "poll" &&
            (error as? ManagedCloudAccountException)?.code == "cloud_account_pairing_not_started"
        ) {
            runTask("status", false) { it.status() }
            return
        }
        if (action == "poll") {
            // Other poll failures keep polling at the last known interval while still pairing and
            // started.
            showError("アカウント接続を確認できませんでした。自動で再確認します。")
            if (started && latest?.state == "pairing") {
                schedulePoll(latest?.pairing?.retryAfterSeconds ?: 5)
            }
            return
        }
        if (action == "status") {
            // A failed status check hides every action, since the real state is unknown.
            stateMessage.text = "アカウントの接続状態を安全に確認できません。"
            loginButton.visibility = View.GONE
            refreshButton.visibility = View.GONE
            logoutButton.visibility = View.GONE
            clearButton.visibility = View.GONE
            pairingCard.visibility = View.GONE
            showError("アカウントの接続状態を安全に確認できませんでした。")
            return
        }
        showError(failureMessage(action, error))
    }

    private fun failureMessage(action: String, error: Exception?): String {
        // Rate limiting overrides the per-action message for any action.
        if ((error as? ManagedCloudAccountException)?.code == "cloud_account_rate_limited") {
            return "アクセスが集中しています。しばらくおいてからもう一度お試しください。"
        }
        return when (action) {
            "start" -> "アカウント接続を開始できませんでした。設定は変更されていません。"
            "cancel" -> "アカウント接続を中止できませんでした。もう一度お試しください。"
            "entitlement", "refresh" -> "利用枠を確認できませんでした。"
            "disconnect" -> "アカウントを安全に切断できませんでした。もう一度お試しください。"
            else -> "アカウントの状態を確認できませんでした。"
        }
    }

    private fun verificationUrl(userCode: String): String =
        "https://account.example/desktop/verify" +
            "?user_code=$userCode"

    private fun openVerificationBrowser(userCode: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(verificationUrl(userCode)))
        // The code is recorded before the launch so the re-render can tie the success or failure
        // text to it.
        browserLaunchCode = userCode
        browserLaunchFailed = try {
            startActivity(intent)
            false
        } catch (e: ActivityNotFoundException) {
            true
        }
        // Re-render without clearing errors so the pairing text reflects the launch result.
        latest?.let { render(it, freshResult = false) }
    }

    private fun copyVerificationUrl() {
        // Copying needs a current pairing code; without one the tap does nothing.
        val userCode = latest?.pairing?.userCode ?: return
        val clipboard = getSystemService(ClipboardManager::class.java) ?: run {
            showError("ログインURLをコピーできませんでした。表示中のURLを選択してコピーしてください。")
            return
        }
        val clip = ClipData.newPlainText(
            "ログインURL",
            verificationUrl(userCode),
        )
        // EXTRA_IS_SENSITIVE asks the system to hide the copied URL in clipboard previews.
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        clipboard.setPrimaryClip(clip)
        urlCopied = true
        latest?.let { render(it, freshResult = false) }
    }

    /** 処理中は二重送信を防ぐため操作ボタンを無効にする。 */
    private fun setBusy(value: Boolean) {
        busy = value
        val enabled = !value
        loginButton.isEnabled = enabled
        openBrowserButton.isEnabled = enabled
        copyUrlButton.isEnabled = enabled
        cancelPairingButton.isEnabled = enabled
        refreshButton.isEnabled = enabled
        logoutButton.isEnabled = enabled
        clearButton.isEnabled = enabled
    }

    private fun showError(message: String?) {
        // Null hides the label; any message is shown and announced to accessibility services.
        errorLabel.text = message.orEmpty()
        errorLabel.visibility = if (message == null) View.GONE else View.VISIBLE
        if (message != null) errorLabel.announceForAccessibility(message)
    }

    private fun formatAllowance(seconds: Double): String {
        // Truncates to whole minutes and floors negatives at 0; 3599 seconds gives "59分" and 7200
        // gives "2時間" with no minute part.
        val minutes = (seconds / 60).toLong().coerceAtLeast(0)
        val hours = minutes / 60
        val rest = minutes % 60
        return if (hours > 0) {
            "${hours}時間" + if (rest > 0) "${rest}分" else ""
        } else {
            "${rest}分"
        }
    }

    private companion object {
        /**
         * A single thread runs tasks from every instance one at a time, in submission order.
         */
        val worker: ExecutorService = Executors.newSingleThreadExecutor()

        @Volatile
        private var sharedCoordinator: AccountSessionCoordinator? = null
        /** System property that points the account service at another origin, e.g. a local stand-in. */
        const val MANAGED_CLOUD_ORIGIN_PROPERTY = "ai.ogin.voice.managedCloudOrigin"
        const val ACTION_STATUS = "status"
        const val ACTION_START = "start"
        const val ACTION_POLL = "poll"
        const val ACTION_ENTITLEMENT = "entitlement"
        const val ACTION_REFRESH = "refresh"
        const val ACTION_CANCEL = "cancel"
        const val ACTION_DISCONNECT = "disconnect"
    }
}
