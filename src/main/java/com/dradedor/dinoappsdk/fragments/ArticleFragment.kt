/*
 * Shows a single post and chooses between a plain toolbar layout and a collapsing header layout,
 * depending on the post's thumbnail. getFragmentID makes that choice. onCreateView tints the
 * button shapes, lets PostFragment build the view, and then runs onResumeFragment. That method
 * finds whichever toolbar the layout has, records which layout is in use in isArticleALaUne, picks
 * menu or back-arrow icons from currentFragmentPostFromMenu, and for the header layout registers a
 * scroll listener that switches between white and black icons. The same flag drives the options
 * menu: pages opened from the menu open the drawer, and other pages go back or share.
 */
package com.dradedor.dinoappsdk.fragments

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.dradedor.dinoappsdk.R
import com.dradedor.dinoappsdk.domains.Configuration
import com.dradedor.dinoappsdk.domains.Post
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum
import com.dradedor.dinoappsdk.enums.ThumbnailTypeEnum
import com.dradedor.dinoappsdk.utils.AndroidUtils
import com.dradedor.dinoappsdk.utils.DinoCustomUtils
import com.dradedor.dinoappsdk.utils.DinoOptions
import com.dradedor.dinoappsdk.utils.SyncUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

open class ArticleFragment : PostFragment() {
    /**
     * Set by onResumeFragment and read by onCreateOptionsMenu to pick the share icon colour, so it
     * is valid only after onResumeFragment has run.
     */
    var isArticleALaUne = false
    override fun getFragmentID(): Int {
        // Use the header image layout only when the thumbnail is not already in the content
        // Only a post whose thumbnail type equals THUMBNAIL's string form can get the header
        // layout. A null post or any other type gets the plain one.
        return if (post != null && post!!.thumbnailType != null &&
            post!!.thumbnailType == ThumbnailTypeEnum.THUMBNAIL.toString()) {
            val thumbnailUrl: String? = dinoDatabaseUtils.getPostThumbnailsUrl("full", post!!.wpId)
            // Removes the size suffix from the URL. For example, "uploads/photo-300x200.jpg"
            // becomes "uploads/photo", so the contains check below matches any size variant
            // embedded in the content. A URL with no suffix is left as it is.
            val fullImageUrl: String = thumbnailUrl!!.replace("-[0-9]+x[0-9]+\\.jpg".toRegex(), "").
                                       replace("[0-9]+x[0-9]+\\.png".toRegex(), "")
            val contentHtml = post!!.content
            val isPresent: Boolean = contentHtml!!.contains(fullImageUrl)
            if (isPresent) {
                R.layout.fragment_wp_post
            } else {
                R.layout.fragment_wp_post_alaune
            }
        } else {
            R.layout.fragment_wp_post
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val secondaryColorDrawable = ContextCompat.getDrawable(
            context!!, R.drawable.shape_secondary_color
        ) as GradientDrawable?
        secondaryColorDrawable!!.setColor(
            Configuration.getInstance(
                context
            ).getSecondaryColor()
        )
        val mdButtonDrawable = ContextCompat.getDrawable(
            context!!, R.drawable.shape_material_button_color
        ) as GradientDrawable?
        mdButtonDrawable!!.setColor(
            Configuration.getInstance(
                context
            ).getSecondaryColor()
        )
        val pdfButtonDrawable = ContextCompat.getDrawable(
            requireContext(), R.drawable.shape_pdf_button_color
        ) as GradientDrawable?
        pdfButtonDrawable!!.setColor(
            Configuration.getInstance(
                requireContext()
            ).getSecondaryColor()
        )
        // Call inherited method
        rootView = super.onCreateView(inflater, container, savedInstanceState)!!
        onResumeFragment()
        setRetainInstance(true)
        return rootView
    }

    /**
     * No pause work is done for articles.
     */
    override fun onPauseFragment() {}
    override fun onResumeFragment() {
        // A toolbar_post view means the plain layout is in use, and a missing one means the
        // collapsing header layout.
        var currentToolbar: Toolbar? =
            rootView.findViewById(R.id.toolbar_post)
        if (currentToolbar != null) {
            isArticleALaUne = false
            currentToolbar.setBackgroundColor(
                Configuration.getInstance(
                    context
                ).getMainColor()
            )
            @Suppress("DEPRECATION")
            currentToolbar.title = Html.fromHtml(post!!.title)
        } else {
            // Layout with a collapsing header image
            isArticleALaUne = true
            currentToolbar =
                rootView.findViewById(R.id.toolbar_post_alaune)
            val articleCollapsingToolbarLayout: CollapsingToolbarLayout =
                rootView.findViewById(R.id.collapsinglayout_alaune)
            @Suppress("DEPRECATION")
            articleCollapsingToolbarLayout.title = Html.fromHtml(post!!.title)
            articleCollapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.ExpandedAppBar)
            articleCollapsingToolbarLayout.setExpandedTitleColor(
                Configuration.getInstance(
                    context
                ).getTextMenuColor()
            )
            articleCollapsingToolbarLayout.setCollapsedTitleTextColor(
                Configuration.getInstance(
                    context
                ).getTextMenuColor()
            )
            articleCollapsingToolbarLayout.setContentScrimColor(
                Configuration.getInstance(
                    context
                ).getMainColor()
            )
            val appBarLayout: AppBarLayout = rootView.findViewById(R.id.alaune)
            // The listener captures this local, so it keeps using the toolbar found in this call.
            val finalCurrentToolbar: Toolbar? = currentToolbar
            // The listener of an earlier call is replaced, not added to.
            appBarLayout.removeOnOffsetChangedListener(offsetChangedListener)
            offsetChangedListener = object : AppBarLayout.OnOffsetChangedListener {
                override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                    // The header counts as collapsed only when the scroll offset reaches the full
                    // range. With a range of 400, an offset of -400 gives white icons and an
                    // offset of -150 gives black ones.
                    if ((Math.abs(verticalOffset) - appBarLayout.totalScrollRange) == 0) {
                        //  Collapsed
                        finalCurrentToolbar!!.navigationIcon = menuIcon
                        // shareMenuItem stays null until onCreateOptionsMenu inflates the share
                        // menu, and it is never set for menu-launched pages or when sharing is
                        // disabled.
                        if (shareMenuItem != null) {
                            shareMenuItem!!.setIcon(R.drawable.ic_share_white)
                        }
                    } else {
                        //Expanded
                        finalCurrentToolbar!!.navigationIcon = menuIconBlack
                        if (shareMenuItem != null) {
                            shareMenuItem!!.setIcon(R.drawable.ic_share_black)
                        }
                    }
                }
            }
            appBarLayout.addOnOffsetChangedListener(offsetChangedListener)
        }
        currentToolbar!!.setTitleTextColor(
            Configuration.getInstance(
                context
            ).getTextMenuColor()
        )
        // Pages opened from the navigation menu get hamburger icons, and other pages get back
        // arrows, in a white and a black variant for the two header states.
        if (currentFragmentPostFromMenu) {
            menuIcon = ContextCompat.getDrawable(torleRioActivity as Context, R.drawable.ic_menu)
            menuIconBlack = ContextCompat.getDrawable(
                torleRioActivity as Context,
                R.drawable.ic_menu_black
            )
        } else {
            menuIcon = ContextCompat.getDrawable(
                torleRioActivity as Context,
                R.drawable.ic_arrow_back_white
            )
            menuIconBlack = ContextCompat.getDrawable(
                torleRioActivity as Context,
                R.drawable.ic_arrow_back_black
            )
        }
        currentToolbar.navigationIcon = menuIcon

