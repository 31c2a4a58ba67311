// Stand-in for MagicIndicator (net.lucode.hackware.magicindicator, not served here): a tab title
// that shows whether its page is the selected one.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs

interface IPagerTitleView {

    fun onSelected(index: Int, totalCount: Int)

    fun onDeselected(index: Int, totalCount: Int)
}
