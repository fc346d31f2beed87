/*
 * Hosts the app's navigation drawer and main content frame. It turns menu entries, notifications
 * and links into fragments shown in that frame. onCreate builds the menu list through
 * MenuConstructorUtils and opens the home entry. A menu click becomes a target type and id in
 * clickMenuElement. configureFragmentNavigation picks the fragment type or an outside viewer, and
 * launchFragmentNavigation runs the fragment transaction. currentFragmentTag names the visible
 * fragment and is the shared state that the options menu, refresh, recreateFast and back handling
 * read. articlePreviewFragmentNavigations holds preview-list positions for back navigation.
 * configureLayout must run before anything that touches navigationView or navList.
 */
package com.dradedor.dinoappsdk.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.dradedor.dinoappsdk.R
import com.dradedor.dinoappsdk.adapters.NavigationListAdapter
import com.dradedor.dinoappsdk.authentication.AuthenticationMode
import com.dradedor.dinoappsdk.custom.CustomMenuFragment
import com.dradedor.dinoappsdk.domains.Configuration
import com.dradedor.dinoappsdk.domains.MenuElement
import com.dradedor.dinoappsdk.domains.Post
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum
import com.dradedor.dinoappsdk.enums.ReadStatusMode
import com.dradedor.dinoappsdk.fcm.TorleRioNotifications
import com.dradedor.dinoappsdk.fragments.ArticleFragment
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragment
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragmentNavigation
import com.dradedor.dinoappsdk.fragments.ContactPageFragment
import com.dradedor.dinoappsdk.fragments.TorleRioFragment
import com.dradedor.dinoappsdk.fragments.GalleryFragment
import com.dradedor.dinoappsdk.fragments.PDFFragment
import com.dradedor.dinoappsdk.fragments.PageFragment
import com.dradedor.dinoappsdk.fragments.PollFragment
import com.dradedor.dinoappsdk.fragments.TopicsFragment
import com.dradedor.dinoappsdk.fragments.WebViewFragment
import com.dradedor.dinoappsdk.utils.AndroidUtils
import com.dradedor.dinoappsdk.utils.AppInfos
import com.dradedor.dinoappsdk.utils.DinoCustomUtils
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils
import com.dradedor.dinoappsdk.utils.DinoOptions
import com.dradedor.dinoappsdk.utils.ImageLoader
import com.dradedor.dinoappsdk.utils.MenuConstructorUtils
import com.dradedor.dinoappsdk.utils.NetworkUtils
import com.dradedor.dinoappsdk.utils.SyncUtils
import com.dradedor.dinoappsdk.utils.TermsUtils
import com.dradedor.dinoappsdk.utils.WebServicesUtils
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Open so that subclasses can override navigationFromMenu, which every menu-driven navigation in
 * this class goes through. Most work happens on the main thread, except the token upload and the
 * terms upload, which run on worker threads.
 */
open class TorleRioActivity : TorleRioBaseActivity() {
    /**
     * Built in onCreate with the screen width stored in AppInfos.sizeX.
     */
    lateinit var imageLoader: ImageLoader
    /**
     * Assigned in onCreate only after the first configureLayout call, so any code that closes
     * drawers must run after that point.
     */
    lateinit var mDrawerLayout: DrawerLayout
    /**
     * Reassigned by each configureLayout call to either the portrait drawer view or the landscape
     * side panel, so it always points at the visible one.
     */
    private var navigationView: NavigationView? = null
    /**
     * Read by launchFragmentNavigation to look up a saved lastIndex, and popped from the end by
     * onBackPressed to restore a preview list's position when going back.
     */
    lateinit var articlePreviewFragmentNavigations: ArrayList<ArticlePreviewFragmentNavigation>
    /**
     * When true, the next fragment replaces the content without a back-stack entry. onCreate sets
     * it to false, so the first screen is also put on the back stack; a back-stack count of 1 then
     * means only the root screen is left.
     */
    private var isFirstFragment = false
    private var contentFrame: FrameLayout? = null
    /**
     * Filled from DinoDatabaseUtils.getInstance in onCreate. The navigation methods dereference it
     * with !!, so they depend on onCreate having run.
     */
    private var dinoDatabaseUtils: DinoDatabaseUtils? = null
    /**
     * 300 dp converted to pixels in onCreate, for example 600 px at density 2.0. It is used as the
     * content frame's left margin when the side panel is shown.
     */
    private var navViewLandmargin: Int = 0
    /**
     * Set to true by a back press on the root screen and cleared by a Handler after 2000 ms, so
     * only a second press within that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false

    /**
     * The private "TORLERIO" preferences, assigned in onCreate. They hold the first-launch flag,
     * FCM_TOKEN and the notification counters.
     */
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Reassigned by configureLayout to whichever list belongs to the visible navigation view; the
     * adapter is set on it again each time.
     */
    protected lateinit var navList: ListView
    protected var navigationListAdapter: NavigationListAdapter? = null
    /**
     * Root menu entries as returned under "MenuElements". invalidateMenu replaces them and pushes
     * them into the adapter.
     */
    protected var menuElements: ArrayList<MenuElement>? = null
    @JvmField var networkUtils = NetworkUtils()
    /**
     * Tag of the fragment now in content_frame. It is kept in step with the back-stack entry
     * names, saved in onSaveInstanceState and used to find the fragment with findFragmentByTag.
     */
    protected var currentFragmentTag: String? = null
    protected var navHeaderTitle: TextView? = null

    fun getDinoDatabaseUtils(): DinoDatabaseUtils? {
        return dinoDatabaseUtils
    }

    fun setDinoDatabaseUtils(dinoDatabaseUtils: DinoDatabaseUtils?) {
        this.dinoDatabaseUtils = dinoDatabaseUtils
    }

