// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator, not served here): what a
// MagicIndicator shows, following the pager it is told about.
package net.lucode.hackware.magicindicator.abs

interface IPagerNavigator {

    fun onAttachToMagicIndicator()

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)

    fun onPageSelected(position: Int)

    fun onPageScrollStateChanged(state: Int)
}
