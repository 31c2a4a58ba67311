package com.tormelin.ereader.core.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.tormelin.ereader.core.business.CDApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoundCornerImageViewTest {

    /** A square image: its left half red, its right half blue. */
    private fun halves(size: Int) = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
        for (x in 0 until size) for (y in 0 until size) setPixel(x, y, if (x < size / 2) Color.RED else Color.BLUE)
    }

    private fun RoundCornerImageView.drawn() =
        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    @Test
    fun theImageSitsInsideTheBorderWhenItFitsAndLaterImagesAreStillScaled() {
        val view = RoundCornerImageView(CDApplication.getAppContext())
        view.setBorderWidth(10f)
        view.setRadius(4f)
        view.layout(0, 0, 100, 100)

        // 80 px fills the 80 px inside the border exactly: its middle is the view's middle.
        view.setImageBitmap(halves(80))
        view.drawn().let {
            assertEquals(Color.RED, it.getPixel(45, 50))
            assertEquals(Color.BLUE, it.getPixel(55, 50))
        }
        // A 40 px image after it is scaled up to the same place.
        view.setImageBitmap(halves(40))
        view.drawn().let {
            assertEquals(Color.RED, it.getPixel(45, 50))
            assertEquals(Color.BLUE, it.getPixel(55, 50))
        }

        // A shape without a size of its own fills the room inside the border.
        view.setImageDrawable(GradientDrawable().apply { setColor(Color.GREEN) })
        assertEquals(Color.GREEN, view.drawn().getPixel(50, 50))

        view.setRatio(2f)
        assertTrue(view.isLayoutRequested)
    }
}
