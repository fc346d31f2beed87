package com.dradedor.dinoappsdk.fragments

import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.dradedor.dinoappsdk.R
import com.dradedor.dinoappsdk.domains.Configuration
import com.dradedor.dinoappsdk.domains.Post
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum
import com.dradedor.dinoappsdk.utils.DinoCustomUtils

/**
 * Fragment for displaying pages
 */
open class PageFragment : PostFragment() {
    companion object {
        /**
         * Generator for this Fragment
         * @param page Page that will be displayed in this Fragment
         * @param targetId Target id associated with this Fragment
         * @param postFromMenu Whether the post comes from the menu
         * @param title Title of the menu item leading to this Fragment
         * @return A Fragment created for this page
         */
        fun createFragment(
            page: Post,
            targetId: Long,
            postFromMenu: Boolean,
            title: String
        ): TorleRioFragment {
            // DinoCustomUtils picks the instance by target id. The fields below are plain
            // properties, not arguments, so they survive configuration changes only through
            // retainInstance.
            val fragment = DinoCustomUtils.getPageFragment(targetId)
            fragment.currentFragmentTargetType = MenuTargetTypeEnum.PAGE
            fragment.currentFragmentTargetId = targetId
            fragment.currentFragmentPostFromMenu = postFromMenu
            fragment.currentFragmentTitle = title
            fragment.post = page
            return fragment
        }
    }

    /**
     * Override of the method used in order to use a specific layout for pages
     */
    override fun getFragmentID(): Int {
        return R.layout.fragment_wp_page
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val shape = ContextCompat.getDrawable(
            context!!,
            R.drawable.shape_secondary_color
        ) as GradientDrawable?
        shape!!.setColor(Configuration.getInstance(context).getSecondaryColor())

        val shapeButton = ContextCompat.getDrawable(
            context!!,
            R.drawable.shape_material_button_color
        ) as GradientDrawable?
        shapeButton!!.setColor(Configuration.getInstance(context).getSecondaryColor())

        val shapePdf = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.shape_pdf_button_color
        ) as GradientDrawable?
        shapePdf!!.setColor(Configuration.getInstance(requireContext()).getSecondaryColor())

        // onResumeFragment below dereferences torleRioActivity, so the super chain must have set
        // it, and the returned view must contain wp_page_layout and toolbar_page.
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        rootView.findViewById<View>(R.id.wp_page_layout).setBackgroundColor(Configuration.getInstance(context).getBackgroundColor())
        // Keeps this instance, with its post and title, when the activity is recreated for a
        // configuration change.
        retainInstance = true
        onResumeFragment()
        return rootView
    }

    /**
     * Performs specific treatments on this Fragment when it is resumed
     */
    override fun onResumeFragment() {
        val toolbar: Toolbar = rootView.findViewById(R.id.toolbar_page)
        val drawable = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_more_vert_white)
        drawable!!.setColorFilter(
            Configuration.getInstance(torleRioActivity).getTextMenuColor(),
            PorterDuff.Mode.SRC_ATOP
        )
        toolbar.overflowIcon = drawable
        // A positive value is used as a drawable resource id; the title is cleared so only the
        // logo shows.
        if (DinoCustomUtils.getLogoInToolbar() > 0) {
            toolbar.findViewById<View>(R.id.toolbar_logo).visibility = View.VISIBLE
            toolbar.findViewById<ImageView>(R.id.toolbar_logo).setImageResource(
                DinoCustomUtils.getLogoInToolbar()
            )
            toolbar.title = ""
        } else {
            toolbar.setTitleTextColor(Configuration.getInstance(torleRioActivity).getTextMenuColor())
            // Titles are parsed as HTML, so entities and tags in them render. Throws if no title
            // was set.
            toolbar.title = Html.fromHtml(getTitle())
        }
        // Must precede supportActionBar, which from then on wraps this toolbar.
        torleRioActivity!!.setSupportActionBar(toolbar)
        val ab = torleRioActivity!!.supportActionBar
        // Kept in the field so the base class can reapply this tinted icon after a configuration
        // change.
        menuIcon = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_menu)
        menuIcon!!.setColorFilter(
            Configuration.getInstance(torleRioActivity).getTextMenuColor(),
            PorterDuff.Mode.SRC_ATOP
        )
        ab!!.setHomeAsUpIndicator(menuIcon)
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setBackgroundDrawable(
            ColorDrawable(Configuration.getInstance(torleRioActivity).getMainColor())
        )
        ab.setDisplayShowTitleEnabled(false)
        ab.setDisplayShowTitleEnabled(true)
        // May hide the home button again on tablets in landscape.
        super.onResumeFragment()
    }

    override fun onPauseFragment() {}

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        // Rebuilds the toolbar before the base class reapplies its home button rule.
        onResumeFragment()
        if (webView != null) {
            // Posts with custom JavaScript keep their current page instead of being reloaded.
            if (!DinoCustomUtils.isCustomJavaScriptForThisPost(post.wpId)) {
                webView!!.loadDataWithBaseURL(
                    "file:///android_res/drawable/",
                    content,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Accessor for the currentFragmentTitle attribute
     * @return string representing the title of the menu item leading to this Fragment
     */
    fun getTitle(): String {
        return currentFragmentTitle!!
    }
}
