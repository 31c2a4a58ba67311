/*
 * Shows a swipeable carousel of recommended books that arrive as a JSON intent extra, plus
 * details, a first-chapter preview and bookshelf actions for the focused book. start serializes
 * the list, and doOnCreated parses it, seeds bookshelfStatusMap, wires the views and centres the
 * pager at the adapter's middle position. Each page selection schedules updateBookInfo, which sets
 * currentBook, fills the detail views and asks the view model for chapter text. LiveData observers
 * then update bookshelfStatusMap and that text. updateToolbarAlpha runs after scrolls and status
 * changes and picks the header state from scrollY, toolbarHeight and the current book's status.
 */
package com.tormelin.ereader.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.math.MathUtils
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView
import androidx.viewpager2.widget.ViewPager2
import com.tormelin.app.ereader.R
import com.tormelin.component.systembar.doOnApplyWindowInsets
import com.tormelin.component.systembar.removeOnApplyWindowInsetsListener
import com.tormelin.component.systembar.startImmersiveMode
import com.tormelin.ereader.base.BaseBizActivity
import com.tormelin.ereader.core.imageloader.loadImage
import com.tormelin.ereader.core.kt.dp
import com.tormelin.ereader.core.util.DisplayUtil
import com.tormelin.ereader.model.BookshelfTopRecommendBook
import com.tormelin.ereader.readerengine.BookChapterManager
import com.tormelin.ereader.ui.adapter.BookshelfRecommendBookListAdapter
import com.tormelin.ereader.util.AppBizUtils
import com.tormelin.ereader.util.IntentDataHelper
import com.tormelin.ereader.util.NdActionUtil
import com.tormelin.ereader.viewmodel.BookshelfRecommendViewModel
import kotlin.math.abs

class BookshelfRecommendActivity : BaseBizActivity(), View.OnClickListener {

    companion object {
        private const val KEY_BOOK_LIST = "bookshelfTopRecommendBookList"

        /**
         * Launches nothing when context is null or the list is empty. The extra key is
         * KEY_BOOK_LIST followed by "Key", which doOnCreated rebuilds the same way to read it
         * back.
         */
        fun start(context: Context?, bookList: ArrayList<BookshelfTopRecommendBook>) {
            if (context == null || bookList.isEmpty()) return
            val bookListJson = IntentDataHelper.buildBookList(bookList, KEY_BOOK_LIST)
            val intent = Intent(context, BookshelfRecommendActivity::class.java)
            intent.putExtra("${KEY_BOOK_LIST}Key", bookListJson)
            context.startActivity(intent)
        }
    }

    //region View属性－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
    private var rootView: View? = null
    private var toolbarView: View? = null
    private var backBtn: ImageView? = null
    private var titleView: TextView? = null
    private var floatBtn: ImageView? = null
    private var scrollView: NestedScrollView? = null

    private var bookCoverView: ImageView? = null
    private var bookNameView: TextView? = null
    private var authorNameView: TextView? = null
    private var tagView: TextView? = null
    private var bookViewPager: ViewPager2? = null
    private var scoreView: TextView? = null
    private var ratingBarView: AppCompatRatingBar? = null
    private var readingCountView: TextView? = null
    private var bookDescView: TextView? = null

    private var chapterNameView: TextView? = null
    private var chapterContentView: TextView? = null

    private var operateGroupView: View? = null
    private var startReadBtn: TextView? = null
    private var addToBookshelfBtn: ImageView? = null
    //endregion

