/*
 * Shows a login screen themed from Configuration and sends the entered credentials to a remote
 * login endpoint on a background thread. Both the connect button and the password field's Done
 * action lead to connexion(), which checks the fields, then posts user, password and mobile key
 * through WebServicesUtils.post. On an HTTP 200 answer with a usable body it stores the
 * credentials, saves the user and starts the activity class passed in the launching intent.
 * isThreadRunning links the click path, the worker thread and onBackPressed, which ignores back
 * while a request is running.
 */
package com.dradedor.dinoappsdk.activities

import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.dradedor.dinoappsdk.R
import com.dradedor.dinoappsdk.authentication.AuthenticationMode
import com.dradedor.dinoappsdk.domains.Configuration
import com.dradedor.dinoappsdk.utils.AndroidUtils
import com.dradedor.dinoappsdk.utils.AppInfos
import com.dradedor.dinoappsdk.utils.TorleRioUser
import com.dradedor.dinoappsdk.utils.DinoOptions
import com.dradedor.dinoappsdk.utils.NetworkUtils
import com.dradedor.dinoappsdk.utils.WebServicesUtils
import java.net.HttpURLConnection

class TorleRioLoginActivity : TorleRioBaseActivity() {

    /**
     * Set by the first back press in FULL mode and cleared by a Handler callback 2000 ms later, so
     * only a second press inside that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Read from the launching intent under EXTRA_NEXTACTIVTYCLASS and used as the target of the
     * intent started after a successful login.
     */
    private var nextActivityClass: Class<*>? = null
    /**
     * True from the connect click until validation aborts, the network check fails or the worker
     * thread ends; onBackPressed does nothing while it is true.
     */
    private var isThreadRunning = false

    companion object {
        /**
         * Boolean extra, always true, put on the intent started after a successful login.
         */
        const val EXTRA_FROM_LOGIN = "fromlogin"
        /**
         * Key under which the launcher passes the Class of the activity to open after login; it is
         * read back as a Serializable.
         */
        const val EXTRA_NEXTACTIVTYCLASS = "nextActivityClass"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Tint the shared button shapes with the configured secondary color
        val return_btn: GradientDrawable =
                ContextCompat.getDrawable(applicationContext, R.drawable.shape_secondary_color) as GradientDrawable
        return_btn.setColor(Configuration.getInstance(applicationContext).getSecondaryColor())

        val return_btn_square: GradientDrawable =
                ContextCompat.getDrawable(applicationContext, R.drawable.shape_material_button_color) as GradientDrawable
        return_btn_square.setColor(Configuration.getInstance(applicationContext).getSecondaryColor())

        val return_btn_square_pdf: GradientDrawable =
            ContextCompat.getDrawable(applicationContext, R.drawable.shape_pdf_button_color) as GradientDrawable
        return_btn_square_pdf.setColor(Configuration.getInstance(applicationContext).getSecondaryColor())

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Status and navigation bar colors are only settable from API 21, hence the Lollipop
        // check.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor =
                Configuration.getInstance(applicationContext).mainColorAlpha
            window.statusBarColor =
                Configuration.getInstance(applicationContext).mainColorAlpha
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar_login)
        toolbar.setBackgroundColor(
            Configuration.getInstance(this).getMainColor()
        )
        toolbar.setTitleTextColor(
            Configuration.getInstance(this).getTextMenuColor()
        )
        toolbar.title = getString(R.string.login)
        setSupportActionBar(toolbar)

        // The logo is looked up by name in the host package from AppInfos, so the host app
        // supplies the image rather than this library's resources.
        val drawableLogo: Drawable? = ContextCompat.getDrawable(
            applicationContext,
            resources.getIdentifier(
                "login_logo",
                "drawable",
                AppInfos.packageName
            )
        )

        findViewById<ImageView>(R.id.img_logo_login).setImageDrawable(drawableLogo)

        nextActivityClass = intent.getSerializableExtra(EXTRA_NEXTACTIVTYCLASS) as Class<*>?
        isThreadRunning = false
        doubleBackToExitPressedOnce = false
        val input_password: EditText = findViewById<EditText>(R.id.input_password)
        val button_connexion = findViewById<Button>(R.id.button_connexion)

