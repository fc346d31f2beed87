/*
 * Abstract base for SDK pages that styles the shared drawables, host toolbar and action bar from
 * the app Configuration, then hands control to subclass hooks. onCreateView tints three button
 * shapes, stores the host activity, inflates the subclass layout, paints its main layout, then
 * calls createFragment and onResumeFragment in that order. onResumeFragment installs the page
 * toolbar as the support action bar and sets its icons and colours. It then calls resumeFragment
 * and finally adjusts the home button for tablets in landscape. Pausing only forwards to
 * pauseFragment.
 */
package com.dradedor.dinoappsdk.custom

import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.dradedor.dinoappsdk.R
import com.dradedor.dinoappsdk.activities.TorleRioActivity
import com.dradedor.dinoappsdk.domains.Configuration
import com.dradedor.dinoappsdk.fragments.PageFragment
import com.dradedor.dinoappsdk.utils.AndroidUtils

abstract class CustomPageFragment : PageFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The tinted drawables are not kept. Because mutate() is not called, setColor changes the
        // constant state shared by other drawables loaded from the same resource, so views using
        // these shapes pick up the secondary colour.
        val secondaryColorDrawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.shape_secondary_color
        ) as GradientDrawable?
        secondaryColorDrawable!!.setColor(
            Configuration.getInstance(
                requireContext()
            ).getSecondaryColor()
        )
        val mdButtonDrawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.shape_material_button_color
        ) as GradientDrawable?
        mdButtonDrawable!!.setColor(
            Configuration.getInstance(
                requireContext()
            ).getSecondaryColor()
        )
        val pdfButtonDrawable = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.shape_pdf_button_color
        ) as GradientDrawable?
        pdfButtonDrawable!!.setColor(
            Configuration.getInstance(
                requireContext()
            ).getSecondaryColor()
        )
        // Must be set before onResumeFragment below, which dereferences it with !!. A host that is
        // not a TorleRioActivity fails this cast.
        torleRioActivity = activity as TorleRioActivity?

        rootView = inflater.inflate(getFragmentID(), container, false)
        // getMainLayoutID must name a view inside the inflated layout, otherwise this call fails
        // on a null view.
        rootView.findViewById<View>(getMainLayoutID())
            .setBackgroundColor(Configuration.getInstance(context).getBackgroundColor())

        // Call child class abstract method
        createFragment()
        // Asks the framework to keep this fragment instance across activity re-creation instead of
        // rebuilding it.
        setRetainInstance(true)

        // Set custom title if needed
        onResumeFragment()
        return rootView
    }

    /**
     * Runs once per onCreateView, after rootView is inflated and before the first resumeFragment,
     * so subclasses can look up their views here.
     */
    protected abstract fun createFragment()

    /**
     * Runs after the action bar is configured but before the tablet check below, so that check
     * decides the final home-button state.
     */
    protected abstract fun resumeFragment()

    protected abstract fun pauseFragment()

    /**
     * Must identify a Toolbar inside the layout returned by getFragmentID.
     */
    protected abstract fun getToolBarID(): Int

    protected abstract fun getMainLayoutID(): Int

    abstract override fun getFragmentID(): Int

    override fun onResumeFragment() {
        val mainToolbar: Toolbar = rootView.findViewById(getToolBarID())
        if (mainToolbar != null) {
            mainToolbar.setTitleTextColor(Configuration.getInstance(context).getTextMenuColor())
            val overflow: Drawable? =
                ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_more_vert_white)
            overflow!!.setColorFilter(
                Configuration.getInstance(torleRioActivity).getTextMenuColor(),
                PorterDuff.Mode.SRC_ATOP
            )
            mainToolbar.overflowIcon = overflow
            @Suppress("DEPRECATION")
            mainToolbar.title = Html.fromHtml(currentFragmentTitle)
            // Installing the toolbar first makes supportActionBar below refer to this toolbar.
            torleRioActivity!!.setSupportActionBar(mainToolbar)
        }

        // Default toolbar
        val actionBar = torleRioActivity!!.supportActionBar
        menuIcon = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_menu)
        menuIcon!!.setColorFilter(
            Configuration.getInstance(torleRioActivity).getTextMenuColor(),
            PorterDuff.Mode.SRC_ATOP
        )
        actionBar!!.setHomeAsUpIndicator(menuIcon)
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setBackgroundDrawable(
            ColorDrawable(
                Configuration.getInstance(torleRioActivity).getMainColor()
            )
        )

        // The net result is that the title is shown; the false call only precedes it.
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowTitleEnabled(true)

        // Call child class abstract method
        resumeFragment()

        // Tablet in landscape mode
        val tabletMode =
            AndroidUtils.isTablet(torleRioActivity) && AndroidUtils.isLandscape(
                torleRioActivity
            )
        // In landscape on a tablet the home button is hidden. Otherwise the menu icon and
        // home-as-up are applied again, overriding whatever resumeFragment set.
        if (tabletMode) {
            torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        } else {
            torleRioActivity!!.supportActionBar!!.setHomeAsUpIndicator(menuIcon)
            torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onPauseFragment() {
        // Call child class abstract method
        pauseFragment()
    }
}
