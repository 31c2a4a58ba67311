/*
 * Drives ReadBookActivity under Robolectric on a 360 by 640 dp xhdpi screen against the stub
 * server, turning pages by touches and keys and checking where the reader stands, what it opens
 * and what it reports. Each reader is built through launch(), which records its controller so the
 * @After method closes them all, and open() waits until the reader stands at the expected place,
 * has its basic book info and reports a covered bottom. Places are compared as
 * "chapterId:pageIndex", chapter ids being the book id, "c" and the one-based chapter number.
 * Settings live in the shared ReadBookControl and shelf, reading-time and request state in
 * StubServer, so tests see what earlier tests left there.
 */
package com.tormelin.ereader.ui.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.tormelin.app.ereader.R
import com.tormelin.ereader.core.business.CDConfigs
import com.tormelin.ereader.core.business.user.User
import com.tormelin.ereader.core.business.user.UserManager
import com.tormelin.ereader.model.BookBasicInfo
import com.tormelin.ereader.model.ChapterPreviewPage
import com.tormelin.ereader.model.ReadIntentionData
import com.tormelin.ereader.readerengine.ReadBookControl
import com.tormelin.ereader.readerengine.animation.PageAnimation
import com.tormelin.ereader.readerengine.page.PageView
import com.tormelin.ereader.repository.biz.AppBizDataManager
import com.tormelin.ereader.repository.biz.ReadBookDataManager
import com.google.gson.JsonParser
import com.tormelin.ereader.closeAll
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.sharedprefs.AppPreferencesHelper
import com.tormelin.ereader.ui.fragment.CommentPrivacyDialogFragment
import com.tormelin.ereader.useStubServer
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ReadBookActivityTest {

    /**
     * One stub server for the class; a test that swaps its data restarts it with the defaults in a
     * finally block.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = useStubServer()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The instance the reader uses, through which tests read and change text size, theme, page
     * mode and night mode.
     */
    private val control = ReadBookControl.getInstance()
    private val controllers = mutableListOf<ActivityController<ReadBookActivity>>()

    @After
    fun closeReaders() {
        // Whatever a reader left posted must not run into the next test.
        closeAll(controllers)
    }

    /**
     * createStartIntent gives null for a blank book id, so !! makes a bad id fail here.
     */
    private fun startIntent(bookId: String, chapter: Int = 0, page: Int = 0) =
        ReadBookActivity.createStartIntent(app, ReadIntentionData(bookId, "", chapter, page))!!

    /**
     * The controller is recorded before setup(), so a reader whose setup throws is still closed
     * afterwards.
     */
    private fun launch(intent: Intent): ReadBookActivity =
        Robolectric.buildActivity(ReadBookActivity::class.java, intent).also { controllers += it }.setup().get()

    /** Opens the reader and waits until it shows the page, has the book's basic info and its text is above the task bar. */
    private fun open(bookId: String, chapter: Int = 0, page: Int = 0): ReadBookActivity =
        launch(startIntent(bookId, chapter, page)).also {
            // Chapter index plus one gives the chapter id, so open("b1", 1, 2) waits for b1c2:2.
            it.await("${bookId}c${chapter + 1}:$page")
            // The wait is not asserted; a reader that never reports a covered bottom only costs
            // the timeout.
            runMainLooperUntil { it.findViewById<PageView>(R.id.pageView).coveredBottom > 0 }
        }

    /**
     * Finds by identity the controller that built this activity; first throws for one not built
     * through launch().
     */
    private val ReadBookActivity.controller get() = controllers.first { it.get() === this }

    /** Where the reader stands: "chapterId:pageIndex". */
    private val ReadBookActivity.place
        get() = "${ReadBookActivity.getChapterId(this)}:${ReadBookActivity.getReadBookInfo(this).currentChapterPageIndex}"

    /**
     * Polls until the place matches and bookBasicInfo is set, then asserts the place so a timeout
     * fails showing the place actually reached.
     */
    private fun ReadBookActivity.await(place: String) {
        runMainLooperUntil { this.place == place && bookBasicInfo != null }
        assertEquals(place, this.place)
    }

    /**
     * The seek bar's max is the chapter's last page index, so a max of 3 means four pages.
     */
    private val ReadBookActivity.pageCount get() = ReadBookActivity.getBottomPopView(this).readProgressView.max + 1

    /**
     * A tap at fx of the screen's width, or a drag from there to toFx, a tenth of the way down: above a
     * locked chapter's pay hint and a chapter end's lines, below the reading-task badge.
     */
    private fun Activity.tap(fx: Float, toFx: Float = fx) {
        val root = window.decorView
        // Down, an optional move at 30 ms and up at 50 ms share one down time, so the reader sees
        // one gesture; a drag ends at toFx.
        val (y, time) = root.height * 0.1f to SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, root.width * fx, y, 0))
        if (toFx != fx) dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_MOVE, root.width * toFx, y, 0))
        dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, root.width * toFx, y, 0))
        // The 300 ms of looper time lets the page turn and its posted work finish before the
        // caller checks.
        runMainLooperUntil(300) { false }
    }

    private fun Activity.key(code: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        runMainLooperUntil(300) { false }
    }

    /**
     * performClick returns false when the view has no click listener, so a missing handler fails
     * the test here.
     */
    private fun Activity.click(id: Int) {
        assertTrue(findViewById<View>(id).performClick())
        runMainLooperUntil(300) { false }
    }

    /**
     * Events at time 0, passed straight to onTouch rather than dispatched through the window.
     */
    private fun event(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    /**
     * Takes the next started activity off the shadow application's queue, or null when none is
     * left, so each call uses one up.
     */
    private fun nextOpened(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Counts exact matches in the request log; tests compare counts before and after rather than
     * totals.
     */
    private fun serverCalls(path: String) = StubServer.requestedPaths.count { it == path }

    @Test
    fun aReadonlineLinkOpensTheBookAtItsChapterAndPage() {
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The readonline link is turned into a ReadBookActivity intent; chapterindex 0 is chapter
        // b1c1 and pageindex 2 its third page.
        NdActionUtil.openAction(screen, "ndaction:readonline(bookid=b1&chapterindex=0&pageindex=2)")
        val intent = nextOpened()!!
        assertEquals(ReadBookActivity::class.java.name, intent.component?.className)

        val activity = launch(intent)
        activity.await("b1c1:2")
        // Three pages of text above the task bar, and the chapter's end.
        assertTrue(runMainLooperUntil { activity.pageCount == 4 })
    }

    @Test
    fun aBlankBookIdGetsNoStartIntentAndTheReaderFinishesAtOnce() {
        // A blank id gives no intent and startReadBook starts nothing; an intent whose bookId is
        // only spaces still makes the reader finish during create(), so it is destroyed without
        // resuming.
        assertNull(ReadBookActivity.createStartIntent(app, ReadIntentionData("")))
        ReadBookActivity.startReadBook(app, ReadIntentionData(""))
        assertNull(nextOpened())

        val blank = Intent(app, ReadBookActivity::class.java).putExtra("bookId", "  ")
        val controller = Robolectric.buildActivity(ReadBookActivity::class.java, blank).create()
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun aNewIntentForTheSameChapterIsIgnoredAnotherChapterOpensAndAnotherBookResetsTheReader() {
        val activity = open("b1")
        // An intent for the chapter already open must neither move the page, even with page index
        // 2, nor request the chapter list again.
        val lists = serverCalls("c3/v1/book/chapterList")

        activity.controller.newIntent(startIntent("b1", 0, 2))
        // A second of looper time with nothing awaited, so any change the intent caused would show
        // before the checks.
        runMainLooperUntil(1000) { false }
        assertEquals("b1c1:0", activity.place)
        assertEquals(lists, serverCalls("c3/v1/book/chapterList"))

        activity.controller.newIntent(startIntent("b1", 1))
        activity.await("b1c2:0")

        // Another book changes both the reader's book id and its read-book info.
        activity.controller.newIntent(startIntent("b2", 0))
        activity.await("b2c1:0")
        assertEquals("b2", ReadBookActivity.getBookId(activity))
        assertEquals("b2", ReadBookActivity.getReadBookInfo(activity).id)
    }

    @Test
    fun theEndOfABookWithoutAChannelChangesTheReadersBookWithAToastThatItsCloseButtonHides() {
        // Restarts the stub server with data.json minus endBookChannelTitle, written to a
        // temporary file; finally restarts it with the default data.
        val data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject.apply { remove("endBookChannelTitle") }
        useStubServer(File.createTempFile("stub-data", ".json").apply { deleteOnExit(); writeText(data.toString()) })
        try {
            val activity = open("b4", 2)
            assertTrue(runMainLooperUntil { activity.getViewModel().endBookPage != null })
            var change: Intent? = null
            // Taps the right side up to five times, stopping once a started intent shows up, to
            // pass chapter 3's pages into the book's end.
            repeat(5) { if (change == null) activity.tap(0.85f).also { change = nextOpened() } }
            // Without a channel the end opens b1 with isChangeBook true and
            // FLAG_ACTIVITY_REORDER_TO_FRONT, checked by masking the flags.
            assertEquals("b1" to true, change!!.getStringExtra("bookId") to change!!.getBooleanExtra("isChangeBook", false))
            assertTrue(change!!.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)

            // REORDER_TO_FRONT hands the open reader the intent.
            activity.controller.newIntent(change)
            activity.await("b1c1:0")
            // The change shows read_change_book_tip; its close button takes the tip view out of
            // the hierarchy, so findViewById gives null.
            assertEquals(app.getString(R.string.read_change_book_tip), activity.findViewById<TextView>(R.id.tipView).text.toString())
            activity.click(R.id.closeBtn)
            assertNull(activity.findViewById<View>(R.id.tipView))
        } finally {
            useStubServer()
        }
    }

    @Test
    fun tapsOnTheSidesDragsAndTheVolumeAndSpaceKeysTurnPages() {
        val activity = open("b1")
        // Right taps go forward and left taps back; volume down and space go forward; a drag from
        // 0.3 to 0.8 of the width goes back and one from 0.8 to 0.3 forward.
        activity.tap(0.85f)
        activity.await("b1c1:1")
        activity.tap(0.15f)
        activity.await("b1c1:0")
        activity.key(KeyEvent.KEYCODE_VOLUME_DOWN)
        activity.await("b1c1:1")
        activity.key(KeyEvent.KEYCODE_SPACE)
        activity.await("b1c1:2")
        activity.tap(0.3f, toFx = 0.8f)
        activity.await("b1c1:1")
        activity.tap(0.8f, toFx = 0.3f)
        activity.await("b1c1:2")
    }

    @Test
    fun turningPastAChaptersEndsOpensItsNeighbourTheFirstChapterToastsAndTheBooksEndRecommendsBooks() {
        val activity = open("b1")
        // A left tap on the first chapter's first page only toasts no_previous_chapter and keeps
        // the place.
        activity.tap(0.15f)
        assertEquals(app.getString(R.string.no_previous_chapter), ShadowToast.getTextOfLatestToast())
        assertEquals("b1c1:0", activity.place)

        // Through the chapter's pages (laid out again when the task bar makes way for its end) into the next.
        repeat(6) { if (!activity.place.startsWith("b1c2")) activity.key(KeyEvent.KEYCODE_SPACE) }
        activity.await("b1c2:0")
        // b1c2 is locked; turning back from it lands on chapter 1's last page, pageCount - 1 once
        // laid out again.
        assertTrue(activity.isChapterLocked)
        activity.tap(0.15f)
        // At its last page, laid out again once the task bar made way for the chapter's end.
        assertTrue(runMainLooperUntil { activity.place == "b1c1:${activity.pageCount - 1}" })
        assertFalse(activity.isChapterLocked)
        // A key, as a tap near the top may land on the chapter end's lines.
        activity.key(KeyEvent.KEYCODE_SPACE)
        activity.await("b1c2:0")

        activity.key(KeyEvent.KEYCODE_SPACE)
        activity.await("b1c3:0")
        // b1c3 is locked and ends the book; with the end page loaded, a right tap opens
        // EndBookRecommendActivity and leaves the reader where it was.
        assertTrue(activity.isChapterLocked)
        assertTrue(runMainLooperUntil { activity.getViewModel().endBookPage != null })
        activity.tap(0.85f)
        assertEquals(EndBookRecommendActivity::class.java.name, nextOpened()?.component?.className)
        assertEquals("b1c3:0", activity.place)
    }

    @Test
    fun aCentreTapShowsTheMenuBackHidesItMenuTogglesItAndBackOffersToShelveTheBook() {
        val activity = open("b3")
        val menu = activity.findViewById<View>(R.id.popView)
        // Back with the menu shown only hides it, and the menu key toggles it both ways; only back
        // with the menu hidden reaches the shelving prompt.
        activity.tap(0.5f)
        assertEquals(View.VISIBLE, menu.visibility)
        activity.key(KeyEvent.KEYCODE_BACK)
        assertTrue(runMainLooperUntil { menu.visibility != View.VISIBLE })
        activity.key(KeyEvent.KEYCODE_MENU)
        assertEquals(View.VISIBLE, menu.visibility)
        activity.key(KeyEvent.KEYCODE_MENU)
        assertTrue(runMainLooperUntil { menu.visibility != View.VISIBLE })
        assertFalse(activity.isFinishing)

        activity.key(KeyEvent.KEYCODE_BACK)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.check_add_bookshelf), dialog.findViewById<TextView>(R.id.dialogMessageView).text.toString())
        // Confirming finishes the reader and shelves b3 at b3c1, both in AppBizDataManager and on
        // the stub server.
        dialog.findViewById<View>(R.id.dialogConfirmBtn).performClick()
        assertTrue(activity.isFinishing)
        assertTrue(runMainLooperUntil { AppBizDataManager.isBookInBookshelf("b3") })
        assertEquals("b3c1", StubServer.bookshelf["b3"])
    }

    @Test
    fun theTopBarOpensTheBookDetailSendsAGuestToSignInAndASignedInUserThroughThePrivacyNoticeToCommenting() {
        val activity = open("b1")
        activity.tap(0.5f)
        activity.click(R.id.bookDetailBtn)
        val detail = nextOpened()!!
        assertEquals(BookDetailActivity::class.java.name, detail.component?.className)
        assertEquals("b1", detail.getStringExtra("bookId"))
        activity.click(R.id.writeCommentBtn)
        // With no user signed in, writing a comment opens BindPhoneActivity instead.
        assertEquals(BindPhoneActivity::class.java.name, nextOpened()?.component?.className)

        // The user is set directly on UserManager and cleared in finally, so later tests run as a
        // guest again.
        UserManager.user = User(userId = "10001", email = "reader@example.com")
        UserManager.userSession = "session-10001"
        try {
            activity.click(R.id.writeCommentBtn)
            // single() fails unless exactly one CommentPrivacyDialogFragment is attached;
            // confirming it opens WriteBookCommentActivity.
            val notice = activity.supportFragmentManager.fragments.filterIsInstance<CommentPrivacyDialogFragment>().single()
            assertTrue(notice.requireView().findViewById<View>(R.id.dialogConfirmBtn).performClick())
            runMainLooperUntil(300) { false }
            assertEquals(WriteBookCommentActivity::class.java.name, nextOpened()?.component?.className)
        } finally {
            UserManager.user = null
            UserManager.userSession = ""
        }
    }

    @Test
    fun theBottomToolbarOpensTheCatalogMovesByChapterSeeksSwitchesDayNightAndShelvesTheBook() {
        val activity = open("b1")
        activity.tap(0.5f)
        activity.click(R.id.catalogBtn)
        val catalog = nextOpened()!!
        assertEquals(ChapterListActivity::class.java.name, catalog.component?.className)
        assertEquals("b1", catalog.getStringExtra("bookId"))

        activity.click(R.id.nextChapterBtn)
        activity.await("b1c2:0")
        activity.click(R.id.previousChapterBtn)
        activity.await("b1c1:0")

        val seekBar = ReadBookActivity.getBottomPopView(activity).readProgressView
        val listener = shadowOf(seekBar as SeekBar).onSeekBarChangeListener
        // Driven through its listener as a drag would be: while tracking, progress 1 shows "2/4",
        // page one-based over the page count, and only on stop does the reader move to page 1.
        listener.onStartTrackingTouch(seekBar)
        seekBar.progress = 1
        assertEquals("2/4", activity.findViewById<TextView>(R.id.progressTipView).text.toString())
        listener.onStopTrackingTouch(seekBar)
        activity.await("b1c1:1")

        // Each click toggles night mode on the shared control, so two leave it off.
        activity.click(R.id.dayNightThemeBtn)
        assertTrue(control.isNightMode)
        activity.click(R.id.dayNightThemeBtn)
        assertFalse(control.isNightMode)

        val bottomBar = ReadBookActivity.getBottomPopView(activity)
        // The add button shows while b1 is off the shelf and hides once shelving is done, after
        // which both local and server shelves hold b1.
        assertTrue(bottomBar.addToBookshelfBtnVisible)
        activity.click(R.id.addToBookshelfBtn)
        assertTrue(runMainLooperUntil { !bottomBar.addToBookshelfBtnVisible })
        assertTrue(AppBizDataManager.isBookInBookshelf("b1"))
        assertTrue(StubServer.bookshelf.containsKey("b1"))
    }

    @Test
    fun theSettingsRaiseTheTextSizeIntoMorePagesAndKeepThemeAndPageMode() {
        val activity = open("b1")
        val pages = activity.pageCount
        activity.tap(0.5f)
        activity.click(R.id.readSettingsBtn)
        val settings = activity.findViewById<View>(R.id.readSettingsPopView)
        assertTrue(runMainLooperUntil { settings.visibility == View.VISIBLE })

        val size = control.textSize
        // Six clicks raise the shared text size by exactly 6; the chapter is laid out into more
        // pages while the reader stays at b1c1:0.
        repeat(6) { activity.click(R.id.textSizePlusBtn) }
        assertEquals(size + 6, control.textSize)
        assertTrue(runMainLooperUntil { activity.pageCount > pages })
        assertEquals("b1c1:0", activity.place)

        activity.click(R.id.themePaperBtn)
        assertEquals(ReadBookControl.ReadTheme.PAPER, control.currentTheme)
        activity.click(R.id.pageModeSlideBtn)
        assertEquals(PageAnimation.Mode.SLIDE.ordinal, control.pageMode())

        // data.json's server config gives no background shop page, so "More backgrounds" opens nothing.
        activity.click(R.id.backgroundShopBtn)
        assertNull(nextOpened())
    }

    @Test
    fun theFontChosenInTheSettingsRedrawsThePageInItsFamilyAndTheNextOpeningKeepsIt() {
        val activity = open("b1")
        // The serif family's typeface, compared by equals with the page paint's.
        val serif = Typeface.create("serif", Typeface.NORMAL)
        assertNotEquals(serif, activity.findViewById<PageView>(R.id.pageView).textPaint.typeface)
        activity.tap(0.5f)
        activity.click(R.id.readSettingsBtn)
        activity.click(R.id.fontBtn)
        // The font picker is the latest dialog, an AlertDialog list; Serif is picked by its label.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val position = (0 until list.count).first { list.getItemAtPosition(it) == "Serif" }
        list.performItemClick(null, position, list.getItemIdAtPosition(position))
        assertTrue(runMainLooperUntil { activity.findViewById<PageView>(R.id.pageView).textPaint.typeface == serif })

        // The first reader is closed before a second opens, which must start in serif, so the
        // choice outlives the activity.
        activity.controller.pause().stop().destroy()
        assertEquals(serif, open("b1").findViewById<PageView>(R.id.pageView).textPaint.typeface)
    }

    @Test
    fun aLongPressSelectsALineAndCopyPutsItOnTheClipboardAndHidesTheHandles() {
        val activity = open("b1")
        val root = activity.window.decorView
        val (x, y) = root.width * 0.5f to root.height * 0.4f
        val time = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // Idling 800 ms between down and up at the centre, 40% down the screen, makes the press a
        // long press that shows both handles and the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 800, MotionEvent.ACTION_UP, x, y, 0))
        val handles = listOf(R.id.cursorLeftView, R.id.cursorRightView, R.id.readLongPressPopView).map { activity.findViewById<View>(it) }
        handles.forEach { assertEquals(View.VISIBLE, it.visibility) }

        activity.click(R.id.copyBtn)
        val copied = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied text must be a nonblank part of the chapter file cached as b1/b1c1.txt in the
        // read cache directory.
        val chapter = File(ReadBookDataManager.getReadCacheDir(), "b1/b1c1.txt").readText()
        assertTrue(copied, copied.isNotBlank() && copied in chapter)
        // After copying, all three views are INVISIBLE rather than GONE.
        handles.forEach { assertEquals(View.INVISIBLE, it.visibility) }
    }

    @Test
    fun theWindowIsSecureTheScreenTimesOutAndTheBatteryReachesThePage() {
        // A system timeout of 15 s and reader timeout index 1.
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 15_000)
        AppPreferencesHelper.getPreferences().putInt("readScreenTimeOutIndex", 1) // 60 s
        val activity = open("b1")
        // FLAG_SECURE is checked by masking the window flags.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val content = activity.findViewById<View>(android.R.id.content)
        assertTrue(content.keepScreenOn)
        // The reader keeps the screen on for 60 s less the system's own 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        // 46 s is one past the 45 s (60 less 15), so keep-screen-on is off by now.
        assertFalse(content.keepScreenOn)

        // Pausing and resuming turns keep-screen-on back on.
        activity.controller.pause().resume()
        assertTrue(content.keepScreenOn)
        val page = activity.findViewById<PageView>(R.id.pageView)
        fun batteryShown(level: Int): Int {
            // Sends ACTION_BATTERY_CHANGED with the level, allows half a second for redrawing,
            // then counts the battery's pixels.
            app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level))
            runMainLooperUntil(500) { false }
            return batteryPixels(page)
        }
        // A full battery must draw more than 50 more non-background pixels than an empty one.
        assertTrue(batteryShown(100) > batteryShown(0) + 50)
    }

    /** The pixels drawn inside the battery of the page's footer (not the page's background). */
    private fun batteryPixels(page: PageView): Int {
        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
        page.draw(Canvas(bitmap))
        val dp = page.resources.displayMetrics.density
        val left = (control.marginHorizontal * dp).toInt()
        val bottom = page.height - page.coveredBottom
        // The background colour is sampled at x 0, one pixel above the covered bottom.
        val background = bitmap.getPixel(0, bottom - 1)
        var count = 0
        // The box runs 3 to 17 dp right of the horizontal margin and 20 to 8 dp above the covered
        // bottom; at xhdpi's density of 2 that is 28 by 24 pixels.
        for (x in left + (3 * dp).toInt() until left + (17 * dp).toInt()) {
            for (y in bottom - (20 * dp).toInt() until bottom - (8 * dp).toInt()) {
                if (bitmap.getPixel(x, y) != background) count++
            }
        }
        return count
    }

    @Test
    fun onTouchDragsASelectionHandleAndGivesThePageViewsTouchesToThePageHandling() {
        val activity = open("b1")
        val handle = activity.findViewById<View>(R.id.cursorLeftView)
        val (left, top) = handle.left to handle.top
        assertTrue(activity.onTouch(handle, event(MotionEvent.ACTION_DOWN, 100f, 200f)))
        assertTrue(activity.onTouch(handle, event(MotionEvent.ACTION_MOVE, 110f, 195f)))
        // Dragging the handle from (100, 200) to (110, 195) moves its left by +10 and its top by
        // -5.
        assertEquals(left + 10, handle.left)
        assertEquals(top - 5, handle.top)

        val page = activity.findViewById<View>(R.id.pageView)
        // Menu visibility starts false, so the first tap at the menuRect centre shows the menu and
        // the second hides it.
        control.readMenuVisibility = false
        val (cx, cy) = control.menuRect.centerX() to control.menuRect.centerY()
        activity.onTouch(page, event(MotionEvent.ACTION_DOWN, cx, cy))
        activity.onTouch(page, event(MotionEvent.ACTION_UP, cx, cy))
        assertTrue(control.readMenuVisibility)
        activity.onTouch(page, event(MotionEvent.ACTION_DOWN, cx, cy))
        activity.onTouch(page, event(MotionEvent.ACTION_UP, cx, cy))
        assertFalse(control.readMenuVisibility)
    }

    @Test
    fun leavingFinishesAtOnceOnAPreviewPageWithAnAdPreloadedElseOpensTheActionUrlElseTheMainScreen() {
        // Opening at a chapter's first page preloads the ad; chapter 1 is then made a preview page.
        var activity = open("b1")
        // A closeLink is set and chapter 1 gets a preview page; with the ad preloaded at opening,
        // exitReader finishes without starting anything.
        activity.bookBasicInfo = BookBasicInfo("b1", closeLink = "ndaction:close")
        ReadBookActivity.getReadBookInfo(activity).getChapterByChapterIndex(0)!!.previewPage = ChapterPreviewPage()
        activity.exitReader()
        assertTrue(activity.isFinishing)
        assertNull(nextOpened())

        // A fresh reader with the same closeLink but no preview page opens MainActivity on
        // leaving.
        activity = open("b1")
        activity.bookBasicInfo = BookBasicInfo("b1", closeLink = "ndaction:close")
        activity.exitReader()
        assertEquals(MainActivity::class.java.name, nextOpened()?.component?.className)
        assertTrue(activity.isFinishing)

        activity = open("b1")
        // A readonline link set through the view model's bookInfoData is opened on leaving, here
        // b2 at chapter index 1.
        activity.getViewModel().bookInfoData.value =
            BookBasicInfo("b1", inviteFriendsCodeLink = "ndaction:readonline(bookid=b2&chapterindex=1&pageindex=0)")
        activity.exitReader()
        val link = nextOpened()!!
        assertEquals(ReadBookActivity::class.java.name, link.component?.className)
        assertEquals("b2", link.getStringExtra("bookId"))
        assertEquals(1, link.getIntExtra("chapterIndex", -1))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aResultForRequest398767LoadsTheChapterAgain() {
        val activity = open("b1")
        val lists = serverCalls("c3/v1/book/chapterList")
        // An OK result for request 398767 delivered straight to onActivityResult makes the reader
        // request the chapter list again and stay at b1c1:0.
        shadowOf(activity).callOnActivityResult(398767, Activity.RESULT_OK, null)
        assertTrue(runMainLooperUntil { serverCalls("c3/v1/book/chapterList") > lists })
        activity.await("b1c1:0")
    }

    @Test
    fun aPageTurnReportsTheTimeReadShowingTheTaskBadgeThenTheRewardOnceItsThresholdIsRead() {
        // Clears the server's reading-time record so earlier tests' reports do not count here.
        StubServer.secondsRead.clear()
        val activity = open("b1")
        val badge = activity.findViewById<View>(R.id.targetedReadingCountDownView)
        val reward = { activity.supportFragmentManager.findFragmentByTag("reportReadingTimeGetPointFragment") }
        // Back-dating the last read by 5 s makes the page turn report 5 s: the badge shows, the
        // reward not yet.
        activity.getViewModel().setLastReadTime(System.currentTimeMillis() - 5_000)
        activity.tap(0.85f)
        assertTrue(runMainLooperUntil { badge.visibility == View.VISIBLE })
        assertNull(reward())

        // data.json's threshold is 14 s.
        activity.getViewModel().setLastReadTime(System.currentTimeMillis() - 10_000)
        // Another 10 s brings the total to 15 s, past the 14 s threshold, so the reward fragment
        // appears.
        activity.tap(0.15f)
        assertTrue(runMainLooperUntil { reward() != null })

        // The badge opens page/tasks.html on the server base URL and hides itself.
        badge.performClick()
        assertEquals("${CDConfigs.getServerBaseUrl()}page/tasks.html", nextOpened()?.getStringExtra("url"))
        assertEquals(View.GONE, badge.visibility)
    }

    @Test
    fun leavingAShelvedBookAfterAReportOffersTheReturnReadRecommendation() {
        // b1 is shelved and waited for first; a 2 s report then shows the badge before back is
        // pressed.
        AppBizDataManager.addToBookshelf("b1", "b1c1")
        assertTrue(runMainLooperUntil { AppBizDataManager.isBookInBookshelf("b1") })
        val activity = open("b1")
        activity.getViewModel().setLastReadTime(System.currentTimeMillis() - 2_000)
        activity.tap(0.85f)
        assertTrue(runMainLooperUntil { activity.findViewById<View>(R.id.targetedReadingCountDownView).visibility == View.VISIBLE })

        // Back then shows returnReadRecommendFragment instead of finishing the reader.
        activity.key(KeyEvent.KEYCODE_BACK)
        assertTrue(runMainLooperUntil { activity.supportFragmentManager.findFragmentByTag("returnReadRecommendFragment") != null })
        assertFalse(activity.isFinishing)
    }
}
