package com.pridanix.filter

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.content.Context
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pridanix.filter.data.PridaNixDatabase
import com.pridanix.filter.service.FilterAccessibilityService
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Runs the main looper until the background work (Room, coroutines) has given its result. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(10)
    }
}

fun app(): Application = RuntimeEnvironment.getApplication()

/** Every test has a new data folder, so the database singleton of an earlier test is dropped. */
fun freshDatabase(): PridaNixDatabase {
    ReflectionHelpers.setStaticField(PridaNixDatabase::class.java, "INSTANCE", null)
    return PridaNixDatabase.getInstance(app())
}

/** The system's list of enabled accessibility services names ours. */
fun enableServiceInSystem() {
    val info = AccessibilityServiceInfo()
    ReflectionHelpers.setField(info, "mResolveInfo", ResolveInfo().apply {
        serviceInfo = ServiceInfo().apply {
            packageName = app().packageName
            name = FilterAccessibilityService::class.java.name
        }
    })
    val am = app().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    shadowOf(am).setEnabledAccessibilityServiceList(listOf(info))
}

fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

fun dialogShown(): Boolean = ShadowDialog.getLatestDialog()?.isShowing == true

/** The dialog's button handler runs through the main looper. */
fun clickPositive(dialog: AlertDialog) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

fun latestToast(): String = ShadowToast.getTextOfLatestToast()?.toString().orEmpty()

/** The views of a tree, depth first. */
fun View.allViews(): List<View> =
    listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).allViews() } else emptyList()

fun View.texts(): List<String> = allViews().filterIsInstance<TextView>().map { it.text.toString() }

/** MockWebServer in the place of both AI engines: their URL properties point at it while a test runs. */
class AiEngines : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        System.setProperty("pridanix.ai.free.url", server.url("/free").toString())
        System.setProperty("pridanix.ai.gemini.url", server.url("/gemini:generateContent").toString())
    }

    override fun after() {
        server.shutdown()
        System.clearProperty("pridanix.ai.free.url")
        System.clearProperty("pridanix.ai.gemini.url")
    }

    private fun verdict(safe: Boolean, reason: String) = JSONObject().put("safe", safe).put("reason_he", reason).toString()

    fun answerFree(safe: Boolean, reason: String) = server.enqueue(MockResponse().setBody(verdict(safe, reason)))

    fun answerGemini(safe: Boolean, reason: String) = server.enqueue(MockResponse().setBody(JSONObject().put("candidates",
        JSONArray().put(JSONObject().put("content", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", verdict(safe, reason))))))).toString()))

    /** Points the engine at a port of this machine where nothing listens. */
    fun unreachable(engine: String) =
        System.setProperty("pridanix.ai.$engine.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
}