        torleRioActivity!!.setSupportActionBar(currentToolbar)
        // setSupportActionBar must come first so these calls act on currentToolbar.
        torleRioActivity!!.supportActionBar!!.setHomeAsUpIndicator(menuIcon)
        torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Only the plain layout tints the white icon with the menu text colour. The header layout
        // relies on the listener swapping between the untinted white and black drawables.
        if (!isArticleALaUne) {
            torleRioActivity!!.supportActionBar!!.setBackgroundDrawable(
                ColorDrawable(
                    Configuration.getInstance(torleRioActivity).getMainColor()
                )
            )
            menuIcon!!.setColorFilter(
                Configuration.getInstance(torleRioActivity).getTextMenuColor(),
                PorterDuff.Mode.SRC_ATOP
            )
        }
        torleRioActivity!!.supportActionBar!!.setDisplayShowTitleEnabled(false)
        torleRioActivity!!.supportActionBar!!.setDisplayShowTitleEnabled(true)

        val overflow: Drawable? =
            ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_more_vert_white)
        overflow!!.setColorFilter(
            Configuration.getInstance(torleRioActivity).getTextMenuColor(),
            PorterDuff.Mode.SRC_ATOP
        )
        currentToolbar.overflowIcon = overflow
        val backgroundLayout =
            rootView.findViewById<View>(R.id.article_background_layout)
        backgroundLayout.setBackgroundColor(
            Configuration.getInstance(context).getBackgroundColor()
        )
        if (!currentFragmentPostFromMenu) {
            // Pages not opened from the menu keep the drawer closed, because their home button
            // means back.
            torleRioActivity!!.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear()
        if (currentFragmentPostFromMenu) {
            inflater.inflate(R.menu.menu_main, menu)
        } else {
            // When sharing is disabled, no menu is inflated for non-menu pages.
            if (DinoOptions.isSocialShareEnabled()) {
                inflater.inflate(R.menu.menu_share, menu)
                shareMenuItem = menu.findItem(R.id.action_share)
                if (isArticleALaUne) {
                    shareMenuItem!!.setIcon(R.drawable.ic_share_black)
                } else {
                    shareMenuItem!!.setIcon(R.drawable.ic_share_white)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // While a sync is refreshing, every item is consumed and ignored.
        if (SyncUtils.getInstance().isRefreshing) {
            return true
        }
        val id: Int = item.itemId
        if (currentFragmentPostFromMenu) {
            // On menu-launched pages the home button opens the drawer.
            if (id == android.R.id.home) {
                torleRioActivity!!.mDrawerLayout!!.openDrawer(Gravity.START)
                return true
            }
        } else {
            // On other pages home goes back and share sends the post's website URL.
            if (id == android.R.id.home) {
                torleRioActivity!!.onBackPressed()
                return true
            }
            if (id == R.id.action_share) {
                AndroidUtils.share(torleRioActivity, post!!.websiteUrl)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * onResumeFragment re-applies the toolbar and icons after the change. The base URL lets
     * relative image references in content resolve to the app's drawable resources.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        // Force the onResumeFragment method to be called when the configuration changes
        onResumeFragment()
        if (webView != null) {
            webView!!.loadDataWithBaseURL(
                "file:///android_res/drawable/",
                content, "text/html", "UTF-8", null
            )
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * The title must be set, or the !! throws.
     */
    fun getTitle(): String {
        return currentFragmentTitle!!
    }

    companion object {
        /**
         * targetId and postFromMenu must be non-null because of the !! casts. The instance comes
         * from DinoCustomUtils, and its fields are assigned directly rather than through an
         * arguments bundle.
         */
        fun createFragment(
            post: Post?,
            targetId: Long?,
            postFromMenu: Boolean?,
            title: String?
        ): TorleRioFragment {
            val fragment: ArticleFragment = DinoCustomUtils.getArticleFragment(targetId!!)
            fragment.post = post
            fragment.currentFragmentTargetType = MenuTargetTypeEnum.POST
            fragment.currentFragmentTargetId = targetId
            fragment.currentFragmentPostFromMenu = postFromMenu!!
            fragment.currentFragmentTitle = title
            return fragment
        }
    }

    /**
     * The black variant of the navigation icon, used while the header is expanded.
     */
    protected var menuIconBlack: Drawable? = null
    protected var shareMenuItem: MenuItem? = null
    /**
     * Kept so a later onResumeFragment can remove the previous listener before adding a new one.
     */
    private var offsetChangedListener: AppBarLayout.OnOffsetChangedListener? = null
}
