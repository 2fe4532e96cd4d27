/*
 * Shows the riddle-selection menu as a three-column grid of thumbnails, with a row of filter tabs,
 * a settings button and an adaptive banner ad. The activity builds a MyAdapter from
 * ConfigManager.riddles and passes it a filtered list whenever a tab is tapped or the screen
 * resumes. The adapter shows the riddles first, then a block of locked "coming soon" tiles.
 * GridSpacingItemDecoration spaces the cells evenly. Tapping a tile opens GameActivity, the
 * restart dialog or the coming-soon dialog. In onResume the banner is loaded at most once, and
 * only after onCreate has added the AdView.
 */
package com.galnera.findthedifferences.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.galnera.findthedifferences.R
import com.galnera.findthedifferences.data.AdsManager
import com.galnera.findthedifferences.data.ConfigManager
import com.galnera.findthedifferences.data.MediaManager
import com.galnera.findthedifferences.data.MetricsHelper
import com.galnera.findthedifferences.data.Riddle
import com.galnera.findthedifferences.ui.MenuActivity.Filter.*

class MenuActivity : BaseActivity() {

    // Chooses which riddles the grid shows: every riddle, only unfinished ones, or only finished
    // ones, judged by Riddle.isFinished().
    enum class Filter {
        ALL,
        NOT_SOLVED,
        SOLVED
    }

