/*
 * Backs a RecyclerView of news or video rows and mixes banner ads in at fixed list positions.
 * getItemViewType returns the position, so onCreateViewHolder knows which position it builds for
 * and picks the layout: an AdView card at ad positions when ads are enabled, otherwise a video,
 * headline or regular layout. onBindViewHolder fills only non-ad rows, so the news item at an ad
 * index is not shown. Binding the tenth item from the end asks the load-more listener for the next
 * page while mMoreNewsAvailable is true.
 */
package com.calrodex.zadruga.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.calrodex.zadruga.App
import com.calrodex.zadruga.R
import com.calrodex.zadruga.helpers.Utils
import com.calrodex.zadruga.models.News
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * newsList being null counts as empty; type is compared against TYPE_NEWS and TYPE_VIDEOS to pick
 * layouts and whether comments show.
 */
class NewsAdapter(var mApp: App, var newsList: List<News>?, var type: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val mLayoutInflater: LayoutInflater = mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * While true, binding the trigger position calls mOnLoadMoreListener.
     */
    var mMoreNewsAvailable = true
    /**
     * When true, headline rows use the regular layout instead of the headline one.
     */
    var mLargeScreen = false

    var mOnNewsClickListener: OnNewsClickListener? = null
    var mOnLoadMoreListener: OnLoadMoreListener? = null

    override fun getItemCount(): Int {
        return newsList?.size ?: 0
    }

    /**
     * Each position becomes its own view type, so the recycled pool only hands a holder back to
     * the position it was built for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val viewHolder: NewsHolder

        // This test matches the one in onBindViewHolder, so an ad row never has news bound into
        // it.
        if (mApp.shouldLoadAds() && AD_POSITIONS.contains(viewType)) {
            val view = mLayoutInflater.inflate(R.layout.item_news_ad, parent, false)
            viewHolder = NewsHolder(view)

            val adView = AdView(mApp)

            // Each of the six positions gets its own banner id, all MEDIUM_RECTANGLE; for example,
            // viewType 12 equals AD_POSITIONS[2] and gets banner_news_list_3.
            when {
                viewType == AD_POSITIONS[0] -> {
                    adView.adUnitId = mApp.getString(R.string.banner_news_list_1)
                    adView.adSize = AdSize.MEDIUM_RECTANGLE
                }
                viewType == AD_POSITIONS[1] -> {
                    adView.adUnitId = mApp.getString(R.string.banner_news_list_2)
                    adView.adSize = AdSize.MEDIUM_RECTANGLE
                }
                viewType == AD_POSITIONS[2] -> {
                    adView.adUnitId = mApp.getString(R.string.banner_news_list_3)
                    adView.adSize = AdSize.MEDIUM_RECTANGLE
                }
                viewType == AD_POSITIONS[3] -> {
                    adView.adUnitId = mApp.getString(R.string.banner_news_list_4)
                    adView.adSize = AdSize.MEDIUM_RECTANGLE
                }
                viewType == AD_POSITIONS[4] -> {
                    adView.adUnitId = mApp.getString(R.string.banner_news_list_5)
                    adView.adSize = AdSize.MEDIUM_RECTANGLE
                }
                viewType == AD_POSITIONS[5] -> {
                    adView.adUnitId = mApp.getString(R.string.banner_news_list_6)
                    adView.adSize = AdSize.MEDIUM_RECTANGLE
                }
            }

            // Centers the banner inside the card inflated from item_news_ad.
            val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
            adView.layoutParams = params
            adView.loadAd(Utils.getAdRequest(mApp.location))

            viewHolder.mCardView.addView(adView)

        } else {
            // Every fourth item and recommended items past the first two are shown as headlines
            val isHeadline = viewType % 4 == 0 || (newsList?.get(viewType)?.recommended == true && viewType > 1)

            // The video type wins over the headline choice; for example, viewType 8 in a news list
            // on a small screen is 8 % 4 == 0 and gets the headline layout, while a recommended
            // item at viewType 1 stays regular.
            val view = when {
                (TYPE_VIDEOS == type) -> mLayoutInflater.inflate(R.layout.item_news_video, parent, false)
                (isHeadline && mLargeScreen) -> mLayoutInflater.inflate(R.layout.item_news_regular, parent, false)
                (isHeadline && !mLargeScreen) -> mLayoutInflater.inflate(R.layout.item_news_headline, parent, false)
                else -> mLayoutInflater.inflate(R.layout.item_news_regular, parent, false)
            }

            viewHolder = NewsHolder(view)

            // Typefaces are set once at creation because the holder stays tied to its position.
            viewHolder.mTitle.typeface = Utils.getTypeface(mApp, "typeface_regular")
            viewHolder.mSource.typeface = Utils.getTypeface(mApp, "typeface_regular")
            viewHolder.mTime.typeface = Utils.getTypeface(mApp, "typeface_regular")
            viewHolder.mComments.typeface = Utils.getTypeface(mApp, "typeface_regular")
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Every holder is created as NewsHolder, so this cast holds for ad rows too.
        holder as NewsHolder

        if (!mApp.shouldLoadAds() || !AD_POSITIONS.contains(position)) {

            newsList?.get(position)?.let { news ->
                holder.mTitle.text = news.title
                Utils.loadImageUrl(mApp.getSourceIcon(news.source), holder.mSourceIcon, false, null)
                holder.mSource.text = mApp.getDisplaySource(news.source)
                holder.mTime.text = Utils.formatTime(mApp, news.date!!.time)

                // A count label appears only in the news list, when comments are enabled and the
                // count is positive; otherwise it is set to GONE so a reused view drops an old
                // label.
                if (TYPE_NEWS == type && mApp.shouldLoadComments() && news.scCount > 0) {
                    holder.mComments.text = mApp.getString(R.string.label_comments) + " (" + news.scCount + ")"
                    holder.mComments.visibility = View.VISIBLE
                } else {
                    holder.mComments.visibility = View.GONE
                }

                // Outside the video list, only position 0 and images from the two listed hosts
                // keep their image. Every other row hides the image card. A holder bound again
                // with another item shows the card again when that item keeps its image.
                if (TYPE_VIDEOS != type &&
                    (position != 0) && (!news.image.contains("cdn.alpha-media.example")) && (!news.image.contains("cdn.beta-media.example"))) {
                    holder.mImageCardView.visibility = View.GONE
                } else {
                    holder.mImageCardView.visibility = View.VISIBLE
                    Utils.loadImageUrl(Utils.prepareImage(news.image, Utils.MEDIUM_IMAGE), holder.mImage, false, null)
                }

                // The listener is read at click time, so a listener set after binding still
                // receives clicks.
                holder.mCardView.setOnClickListener { mOnNewsClickListener?.onClick(news) }

            }

        }

        // This check runs for ad rows too; with 40 items it fires when position 30 is bound.
        if (mMoreNewsAvailable && (position == itemCount - 10)) {
            mOnLoadMoreListener?.onLoadMore()
        }

    }

    companion object {
        val TAG: String = NewsAdapter::class.java.simpleName

        const val LIMIT = 20
        /**
         * These are list positions, not offsets between news items; they take the place of the
         * news item with the same index.
         */
        val AD_POSITIONS = intArrayOf(2, 6, 12, 18, 24, 30)

        const val TYPE_NEWS = "news"
        const val TYPE_VIDEOS = "videos"
    }

    /**
     * All views are looked up once when the holder is created and are reused on every bind.
     */
    class NewsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mCardView: CardView = itemView.findViewById(R.id.news_card_view)
        var mLayout: RelativeLayout = itemView.findViewById(R.id.news_layout)
        var mImageCardView: CardView = itemView.findViewById(R.id.news_image_card)

        var mTitle: AppCompatTextView = itemView.findViewById(R.id.news_title)
        var mImage: AppCompatImageView = itemView.findViewById(R.id.news_image)
        var mSource: AppCompatTextView = itemView.findViewById(R.id.news_source)
        var mSourceIcon: AppCompatImageView = itemView.findViewById(R.id.news_source_icon)
        var mTime: AppCompatTextView = itemView.findViewById(R.id.news_time)
        var mComments: AppCompatTextView = itemView.findViewById(R.id.news_comments)
    }

    /**
     * Receives the bound News item when its card is tapped.
     */
    interface OnNewsClickListener {
        fun onClick(news: News)
    }

    /**
     * Called from onBindViewHolder when the trigger position is bound and more news is available.
     */
    interface OnLoadMoreListener {
        fun onLoadMore()
    }
}
