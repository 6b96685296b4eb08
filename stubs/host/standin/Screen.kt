// The user's side of the host (not a stand-in for any code of the app): runs the app's screens
// under Robolectric as a user would, by tapping what a view shows, typing into a field, pressing
// back and waiting, and reads back what the screens show.
package standin

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.alletro.zive.MainActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class Screen {
    /** Activities the app has started, the newest last; the host creates each one it starts. */
    val activities = arrayListOf<ActivityController<out Activity>>()
    /** Addresses the app opened in a browser. */
    val browsed = arrayListOf<String>()
    /** Called for each browser address the app opens (the sign-in stand-in answers its own). */
    var browser: ((Intent) -> Unit)? = null
    /** Services the app started, by class name; the host creates and starts each one, unless a
     *  stand-in plays the service (as the ECG monitor does for firmware updates). */
    val services = linkedMapOf<String, Service>()
    val servicePlayers = hashMapOf<String, (Intent) -> Unit>()

    val top: Activity get() = activities.last().get()

    fun start(): Screen {
        installBrowser()
        activities.add(Robolectric.buildActivity(MainActivity::class.java).setup())
        return settle()
    }

    /** Lets the app run for the given time: the main looper and its clock in step with real time. */
    fun settle(millis: Long = 300): Screen {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            startActivities()
            grantPermissions()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return this
    }

    /** Settles until the condition holds, or fails after the timeout. */
    fun waitFor(what: String, timeoutMillis: Long = 10000, condition: () -> Boolean): Screen {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen shows ${texts()}")
            settle(50)
        }
        return this
    }

    private fun startActivities() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedActivity ?: break
            val component = intent.component
            if (component != null && component.packageName == top.packageName) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(component.className) as Class<Activity>
                // Android hands the intent to a running singleTask/singleTop activity (Robolectric
                // does not apply launch modes).
                val running = activities.lastOrNull { it.get().javaClass == type && !it.get().isFinishing }
                val launchMode = RuntimeEnvironment.getApplication().packageManager.getActivityInfo(component, 0).launchMode
                if (running != null && (launchMode != ActivityInfo.LAUNCH_MULTIPLE || intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0))
                    running.pause().newIntent(intent).resume()
                else activities.add(Robolectric.buildActivity(type, intent).setup())
            } else if (intent.action == Intent.ACTION_VIEW && intent.data != null) {
                browsed.add(intent.dataString!!)
                browser?.invoke(intent)
            }
        }
        while (true) {
            val intent = application.nextStartedService ?: break
            val name = intent.component!!.className
            val player = servicePlayers[name]
            if (player != null) player(intent)
            else {
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get() }
                service.onStartCommand(intent, 0, 1)
            }
        }
        activities.removeAll { it.get().isFinishing.also { finishing -> if (finishing) it.pause().stop().destroy() } }
    }

    /** The host's browser app, which the app's web addresses resolve to (without a custom-tabs
     *  service); what it opens goes to [browser]. */
    private fun installBrowser() {
        val application = RuntimeEnvironment.getApplication()
        val browserApp = ComponentName("host.browser", "host.browser.Browser")
        shadowOf(application.packageManager).addActivityIfNotPresent(browserApp)
        shadowOf(application.packageManager).addIntentFilterForActivity(browserApp, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
        })
        shadowOf(application).declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
    }

    private val permissionRequests = hashSetOf<Any>()

    /** The user grants the permissions the app asks for. */
    private fun grantPermissions() = activities.forEach { controller ->
        val request = shadowOf(controller.get()).lastRequestedPermission ?: return@forEach
        if (!permissionRequests.add(request)) return@forEach
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    /** The windows on screen: the top activity's, then its dialogs. */
    fun windows(): List<View> {
        val shown = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        return shown.drop(shown.indexOf(top.window.decorView).coerceAtLeast(0))
    }

    private fun views(root: View): Sequence<View> = sequence {
        if (!root.isShown) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** The texts the screen shows, top window last; an empty field shows its hint in brackets. */
    fun texts(): List<String> = windows().flatMap { window ->
        views(window).filterIsInstance<TextView>().mapNotNull { view ->
            val text = view.text?.toString().orEmpty()
            when {
                text.isNotBlank() -> text
                view is EditText && !view.hint.isNullOrBlank() -> "[${view.hint}]"
                else -> null
            }
        }.toList()
    }

    fun shows(text: String) = texts().any { it.contains(text) }

    private fun find(text: String): View = windows().reversed().firstNotNullOfOrNull { window ->
        views(window).filterIsInstance<TextView>().lastOrNull { it.text?.toString() == text }
            ?: views(window).filterIsInstance<TextView>().lastOrNull { it.text?.toString()?.contains(text) == true }
    } ?: throw AssertionError("nothing shows \"$text\"; screen shows ${texts()}")

    /** Taps the view that shows the text (or the nearest tappable view around it). */
    fun tap(text: String): Screen {
        var view: View = find(text)
        while (!view.isClickable && view.parent is View) {
            // An item of a list or grid (as a day of a date picker) is tapped through its list.
            val list = view.parent as? AdapterView<*>
            if (list != null) return list.performItemClick(view, list.getPositionForView(view), 0).let { settle() }
            view = view.parent as View
        }
        view.performClick()
        return settle()
    }

    /** Types into the field whose hint or resource name is given. */
    fun type(field: String, value: String): Screen {
        val edit = windows().flatMap { views(it).filterIsInstance<EditText>().toList() }.lastOrNull {
            it.hint?.toString() == field || (it.id != View.NO_ID && it.resources.getResourceEntryName(it.id) == field)
                || (it.parent?.parent as? com.google.android.material.textfield.TextInputLayout)?.hint?.toString() == field
        } ?: throw AssertionError("no field \"$field\"; screen shows ${texts()}")
        edit.setText(value)
        return settle()
    }

    fun back(): Screen {
        top.onBackPressed()
        return settle()
    }

    /** Saves what the top window shows as a PNG (real drawing needs Robolectric's native graphics). */
    fun screenshot(file: File): File {
        val window = windows().last()
        val bitmap = Bitmap.createBitmap(window.width.coerceAtLeast(1), window.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        windows().forEach { it.draw(Canvas(bitmap)) }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
