package com.mivovio.sms

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import androidx.work.WorkManagerInitializer
import androidx.work.impl.WorkManagerImpl
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import paystub.PayServer

/**
 * What the tests share: the pay-server replacement in-process, Android's part for WorkManager
 * (the manifest provider and the network callbacks) and waiting for the app's threads.
 */
object TestEnv {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the replacement on a free port and gives this test a fresh WorkManager, made by the
     * initializer that the manifest's startup provider runs on Android.
     */
    fun server(data: JSONObject = PayServer.loadDefault()): PayServer {
        WorkManagerImpl.getInstance()?.cancelAllWork()
        val cb = Class.forName("androidx.work.impl.constraints.SharedNetworkCallback")
        fun field(name: String) = cb.getDeclaredField(name).apply { isAccessible = true }
        (field("requests").get(null) as MutableMap<*, *>).clear()
        field("capabilitiesInitialized").set(null, false)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManagerInitializer().create(app)
        return PayServer.start(0, data)
    }

    /** Pairs through the app's own code, with the lock step answered so the dashboard opens. */
    fun pair(server: PayServer, code: String = "K7Q2M9XP", skipLock: Boolean = true) {
        check(Pairing.pair(app, server.url, code) == null)
        if (skipLock) Prefs(app).lockSkipped = true
    }

    /**
     * Idles the main looper, letting background threads post back, until [done] holds (or for
     * [timeoutMs] when there is no condition).
     */
    fun settle(timeoutMs: Long = 500, done: (() -> Boolean)? = null) {
        val end = System.currentTimeMillis() + if (done == null) timeoutMs else 8000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (done?.invoke() == true) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        check(done == null) { "timed out" }
    }

    /** Lets network-constrained work run: the connectivity callbacks Android would send. */
    fun networkUp() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val network = cm.activeNetwork ?: return
        shadowOf(cm).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, caps)
        }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Dialog.click(id: Int) {
        findViewById<TextView>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == type.name) { "opened ${intent.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
