/*
 * Checks under Robolectric that the daily coins bundle gift dialog and the B card list adapter
 * both render one DailyCoinsBundleBCardInfo. The dialog is shown through the activity's fragment
 * manager, and the test waits on the main looper until its view exists. It then reads the bound
 * total, remark and reward count, clicks close and waits until the fragment leaves the manager.
 * Both tests share one card, so its values fix every expected result.
 */
package com.tormelin.ereader.ui.fragment

import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.app.ereader.R
import com.tormelin.ereader.model.DailyCoinsBundleBCardInfo
import com.tormelin.ereader.model.ExtCardRewards
import com.tormelin.ereader.runMainLooperUntil
import com.tormelin.ereader.ui.adapter.DailyCoinsBundleBListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DailyCoinsBundleGiftDialogFragmentTest {

    /**
     * Shared fixture with total 900 and three ext rewards. Both tests expect the total text "900 "
     * with a trailing space, and the dialog expects one page per reward.
     */
    private val card = DailyCoinsBundleBCardInfo(
        id = 7, title = "US$9.99", itemId = "bundle_b", total = 900, totalStr = "900", remark = "Collect daily",
        extCardRewards = arrayListOf(ExtCardRewards("Reading pass"), ExtCardRewards("Badge"), ExtCardRewards("Frame")),
    )

    @Test
    fun theGiftDialogShowsTheCardsTotalRemarkAndRewardsAndCloses() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val dialog = DailyCoinsBundleGiftDialogFragment.newInstance(false, card)
        dialog.show(activity.supportFragmentManager, "gift")
        // show commits the fragment asynchronously, so the view exists only after the main looper
        // runs the transaction. assertTrue fails if the condition never holds while the looper
        // runs.
        assertTrue(runMainLooperUntil { dialog.view != null })
        val view = dialog.requireView()

        assertEquals("900 ", view.findViewById<TextView>(R.id.totalView).text.toString())
        assertEquals("Collect daily", view.findViewById<TextView>(R.id.remarkTextView).text.toString())
        // One ViewPager2 page per ext reward, so three rewards give an itemCount of 3.
        assertEquals(3, view.findViewById<ViewPager2>(R.id.giftViewPage).adapter!!.itemCount)

        view.findViewById<android.view.View>(R.id.closeBtn).performClick()
        // Dismissal is also a posted transaction, so the test waits for the tag lookup to become
        // null rather than checking at once.
        assertTrue(runMainLooperUntil { activity.supportFragmentManager.findFragmentByTag("gift") == null })
    }

    @Test
    fun theBCardListBindsACardsTotal() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        // The list gets a fixed 1080x1920 area inside the content view, so layout has room to
        // create its first row.
        activity.setContentView(FrameLayout(activity).apply { addView(list, FrameLayout.LayoutParams(1080, 1920)) })
        val adapter = DailyCoinsBundleBListAdapter().apply { setNewData(listOf(card)) }
        list.adapter = adapter
        // Holders are created by layout, which runs on the main looper after the adapter is set.
        assertTrue(runMainLooperUntil { list.findViewHolderForAdapterPosition(0) != null })

        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("900 ", row.findViewById<TextView>(R.id.totalView).text.toString())
    }
}
