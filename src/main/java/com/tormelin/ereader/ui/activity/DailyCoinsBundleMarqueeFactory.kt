/*
 * Builds the marquee's item views: each race info becomes a vertically centred LinearLayout
 * holding one TextView with the info's text in a fixed colour.
 */
package com.tormelin.ereader.ui.activity

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.gongwen.marqueen.MarqueeFactory
import com.tormelin.ereader.model.DailyCoinsBundleRaceInfo

/**
 * One marquee line per race info: who bought the bundle lately.
 */
class DailyCoinsBundleMarqueeFactory(context: Context) :
    MarqueeFactory<LinearLayout, DailyCoinsBundleRaceInfo>(context) {

    /**
     * A new layout and text view are made for each item.
     */
    override fun generateMarqueeItemView(data: DailyCoinsBundleRaceInfo) = LinearLayout(mContext).apply {
        gravity = Gravity.CENTER_VERTICAL
        addView(TextView(mContext).apply {
            text = data.text
            setTextColor(Color.parseColor("#795548"))
        })
    }
}