        // Done on the keyboard hides the keyboard and clicks the connect button so the same path
        // runs; returning true consumes the action, and any other action returns false for default
        // handling.
        input_password.setOnEditorActionListener(TextView.OnEditorActionListener setOnEditorActionListener@{ v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                AndroidUtils.hideKeyboard(currentFocus, this@TorleRioLoginActivity)
                button_connexion.performClick()
                return@setOnEditorActionListener true
            }
            false
        })
        // The button is swapped for the progress bar and the flag is raised before connexion(),
        // which restores both on every exit path.
        button_connexion.setOnClickListener { v: View? ->
            findViewById<View>(R.id.progressbar_login).visibility = View.VISIBLE
            findViewById<View>(R.id.button_connexion).visibility = View.GONE
            isThreadRunning = true
            connexion()
        }
        // Each link is hidden when its URL from DinoOptions is empty, otherwise tinted with the
        // secondary color.
        if (DinoOptions.getSignUpUrl() == "") {
            findViewById<View>(R.id.btn_sign_up).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.btn_sign_up).setTextColor(
                Configuration.getInstance(applicationContext).getSecondaryColor()
            )
        }
        if (DinoOptions.getForgotPasswordUrl() == "") {
            findViewById<View>(R.id.btn_forgot_password).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.btn_forgot_password).setTextColor(
                Configuration.getInstance(applicationContext).getSecondaryColor()
            )
        }
    }

    /**
     * Must run on the UI thread because it reads the input views; validation and no-network
     * failures reset the UI and flag here, while the worker thread does so after a request.
     */
    private fun connexion() {
        if (NetworkUtils().isNetworkAvailable(applicationContext)) {
            val
            login =
                "" + findViewById<EditText>(R.id.input_login).text.toString()
            val
            password =
                "" + findViewById<EditText>(R.id.input_password).text.toString()
            // Login is checked before password, so with both fields empty only the login field
            // shows the required error.
            if (login == "") {
                findViewById<EditText>(R.id.input_login).error = getString(R.string.obligatoire)
                findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                findViewById<View>(R.id.button_connexion).visibility = View.VISIBLE
                isThreadRunning = false
                return
            }
            if (password == "") {
                findViewById<EditText>(R.id.input_password).error = getString(R.string.obligatoire)
                findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                findViewById<View>(R.id.button_connexion).visibility = View.VISIBLE
                isThreadRunning = false
                return
            }
            object : Thread() {
                override fun run() {
                    val requestBody =
                        HashMap<String, String>()
                    requestBody["user"] = login
                    requestBody["password"] = password
                    requestBody["mobileKey"] = AppInfos.siteManagerMobileApiKey
                    // Index 0 is compared with the HTTP status as text and index 1 is the body;
                    // for example ["200", body] succeeds, ["401", body] shows the server error
                    // snackbar.
                    val reponse: Array<String>? = WebServicesUtils.post(
                        "https://manager.sdk-vendor.example/mobileApi/login",
                        requestBody
                    )
                    // A null reply, a reply without exactly two entries, an empty body or the
                    // literal body "ok" are all reported as a server error.
                    if (reponse == null || reponse.size != 2 || reponse[1] == "" || reponse[1] == "ok") {
                        AndroidUtils.showSnackbar(findViewById(R.id.main_layout),applicationContext.resources.getString(R.string.snackbar_erreur_serveur))
                    } else {
                        if (reponse[0] == HttpURLConnection.HTTP_OK.toString()) {
                            // Credentials are kept in the private "TORLERIO" preferences before
                            // the user data is saved.
                            getSharedPreferences("TORLERIO", MODE_PRIVATE).edit().apply {
                                putString("SHAREPREF_USER_LOGIN", login)
                                putString("SHAREPREF_USER_PASSWORD", password)
                                apply()
                            }
                            // The body is saved first and then read back into
                            // AppInfos.torleRioUser, so the global user matches what was stored.
                            TorleRioUser.save(applicationContext, reponse[1])
                            AppInfos.torleRioUser = TorleRioUser().getCurrentUser(applicationContext)
                            val intent = Intent(applicationContext, nextActivityClass)
                            intent.putExtra(EXTRA_FROM_LOGIN, true)
                            // finish() removes the login screen so back from the next activity
                            // does not return here.
                            startActivity(intent)
                            finish()
                        } else {
                            AndroidUtils.showSnackbar(
                                findViewById(R.id.main_layout),
                                    getString(R.string.snackbar_erreur_serveur)
                            )
                        }
                    }
                    // View changes are posted to the UI thread; this also runs after a successful
                    // login, just before the activity goes away.
                    runOnUiThread {
                        findViewById<View>(R.id.progressbar_login).visibility = View.GONE
                        findViewById<View>(R.id.button_connexion).visibility = View.VISIBLE
                    }
                    // Cleared on the worker thread right after posting the reset, not after the
                    // reset has run.
                    isThreadRunning = false
                }
            }.start()
        } else {
            AndroidUtils.showSnackbar(
                findViewById(R.id.main_layout),
                    applicationContext.resources.getString(R.string.snackbar_aucune_connexion))
            findViewById<View>(R.id.progressbar_login).visibility = View.GONE
            findViewById<View>(R.id.button_connexion).visibility = View.VISIBLE
            isThreadRunning = false
        }
    }

    /**
     * The unused View parameter matches the signature Android needs for a layout onClick handler.
     */
    fun signUp(view: View) {
        AndroidUtils.launchChromeCustomTab(this, DinoOptions.getSignUpUrl())
    }

    /**
     * Same handler shape as signUp, opening the forgot-password URL in a custom tab.
     */
    fun forgotPassword(view: View) {
        AndroidUtils.launchChromeCustomTab(this, DinoOptions.getForgotPasswordUrl())
    }

    override fun onResume() {
        super.onResume()
        // Registers this screen with AppInfos on each resume.
        AppInfos.setCurrentActivity(this)
    }

    /**
     * super is never called, so the default back action never runs; outside FULL mode back does
     * nothing. In FULL mode a press at 0 s shows the toast, a press at 1.5 s finishes, and a press
     * at 2.5 s only shows the toast again.
     */
    override fun onBackPressed() {
        if (!isThreadRunning) {
            if (DinoOptions.getAuthenticationMode() == AuthenticationMode.FULL) {
                if (doubleBackToExitPressedOnce) {
                    finish()
                    return
                }
                doubleBackToExitPressedOnce = true
                Toast.makeText(applicationContext, R.string.click_again_to_exit, Toast.LENGTH_SHORT).show()
                Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
            }
        }
    }
}
