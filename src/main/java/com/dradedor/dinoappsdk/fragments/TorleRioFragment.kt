package com.dradedor.dinoappsdk.fragments

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dradedor.dinoappsdk.R
import com.dradedor.dinoappsdk.activities.TorleRioActivity
import com.dradedor.dinoappsdk.domains.Configuration
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum
import com.dradedor.dinoappsdk.utils.AndroidUtils

/**
 * Abstract class representing a Fragment from the main TorleRio activity
 */
abstract class TorleRioFragment : Fragment() {

    /**
     * URL associated with this Fragment
     */
    @JvmField
    var currentFragmentURL: String? = null

    /**
     * Title of the menu item associated with this Fragment
     */
    @JvmField
    var currentFragmentTitle: String? = null

    /**
     * Target id associated with this Fragment
     */
    @JvmField
    var currentFragmentTargetId: Long = 0

    /**
     * Target type associated with this Fragment
     */
    @JvmField
    var currentFragmentTargetType: MenuTargetTypeEnum? = null

    /**
     * Boolean indicating whether or not this Fragment's post comes from the menu
     */
    @JvmField
    var currentFragmentPostFromMenu: Boolean = false

    /**
     * Reference to the current activity
     */
    @JvmField
    var torleRioActivity: TorleRioActivity? = null

    @JvmField
    var menuIcon: Drawable ?= null

    /**
     * Performs specific treatments on this Fragment when its view is created
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // No mutate() is called and these drawables are not kept, so the secondary colour only
        // takes effect through state shared with other loads of the same shape resources. A
        // resource that is not a GradientDrawable throws here.
        val shape = ContextCompat.getDrawable(requireContext(), R.drawable.shape_secondary_color) as GradientDrawable?
        shape!!.setColor(Configuration.getInstance(context).getSecondaryColor())

        val shapeButton = ContextCompat.getDrawable(requireContext(), R.drawable.shape_material_button_color) as GradientDrawable?
        shapeButton!!.setColor(Configuration.getInstance(context).getSecondaryColor())

        val shapePdf = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.shape_pdf_button_color
        ) as GradientDrawable?
        shapePdf!!.setColor(Configuration.getInstance(requireContext()).getSecondaryColor())

        // Must run before onResumeFragment or onConfigurationChanged, which dereference this field
        // with !!. A host that is not a TorleRioActivity fails the cast.
        torleRioActivity =  (this.activity as TorleRioActivity?)

        // The no-argument Fragment constructor gives no layout, so this returns null and
        // subclasses supply the view.
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Performs specific treatments on this Fragment when it is resumed
     */
    open fun onResumeFragment() {
        // On a tablet in landscape the home button is hidden; elsewhere it shows menuIcon, and a
        // null menuIcon falls back to the theme's up indicator.
        if (AndroidUtils.isTablet(torleRioActivity) && AndroidUtils.isLandscape(torleRioActivity)) {
            torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        } else {
            torleRioActivity!!.supportActionBar!!.setHomeAsUpIndicator(menuIcon)
            torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Abstract method that must be overridden by classes extending this Fragment
     * Performs specific treatments when this Fragment is paused
     */
    abstract fun onPauseFragment()

    /**
     * Reapplies the home button rule, since orientation can change without onResumeFragment being
     * called.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        if (AndroidUtils.isTablet(torleRioActivity) && AndroidUtils.isLandscape(torleRioActivity)) {
            torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        } else {
            torleRioActivity!!.supportActionBar!!.setHomeAsUpIndicator(menuIcon)
            torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }
}
