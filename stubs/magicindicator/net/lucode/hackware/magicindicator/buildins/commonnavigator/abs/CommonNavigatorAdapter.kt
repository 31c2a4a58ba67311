// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator, not served here): gives a
// CommonNavigator its titles, one view per page.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

import android.content.Context

abstract class CommonNavigatorAdapter {

    abstract fun getCount(): Int

    /** The title of page index, a View implementing IPagerTitleView. */
    abstract fun getTitleView(context: Context, index: Int): IPagerTitleView
}
