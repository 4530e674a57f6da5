/*
 * Drives AccountActivity under Robolectric against a local ManagedCloudStandIn HTTP server whose
 * origin reaches the app through a system property, covering device pairing, allowance refresh,
 * cancelling, sign-out, an invalid stored session and an unreachable server. Each test clears the
 * activity's process-wide coordinator field before and after, so no test inherits another's
 * session. Screen steps go through awaitUi, which moves the main looper's clock on in 100 ms steps
 * so the activity's scheduled polls run while the test thread waits. The user's browser approval
 * is played by a plain HTTP GET on the server's verification page. Three tests call the transport,
 * coordinator or session store directly instead of the screen.
 */
package ai.ogin.voice.account

import ai.ogin.voice.R
import ai.ogin.voice.stubs.ManagedCloudStandIn
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and origin.
     */
    private val standIn = ManagedCloudStandIn(intervalSeconds = 1)
    private lateinit var activity: AccountActivity
    /**
     * A getter, not a stored value, so it is recomputed on each access; tests look here for
     * managed-cloud-session-v1.json.
     */
    private val sessionDirectory get() = File(RuntimeEnvironment.getApplication().noBackupFilesDir, "account")

    @Before
    fun pointAtStandIn() {
        // Set before any activity or coordinator is built, so the app reads this origin;
        // stopStandIn clears it so a later test never sees a closed server.
        System.setProperty(ORIGIN_PROPERTY, standIn.origin)
        // Clearing before the test as well covers a coordinator left over from any earlier test
        // run in the same process.
        forgetCoordinator()
    }

    @After
    fun stopStandIn() {
        standIn.close()
        System.clearProperty(ORIGIN_PROPERTY)
        forgetCoordinator()
    }

    /** The app keeps one coordinator per process; each test starts over with its own. */
    private fun forgetCoordinator() =
        AccountActivity::class.java.getDeclaredField("sharedCoordinator").apply { isAccessible = true }.set(null, null)

    @Test
    fun opensOnTheStoredState() {
        open()
        // The stored state is not asserted at once; the test waits until the disconnected message
        // appears.
        awaitUi { text(R.id.accountStateMessage) == "未接続です。ローカル処理はそのまま利用できます。" }
        assertEquals(View.VISIBLE, view(R.id.accountLoginButton).visibility)
        assertEquals("ログイン", text(R.id.accountLoginButton))
        assertEquals(View.GONE, view(R.id.accountLogoutButton).visibility)
    }

    @Test
    fun signsInByDevicePairingAndShowsTheUnpaidPlan() {
        open()
        val userCode = startPairing()
        // The login tap launches an ACTION_VIEW intent, and its user_code query parameter must
        // equal the code shown on the pairing card.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(userCode, browser.data!!.getQueryParameter("user_code"))

        // Without a decision=deny parameter the page approves the code; the activity's next poll
        // then collects the token.
        assertEquals(200, openVerificationPage(userCode, ""))
        awaitUi { view(R.id.accountPlanLabel).visibility == View.VISIBLE }
        assertEquals("Stand-in User", text(R.id.accountIdentityName))
        assertEquals("user@standin.invalid", text(R.id.accountIdentityEmail))
        // The server's default usage gives a PLUS plan with nothing left, so the label reads 0分
        // and the message reports no allowance.
        assertEquals("PLUSプラン・残り 0分", text(R.id.accountPlanLabel))
        assertEquals("認証済みですが、今月の利用枠が残っていません。", text(R.id.accountStateMessage))
        assertEquals(View.GONE, view(R.id.accountPairingCard).visibility)
        // Exactly one live token on the server, and the session is persisted to the session file.
        assertEquals(1, standIn.activeTokens.size)
        assertTrue(File(sessionDirectory, "managed-cloud-session-v1.json").isFile)
    }

    @Test
    fun signsInThroughAnOriginGivenWithATrailingSlash() {
        // Sign-in must still succeed when the origin ends in a slash.
        System.setProperty(ORIGIN_PROPERTY, standIn.origin + "/")
        signIn()
        assertEquals(1, standIn.activeTokens.size)
    }

    @Test
    fun aPairingCancelledWhileItsPollRunsKeepsNoToken() {
        val http = HttpManagedCloudTransport(standIn.origin)
        lateinit var coordinator: AccountSessionCoordinator
        // Delegates everything to the real HTTP transport and overrides only pollDeviceToken, so
        // the pairing is cancelled right after a successful poll returns and before
        // completePairing can keep its result.
        val transport = object : ManagedCloudTransport by http {
            override fun pollDeviceToken(deviceCode: String, codeVerifier: String) =
                http.pollDeviceToken(deviceCode, codeVerifier).also { coordinator.cancelPairing() }
        }
        // Built with its own store, apart from the activity and its shared coordinator.
        coordinator = AccountSessionCoordinator(AccountSessionStore(RuntimeEnvironment.getApplication()), transport)
        // The verification page approves the code before completePairing polls, so that poll
        // succeeds.
        assertEquals(200, openVerificationPage(coordinator.startPairing().pairing!!.userCode, ""))
        // Even with a successful poll, the cancellation leaves the coordinator disconnected and no
        // active token on the server.
        assertEquals(AccountSessionCoordinator.STATE_DISCONNECTED, coordinator.completePairing().state)
        assertTrue(standIn.activeTokens.isEmpty())
    }

    @Test
    fun refreshesTheAllowance() {
        signIn()
        // The remaining allowance, 36_000 − 30_600 = 5_400 seconds, is what the label shows as
        // 1時間30分 after the refresh.
        standIn.usage = ManagedCloudStandIn.Usage("PRO", 36_000.0, 30_600.0)
        view(R.id.accountRefreshButton).performClick()
        awaitUi { text(R.id.accountPlanLabel) == "PROプラン・残り 1時間30分" }
        assertEquals("アカウント認証と利用枠を確認しました。PCと同じアカウントで接続されています。", text(R.id.accountStateMessage))
    }

    @Test
    fun cancelsAPairing() {
        open()
        startPairing()
        view(R.id.accountCancelPairingButton).performClick()
        awaitUi { view(R.id.accountPairingCard).visibility == View.GONE }
        assertEquals("未接続です。ローカル処理はそのまま利用できます。", text(R.id.accountStateMessage))
        // Cancelling is not treated as an error, so the error label stays hidden.
        assertEquals(View.GONE, view(R.id.accountErrorLabel).visibility)
        assertEquals(View.VISIBLE, view(R.id.accountLoginButton).visibility)
    }

    @Test
    fun signsOutAndRevokesTheToken() {
        signIn()
        view(R.id.accountLogoutButton).performClick()
        awaitUi { text(R.id.accountStateMessage) == "未接続です。ローカル処理はそのまま利用できます。" }
        // Sign-out leaves no active token on the server, deletes the session file and hides the
        // identity rows.
        assertTrue(standIn.activeTokens.isEmpty())
        assertFalse(File(sessionDirectory, "managed-cloud-session-v1.json").exists())
        assertEquals(View.GONE, view(R.id.accountIdentityName).visibility)
    }

    @Test
    fun clearsAnInvalidStoredSession() {
        sessionDirectory.mkdirs()
        // A record with only schema_version is not a usable session; the activity offers the clear
        // button instead of the login button.
        File(sessionDirectory, "managed-cloud-session-v1.json").writeText("{\"schema_version\":1}")
        open()
        awaitUi { view(R.id.accountClearButton).visibility == View.VISIBLE }
        assertEquals("保存済みの接続を安全に検証できません。接続記録を消去してから、もう一度接続してください。", text(R.id.accountStateMessage))
        view(R.id.accountClearButton).performClick()
        awaitUi { view(R.id.accountLoginButton).visibility == View.VISIBLE }
        assertFalse(File(sessionDirectory, "managed-cloud-session-v1.json").exists())
    }

    @Test
    fun reportsARefusedPairing() {
        open()
        // decision=deny makes the page refuse the code; the page still answers 200 and the refusal
        // arrives through the poll.
        assertEquals(200, openVerificationPage(startPairing(), "&decision=deny"))
        awaitUi { text(R.id.accountStateMessage) == "接続は許可されませんでした。必要な場合はもう一度開始してください。" }
        // After a refusal the login button is relabelled for another attempt.
        assertEquals("もう一度ログイン", text(R.id.accountLoginButton))
        assertTrue(standIn.activeTokens.isEmpty())
    }

    @Test
    fun reportsAnUnreachableServer() {
        // Closing the server before the activity opens makes the first pairing request fail to
        // connect.
        standIn.close()
        open()
        awaitUi { view(R.id.accountLoginButton).visibility == View.VISIBLE }
        view(R.id.accountLoginButton).performClick()
        awaitUi { view(R.id.accountErrorLabel).visibility == View.VISIBLE }
        // The start failure shows in the error label and no pairing card appears.
        assertEquals("アカウント接続を開始できませんでした。設定は変更されていません。", text(R.id.accountErrorLabel))
        assertEquals(View.GONE, view(R.id.accountPairingCard).visibility)
    }

    @Test
    fun transportRefusesAResponseWhoseKeysDiffer() {
        // Port 0 lets the system pick a free port; the handler answers every path with a 201 body
        // holding the expected keys plus an extra one.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"deviceCode":"d","expiresIn":600,"interval":5,"userCode":"u","verificationUri":"http://127.0.0.1:${server.address.port}/v","verificationUriComplete":"http://127.0.0.1:${server.address.port}/v?c=u","extra":1}"""
            exchange.sendResponseHeaders(201, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            // The cast makes the test fail if nothing is thrown or another exception type is
            // thrown.
            val error = runCatching {
                HttpManagedCloudTransport("http://127.0.0.1:${server.address.port}").startDeviceAuthorization("a".repeat(43))
            }.exceptionOrNull() as ManagedCloudAccountException
            assertEquals("cloud_account_remote_response_invalid", error.code)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun storeRefusesARecordSealedUnderAnotherProtection() {
        // Only Base64-encodes, under its own protection label; records written with it read back
        // as Loaded through the same protector.
        val plain = object : SessionSecretProtector {
            override val protectionLabel = "plain-v1"
            override fun protect(plaintext: ByteArray) = Base64.getEncoder().encodeToString(plaintext)
            override fun unprotect(protectedValue: String) = Base64.getDecoder().decode(protectedValue)
        }
        // The token is 43 characters and expires a minute from now, so only the protection label
        // can make the later read invalid.
        val record = AccountSessionRecord("t".repeat(43), System.currentTimeMillis() + 60_000, null, null, null)
        AccountSessionStore(sessionDirectory, plain).write(record)
        assertTrue(AccountSessionStore(sessionDirectory, plain).read() is AccountSessionRead.Loaded)
        // Reading the same file with the keystore protector gives Invalid with this reason.
        val read = AccountSessionStore(sessionDirectory, KeystoreSessionSecretProtector()).read()
        assertEquals("session record protection is unknown", (read as AccountSessionRead.Invalid).reason)
    }

    private fun open() {
        // setup() takes the activity through its lifecycle to resumed and visible.
        activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
    }

    /** Taps login and waits for the pairing card; returns the user code shown. */
    private fun startPairing(): String {
        awaitUi { view(R.id.accountLoginButton).visibility == View.VISIBLE }
        view(R.id.accountLoginButton).performClick()
        awaitUi { view(R.id.accountPairingCard).visibility == View.VISIBLE }
        return text(R.id.accountUserCode)
    }

    private fun signIn() {
        open()
        openVerificationPage(startPairing(), "")
        // Waiting for both the logout button and the plan label means sign-in and the first
        // allowance fetch have both finished.
        awaitUi { view(R.id.accountLogoutButton).visibility == View.VISIBLE && view(R.id.accountPlanLabel).visibility == View.VISIBLE }
    }

    /** The stand-in's own page for the code, as the user opens it in a browser. */
    private fun openVerificationPage(userCode: String, extra: String): Int {
        // extra is appended raw after the user code, so callers pass either an empty string or a
        // leading &parameter.
        val connection = URL("${standIn.origin}/desktop/verify?user_code=$userCode$extra").openConnection() as HttpURLConnection
        return try {
            // Reading responseCode sends the request and waits for the reply; only the status is
            // needed.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    /** Runs the main looper, moving its clock on so that scheduled polls fire, until the condition holds. */
    private fun awaitUi(condition: () -> Boolean) {
        // 15 seconds of real time; the 20 ms sleep each round lets background threads doing real
        // HTTP move on.
        val deadline = System.nanoTime() + 15_000_000_000L
        while (true) {
            // idleFor moves the paused looper's clock on by 100 ms and runs what falls due, which
            // fires delayed polls that would otherwise never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            // check throws IllegalStateException with this message once the deadline has passed.
            check(System.nanoTime() < deadline) { "the screen did not reach the expected state" }
            Thread.sleep(20)
        }
    }

    private fun view(id: Int): View = activity.findViewById(id)

    private fun text(id: Int): String = (activity.findViewById<TextView>(id)).text.toString()

    private companion object {
        const val ORIGIN_PROPERTY = "ai.ogin.voice.managedCloudOrigin"
    }
}
