package com.dradedor.dinoappsdk.custom

import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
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
import com.dradedor.dinoappsdk.activities.TorleRioActivity
import com.dradedor.dinoappsdk.domains.Configuration
import com.dradedor.dinoappsdk.fragments.ArticleFragment
import com.dradedor.dinoappsdk.utils.AndroidUtils
import com.dradedor.dinoappsdk.utils.DinoOptions
import com.dradedor.dinoappsdk.utils.SyncUtils

/**
 * Fragment permettant l'affichage d'un article
 */
abstract class CustomArticleFragment : ArticleFragment() {
    /*-------------------------------------------------------------------------------------------*
     * 							    Paramètres
     *-------------------------------------------------------------------------------------------*/
    /*--------------------------------------------------------------*
     * 							Protected
     *--------------------------------------------------------------*/
    //-------------------------- Affichage --------------------------//
    /**
     * Retourne l'id de la vue principale du layout
     *
     * @return L'id de la vue principale du layout
     */
    protected abstract val mainLayoutID: Int

    /**
     * Retourne l'id de la vue qui contiendra le contenu du partage
     *
     * @return L'id de la vue qui contiendra le contenu du partage
     */
    protected abstract val shareLayoutID: Int

    /**
     * Retourne l'id du toolbar de l'article
     * @return L'id du toolbar de l'article
     */
    protected abstract val toolBarID: Int

    /**
     * Retourne l'id du fragment
     *
     * @return L'id du fragment
     */
    protected abstract override fun getFragmentID(): Int