    /**
     * The order of steps matters. setContentView comes before configureLayout, which picks the
     * navigation views. configureLayout comes before the header and adapter setup, which use
     * navigationView and navList. mDrawerLayout is set before setAllApplicationColors, which calls
     * it. Only then is a first fragment launched, and only when there is no saved state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Tints the shared notification-badge shape before super.onCreate. Any exception,
        // including a null Configuration instance hitting !!, is printed and creation goes on.
        val drawable: GradientDrawable =
            ContextCompat.getDrawable(applicationContext, R.drawable.round_button_notif) as GradientDrawable
        try {
            drawable.setColor(
                Configuration.getInstance(
                    applicationContext
                )!!.getSecondaryColor()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onCreate(savedInstanceState)
        // The token fetch is asynchronous. On failure it only logs. On success the token and
        // preferences are handed to TorleRioNotifications.callFirebase on a new thread, because
        // the listener runs on the main thread and that call must not block it.
        FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String?> {
            override fun onComplete(task: Task<String?>) {
                if (!task.isSuccessful) {
                    Log.w(
                        TAG,
                        "Fetching FCM registration token failed",
                        task.exception
                    )
                    return
                }

                // Get new FCM registration token
                val token: String? = task.result

                Thread(object : Runnable {
                    override fun run() {
                        TorleRioNotifications.callFirebase(
                            sharedPrefs, applicationContext, token
                        )
                    }
                }).start()
            }
        })
        isFirstFragment = false
        dinoDatabaseUtils = DinoDatabaseUtils.getInstance(getApplicationContext())
        // finish() only asks for the activity to close. The rest of onCreate still runs before the
        // activity is destroyed.
        if (getIntent().getBooleanExtra("exit", false)) {
            finish()
        }

        setContentView(R.layout.navigation_drawer)
        sharedPrefs = getSharedPreferences("TORLERIO", MODE_PRIVATE)
        //On enregistre la première fois qu'on ouvre l'application
        val first_time: Boolean = sharedPrefs.getBoolean("TORLERIO_FIRSTTIME", true)
        Log.d("TORLERIO", "SHAREPREF_FIRSTTIME = " + first_time)
        // The flag is cleared before the welcome screen is started, so that screen appears at most
        // once even if the user leaves it without finishing. Its result comes back in
        // onActivityResult under WELCOME_REQUEST.
        if (first_time) {
            sharedPrefs.edit().putBoolean("TORLERIO_FIRSTTIME", false).apply()
            if (DinoOptions.isWelcomeScreenEnabled()) {
                val welcomeIntent: Intent = Intent(getApplicationContext(), TorleRioWelcomeActivity::class.java)
                startActivityForResult(welcomeIntent, WELCOME_REQUEST)
            }
        }
        // Logs only whether a token is stored, never the token itself.
        Log.d("TORLERIO", "FCMTOKEN set = " + !sharedPrefs.getString("FCM_TOKEN", "").isNullOrEmpty())

        contentFrame = findViewById(R.id.content_frame)
        navViewLandmargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 300f,
            getResources().getDisplayMetrics()
        ).toInt()

        configureLayout()
        articlePreviewFragmentNavigations = ArrayList()

        val display: Display = getWindowManager().getDefaultDisplay()
        val size: Point = Point()
        display.getSize(size)
        // Screen width in pixels, shared through AppInfos and passed to the ImageLoader below.
        AppInfos.sizeX = size.x

        // -1 means the value has not been computed yet. Once a creation stores it, later creations
        // reuse it.
        if (AppInfos.webviewHeightInPx == -1) {
            val deviceResources: Resources = getResources()
            val displayMetrics: DisplayMetrics = deviceResources.getDisplayMetrics()

            //Compute toolbar height
            val tv: TypedValue = TypedValue()
            var actionBarHeight: Int = 0
            // Toolbar height resolved from the theme's actionBarSize in pixels, or 0 when the
            // theme does not define it.
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight =
                    TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics())
            }

            //Compute statusbar height
            val resourceId: Int = getResources().getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight: Int = 0
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId)
            }

            // Each term is divided by density, so the stored value is in density-independent
            // units. Example: 1920 px high at density 3 with a 168 px toolbar and a 72 px status
            // bar gives 640 - 56 - 24 = 560.
            AppInfos.webviewHeightInPx = Math.round(
                displayMetrics.heightPixels / displayMetrics.density
                        - actionBarHeight / displayMetrics.density
                        - statusBarHeight / displayMetrics.density
            )
        }

        // On Lollipop and later the layout is drawn behind a translucent status bar.
        // setAllApplicationColors then paints that area through the DrawerLayout's status bar
        // background.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            val window: Window = this.getWindow()
            val decorView: View = window.getDecorView()
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        }

        (findViewById(R.id.progress_waiting) as ProgressBar)
            .getIndeterminateDrawable().setColorFilter(
                Configuration.getInstance(applicationContext)!!.getSecondaryColor(), PorterDuff.Mode.SRC_IN
            )

        // Assigned only here, after the first configureLayout call, which is why configureLayout
        // checks isInitialized before closing drawers.
        mDrawerLayout = findViewById(R.id.main_layout)

        imageLoader = ImageLoader(getApplicationContext(), AppInfos.sizeX)

        // Header 0 of whichever navigation view configureLayout made active.
        val navigationLeftMenuHeader: View = navigationView!!.getHeaderView(0)
        val navHeaderImage: ImageView =
            navigationLeftMenuHeader.findViewById(R.id.navigation_header_background)
        // Loads the "navheader" drawable by name from the app package. A bitmap from
        // Configuration, when present, replaces it a few lines below.
        navHeaderImage.setImageResource(
            getResources().getIdentifier(
                "navheader", "drawable",
                AppInfos.packageName
            )
        )
        navHeaderTitle = navigationLeftMenuHeader.findViewById(R.id.navigation_header_title)
        val view: ImageView = navigationLeftMenuHeader.findViewById(R.id.navigation_header_background)
        if (Configuration.getInstance(applicationContext)!!.navheader != null) view.setImageBitmap(
            Configuration.getInstance(applicationContext)!!.navheader
        )
        setAllApplicationColors()
        // The returned map is read under two keys. "MenuElements" is cast without a check to the
        // entry list, and "MenuHomeItem" may be null.
        val rootElementData: HashMap<String, *> = MenuConstructorUtils.getMenuRootElements(getApplicationContext())
        menuElements = rootElementData.get("MenuElements") as ArrayList<MenuElement>
        val homeItem: MenuElement? = rootElementData.get("MenuHomeItem") as MenuElement?
        navigationListAdapter = NavigationListAdapter(this, R.layout.list_navmenu_item, menuElements)
        navigationListAdapter!!.setLayoutinflater(getLayoutInflater())
        navList.setAdapter(navigationListAdapter)
        // When enabled, a tap on the drawer header opens the home entry, the same one shown at
        // first launch; with no home entry the tap does nothing.
        if (DinoOptions.clickOnHeaderEnable()) {
            navigationLeftMenuHeader.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (homeItem != null) clickMenuElement(homeItem)
                }
            })
        }
        if (savedInstanceState == null) {
            // The preview list kept from an activity this one replaces (a restart for new colours)
            // is still attached to that activity, so this one makes its own.
            ArticlePreviewFragment.instance = null
            // Without a home entry the blog page is opened under the app name. This goes through
            // navigationFromMenu, so a subclass override also applies here.
            if (homeItem != null) {
                clickMenuElement(homeItem)
            } else {
                navigationFromMenu(MenuTargetTypeEnum.PAGE, DinoCustomUtils.TARGET_BLOG_PAGE_ID, getString(R.string.app_name))
            }
        } else {
            // The fragment manager restores the fragments on its own, so only the tag is read
            // back. invalidateOptionsMenu then rebuilds the toolbar menu for the restored
            // fragment.
            currentFragmentTag = savedInstanceState.getString("currentFragmentTag")
            invalidateOptionsMenu()
        }

        // Five seconds after creation, terms are sent on a worker thread. This happens only when
        // "TORLERIO_FCM_TOKEN_KEY" holds a non-empty value.
        Handler().postDelayed(object : Runnable {
            // The Handler was created on the main thread and so posts there; the work itself is
            // moved to a new thread so that database reads and the upload stay off the UI.
            override fun run() {
                Thread(object : Runnable {
                    override fun run() {
                        val fcmToken = getSharedPreferences("TORLERIO", MODE_PRIVATE)
                            .getString("TORLERIO_FCM_TOKEN_KEY", "")
                        if (fcmToken != "") {
                            val applicationContext = applicationContext
                            TermsUtils.sendAllTerms(applicationContext, DinoDatabaseUtils.getInstance(applicationContext).allTerms)
                        }
                    }
                }).start()
            }
        }, 5000)
        navList.invalidate()
    }

    /**
     * Saves the tag so that onCreate can find the restored fragment after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("currentFragmentTag", currentFragmentTag)
        super.onSaveInstanceState(outState)
    }

    /**
     * A pending push is opened on each resume. configureLayout runs again because the orientation
     * may have changed while the activity was paused.
     */
    override fun onResume() {
        Log.d("DINOAPPSDK", "onResume")
        super.onResume()
        // The flag is set outside this class. onNewNotification clears it, so a notification is
        // opened only once.
        if (AppInfos.isPushNotification) {
            onNewNotification()
        }
        AppInfos.setCurrentActivity(this)
        configureLayout()
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles. The
     * layout may now use the other navigation view, so its header image, title view and colours
     * are set again.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        configureLayout()
        val navigationLeftMenuHeader: View = navigationView!!.getHeaderView(0)
        val navHeaderImage: ImageView =
            navigationLeftMenuHeader.findViewById(R.id.navigation_header_background)
        navHeaderImage.setImageResource(
            getResources().getIdentifier(
                "navheader", "drawable",
                AppInfos.packageName
            )
        )
        navHeaderTitle = navigationLeftMenuHeader.findViewById(R.id.navigation_header_title)
        setAllApplicationColors()
    }

