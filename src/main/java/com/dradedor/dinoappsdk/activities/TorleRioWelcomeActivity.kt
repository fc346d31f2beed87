/*
 * Shows a full-screen welcome screen themed from Configuration: an optional logo looked up by name
 * in the host package, an HTML welcome message from DinoOptions, a tinted close icon and, when
 * topics are enabled, a topics button. launchTopicsFragment finishes with RESULT_OK, while
 * closeWelcome and back finish without setting a result, which separates the two exits for a
 * caller waiting on a result.
 */
package com.dradedor.dinoappsdk.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dradedor.dinoappsdk.R
import com.dradedor.dinoappsdk.domains.Configuration
import com.dradedor.dinoappsdk.utils.AppInfos
import com.dradedor.dinoappsdk.utils.DinoOptions

class TorleRioWelcomeActivity  : TorleRioBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        // Tint the shared button shapes with the configured secondary color
        val secondaryColorDrawable: GradientDrawable =
                ContextCompat.getDrawable(applicationContext, R.drawable.shape_secondary_color) as GradientDrawable
        secondaryColorDrawable.setColor(Configuration.getInstance(applicationContext).getSecondaryColor())

        val mdButtonDrawable: GradientDrawable =
                ContextCompat.getDrawable(applicationContext, R.drawable.shape_material_button_color) as GradientDrawable
        mdButtonDrawable.setColor(Configuration.getInstance(applicationContext).getSecondaryColor())

        val pdfButtonDrawable: GradientDrawable =
                ContextCompat.getDrawable(applicationContext, R.drawable.shape_pdf_button_color) as GradientDrawable
        pdfButtonDrawable.setColor(Configuration.getInstance(applicationContext).getSecondaryColor())

        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, which otherwise throws when the
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_welcome)

        // From Lollipop the layout extends under a translucent status bar, and both system bars
        // are made transparent so the background color fills the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val decorView = window.decorView
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }
        // Orientation is locked to portrait only below Android O; from O on the screen follows the
        // manifest or device setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // If no "welcome" drawable can be loaded, the exception is logged and the image view keeps
        // its layout default.
        try {
            val drawableLogo: Drawable? = ContextCompat.getDrawable(
                applicationContext,
                resources.getIdentifier("welcome", "drawable", AppInfos.packageName)
            )
            findViewById<ImageView>(R.id.img_welcome_logo).setImageDrawable(drawableLogo)
        } catch (e: Exception) {
            Log.d("DINOAPPSDK", "onCreate: No Welcome Image")
        }

        findViewById<View>(R.id.main_layout).setBackgroundColor(Configuration.getInstance(applicationContext).getBackgroundColor())

        // SRC_ATOP paints the text color over the icon's opaque pixels only, keeping its shape
        // while matching the message text.
        val mode: PorterDuff.Mode = PorterDuff.Mode.SRC_ATOP
        val drawable = ContextCompat.getDrawable(applicationContext, R.drawable.ic_answer_no)!!
        drawable.setColorFilter(Configuration.getInstance(applicationContext).getTextColor(), mode)

        findViewById<ImageView>(R.id.img_welcome_close).setImageDrawable(drawable)
        // The message is parsed as HTML, so markup in the configured text shows as styled text.
        findViewById<TextView>(R.id.txt_welcome_message).setText(
            Html.fromHtml(DinoOptions.getWelcomeMessage())
        )
        findViewById<TextView>(R.id.txt_welcome_message).setTextColor(Configuration.getInstance(applicationContext).getTextColor())
        // The topics button is only shown and colored when topics are enabled; otherwise it keeps
        // its layout visibility.
        if (Configuration.getInstance(applicationContext).topicsEnabled) {
            findViewById<Button>(R.id.btn_launch_topics).setTextColor(Configuration.getInstance(applicationContext).getTextMenuColor())
            findViewById<View>(R.id.btn_launch_topics).visibility = View.VISIBLE
            findViewById<View>(R.id.btn_launch_topics).setBackgroundColor(Configuration.getInstance(applicationContext).getSecondaryColor())
        }
    }

    /**
     * RESULT_OK with an empty intent is the only result this screen ever sets; the View parameter
     * fits a layout onClick handler.
     */
    fun launchTopicsFragment(view: View?) {
        setResult(RESULT_OK, Intent())
        finish()
    }

    override fun onResume() {
        super.onResume()
        AppInfos.setCurrentActivity(this)
    }

    fun closeWelcome(view: View?) {
        finish()
    }

    /**
     * Back just finishes, the same as the close icon, leaving the result unset.
     */
    override fun onBackPressed() {
        finish()
    }
}
