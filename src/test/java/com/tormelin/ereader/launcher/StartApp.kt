package com.tormelin.ereader.launcher

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import androidx.core.view.children
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.robolectric.RuntimeEnvironment
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.user.User
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.useStubServer
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric against the stand-in server: the Application from the manifest,
 * then the launcher activity, or the one named by -Dstart.activity with -Dstart.extras=key=value,…
 * (key:int=, key:long=, key:boolean= for typed extras; ${base} in a value stands for the server's
 * address). -Dstart.link=… then opens a link through the app's router.
 * -Dstart.input=Text types into the first text box; -Dstart.click=Text,… then taps the views showing
 * those texts, in turn. Saves the screen to
 * target/start-screen.png (an open dialog to target/start-dialog.png), prints the texts shown, the
 * toasts and the screens the app opened; -Dstart.follow=true also shows each of those and leaves it
 * with Back. -Dstart.taps=right,center,key:VOLUME_DOWN,0.5:0.9,click:Text,… then taps the screen (left,
 * right, centre or fractions x:y of its size), presses keys or taps a text, in order; a screen that a
 * step opens takes over. Run with -Pstart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() = useStubServer()
    }

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = System.getProperty("start.activity")?.takeIf { it.isNotBlank() }
            ?.let { Intent().setClassName(context, it) }
            ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            val (key, type) = it.substringBefore('=').split(':').let { k -> k[0] to k.getOrNull(1) }
            val value = it.substringAfter('=').replace("\${base}", CDConfigs.getServerBaseUrl())
            when (type) {
                "int" -> intent.putExtra(key, value.toInt())
                "long" -> intent.putExtra(key, value.toLong())
                "boolean" -> intent.putExtra(key, value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        // Sign-in is not rebuilt: the start acts for the signed-in user of the data file's "user" part
        // (its bookstore welfare entry, say), with the session sign-in would give (its userSession);
        // with -Dump.consent=given or refused, one whom consent applies to (the server's hasUmp), so
        // the answer decides the ads.
        val dataFile = File(System.getProperty("stub.data", "stubs/server/data.json"))
        val userJson = JsonParser.parseString(dataFile.readText().replace("\${base}", CDConfigs.getServerBaseUrl())).asJsonObject["user"]
        val user = Gson().fromJson(userJson, User::class.java) ?: User()
        UserManager.userSession = userJson?.asJsonObject?.get("userSession")?.asString.orEmpty()
        UserManager.user = if (System.getProperty("ump.consent", "not_required") != "not_required") user.copy(hasUmp = true) else user
        var activity = launch(intent)
        runMainLooperUntil(System.getProperty("start.wait", "12000").toLong()) { false }
        System.getProperty("start.link")?.let {
            NdActionUtil.openAction(activity, it.replace("\${base}", CDConfigs.getServerBaseUrl()))
            // The screen the link opened is the one shown, tapped and saved from here on.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { opened ->
                activity = launch(opened)
                println("The link opened ${opened.component?.className}")
                runMainLooperUntil(System.getProperty("start.wait", "12000").toLong()) { activity.isFinishing }
            }
        }
        System.getProperty("start.input")?.let { text ->
            generateSequence(listOf(activity.window.decorView)) { views -> views.flatMap { (it as? ViewGroup)?.children ?: emptySequence() }.takeIf { it.isNotEmpty() } }
                .flatten().filterIsInstance<EditText>().firstOrNull()?.setText(text)
        }
        System.getProperty("start.click")?.split(',')?.filter { it.isNotBlank() }?.forEach {
            click(activity, it)
            activity = current(activity)
        }

        System.getProperty("start.taps")?.split(',')?.filter { it.isNotBlank() }?.forEach { tap ->
            val root = activity.window.decorView
            if (tap.startsWith("click:")) {
                click(activity, tap.substringAfter("click:"))
            } else if (tap.startsWith("key:")) {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + tap.substringAfter("key:"))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            } else {
                val (fx, fy) = when (tap) {
                    "left" -> 0.15f to 0.5f
                    "right" -> 0.85f to 0.5f
                    "center" -> 0.5f to 0.5f
                    else -> tap.split(':').let { it[0].toFloat() to it[1].toFloat() }
                }
                val x = root.width * fx
                val y = root.height * fy
                val time = SystemClock.uptimeMillis()
                activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
                activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
            }
            if (!tap.startsWith("click:")) {
                println("Tapped $tap")
                runMainLooperUntil(1500) { false }
            }
            // A screen the step opened takes over, so the next steps act on it.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { opened ->
                activity = launch(opened)
                println("It opened ${opened.component?.className}")
                runMainLooperUntil(System.getProperty("start.wait", "12000").toLong()) { activity.isFinishing }
            }
            activity = current(activity)
            // Screens the step finished go away; when the one shown did, the one under it is shown again.
            screens.filter { it.get().isFinishing && it.get() !== activity }.forEach { close(it) }
            if (activity.isFinishing && screens.any { it.get() !== activity }) {
                screens.firstOrNull { it.get() === activity }?.let { close(it) }
                activity = screens.last().get()
                println("Back on ${activity.javaClass.name}")
                runMainLooperUntil(1500) { false }
            }
        }

        if (activity.isDestroyed) {
            println("${activity.javaClass.name} has finished; there is no screen to save")
        } else {
            val png = save(activity.window.decorView, "target/start-screen.png")
            println("Started ${activity.javaClass.name}; screen saved to ${png.absolutePath}")
            println("Texts shown:")
            printTexts(activity.window.decorView)
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.shownOver() == activity }?.window?.decorView?.let {
                println("A dialog is open, saved to ${save(it, "target/start-dialog.png").absolutePath}:")
                printTexts(it)
            }
        }
        printToasts()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedActivity }.toList().forEach {
            println("The app opened ${it.component?.className} ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) } ?: ""}")
            if (System.getProperty("start.follow").toBoolean()) follow(it)
        }
    }

    /** Shows the screen the app opened, then leaves it with Back, as a user would. */
    private fun follow(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        runMainLooperUntil(1500) { false }
        printTexts(controller.get().window.decorView)
        @Suppress("DEPRECATION")
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        runMainLooperUntil(1500) { false }
        println("Back from it.")
        printToasts()
    }

    private var toastsShown = 0

    /** The latest toast since the last call, if any. */
    private fun printToasts() {
        if (ShadowToast.shownToastCount() > toastsShown) println("A toast said: ${ShadowToast.getTextOfLatestToast()}")
        toastsShown = ShadowToast.shownToastCount()
    }

    /**
     * Starts the screen the intent names as the system does: one that finishes while it is created
     * is destroyed at once, without being started or resumed.
     */
    /** The screens started, the one shown last. */
    private val screens = mutableListOf<ActivityController<Activity>>()

    private fun launch(intent: Intent): Activity {
        // As Android does, a screen already on the stack is brought to the top and given the intent
        // (onNewIntent): with REORDER_TO_FRONT, with CLEAR_TOP and SINGLE_TOP, or with SINGLE_TOP when it
        // is on top. CLEAR_TOP first finishes the screens above it, and without SINGLE_TOP the screen too.
        val existing = screens.lastOrNull { it.get().javaClass.name == intent.component?.className && !it.get().isFinishing }
        if (existing != null) {
            val clearTop = intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0
            val singleTop = intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
            if (clearTop) while (screens.last() !== existing) close(screens.last())
            if (clearTop && !singleTop) {
                close(existing)
            } else if (clearTop || intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 || singleTop && screens.last() === existing) {
                screens.remove(existing)
                screens += existing
                println("${intent.component?.className} was brought to the top")
                return existing.newIntent(intent).get()
            }
        }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
        if (controller.get().isFinishing) {
            println("${intent.component?.className} finished at once")
            return controller.destroy().get()
        }
        screens += controller
        return controller.start().postCreate(null).resume().visible().get()
    }

    /** Finishes the screen and takes it off the stack. */
    private fun close(screen: ActivityController<Activity>) {
        screens.remove(screen)
        if (!screen.get().isFinishing) screen.get().finish()
        screen.pause().stop().destroy()
    }

    /** The screen shown now: the activity, or the new instance its controller made if it was recreated. */
    private fun current(activity: Activity): Activity =
        screens.lastOrNull()?.get()?.takeIf { activity.isDestroyed && !it.isDestroyed } ?: activity

    /** Taps the view showing text (or so described), in the activity's open dialog first. */
    private fun click(activity: Activity, text: String) {
        val target = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.shownOver() == activity }?.window?.decorView?.findViewWithText(text.trim())
            ?: activity.window.decorView.findViewWithText(text.trim())
        check(target != null) { "no view shows \"$text\"" }
        println("Clicked \"$text\"")
        // The nearest view that listens for clicks: a row, say, rather than its text; a list's row
        // goes to the list's item listener.
        val views = generateSequence(target) { it.parent as? View }
        val row = views.firstOrNull { it.parent is AdapterView<*> }
        if (row != null) {
            val list = row.parent as AdapterView<*>
            val position = list.getPositionForView(row)
            list.performItemClick(row, position, list.getItemIdAtPosition(position))
        } else {
            views.firstOrNull { it.hasOnClickListeners() }?.performClick()
        }
        runMainLooperUntil(1500) { false }
    }

    /** The activity a dialog was opened on. */
    private fun Dialog.shownOver(): Activity? =
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().firstOrNull()

    private fun save(root: View, path: String): File {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        return File(path).also { png -> png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    private fun View.findViewWithText(text: String): View? {
        if (visibility != View.VISIBLE) return null
        if (this is TextView && this.text.toString().startsWith(text)) return this
        // An image button by its description (the reader's "Write a comment", say).
        if (this !is ViewGroup && contentDescription?.toString()?.startsWith(text) == true) return this
        if (this is ViewGroup) {
            for (i in 0 until childCount) getChildAt(i).findViewWithText(text)?.let { return it }
        }
        return null
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            println("  ${view.text}${if (view.isSelected) "  [selected]" else ""}")
        }
        if (view is ImageView && view.drawable != null) println("  [image ${view.width}x${view.height}]")
        if (view is WebView) println("  [web page] ${shadowOf(view).lastLoadedUrl}")
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