    /**
     * The layout holds two navigation views. On a landscape tablet the drawer view is hidden, the
     * side panel is shown and the content shifts right by navViewLandmargin. Otherwise the drawer
     * is used and the margin is 0. It is called from onCreate, onResume and
     * onConfigurationChanged.
     */
    fun configureLayout() {
        val params: ViewGroup.MarginLayoutParams =
            contentFrame!!.getLayoutParams() as ViewGroup.MarginLayoutParams
        if (AndroidUtils.isLandscape(this) && AndroidUtils.isTablet(this)) {
            findViewById<View>(R.id.nav_view).setVisibility(View.GONE)
            findViewById<View>(R.id.lyt_nav_view_land).setVisibility(View.VISIBLE)
            navigationView = findViewById(R.id.nav_view_land)
            navList = findViewById(R.id.menuList_land)
            params.setMargins(navViewLandmargin, 0, 0, 0) //substitute parameters for left, top, right, bottom
        } else {
            findViewById<View>(R.id.nav_view).setVisibility(View.VISIBLE)
            findViewById<View>(R.id.lyt_nav_view_land).setVisibility(View.GONE)
            navigationView = findViewById(R.id.nav_view)
            navList = findViewById(R.id.menuList)
            params.setMargins(0, 0, 0, 0)
        }
        // The adapter is null on the first call from onCreate. Later calls attach it to the newly
        // chosen list so the menu survives a switch between views.
        if (navigationListAdapter != null) {
            navList.setAdapter(navigationListAdapter)
        }
        contentFrame!!.setLayoutParams(params)
        contentFrame!!.invalidate()
        // The drawer is not yet set on the first call from onCreate
        if (::mDrawerLayout.isInitialized) mDrawerLayout.closeDrawers()
    }

    /**
     * Applies the Configuration colours. On Lollipop and later the system bars get mainColorAlpha.
     * The navigation view gets the main colour and a text colour state list. Four shared shapes
     * are tinted with the secondary colour. The call to mDrawerLayout requires that onCreate has
     * already assigned it.
     */
    fun setAllApplicationColors() {
        if (getWindow() != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(
                Configuration.getInstance(
                    applicationContext
                )!!.mainColorAlpha
            )
            getWindow().setStatusBarColor(
                Configuration.getInstance(
                    applicationContext
                )!!.mainColorAlpha
            )
        }
        // Paints the area behind the translucent status bar set up in onCreate.
        mDrawerLayout.setStatusBarBackgroundColor(
            Configuration.getInstance(
                applicationContext
            )!!.mainColorAlpha
        )
        if (navigationView != null) {
            navigationView!!.setBackgroundColor(
                Configuration.getInstance(
                    applicationContext
                )!!.getMainColor()
            )

            // A ColorStateList takes the first matching row. An unchecked item gets the menu text
            // colour, a checked item gets the secondary colour, and the empty row catches every
            // other state with the secondary colour.
            val states: Array<IntArray?> = arrayOf<IntArray?>(
                intArrayOf(-android.R.attr.state_checked),  // unchecked
                intArrayOf(android.R.attr.state_checked),  // checked
                intArrayOf()
            )

            val colors: IntArray = intArrayOf(
                Configuration.getInstance(
                    applicationContext
                )!!.getTextMenuColor(),
                Configuration.getInstance(
                    applicationContext
                )!!.getSecondaryColor(),
                Configuration.getInstance(
                    applicationContext
                )!!.getSecondaryColor()
            )
            navigationView!!.setItemTextColor(ColorStateList(states, colors))
        }
        // These drawables are not mutated, so setColor changes the state shared with other loads
        // of the same resource. Views drawn with these shapes then take on the secondary colour.
        var drawable: GradientDrawable =
            ContextCompat.getDrawable(applicationContext, R.drawable.shape_secondary_color) as GradientDrawable
        drawable.setColor(
            Configuration.getInstance(applicationContext)!!.getSecondaryColor()
        )
        drawable =
            ContextCompat.getDrawable(applicationContext, R.drawable.shape_material_button_color) as GradientDrawable
        drawable.setColor(
            Configuration.getInstance(applicationContext)!!.getSecondaryColor()
        )
        drawable = ContextCompat.getDrawable(applicationContext, R.drawable.round_button_notif) as GradientDrawable
        drawable.setColor(
            Configuration.getInstance(applicationContext)!!.getSecondaryColor()
        )
        drawable = ContextCompat.getDrawable(applicationContext, R.drawable.shape_pdf_button_color) as GradientDrawable
        drawable.setColor(
            Configuration.getInstance(applicationContext)!!.getSecondaryColor()
        )
    }


