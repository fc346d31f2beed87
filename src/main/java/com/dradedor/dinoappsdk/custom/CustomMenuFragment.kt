package com.dradedor.dinoappsdk.custom

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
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
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum
import com.dradedor.dinoappsdk.fragments.TorleRioFragment
import com.dradedor.dinoappsdk.utils.DinoCustomUtils

/**
 * Fragment permettant l'affichage d'un menu (toolbar, menu déroulant et contenu)
 */
abstract class CustomMenuFragment : TorleRioFragment() {
    /*-------------------------------------------------------------------------------------------*
	 * 							        Paramètres
	 *-------------------------------------------------------------------------------------------*/
    /*-------------------------------------------------------------*
	 * 							Protégées
	 *-------------------------------------------------------------*/
    /**
     * Vue principale du menu
     */
    protected lateinit var rootView: View

    /*-------------------------------------------------------------------------------------------*
	 * 							    Opérations statiques
	 *-------------------------------------------------------------------------------------------*/
    companion object {
        /*-------------------------------------------------------------------------------------------*
		 * 							        Publiques
		 *-------------------------------------------------------------------------------------------*/
        /**
         * Permet de créer un fragment de menu (ou un de ses dérivés)
         *
         * @param targetId     ID de la cible du menu
         * @param postFromMenu Mode d'affichage du fragment. Si "true", affichera le fragment en l'absence de subMenu. Pour le cas inverse, se rabattre sur un article
         * @param title        Titre affiché du fragment
         */
        fun createFragment(targetId: Long, postFromMenu: Boolean, title: String?): TorleRioFragment {
            // Throws if DinoCustomUtils returns no fragment for targetId. The target type is
            // always SUBMENUS_ONLY, whatever postFromMenu says.
            val fragment = DinoCustomUtils.getMenuFragment(targetId)
            fragment!!.currentFragmentTargetType = MenuTargetTypeEnum.SUBMENUS_ONLY
            fragment.currentFragmentTargetId = targetId
            fragment.currentFragmentPostFromMenu = postFromMenu
            fragment.currentFragmentTitle = title
            return fragment
        }
    }

    /*-------------------------------------------------------------------------------------------*
	 * 							    Accesseur
	 *-------------------------------------------------------------------------------------------*/
    fun getTitle(): String {
        // Throws when no title was given, although createFragment accepts a null title.
        return currentFragmentTitle!!
    }
    /*-------------------------------------------------------------------------------------------*
	 * 							    Méthodes abstraites
	 *-------------------------------------------------------------------------------------------*/
    /*-------------------------------------------------------------*
	 * 							Protégées
	 *-------------------------------------------------------------*/
    //-------------------------- Cycle de vie --------------------------//
    /**
     * Construit la vue personnalisée (différent de onCreateView)
     */
    protected abstract fun customOnCreateView()

    //-------------------------- Affichage --------------------------//
    /**
     * Retourne l'ID de la vue principale du layout
     *
     * @return L'ID de la vue principale du layout
     */
    protected abstract val mainLayoutID: Int

    /**
     * Retourne l'ID du layout à inflater
     *
     * @return L'ID du layout
     */
    protected abstract val fragmentID: Int

    /**
     * Retourne l'ID du toolbar de l'article
     *
     * @return L'ID du toolbar de l'article
     */
    protected abstract val toolbarID: Int

    /**
     * Resume le menu
     */
    protected abstract fun resumeFragment()

    /**
     * Pause le menu
     */
    protected abstract fun pauseFragment()

    /*-------------------------------------------------------------------------------------------*
	 * 							    Opérations
	 *-------------------------------------------------------------------------------------------*/
    /*-------------------------------------------------------------*
	 * 							Publiques
	 *-------------------------------------------------------------*/
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        //Context du fragment
        val context: Context = getContext()!!

        //Mise à jour de la couleur secondaire
        val drawableSquareShare = ContextCompat.getDrawable(context, R.drawable.shape_secondary_color) as GradientDrawable?
        drawableSquareShare!!.setColor(Configuration.getInstance(getContext()).getSecondaryColor())

        //Mise à jour de la couleur secondaire
        val drawableMaterialButton = ContextCompat.getDrawable(getContext()!!, R.drawable.shape_material_button_color) as GradientDrawable?
        drawableMaterialButton!!.setColor(Configuration.getInstance(getContext()).getSecondaryColor())

        //Mise à jour de la couleur secondaire
        val drawablePdfButton = ContextCompat.getDrawable(requireContext(), R.drawable.shape_pdf_button_color) as GradientDrawable?
        drawablePdfButton!!.setColor(Configuration.getInstance(requireContext()).getSecondaryColor())


        //Récupération de l'activité
        torleRioActivity = activity as TorleRioActivity?

        //Récupération de la vue
        rootView = inflater.inflate(fragmentID, container, false)

        //Mise à jour de la couleur de fond
        rootView.findViewById<View>(mainLayoutID).setBackgroundColor(Configuration.getInstance(getContext()).getBackgroundColor())

        //Construction de la vue
        customOnCreateView()

        //Conservation de l'instance du fragment
        retainInstance = true
        // Runs after customOnCreateView, so views built by the subclass exist when resumeFragment
        // is called. It also needs rootView and torleRioActivity, which are set above.
        onResumeFragment() // first time resume

        //Retourne la vue
        return rootView
    }

    /**
     * Resume le toolbar et le menu
     */
    override fun onResumeFragment() {
        // setar tema, titulo e botão
        val toolbar: Toolbar = rootView!!.findViewById(toolbarID)

        //Couleur du texte du menu
        toolbar.setTitleTextColor(Configuration.getInstance(getContext()).getTextMenuColor())
        val porterDuffModeATOP = PorterDuff.Mode.SRC_ATOP

        //Mise à jour du titre
        toolbar.title = Html.fromHtml(currentFragmentTitle)

        //Ajout du toolbar
        torleRioActivity!!.setSupportActionBar(toolbar)
        // Read after setSupportActionBar, which makes it non-null for ab!! below.
        val ab = torleRioActivity!!.supportActionBar
        // This is always the drawer icon here, unlike the article fragment, which may show a back
        // arrow.
        menuIcon = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_menu)

        //Couleur de l'icône du menu
        menuIcon!!.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), porterDuffModeATOP)

        val moreVert = ContextCompat.getDrawable(torleRioActivity!!, R.drawable.ic_more_vert_white)
        // The overflow icon is tinted with textMenuColor to match the title and the menu icon.
        moreVert!!.setColorFilter(Configuration.getInstance(torleRioActivity).getTextMenuColor(), porterDuffModeATOP)
        toolbar.overflowIcon = moreVert
        ab!!.setHomeAsUpIndicator(menuIcon)
        ab.setDisplayHomeAsUpEnabled(true)

        //Mise à jour de la couleur de fond du toolbar
        ab.setBackgroundDrawable(ColorDrawable(Configuration.getInstance(torleRioActivity).getMainColor()))

        //Mise à jour des couleurs du texte
        ab.setDisplayShowTitleEnabled(false)
        // Title display is switched off and then on. It must end enabled, so the second call
        // cannot go.
        ab.setDisplayShowTitleEnabled(true)
        // The subclass hook runs after the toolbar and action bar are configured, and before the
        // base class resume.
        resumeFragment()
        super.onResumeFragment()
    }

    /**
     * Pause le menu
     */
    override fun onPauseFragment() {
        pauseFragment()
    }
}
