package com.quavovia.chatwatch.free

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import backend.Backend
import com.quavovia.chatwatch.free.activity.MainActivity
import com.quavovia.chatwatch.free.utils.Singleton
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date

/** The app under Robolectric, against the backend stand-in reloaded from its data for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        Backend.start(URI(app.getString(R.string.server_url)).port)
        Singleton.getInstance().user = null
    }

    /** Lets the main looper run until the condition holds, for ten seconds at most. */
    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("condition not met in time", condition())
    }

    /** Starts the activity that the intent resolves to through the manifest, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> start(intent: Intent): T {
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        return Robolectric.buildActivity(Class.forName(name) as Class<T>, intent).setup().get()
    }

    fun <T : Activity> next(activity: Activity): T = start(shadowOf(activity).nextStartedActivity)

    /** Lets the main looper run for a second, for an answer that shows nothing. */
    fun settle() {
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
    }

    fun yesterday(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(Date(System.currentTimeMillis() - 86_400_000))

    /** The launcher, started as Android starts the app, once the user has loaded. */
    fun mainScreen(): MainActivity {
        val main = start<MainActivity>(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName))
        waitFor { main.findViewById<View>(R.id.activity_main_content).isShown || main.isFinishing }
        return main
    }
}