    /**
     * Turns a menu entry into a target id and passes it to navigationFromMenu. Example: a PAGE
     * entry whose termType is "blogpage" becomes TARGET_BLOG_PAGE_ID, and any other PAGE uses its
     * pageId. Every branch either sets the id or returns, so the starting -2 is never passed on.
     */
    fun clickMenuElement(menuElement: MenuElement) {
        var targetId: Long = -2
        if (menuElement.targetType === MenuTargetTypeEnum.POST) {
            targetId = menuElement.dinoMenuItem.postId
        } else if (menuElement.targetType === MenuTargetTypeEnum.PAGE) {
            if (menuElement.dinoMenuItem.termType == "blogpage") {
                targetId = DinoCustomUtils.TARGET_BLOG_PAGE_ID
            } else {
                targetId = menuElement.dinoMenuItem.pageId
            }
        } else if (menuElement.targetType === MenuTargetTypeEnum.TERM) {
            targetId = menuElement.dinoMenuItem.termId
        } else if (menuElement.targetType === MenuTargetTypeEnum.EXTERNAL_WEB) {
            // External links skip navigationFromMenu and pass the URL with id -1 straight to
            // configureFragmentNavigation.
            configureFragmentNavigation(
                menuElement.targetType,
                -1,
                menuElement.dinoMenuItem.url,
                true,
                false,
                menuElement.dinoMenuItem.title
            )
            return
        } else if (menuElement.targetType === MenuTargetTypeEnum.SUBMENUS_ONLY) {
            // A submenu-only entry navigates only when DinoCustomUtils has a custom fragment for
            // its wpId; otherwise the click does nothing.
            if (DinoCustomUtils.getMenuFragment(menuElement.dinoMenuItem.wpId) != null) {
                Log.d("DINOAPPSDK", "clickMenuElement: Cas Menu Fragment")
                targetId = menuElement.dinoMenuItem.wpId
            } else {
                return
            }
        } else {
            return
        }
        navigationFromMenu(menuElement.targetType, targetId, menuElement.dinoMenuItem.title)
    }

    /**
     * Default path for menu navigation. It never has a URL, always marks the content as opened
     * from the menu and never updates in place.
     */
    open fun navigationFromMenu(targetType: MenuTargetTypeEnum, targetId: Long, title: String) {
        configureFragmentNavigation(targetType, targetId, null, true, false, title)
    }