    //region 数据属性－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－－
    private var bookList: ArrayList<BookshelfTopRecommendBook> = ArrayList()
    /**
     * Keyed by bookId. updateAddBookshelfIcon and updateToolbarAlpha read a missing entry as not
     * in the bookshelf.
     */
    private var bookshelfStatusMap: HashMap<String, Boolean> = HashMap()
    /**
     * Scroll offset in pixels, converted from 300 dp, at which the header switches from
     * transparent to opaque.
     */
    private val toolbarHeight: Int = 300.dp
    /**
     * Lazy, so the view model is first fetched when observeViewModel touches it.
     */
    private val viewModel: BookshelfRecommendViewModel by lazy {
        this.getViewModel()
    }
    private val adapter = BookshelfRecommendBookListAdapter()
    /**
     * Set only by updateBookInfo and null until the first delayed page-selection update runs.
     * Until then, clicks on add or start-read and icon updates do nothing.
     */
    private var currentBook: BookshelfTopRecommendBook? = null
    //endregion

    override fun doOnCreated(savedInstanceState: Bundle?) {
        // A missing extra becomes an empty string and closes the screen, the same as a parse
        // result that is null or empty.
        val bookListJson = intent?.getStringExtra("${KEY_BOOK_LIST}Key").orEmpty()
        if (bookListJson.isEmpty()) {
            finish()
            return
        }
        bookList = IntentDataHelper.parseBookList(bookListJson) ?: arrayListOf()
        if (bookList.isEmpty()) {
            finish()
            return
        }
        // If a bookId appears twice, the last item's inBookshelf flag wins.
        bookList.forEach { item ->
            bookshelfStatusMap[item.bookId] = item.inBookshelf
        }

        initViews()
        // Pads the toolbar top by the status-bar inset and the root bottom by the navigation
        // inset. It runs after initViews so both views are already found, and onDestroy removes
        // it.
        rootView?.doOnApplyWindowInsets { insets, _, _ ->
            toolbarView?.let {
                it.updatePadding(top = insets.systemWindowInsetTop)
            }
            rootView?.let {
                it.updatePadding(bottom = insets.systemWindowInsetBottom)
            }
        }
        observeViewModel()
        adapter.setData(bookList)
        // Starts near the middle of the endless range, on the first book, so both directions
        // swipe on. Book info comes from adapter.getItem at whatever index the pager settles on.
        bookViewPager?.setCurrentItem(adapter.getMiddlePosition(), false)
        // Posting defers the first header update until the scroll view has been laid out, so
        // scrollY is read after layout.
        scrollView?.post {
            updateToolbarAlpha()
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_bookshelf_recommend
    }

    override fun initSystemBar() {
        mSystemBar.startImmersiveMode(Color.TRANSPARENT, Color.BLACK)
        mSystemBar.setStatusBarTextColorDark(false)
        mSystemBar.setNavigationBarTextColorDark(false)
    }

    private fun initViews() {
        rootView = findViewById(R.id.rootView)
        toolbarView = findViewById(R.id.toolbarView)
        backBtn = findViewById(R.id.backBtn)
        titleView = findViewById(R.id.titleView)
        floatBtn = findViewById(R.id.floatBtn)
        scrollView = findViewById(R.id.scrollView)

        bookCoverView = findViewById(R.id.bookCoverView)
        bookNameView = findViewById(R.id.bookNameView)
        authorNameView = findViewById(R.id.authorNameView)
        tagView = findViewById(R.id.tagView)
        bookViewPager = findViewById(R.id.bookViewPager)
        scoreView = findViewById(R.id.scoreView)
        ratingBarView = findViewById(R.id.ratingBarView)
        readingCountView = findViewById(R.id.readingCountView)
        bookDescView = findViewById(R.id.bookDescView)

        chapterNameView = findViewById(R.id.chapterNameView)
        chapterContentView = findViewById(R.id.chapterContentView)

        operateGroupView = findViewById(R.id.operateGroupView)
        startReadBtn = findViewById(R.id.startReadBtn)
        addToBookshelfBtn = findViewById(R.id.addToBookshelfBtn)

        // Keeps horizontal pager swipes from being passed to the enclosing NestedScrollView.
        bookViewPager?.isNestedScrollingEnabled = false
        toolbarView?.setBackgroundColor(
            this@BookshelfRecommendActivity.resources.getColor(R.color.transparent)
        )
        backBtn?.setOnClickListener(this)
        titleView?.alpha = 0f
        scrollView?.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                updateToolbarAlpha()
            }
        )
        adapter.setOnItemClickListener(object : BookshelfRecommendBookListAdapter.OnItemClickListener {
            override fun onItemClick(
                adapter: BookshelfRecommendBookListAdapter,
                view: View,
                position: Int,
            ) {
                val book = this@BookshelfRecommendActivity.adapter.getItem(position) ?: return

                // Tapping a side page animates it to the centre. Tapping the page that is already
                // centred opens its readOnlineHref.
                if (abs(position - (bookViewPager?.currentItem ?: 0)) > 0) {
                    bookViewPager?.setCurrentItem(position, true)
                } else {
                    NdActionUtil.openAction(this@BookshelfRecommendActivity, book.readOnlineHref)
                }
            }
        })