    /*-------------------------------------------------------------------------------------------*
     * 							    Opérations
     *-------------------------------------------------------------------------------------------*/
    /*--------------------------------------------------------------*
     * 							Protected
     *--------------------------------------------------------------*/
    //-------------------------- Cycle de vie --------------------------//
    /**
     * Fonction d'initialisation du fragment
     *
     * @param inflater           Constructeur de vues
     * @param container          Conteneur de la vue
     * @param savedInstanceState Informations de la précédente instance
     * @return La vue créé
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        //Mise à jour de la couleur secondaire
        val drawableSquareShare = ContextCompat.getDrawable(requireContext(), R.drawable.shape_secondary_color) as GradientDrawable?
        drawableSquareShare!!.setColor(Configuration.getInstance(requireContext()).getSecondaryColor())
        // These shapes are never kept or mutated. setColor reaches the app through the state they
        // share with other drawables loaded from the same resource, which is why the local values
        // can be dropped.
        val drawableMaterialButton = ContextCompat.getDrawable(requireContext(), R.drawable.shape_material_button_color) as GradientDrawable?
        drawableMaterialButton!!.setColor(Configuration.getInstance(requireContext()).getSecondaryColor())
        val drawablePdfButton = ContextCompat.getDrawable(requireContext(), R.drawable.shape_pdf_button_color) as GradientDrawable?
        drawablePdfButton!!.setColor(Configuration.getInstance(requireContext()).getSecondaryColor())

        //Récupération de l'activité
        torleRioActivity = activity as TorleRioActivity?

        //Récupération de la vue
        rootView = inflater.inflate(getFragmentID(), container, false)

        //Mise à jour de la couleur de fond
        rootView.findViewById<View>(mainLayoutID).setBackgroundColor(Configuration.getInstance(context).getBackgroundColor())
        // Keeps this fragment instance across configuration changes, so fields such as
        // currentFragmentTitle and the post stay set.
        retainInstance = true
        // This call must follow the assignments of torleRioActivity and rootView above, because
        // onResumeFragment dereferences both.
        this.onResumeFragment() // first time resume

        //Retourne la vue
        return rootView
    }

    /**
     * Resume l'article
     */
    override fun onResumeFragment() {
        // setar tema, titulo e botão
        val toolbar: Toolbar = rootView.findViewById(toolBarID)
        val porterDuffModeATOP = PorterDuff.Mode.SRC_ATOP
        // When opened from the menu, the home button shows the drawer icon; otherwise it shows a
        // back arrow. onOptionsItemSelected handles android.R.id.home on the same flag.
        if (currentFragmentPostFromMenu) {
            menuIcon = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_menu)
            menuIconBlack = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_menu_black)
        } else {
            menuIcon = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_arrow_back_white)
            menuIconBlack = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_arrow_back_black)
        }
        //Si un toolbar est présent, mise à jour de celui-ci
        if (toolbar != null) {
            //Construction du toolbar
            isArticleALaUne = false
            toolbar.setBackgroundColor(Configuration.getInstance(context).getMainColor())
            toolbar.title = Html.fromHtml(currentFragmentTitle)
            toolbar.setTitleTextColor(Configuration.getInstance(context).getTextMenuColor())
            toolbar.navigationIcon = menuIcon

            //Ajout du toolbar
            torleRioActivity!!.setSupportActionBar(toolbar)
            // supportActionBar is only non-null after setSupportActionBar, so the calls must stay
            // in this order.
            torleRioActivity!!.supportActionBar!!.setHomeAsUpIndicator(menuIcon)
            torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }


        //Mise à jour de la couleur de fond
        if (!isArticleALaUne) {
            // Runs while isArticleALaUne is false, which the toolbar block sets. The same flag
            // picks the black or white share icon in onCreateOptionsMenu.
            torleRioActivity!!.supportActionBar!!.setBackgroundDrawable(ColorDrawable(Configuration.getInstance(torleRioActivity).getMainColor()))
            menuIcon!!.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), porterDuffModeATOP)

        }
        //Mise à jour de la couleur de texte
        torleRioActivity!!.supportActionBar!!.setDisplayShowTitleEnabled(false)
        // Title display is switched off and then back on, in this order. It must end enabled, so
        // the second call cannot go.
        torleRioActivity!!.supportActionBar!!.setDisplayShowTitleEnabled(true)

        val moreVert = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_more_vert_white)
        moreVert!!.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), porterDuffModeATOP)
        // The overflow icon is tinted with textMenuColor so it matches the title and the
        // navigation icon.
        toolbar.overflowIcon = moreVert


        //Mise à jour de la couleur de fond
        val mainLayout = rootView.findViewById<View>(mainLayoutID)
        mainLayout.setBackgroundColor(Configuration.getInstance(context).getBackgroundColor())

        //Verrouillage du drawer
        if (!currentFragmentPostFromMenu) torleRioActivity!!.mDrawerLayout!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // The subclass hook runs after the toolbar is built, so it can rely on supportActionBar
        // being set.
        resumeFragment()
        // Tablets in landscape hide the home button. Elsewhere the indicator is set again after
        // resumeFragment, so a change made by the hook does not stay.
        if (AndroidUtils.isTablet(torleRioActivity) && AndroidUtils.isLandscape(torleRioActivity)) {
            torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        } else {
            torleRioActivity!!.supportActionBar!!.setHomeAsUpIndicator(menuIcon)
            torleRioActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Pause l'article
     */
    override fun onPauseFragment() {
        pauseFragment()
    }

    /**
     * Construit le menu
     *
     * @param menu     Menu à construire
     * @param inflater Constructeur du menu
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears items left by the activity or a previous fragment before inflating this
        // fragment's own.
        menu.clear()
        // Opened from the menu, the fragment gets the main menu. Otherwise it gets only the share
        // action, and only when social share is enabled, so the menu may stay empty.
        if (currentFragmentPostFromMenu) {
            inflater.inflate(R.menu.menu_main, menu)
        } else {
            // sinon, le bouton de partage si le partage est activé
            if (DinoOptions.isSocialShareEnabled()) {
                // ajouter le bouton de partage
                // mise à jour du bouton de partage si élément à la une
                inflater.inflate(R.menu.menu_share, menu)
                // shareMenuItem!! below relies on menu_share containing action_share.
                shareMenuItem = menu.findItem(R.id.action_share)
                if (isArticleALaUne) {
                    // set icone en noir
                    shareMenuItem!!.setIcon(R.drawable.ic_share_black)
                } else {
                    shareMenuItem!!.setIcon(R.drawable.ic_share_white)
                }
            }
        }
    }

    /**
     * Lance l'action souhaité lors du clic sur l'item du menu
     *
     * @param item Item sélectionné
     * @return Le résultat de l'action
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        //Récupération de l'instance de rafraichissement
        val instance: SyncUtils = SyncUtils.getInstance()

        //Si l'instance de rafraichissement est active, arrêt de la fonction
        if (instance.isRefreshing) {
            // Every item, home included, is consumed and ignored while a sync refresh runs.
            return true
        }
        val itemId = item.itemId
        if (currentFragmentPostFromMenu) {
            //si le fragment provient du menu, ouvre le menu
            if (itemId == android.R.id.home) {
                torleRioActivity!!.mDrawerLayout!!.openDrawer(Gravity.START)
                return true
            }
        } else {
            //sinon, retour à l'écran précédent
            if (itemId == android.R.id.home) {
                torleRioActivity!!.onBackPressed()
                return true
            }
            // Share is handled only outside the menu case, matching where menu_share is inflated.
            if (itemId == R.id.action_share) {
                // partage
                AndroidUtils.share(torleRioActivity, post.websiteUrl)
                return true
            }
        }
        // Items not matched above fall through to the base fragment.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Resume l'article
     */
    protected abstract fun resumeFragment()

    /**
     * Pause l'article
     */
    protected abstract fun pauseFragment()
}