    /**
     * Chooses what to show for a target type and id, then hands the fragment to
     * launchFragmentNavigation. Several branches end early instead: a missing page, a page that
     * needs its script while offline, mailto and tel links, images, browser tabs, and URLs that
     * redirect to another navigation.
     */
    fun configureFragmentNavigation(
        targetType: MenuTargetTypeEnum, targetId: Long, url: String?,
        postFromMenu: Boolean, isUpdate: Boolean, title: String
    ) {
        var newFragment: TorleRioFragment? = null
        // Order matters: the custom submenu case and the blog-page id are tested before the
        // generic PAGE branch, which would look the id up as a post.
        if (targetType === MenuTargetTypeEnum.SUBMENUS_ONLY &&
            DinoCustomUtils.getMenuFragment(targetId) != null
        ) {
            Log.d("DINOAPPSDK", "configureFragmentNavigation: Cas Menu Fragment")
            newFragment =
                CustomMenuFragment.createFragment(targetId, postFromMenu, title)
        } else if (targetType === MenuTargetTypeEnum.PAGE && targetId == DinoCustomUtils.TARGET_BLOG_PAGE_ID) {
            newFragment = ArticlePreviewFragment.createFragment(
                null,
                dinoDatabaseUtils, targetId, postFromMenu, title
            )
        } else if (targetType === MenuTargetTypeEnum.POST) {
            // A found post is marked read through WebServicesUtils. A gallery view is used only
            // for a post with galleries and no content. Anything else, even a missing post, gets
            // an ArticleFragment.
            val post: Post? = dinoDatabaseUtils!!.getPostByWpId(targetId)
            if (post != null) WebServicesUtils.markPostAsRead(applicationContext, post)
            if (post != null && post.getGalleries(applicationContext) != null &&
                !post.getGalleries(applicationContext).isEmpty() && !post.hasContent
            ) {
                newFragment = GalleryFragment.createFragment(post, targetId, postFromMenu, title)
            } else {
                newFragment = ArticleFragment.createFragment(post, targetId, postFromMenu, title)
            }
        } else if (targetType === MenuTargetTypeEnum.PAGE) {
            // A page id missing from the database returns at once, and nothing changes on screen.
            val post: Post = dinoDatabaseUtils!!.getPostByWpId(targetId) ?: return
            WebServicesUtils.markPostAsRead(applicationContext, post)
            // The checks run in this order: blog page, contact, poll, gallery-only, then a plain
            // page.
            if (post.isBlogPage) {
                newFragment = ArticlePreviewFragment.createFragment(
                    null,
                    dinoDatabaseUtils, targetId, postFromMenu, title
                )
            } else if (post.isContact) {
                newFragment = ContactPageFragment.createFragment(post, targetId, postFromMenu, title)
            } else if (post.isPoll) {
                newFragment = PollFragment.createFragment(post, targetId, postFromMenu, title)
            } else if (post.getGalleries(applicationContext) != null &&
                !post.getGalleries(applicationContext).isEmpty() && !post.hasContent
            ) {
                newFragment = GalleryFragment.createFragment(post, targetId, postFromMenu, title)
            } else {
                // A page with custom JavaScript needs the network. When offline a snackbar is
                // shown and the current screen stays.
                if (DinoCustomUtils.isCustomJavaScriptForThisPost(targetId) &&
                    !networkUtils.isNetworkAvailable(applicationContext)
                ) {
                    AndroidUtils.showSnackbar(
                        findViewById(R.id.main_layout),
                        getString(R.string.aucune_connexion)
                    )
                    return
                }
                newFragment = PageFragment.createFragment(post, targetId, postFromMenu, title)
            }
        } else if (targetType === MenuTargetTypeEnum.TERM) {
            val term = dinoDatabaseUtils!!.getTermByWpId(targetId)
            newFragment = ArticlePreviewFragment.createFragment(
                term,
                dinoDatabaseUtils, targetId, postFromMenu, title
            )
        } else if (targetType === MenuTargetTypeEnum.EXTERNAL_WEB) {
            var urlCheck: String? = url
            if (!urlCheck!!.startsWith("mailto:") && !urlCheck.startsWith("tel:")) {
                if (urlCheck != "" && !urlCheck.startsWith("#")) {
                    if (!urlCheck.startsWith("http://") &&
                        !urlCheck.startsWith("https://")
                    ) {
                        urlCheck = "http://$urlCheck"
                    }
                    if (urlCheck.lowercase(Locale.getDefault()).endsWith(".pdf")) {
                        launchFragmentNavigation(
                            -10,
                            isUpdate,
                            PDFFragment.createFragment(-10, postFromMenu, title, urlCheck),
                            title
                        )
                        mDrawerLayout.closeDrawers()
                        return
                    } else if (urlCheck.lowercase(Locale.getDefault()).endsWith(".png") || urlCheck.lowercase(
                            Locale.getDefault()
                        ).endsWith(".jpeg") || urlCheck.lowercase(
                            Locale.getDefault()
                        ).endsWith(".jpg")
                    ) {
                        // Images open in the zoom activity. NEW_TASK is needed because the
                        // activity is started from the application context rather than from this
                        // activity.
                        val intent: Intent =
                            Intent(getApplicationContext(), TorleRioZoomOnImageActivity::class.java)
                        intent.putExtra("imageUrl", urlCheck)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        getApplicationContext().startActivity(intent)
                    } else {
                        // A URL that matches a stored menu entry is sent to its post, page or
                        // term, checked in that order, with 0 meaning unset.
                        val menuElement = dinoDatabaseUtils!!.getMenuByUrl(urlCheck)
                        if (menuElement != null) {
                            if (menuElement.postId != 0L) {
                                navigationFromMenu(
                                    MenuTargetTypeEnum.POST,
                                    menuElement.postId,
                                    menuElement.title
                                )
                                return
                            } else if (menuElement.pageId != 0L) {
                                navigationFromMenu(
                                    MenuTargetTypeEnum.PAGE,
                                    menuElement.pageId,
                                    menuElement.title
                                )
                                return
                            } else if (menuElement.termId != 0L) {
                                navigationFromMenu(
                                    MenuTargetTypeEnum.TERM,
                                    menuElement.termId,
                                    menuElement.title
                                )
                                return
                            }
                        }
                        // A URL on the app's own website opens its stored post by type when found.
                        // When the post is not stored and the URL came from the menu, it opens in
                        // an in-app WebViewFragment, which needs the network.
                        if (urlCheck.startsWith(AppInfos.webSiteUrl)) {
                            val post = dinoDatabaseUtils!!.getPostByUrl(urlCheck)
                            if (post != null) {
                                navigationFromMenu(post.type, post.wpId, post.title)
                                return
                            } else if (postFromMenu) {
                                if (networkUtils.isNetworkAvailable(applicationContext)) {
                                    launchFragmentNavigation(
                                        targetId, isUpdate,
                                        WebViewFragment.createFragment(
                                            urlCheck,
                                            targetId,
                                            postFromMenu,
                                            title
                                        ), title
                                    )
                                    mDrawerLayout.closeDrawers()
                                } else {
                                    networkUtils.showSnackbarNoNetwork(this)
                                }
                                return
                            }
                        }
                        // Other URLs open in a Chrome custom tab when online. Offline, the
                        // no-network snackbar is posted to the UI thread.
                        if (networkUtils.isNetworkAvailable(getApplicationContext())) {
                            AndroidUtils.launchChromeCustomTab(this, urlCheck)
                        } else {
                            runOnUiThread(object : Runnable {
                                override fun run() {
                                    networkUtils.showSnackbarNoNetwork(this@TorleRioActivity)
                                }
                            })
                        }
                        mDrawerLayout.closeDrawers()
                        return
                    }
                }
                return
            } else {
                // mailto and tel links use the original url in an ACTION_VIEW intent without
                // animation. This also requires the network check to pass.
                if (networkUtils.isNetworkAvailable(getApplicationContext())) {
                    val intent: Intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivity(intent)
                } else {
                    runOnUiThread(object : Runnable {
                        override fun run() {
                            networkUtils.showSnackbarNoNetwork(this@TorleRioActivity)
                        }
                    })
                }
                return
            }
        }
        // Only the fragment-producing branches reach this line. For a target type none of them
        // handles, newFragment is still null.
        launchFragmentNavigation(targetId, isUpdate, newFragment, title)
    }