        bookViewPager?.let {
            it.adapter = adapter
            it.setPageTransformer(object : ViewPager2.PageTransformer {
                override fun transformPage(page: View, position: Float) {
                    // Any exception, such as a page without the view-holder tag, ends the
                    // transform for that page at whatever step it had reached.
                    try {
                        val holder =
                            page.getTag(R.id.view_tag_bookshelf_recommend_view_holder) as BookshelfRecommendBookListAdapter.BookshelfRecommendBookListViewHolder
                        // Falls back to the screen width while the parent has not been measured
                        // yet and its width is 0.
                        val parentWidth = (page.parent as View).let { parent ->
                            if (parent.width > 0) {
                                parent.width
                            } else {
                                DisplayUtil.getScreenWidth(page.context.applicationContext)
                            }

                        }

                        // With the pivot at the bottom edge, scaled pages keep a shared baseline.
                        holder.bookContainer.pivotY = holder.bookContainer.height.toFloat()

                        // position is the page's offset from the centred page in page widths.
                        // Scale goes linearly from 1 at 0 down to 0.79 at 1, and stays at 0.79
                        // beyond that. For example, position 0.5 gives 1 - 0.21 * 0.5 = 0.895.
                        val linearScale = 1f - (1f - 0.79f) * abs(position)
                        val scale = Math.min(
                            1f, when {
                                abs(position) > 1 -> {
                                    0.79f
                                }

                                else -> {
                                    linearScale
                                }
                            }
                        )

                        holder.bookContainer.scaleY = scale

                        // 以下是平移处理
                        val w = holder.bookContainer.width
                        // clamp(0.5 - position) puts the pivot in the middle at 0, at the left
                        // edge for position 0.5 or more, and at the right edge for -0.5 or less.
                        // Side pages therefore shrink toward the centred page.
                        holder.bookContainer.pivotX =
                            MathUtils.clamp(0.5f - position, 0f, 1f) * w

                        holder.bookContainer.scaleX = scale

                        // Worked example with parent width parentWidth = 1080 and container width w = 400 at
                        // position 0: right = 540, leftOffset = 540 - (400 - 200) = 340, so
                        // translationX = -340.
                        val right = parentWidth / 2 + position * parentWidth
                        // At position 1, with parentWidth 1080 and w 400: right = 1620 and
                        // leftOffset = 1620 - (400 + 200) = 1020, so translationX is -1020 before
                        // any extra shift.
                        val leftOffset =
                            right - (w + (position - 0.5f) * w)

                        // The sign of position, forced to 1 at 0 so the division never sees zero.
                        val direction: Number = if (position == 0f) {
                            1
                        } else {
                            abs(position) / position
                        }

                        // Pages more than one width away get an extra shift of w * 0.21 per
                        // additional step, which pulls them toward the centre. At position 2 with
                        // w 400 this adds 84, so translationX is 84 more negative.
                        val left = leftOffset + if (abs(position) <= 1) {
                            0f
                        } else {
                            w * (1 - 0.79f) * (abs(position) - 1) * direction.toFloat()
                        }

                        page.translationX = -left

                        // 选中页与其他页的遮罩背景
                        if (abs(position) <= 0.5f) {
                            holder.maskView
                                .setBackgroundResource(R.drawable.bookshelf_recommend_list_item_selected_bg)
                        } else {
                            holder.maskView.setBackgroundColor(Color.parseColor("#33000000"))
                        }
                    } catch (ex: Exception) {

                    }
                }

            })
            it.orientation = ViewPager2.ORIENTATION_HORIZONTAL
            // Keeps six pages bound on each side, so neighbouring covers are drawn and
            // transformed.
            it.offscreenPageLimit = 6
            it.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Each selection posts its own update. updateBookInfo reads currentItem when
                    // it runs rather than this position, so several quick swipes all end up
                    // showing the final page.
                    bookViewPager?.postDelayed({
                        updateBookInfo()
                    }, 300)
                }
            })
        }
        // Shown at first. updateToolbarAlpha then hides it when the current book is already in the
        // bookshelf or the view is scrolled past toolbarHeight.
        floatBtn?.visibility = View.VISIBLE
        floatBtn?.setOnClickListener(this)

        operateGroupView?.visibility = View.GONE
        startReadBtn?.setOnClickListener(this)
        addToBookshelfBtn?.setOnClickListener(this)
        findViewById<View>(R.id.switchBookBtn)?.setOnClickListener(this)
        findViewById<View>(R.id.gotoBookshelfBtn)?.setOnClickListener(this)
    }

    /**
     * Called by updateToolbarAlpha while scrollY is below toolbarHeight.
     */
    private fun setTransparentStatusBar() {
        try {
            toolbarView?.setBackgroundColor(Color.TRANSPARENT)
        } catch (ex: Throwable) {
        }
    }

    /**
     * Called by updateToolbarAlpha once scrollY reaches toolbarHeight.
     */
    private fun setOpaqueStatusBar() {
        try {
            toolbarView?.setBackgroundColor(Color.BLACK)
        } catch (ex: Throwable) {
        }
    }

    private fun observeViewModel() {
        // A single-book status change overwrites that book's entry only.
        viewModel.bookshelfStatusLiveData.observe(this) { book ->
            bookshelfStatusMap[book.bookId] = book.inBookshelf
            updateAddBookshelfIcon()
        }
        // A full list replaces the map. Every listed book is marked true, and all other entries
        // are dropped, so those books now read as not in the bookshelf.
        viewModel.bookshelfListLiveData.observe(this) { books ->
            bookshelfStatusMap.clear()
            books.forEach {
                bookshelfStatusMap[it.bookId] = true
            }
            updateAddBookshelfIcon()
        }
        // A successful add marks the returned bookId as in the bookshelf, which hides the add
        // controls for it.
        viewModel.addBookshelfLiveData.observe(this) { bookId ->
            AppBizUtils.onBookshelfAdded()
            bookshelfStatusMap[bookId] = true
            updateAddBookshelfIcon()
        }

        // A null value is ignored. A non-null value opens the reader and closes this screen.
        viewModel.currentBookLiveData.observe(this) { data ->
            if (data == null) return@observe
            ReadBookActivity.startReadBook(this, data)
            finish()
        }
        viewModel.chapterContentLiveData.observe(this) { result ->
            if (currentBook != null && currentBook?.bookId == result.bookId) {
                chapterContentView?.text = result.content
            }
            scrollView?.post {
                updateToolbarAlpha()
            }
        }
    }

    private fun updateBookInfo() {
        // If getItem returns null, currentBook becomes null and the views keep the previous book's
        // data.
        val book = adapter.getItem(bookViewPager?.currentItem ?: 0)
        currentBook = book
        if (book == null) return
        bookNameView?.text = book.bookName
        titleView?.text = book.bookName
        bookCoverView?.loadImage(book.coverImgUrl, R.drawable.default_book_cover_icon, 0, 0, true, false, true, true)
        authorNameView?.text = book.author

        if (book.categoryName.isNullOrBlank()) {
            tagView?.visibility = View.GONE
        } else {
            tagView?.visibility = View.VISIBLE
            tagView?.text = book.categoryName
        }

        scoreView?.text = book.score

        // A score string that cannot be parsed as a float gives a rating of 0, while scoreView
        // still shows the raw text.
        try {
            ratingBarView?.rating = book.score.toFloat()
        } catch (ex: Exception) {
            ratingBarView?.rating = 0f
        }

        readingCountView?.text = book.readNumStr
        bookDescView?.text = book.introduction
        chapterNameView?.text =
            BookChapterManager.firstChapterDisplayName(book.firstChapterName).trim()
        // Cleared so the previous book's chapter text is not shown while the new content loads.
        // chapterContentLiveData fills it in later.
        chapterContentView?.text = ""
        updateAddBookshelfIcon()
        viewModel.loadChapterContent(book.bookId, book.firstChapterUrl)
    }

    private fun updateAddBookshelfIcon() {
        // Does nothing until currentBook is set. It ends with updateToolbarAlpha so the float
        // button follows the same status.
        currentBook?.let { book ->
            val inBookshelf = bookshelfStatusMap[book.bookId] ?: false
            if (inBookshelf) {
                addToBookshelfBtn?.visibility = View.GONE
            } else {
                addToBookshelfBtn?.visibility = View.VISIBLE
            }
            updateToolbarAlpha()
        }
    }

    private fun updateToolbarAlpha() {
        // Below the threshold: the header is transparent, the title and operate group are hidden,
        // and the float button shows only for books not in the bookshelf. At or past it: the title
        // is fully visible, the operate group shows, the float button hides and the header turns
        // black. If 300 dp is 900 px, scrollY 899 is still transparent.
        if ((scrollView?.scrollY ?: 0) < toolbarHeight) {
            titleView?.alpha = 0f
            operateGroupView?.visibility = View.GONE
            val inBookshelf = currentBook?.let { bookshelfStatusMap[it.bookId] ?: false } ?: false
            if (inBookshelf) {
                floatBtn?.visibility = View.GONE
            } else {
                floatBtn?.visibility = View.VISIBLE
            }

            setTransparentStatusBar()

        } else {
            titleView?.alpha = 1f
            operateGroupView?.visibility = View.VISIBLE
            floatBtn?.visibility = View.GONE

            setOpaqueStatusBar()
        }
    }

    override fun onResume() {
        super.onResume()
        // Asks the view model to refresh on every resume, not only on creation.
        viewModel.refresh("")
    }

    override fun onDestroy() {
        // Removes the insets listener registered in doOnCreated before the base teardown.
        rootView?.removeOnApplyWindowInsetsListener()
        super.onDestroy()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.backBtn -> {
                finish()
            }

            // The float button and the toolbar add button do the same thing. The result comes back
            // through addBookshelfLiveData.
            R.id.floatBtn,
            R.id.addToBookshelfBtn -> {
                currentBook?.let { book ->
                    viewModel.addBookshelf(book.bookId, "1")
                }
            }

            R.id.startReadBtn -> {
                currentBook?.let { book ->
                    NdActionUtil.openAction(this@BookshelfRecommendActivity, book.readOnlineHref)
                }
            }

            R.id.switchBookBtn -> {
                // Jumps one page forward without animation. This still fires onPageSelected, so
                // the details update after the delay.
                bookViewPager?.setCurrentItem((bookViewPager?.currentItem ?: 0) + 1, false)
            }

            R.id.gotoBookshelfBtn -> {
                MainActivity.navigateToBookshelf(this)
            }
        }
    }

    // 获取本页面的ViewModel
    private fun BookshelfRecommendActivity.getViewModel(): BookshelfRecommendViewModel {
        // Looks the view model up by class through the base activity. The lazy viewModel property
        // calls this once.
        return getViewModel(BookshelfRecommendViewModel::class.java)
    }
}