    // Sets a margin around each grid cell so that every column ends up the same width. It works
    // from the cell's adapter position and the number of columns.
    private class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int,
                                    private val includeEdge: Boolean) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view) // item position
            val column = position % spanCount // item column

            if (includeEdge) {
                // With includeEdge, a gap of spacing is left on the outer edges and between
                // columns. For spanCount 3 and spacing 30: column 0 gets left 30 and right 10,
                // column 1 gets 20 and 20, column 2 gets 10 and 30. So each gap between columns
                // adds up to 30.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount

                if (position < spanCount) { // top edge
                    outRect.top = spacing
                }
                outRect.bottom = spacing // item bottom
            } else {
                // Without edges, the outer sides get 0 and only the gaps between cells are spaced.
                // The top margin is left off the first row.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) {
                    outRect.top = spacing // item top
                }
            }

        }
    }

    // Feeds the grid. Positions below arr.size are riddle tiles, and positions after that are
    // locked tiles. The filter decides whether locked tiles are added at all.
    class MyAdapter(
        val context: MenuActivity,
        val roundedCornerRadius: Int,
        var arr: List<Riddle>,
        var filter: Filter
    )
        : RecyclerView.Adapter<RecyclerView.ViewHolder>()
    {
        companion object {
            const val ITEM_TYPE_NORMAL = 1
            const val ITEM_TYPE_LOCKED = 2
        }

        class MyViewHolder(view: View): RecyclerView.ViewHolder(view) {
            var number: TextView = view.findViewById(R.id.number)
            var thumbnail: ImageView = view.findViewById(R.id.thumbnail)
            var progress: TextView = view.findViewById(R.id.progress)
            var whiteOverlay: View = view.findViewById(R.id.whiteOverlay)
            var done: View = view.findViewById(R.id.done)
        }

        class LockedViewHolder(view: View): RecyclerView.ViewHolder(view) {
            var number: TextView = view.findViewById(R.id.number)
            var bg: View = view.findViewById(R.id.bg)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == ITEM_TYPE_NORMAL) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.grid_item, parent, false)
                return MyViewHolder(view)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.grid_item_locked, parent, false)
                return LockedViewHolder(view)
            }

        }

        /**
         * Holders are reused as the grid scrolls, so every visual state is set here and none is
         * assumed from an earlier bind.
         */
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            if (h.itemViewType == ITEM_TYPE_NORMAL) {
                val riddle = arr[position]
                val holder: MyViewHolder = h as MyViewHolder
                holder.number.text = "${riddle.id + 1}"
                // Clears the overlay and the done mark first, because a recycled holder may still
                // show them from another riddle.
                holder.whiteOverlay.visibility = View.INVISIBLE
                holder.done.visibility = View.INVISIBLE
                // Three states. A finished riddle shows the done mark with empty progress text. An
                // untouched riddle (progress 0) is greyed by the white overlay with no text. Any
                // other riddle shows found/total, for example "3/7".
                if (riddle.isFinished()) {
                    holder.progress.visibility = View.VISIBLE
                    holder.progress.text = ""
                    holder.done.visibility = View.VISIBLE
                } else if (riddle.progress() == 0) {
                    holder.progress.visibility = View.INVISIBLE
                    holder.whiteOverlay.visibility = View.VISIBLE
                } else {
                    holder.progress.visibility = View.VISIBLE
                    holder.whiteOverlay.visibility = View.INVISIBLE
                    holder.progress.text = "${riddle.progress()}/${riddle.differences.size}"
                }

                val options: RequestOptions = RequestOptions()
                    .transforms(CenterCrop(), RoundedCorners(roundedCornerRadius))

                // Loads the bundled asset thumb_image_<id>.jpg, centre-cropped and then rounded to
                // roundedCornerRadius pixels.
                Glide.with(context)
                    .load(Uri.parse("file:///android_asset/thumb_image_${riddle.id}.jpg"))
                    .apply(options)
                    .into(holder.thumbnail)

                // A finished riddle offers a restart instead of opening straight into the game.
                holder.thumbnail.setOnClickListener {
                    if (riddle.isFinished()) {
                        context.showRestartDialog(riddle)
                    } else {
                        GameActivity.launch(context, riddle.id)
                    }
                }
            } else {
                // Locked items continue the numbering after all existing riddles
                val i: Int = position - arr.size + ConfigManager.riddles.size + 1
                val holder: LockedViewHolder = h as LockedViewHolder
                // Shown numbers start at riddles.size + 1 under any filter. With 50 riddles and 10
                // unsolved, position 10 under NOT_SOLVED gives 10 - 10 + 50 + 1 = 51.
                holder.number.text = "$i"
                holder.bg.setOnClickListener {
                    context.showComingSoonDialog()
                }
            }
        }

        /**
         * The SOLVED tab shows only finished riddles. The other tabs add COMING_SOON_ITEMS_COUNT
         * locked tiles after them.
         */
        override fun getItemCount() = arr.size + (if (filter == Filter.SOLVED) 0 else COMING_SOON_ITEMS_COUNT)

        override fun getItemViewType(position: Int): Int = if (position < arr.size) ITEM_TYPE_NORMAL else ITEM_TYPE_LOCKED

        /**
         * Replaces the list and the filter together, because getItemCount and the locked-tile
         * numbering both read them. The whole grid is then redrawn.
         */
        fun updateList(arr: List<Riddle>, filter: Filter) {
            this.arr = arr
            this.filter = filter
            notifyDataSetChanged()
        }
    }

    companion object {

        /**
         * How many locked placeholder tiles follow the riddles under the ALL and NOT_SOLVED
         * filters.
         */
        const val COMING_SOON_ITEMS_COUNT = 180

        fun launch(context: Context) {
            context.startActivity(Intent(context, MenuActivity::class.java))
        }
    }

    private lateinit var viewAdapter: MyAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var currFilter: Filter = Filter.ALL
    private lateinit var filterTexts: List<TextView>
    private lateinit var adView: AdView
    // Set as soon as a load starts, so loadBanner requests an ad only once per activity instance,
    // even if that load fails.
    var bannerLoaded: Boolean = false

    // Works out the banner width in dp for an anchored adaptive banner.
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // The holder's width is 0 until it has been laid out. In that case the full screen width
        // in pixels is used instead.
        var adWidthPixels = findViewById<LinearLayout>(R.id.adHolder).width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Turns pixels into dp; for example, 1080 px at density 2.75 gives 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    // Sets up the views and wiring only. Filtering and ad loading wait for onResume.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        filterTexts = listOf<TextView>(
            findViewById(R.id.filterAllText),
            findViewById(R.id.filterNotSolvedText),
            findViewById(R.id.filterSolvedText))

        // Three columns; this must match the spanCount given to the spacing decoration below.
        viewManager = GridLayoutManager(this, 3, RecyclerView.VERTICAL, false)

        viewAdapter = MyAdapter(
            this,
            resources.getDimensionPixelSize(R.dimen.rounded_corners_size),
            ConfigManager.riddles,
            currFilter)

        val spacingInPixels = resources.getDimensionPixelSize(R.dimen.grid_spacing)

        findViewById<RecyclerView>(R.id.recyclerView)
            .apply {
                setHasFixedSize(true)

                layoutManager = viewManager

                adapter = viewAdapter

                // With includeEdge set to true, the outer edges of the grid get the same spacing
                // as the gaps between cells.
                addItemDecoration(GridSpacingItemDecoration(3, spacingInPixels, true))
            }

        findViewById<LinearLayout>(R.id.filterAll).setOnClickListener {
            selectFilter(ALL)
            MediaManager.playSound(MediaManager.SoundEffects.BUTTON)
        }

        findViewById<LinearLayout>(R.id.filterNotSolved).setOnClickListener {
            selectFilter(NOT_SOLVED)
            MediaManager.playSound(MediaManager.SoundEffects.BUTTON)
        }

        findViewById<LinearLayout>(R.id.filterSolved).setOnClickListener {
            selectFilter(SOLVED)
            MediaManager.playSound(MediaManager.SoundEffects.BUTTON)
        }

        findViewById<ImageView>(R.id.settings).setOnClickListener {
            SettingsActivity.launch(this)
            MediaManager.playSound(MediaManager.SoundEffects.BUTTON)
        }

        // The AdView is created and added here, but it gets its unit id and size only in
        // loadBanner. The listener records each banner that loads.
        adView = AdView(this)
        findViewById<LinearLayout>(R.id.adHolder).addView(adView)
        adView.adListener = object: AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                MetricsHelper.bannerShown(this@MenuActivity)
            }
        }
    }

    // The unit id and size are set just before the first request. The size is measured here rather
    // than in onCreate so the ad holder is more likely to have its real width by then.
    private fun loadBanner() {
        if (bannerLoaded)
            return
        bannerLoaded = true
        adView.adUnitId = AdsManager.ADS_BANNER
        adView.adSize = getAdSize()

        val adRequest = AdRequest.Builder()
            .addTestDevice("8D172848C5E3DAF6A18C7ED98B98C98E")
            .build()

        adView.loadAd(adRequest)
    }

    // Rebuilds the list from ConfigManager.riddles every time it runs, so finished states reflect
    // the latest progress. It also highlights the matching tab.
    private fun selectFilter(filter: Filter) {
        currFilter = filter

        when (filter) {
            ALL -> {
                updateFilterBtns(findViewById(R.id.filterAllText))
                viewAdapter.updateList(ConfigManager.riddles, currFilter)
            }
            NOT_SOLVED -> {
                updateFilterBtns(findViewById(R.id.filterNotSolvedText))
                viewAdapter.updateList(ConfigManager.riddles.filter { !it.isFinished() }, currFilter)
            }
            SOLVED -> {
                updateFilterBtns(findViewById(R.id.filterSolvedText))
                viewAdapter.updateList(ConfigManager.riddles.filter { it.isFinished() }, currFilter)
            }
        }
    }

    // Dims every tab and then highlights only the one passed in.
    private fun updateFilterBtns(textView: TextView) {
        for (tv in filterTexts) {
            tv.setTextColor(resources.getColor(R.color.colorTextTransparent))
            tv.setBackgroundResource(R.drawable.filter_bg_inactive)
        }
        textView.setTextColor(resources.getColor(R.color.colorText))
        textView.setBackgroundResource(R.drawable.filter_bg)
    }

    // Runs on first show and after returning from a game or the settings screen, so progress
    // changes made there appear in the grid.
    override fun onResume() {
        super.onResume()

        if (AdsManager.isAdEnabled()) {
            loadBanner()
        }

        // Applies the current filter again. A riddle finished while away can then move out of the
        // NOT_SOLVED list.
        selectFilter(currFilter)

        viewAdapter.notifyDataSetChanged()
    }

    // Releases the banner's resources before the activity is torn down.
    override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }
}
