package com.garmerel.boutir.testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.Environment
import com.garmerel.boutir.manager.signIn
import com.garmerel.boutir.util.MD5
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubserver.BackendServer
import java.io.File

/**
 * Base of the app's tests: the backend replacement runs in-process on a free loopback port and
 * the app is pointed at it through its own setting (Environment.customer), as a person would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        /**
         * Retrofit answers on the main thread only where it sees Android (java.vm.name "Dalvik"), else
         * on OkHttp's threads: let it see Android before the app first builds a Retrofit.
         */
        @BeforeClass @JvmStatic
        fun retrofitAsOnAndroid() {
            val vm = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            try { Class.forName("retrofit2.Platform") } finally { System.setProperty("java.vm.name", vm) }
        }
    }

    lateinit var server: BackendServer

    /** The data file the backend starts with (buyers' orders, customers, reviews, carts). */
    open val data: String? = File(System.getProperty("user.dir"), "../stubs/backend/example-data.json").path

    @Before
    fun startBackend() {
        server = BackendServer.start(0, data)
        Environment.customer.endPoint = server.apiUrl()
        ConfigManager.shared.changeEnvironment(Environment.customer)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
    }

    @After
    fun stopBackend() {
        stopKoin()
        // EventBus is one for the whole run: a sticky event one test leaves would reach the next.
        EventBus.getDefault().removeAllStickyEvents()
        if (::server.isInitialized) server.stop()
    }

    /** Runs the main looper until [done] holds, letting the app's background calls finish. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Logs in through the app's own sign-in call, as LoginNewActivity does. */
    fun login(email: String = "amy@example.com", password: String = "secret1") {
        var finished = false
        DataRepository.shared.signIn(hashMapOf("email" to email, "password" to MD5.getMD5(password))) { account, e ->
            assertNull(e?.message, e)
            onUpdateAccountInfo(account)
            finished = true
        }
        waitFor { finished }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(type, intent ?: Intent()).setup()

    /** The activity that [from] started last, created and shown. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val started = shadowOf(from).nextStartedActivity
        check(started?.component?.className == type.name) { "started ${started?.component?.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, started).setup().get()
    }

    /** Every text the view tree shows, in order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