    /**
     * Tags fragments by kind. Every preview list shares "ArticlePreviewFragment", and any other
     * fragment gets title plus id, for example "News" and 42 give "News42". The tag looks up an
     * existing fragment (backStackFragment) and compares it with the current one, so the method
     * can reuse, skip or add.
     */
    fun launchFragmentNavigation(
        targetId: Long,
        isUpdate: Boolean,
        newFragment: TorleRioFragment?,
        title: String
    ) {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        invalidateOptionsMenu()
        val newFragmentTag: String = if (newFragment is ArticlePreviewFragment) {
            "ArticlePreviewFragment"
        } else {
            title + targetId
        }
        val backStackFragment =
            getSupportFragmentManager().findFragmentByTag(newFragmentTag) as TorleRioFragment?
        val currentFragment: TorleRioFragment? = if (currentFragmentTag != null && !isUpdate) {
            getSupportFragmentManager().findFragmentByTag(currentFragmentTag) as TorleRioFragment?
        } else {
            null
        }

        // An update, as used by recreateFast, replaces the content with the new fragment without
        // adding a back-stack entry. newFragment must not be null here.
        if (isUpdate) {
            if (backStackFragment != null) backStackFragment.onResumeFragment()
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, newFragment!!).commit()
            currentFragmentTag = newFragmentTag
        } else {
            val isArticlePreviewFragment: Boolean = newFragment is ArticlePreviewFragment
            // Navigation is skipped when the target is already the current fragment. Preview lists
            // are the exception: they all share one tag, so a different list still has to load.
            if (currentFragment == null || currentFragment != backStackFragment || isArticlePreviewFragment) {
                val isCurrentArticlePreviewFragment: Boolean =
                    currentFragment is ArticlePreviewFragment
                if (isCurrentArticlePreviewFragment) {
                    //If we want to navigate in previousArticlePreviewFragmentNavigation to the next post, we don't need to store already the current fragment
                    //We don't have to navigate to the same article
                    if (isArticlePreviewFragment && targetId == ArticlePreviewFragment.previousArticlePreviewFragmentNavigation
                            .targetId
                    ) {
                        mDrawerLayout.closeDrawers()
                        return
                    }
                    (currentFragment as ArticlePreviewFragment).onPauseFragment()
                }

                if (backStackFragment == null && newFragment != null) {   //On n'a pas trouvé le fragment dans la pile
                    if (isCurrentArticlePreviewFragment) {
                        if (isArticlePreviewFragment) {
                            (currentFragment as ArticlePreviewFragment).addPreviousFragmentToNavigation()
                        } else {
                            (currentFragment as ArticlePreviewFragment).addCurrentFragmentToNavigation()
                        }
                    }
                    if (isFirstFragment) {
                        isFirstFragment = false
                        getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, newFragment, newFragmentTag).commit()
                    } else {
                        getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, newFragment, newFragmentTag)
                            .addToBackStack(newFragmentTag).commit()
                    }
                } else {
                    // A reused preview fragment gets the lastIndex of the matching saved record,
                    // found through the record's equality, or 0 when none matches. Nothing is
                    // restored when no records are saved.
                    if (isCurrentArticlePreviewFragment) {
                        if (isArticlePreviewFragment) {
                            (currentFragment as ArticlePreviewFragment).addPreviousFragmentToNavigation()
                            if (articlePreviewFragmentNavigations.size > 0) {
                                val articlePreviewFragmentNavigation : ArticlePreviewFragmentNavigation = ArticlePreviewFragmentNavigation(
                                    (newFragment as ArticlePreviewFragment).term, targetId,
                                    newFragment.currentFragmentTargetType, newFragment.currentFragmentPostFromMenu, title
                                )
                                if (articlePreviewFragmentNavigations.contains(articlePreviewFragmentNavigation)) {
                                    ArticlePreviewFragment.instance.lastIndex =
                                        articlePreviewFragmentNavigations[articlePreviewFragmentNavigations.indexOf(
                                            articlePreviewFragmentNavigation
                                        )].lastIndex
                                } else {
                                    ArticlePreviewFragment.instance.lastIndex = 0
                                }
                            }
                        } else {
                            (currentFragment as ArticlePreviewFragment).addCurrentFragmentToNavigation()
                        }
                    }
                    // The reused fragment takes the postFromMenu flag of the new request, so the
                    // options menu matches how it was reached. The newly built fragment is not
                    // used in this path.
                    if (backStackFragment != null) {
                        if ((newFragment != null)) backStackFragment.currentFragmentPostFromMenu = newFragment.currentFragmentPostFromMenu
                        backStackFragment.onResumeFragment()
                    }
                    if (isFirstFragment) {
                        isFirstFragment = false

                        getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, backStackFragment!!).commit()
                    } else {
                        // The back-stack entry is named with the tag, which onBackPressed reads to
                        // find the fragments again.
                        getSupportFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, backStackFragment!!).addToBackStack(newFragmentTag)
                            .commit()
                    }
                }
                // The tag changes only when a transaction was actually committed in this branch.
                currentFragmentTag = newFragmentTag
            }
        }
        mDrawerLayout.closeDrawers()
    }


    /**
     * Opens a post by id, ignoring null or non-positive ids. A post counts as empty when its
     * content is missing or blank and it also has no galleries. Example: a post with galleries but
     * blank content is not empty.
     */
    fun goToPost(wpId: Long?) {
        if (wpId != null && wpId > 0) {
            val post: Post? = dinoDatabaseUtils!!.getPostByWpId(wpId)
            var isEmptyPost: Boolean = (post == null || post.content == null || post.content == "")
            if ((post == null || post.getGalleries(applicationContext) == null ||
                        post.getGalleries(applicationContext).isEmpty()) && isEmptyPost
            ) {
                isEmptyPost = true
            } else {
                isEmptyPost = false
            }
            if (post != null && isEmptyPost) {
                // For an empty post whose website URL resolves to a different stored post, this id
                // is marked read right away.
                if (dinoDatabaseUtils!!.getPostByUrl(post.websiteUrl)!!.wpId != wpId) {
                    dinoDatabaseUtils!!.markPostAsRead(wpId, applicationContext)
                }
            }
            if (post != null) {
                // An unread post is marked read and the drawer entries are reloaded from the
                // database.
                if (!post.isRead) {
                    dinoDatabaseUtils!!.markPostAsRead(post.wpId, applicationContext)
                    invalidateMenu()
                }
            }
            if (post != null) {
                // Opened with postFromMenu false, so onCreateOptionsMenu shows the share menu for
                // it rather than the main menu.
                configureFragmentNavigation(
                    MenuTargetTypeEnum.POST,
                    post.wpId, null, false, false, post.title
                )
            }
        }
    }

    /**
     * Restores the toolbar and hides the waiting view that refresh set up. If colours changed, it
     * restarts AppInfos.mainClass, since colours are applied in many places. Otherwise it reloads
     * the menu and redraws the current fragment through the update path. Without a current
     * fragment it restarts as well.
     */
    fun recreateFast() {
        this.setAllApplicationColors()
        (getSupportActionBar())!!.setDisplayHomeAsUpEnabled(true)
        (getSupportActionBar())!!.setHomeButtonEnabled(true)
        findViewById<View>(R.id.waiting).setVisibility(View.GONE)
        if (Configuration.getInstance(applicationContext)!!.colorHasChange) {
            Configuration.getInstance(applicationContext)!!.colorHasChange = false
            finish()
            startActivity(Intent(getApplicationContext(), AppInfos.mainClass))
        } else {
            invalidateMenu()
            val myFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag) as TorleRioFragment?
            if (myFragment == null) {
                finish()
                startActivity(Intent(getApplicationContext(), AppInfos.mainClass))
            } else {
                configureFragmentNavigation(
                    myFragment.currentFragmentTargetType!!,
                    myFragment.currentFragmentTargetId,
                    myFragment.currentFragmentURL,
                    myFragment.currentFragmentPostFromMenu, true,
                    myFragment.currentFragmentTitle!!
                )
            }
        }
    }

    /**
     * Rebuilds the root entries on every call. The adapter must already exist, because it is set
     * in onCreate.
     */
    fun invalidateMenu() {
        menuElements = MenuConstructorUtils.getMenuRootElements(getApplicationContext()).get("MenuElements") as ArrayList<MenuElement>
        navigationListAdapter!!.updateData(menuElements)
    }

    /**
     * Shows the waiting view and disables the home button while SyncUtils syncs with this
     * activity. During that time onOptionsItemSelected and onBackPressed ignore input because
     * isRefreshing is true. Offline, the UI is restored at once and a snackbar is shown.
     */
    fun refresh() {
        this.runOnUiThread(object : Runnable {
            override fun run() {
                findViewById<View>(R.id.waiting).setVisibility(View.VISIBLE)
            }
        })
        (getSupportActionBar())!!.setDisplayHomeAsUpEnabled(false)
        (getSupportActionBar())!!.setHomeButtonEnabled(false)
        if (networkUtils.isNetworkAvailable(getApplicationContext())) {
            SyncUtils.getInstance().launchSync(getApplicationContext(), this)
        } else {
            findViewById<View>(R.id.waiting).setVisibility(View.GONE)
            (getSupportActionBar())!!.setDisplayHomeAsUpEnabled(true)
            (getSupportActionBar())!!.setHomeButtonEnabled(true)
            networkUtils.showSnackbarNoNetwork(this)
        }
    }

    /**
     * The menu depends on the current fragment. Content from the menu gets menu_main. PDFs and
     * articles opened elsewhere get a share item when sharing is enabled. A gallery not from the
     * menu and the topics screen get no menu. Any other fragment gets menu_main.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Log.d("DINOAPPSDK", "onCreateOptionsMenu")
        menu.clear()
        val currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag)
        if (currentFragment is PDFFragment) {
            if (currentFragment.currentFragmentPostFromMenu) {
                getMenuInflater().inflate(R.menu.menu_main, menu)
            } else {
                if (DinoOptions.isSocialShareEnabled()) {
                    getMenuInflater().inflate(R.menu.menu_share, menu)
                    menu.findItem(R.id.action_share).setIcon(R.drawable.ic_share_white)
                }
            }
        } else if (currentFragment is GalleryFragment) {
            if (currentFragment.currentFragmentPostFromMenu) {
                getMenuInflater().inflate(R.menu.menu_main, menu)
            }
        } else if (currentFragment is ArticleFragment) {
            if (currentFragment.currentFragmentPostFromMenu) {
                getMenuInflater().inflate(R.menu.menu_main, menu)
            } else {
                if (DinoOptions.isSocialShareEnabled()) {
                    getMenuInflater().inflate(R.menu.menu_share, menu)
                    val item = menu.findItem(R.id.action_share)
                    // The share icon is black on an article flagged as isArticleALaUne and white
                    // otherwise.
                    if (currentFragment.isArticleALaUne) {
                        item.setIcon(R.drawable.ic_share_black)
                    } else {
                        item.setIcon(R.drawable.ic_share_white)
                    }
                }
            }
        } else if (currentFragment is TopicsFragment) {
            menu.clear()
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu)
        }
        // The topics item is made visible only when topics are enabled and an FCM token is stored;
        // otherwise it keeps the visibility it was inflated with.
        val registrationId = sharedPrefs.getString("FCM_TOKEN", "")
        if (menu.findItem(R.id.action_topics) != null) {
            val item = menu.findItem(R.id.action_topics)
            if (Configuration.getInstance(applicationContext)!!.topicsEnabled &&
                registrationId != ""
            ) {
                item.setVisible(true)
            }
        }
        // The mark-all-read item is hidden when read status is disabled.
        if (menu.findItem(R.id.action_all_read) != null && Configuration.getInstance(
                applicationContext
            )!!.readStatusMode === ReadStatusMode.DISABLED
        ) {
            menu.findItem(R.id.action_all_read).setVisible(false)
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * While a sync runs, every item is consumed without action. Home acts as back on detail
     * screens (article, topics, PDF, gallery) and opens the drawer everywhere else.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.d("DINOAPPSDK", "onOptionsItemSelected")
        if (SyncUtils.getInstance().isRefreshing) return true
        val myFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag)
        val id = item.getItemId()
        if (id == android.R.id.home) {
            if (myFragment is ArticleFragment || myFragment is TopicsFragment || myFragment is PDFFragment || myFragment is GalleryFragment) {
                onBackPressed()
            } else {
                mDrawerLayout.openDrawer(Gravity.START)
            }
            return true
        } else if (id == R.id.action_refresh) {
            refresh()
            return true
        } else if (id == R.id.action_topics) {
            // The topics screen is launched with id -2 and title "Topics", so its tag is
            // "Topics-2".
            launchFragmentNavigation(
                -2,
                false,
                TopicsFragment.createFragment(dinoDatabaseUtils, -2, false),
                "Topics"
            )
            return true
        } else if (id == R.id.action_all_read) {
            // After marking everything read and reloading the menu, the current fragment is
            // resumed so it redraws. This relies on a current fragment existing.
            DinoDatabaseUtils.getInstance(applicationContext).markAllPostAsRead(applicationContext)
            invalidateMenu()
            val currentFragment =
                getSupportFragmentManager().findFragmentByTag(currentFragmentTag) as TorleRioFragment?
            currentFragment!!.onResumeFragment()
            return true
        } else if (id == R.id.action_share) {
            // Returning false leaves the share item to the PDF fragment's own menu handling.
            if (myFragment is PDFFragment) {
                return false
            }
            if (myFragment is ArticleFragment) {
                // Articles share their website URL.
                AndroidUtils.share(this, myFragment.post.websiteUrl)
            }
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reads AppInfos.actionId as a post wpId. A value that is not a number throws, and the
     * exception is caught and printed. A post opens as an article not from the menu, and a page
     * goes through navigationFromMenu. The notification count, stored notifications, flags and
     * intent extras are then cleared, so the same push is not opened again on the next onResume.
     */
    private fun onNewNotification() {
        if (AppInfos.actionId != null && AppInfos.actionId != "") {
            try {
                val id = java.lang.Long.parseLong(AppInfos.actionId)
                val post = dinoDatabaseUtils!!.getPostByWpId(id)
                if (post != null) {
                    if (post.type === MenuTargetTypeEnum.POST) {
                        configureFragmentNavigation(
                            MenuTargetTypeEnum.POST,
                            post.wpId, null, false, false, post.title
                        )
                    } else if (post.type === MenuTargetTypeEnum.PAGE) {
                        navigationFromMenu(MenuTargetTypeEnum.PAGE, post.wpId, post.title)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val editor: SharedPreferences.Editor = sharedPrefs.edit()
        editor.putInt("TORLERIO_COUNT_NOTIF", 0)
        editor.putStringSet("TORLERIO_OLD_NOTIFS", null)
        editor.apply()
        AppInfos.isPushNotification = false
        AppInfos.actionId = ""
        getIntent().removeExtra("notification")
        getIntent().removeExtra("actionId")
    }

    /**
     * An open drawer is closed first. During a sync back does nothing. At the root it asks for a
     * second press within 2 seconds before finishing. Otherwise it hides the top fragment, shows
     * the one below, restores preview state, and lets super pop the transaction.
     */
    override fun onBackPressed() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START)
        } else {
            if (SyncUtils.getInstance().isRefreshing) {
                return
            }
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                if (doubleBackToExitPressedOnce) {
                    finish()
                    return
                }
                doubleBackToExitPressedOnce = true
                Toast.makeText(getApplicationContext(), R.string.click_again_to_exit, Toast.LENGTH_SHORT)
                    .show()
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        doubleBackToExitPressedOnce = false
                    }
                }, 2000)
            } else {
                // Example with three entries: entry 2 is hidden and entry 1 is shown. Entry names
                // are the tags given to addToBackStack.
                val currentFragmentStack = getSupportFragmentManager().getBackStackEntryAt(
                    getSupportFragmentManager().getBackStackEntryCount() - 1
                )
                currentFragmentTag = currentFragmentStack.getName()
                val currentFragment =
                    getSupportFragmentManager().findFragmentByTag(currentFragmentTag) as TorleRioFragment?
                getSupportFragmentManager().beginTransaction().hide(currentFragment!!).commit()

                val previousFragmentStack = getSupportFragmentManager().getBackStackEntryAt(
                    getSupportFragmentManager().getBackStackEntryCount() - 2
                )
                currentFragmentTag = previousFragmentStack.getName()
                val previousFragment =
                    getSupportFragmentManager().findFragmentByTag(currentFragmentTag) as TorleRioFragment?


                if (previousFragment != null) {
                    if (previousFragment is ArticlePreviewFragment) {
                        // Going back to a preview list pops the last saved navigation record and
                        // puts its lastIndex back on ArticlePreviewFragment.instance.
                        val i: Int = articlePreviewFragmentNavigations.size - 1
                        if (i >= 0) {
                            val previousArticlePreviewFragmentNavigation: ArticlePreviewFragmentNavigation =
                                articlePreviewFragmentNavigations[i]
                            articlePreviewFragmentNavigations.removeAt(i)
                            ArticlePreviewFragment.createFragment(
                                previousArticlePreviewFragmentNavigation.term, dinoDatabaseUtils,
                                previousArticlePreviewFragmentNavigation.targetId,
                                previousArticlePreviewFragmentNavigation.postFromMenu,
                                previousArticlePreviewFragmentNavigation.title
                            )
                            ArticlePreviewFragment.instance.lastIndex =
                                previousArticlePreviewFragmentNavigation.lastIndex
                        }
                    }
                    getSupportFragmentManager().beginTransaction().show(previousFragment)
                        .commit()
                    previousFragment.onResumeFragment()
                }
                // currentFragmentTag already names the entry below, so the rebuilt options menu
                // matches the screen that super.onBackPressed will leave showing.
                invalidateOptionsMenu()
                super.onBackPressed()
            }
        }
    }

    /**
     * Needs the network and asks for confirmation. Confirming disconnects the user. In FULL
     * authentication mode it then opens the login screen with CLEAR_TOP and finishes this
     * activity. The next-activity class is resolved from the package name; if that lookup fails,
     * the extra is left out and login still starts. In other modes the activity stays open.
     */
    fun logout() {
        if (networkUtils.isNetworkAvailable(getApplicationContext())) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.deconnexion))
            builder.setMessage(getString(R.string.deconnexion_message))
                .setPositiveButton(
                    getString(R.string.deconnexion),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            AppInfos.torleRioUser!!.disconnect(getApplicationContext())
                            if (DinoOptions.getAuthenticationMode() === AuthenticationMode.FULL) {
                                val intent = Intent(
                                    getApplicationContext(),
                                    TorleRioLoginActivity::class.java
                                )

                                try {
                                    intent.putExtra(
                                        "nextActivityClass",
                                        Class.forName(AppInfos.packageName + ".activities.SplashScreenActivity")
                                    )
                                } catch (e: ClassNotFoundException) {
                                    e.printStackTrace()
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                startActivity(intent)
                                finish()
                            }
                        }
                    })
                .setNegativeButton(
                    getString(R.string.annuler),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // User cancelled the dialog
                        }
                    })
            builder.setIcon(R.drawable.ic_logout)

            // Create the AlertDialog object and show it
            builder.create().show()
        } else {
            networkUtils.showSnackbarNoNetwork(this)
        }
    }

    /**
     * When the welcome screen returns OK, the topics screen is opened with the same id and title
     * as the options item.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == WELCOME_REQUEST && resultCode == RESULT_OK) {
            launchFragmentNavigation(-2, false,
                TopicsFragment.createFragment(dinoDatabaseUtils, -2, false),
                "Topics")
        }
    }

    companion object {
        /**
         * Request code that links the welcome screen started in onCreate to onActivityResult.
         */
        private val WELCOME_REQUEST: Int = 5
    }
}
