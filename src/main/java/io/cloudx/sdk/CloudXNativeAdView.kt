package io.cloudx.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * Every constructor needs a binder, so this view can only be created in code and not inflated from
 * XML through the standard constructors.
 */
@SuppressLint("ViewConstructor")
class CloudXNativeAdView(context: Context, private val binder: CloudXNativeAdViewBinder) :
    FrameLayout(context) {
    var titleView: TextView? = null
        private set
    var bodyView: TextView? = null
        private set
    var callToActionView: View? = null
        private set
    var iconView: ImageView? = null
        private set
    /** View container to inject media view into. */
    var mediaContentViewGroup: ViewGroup? = null
        private set
    var optionsContentViewGroup: ViewGroup? = null
        private set
    var advertiserView: TextView? = null
        private set
    var starRatingContentViewGroup: ViewGroup? = null
        private set
    /**
     * Holds the ad currently shown here. It is null until one is rendered and again after
     * prepareForReuse.
     */
    internal var renderedNativeAd: CloudXNativeAd? = null
    /** Root view for the loaded native ad layout. */
    var mainView: View? = null
        private set

    /**
     * Inflating with attachToRoot false and then calling addView makes the layout the single child
     * of this FrameLayout. This is used as the parent only for layout params. Lookups run against
     * the inflated root, so unbound or missing ids leave their getters returning null.
     */
    init {
        // Inflate layout and bind views
        val inflatedView =
            LayoutInflater.from(context).inflate(binder.layoutResourceId, this, /* attachToRoot */false)
        addView(inflatedView)
        this.mainView = inflatedView
        this.resolveViews(inflatedView)
    }

    /**
     * Call this method if you are re-using this view.
     */
    fun prepareForReuse() {
        // clear all the views that nativeAdBinder bound the references to
        titleView?.setText(null)
        bodyView?.setText(null)
        advertiserView?.setText(null)
        iconView?.setImageDrawable(null)
        // The call-to-action is typed only as View, so its text is cleared only when it is a
        // TextView. A Button qualifies because it extends TextView.
        if (callToActionView is TextView) {
            (callToActionView as TextView).setText(null)
        }

        // remove view holders' media view
        mediaContentViewGroup?.removeAllViews()
        // Injected media, options and rating views are removed so the next ad does not stack on
        // the previous one.
        optionsContentViewGroup?.removeAllViews()
        starRatingContentViewGroup?.removeAllViews()

        renderedNativeAd = null
    }

    private fun resolveViews(root: View) {
        titleView = resolveAs(binder.titleTextViewId, root)
        bodyView = resolveAs(binder.bodyTextViewId, root)
        callToActionView = resolveAs(binder.callToActionButtonId, root)
        iconView = resolveAs(binder.iconImageViewId, root)
        mediaContentViewGroup = resolveAs(binder.mediaContentViewGroupId, root)
        optionsContentViewGroup = resolveAs(binder.optionsContentViewGroupId, root)
        advertiserView = resolveAs(binder.advertiserTextViewId, root)
        starRatingContentViewGroup = resolveAs(binder.starRatingContentViewGroupId, root)
    }

    // An id of 0 means the view is not bound; views of another type resolve to null.
    private inline fun <reified T : View> resolveAs(id: Int, root: View): T? {
        // findViewById searches root and its descendants. An id absent from the layout also yields
        // null.
        return if (id == 0) null else root.findViewById<View>(id) as? T
    }
}
