package com.dradedor.dinoappsdk.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.MenuElement;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter d'affichage des items dans l'activité drawer de navigation
 * Construit une vue hiérarchique des items
 * Possibilité de plier ou déplier les sous menu avec le bouton d'expansion
 */
public class NavigationListAdapter extends ArrayAdapter<MenuElement> {

    /**
     * Le contexte Activity qui contient l'adapter
     */
    private TorleRioActivity torleRioActivity;

    /**
     * Les items à afficher
     */
    private List<MenuElement> menuElements;

    /**
     * Transparence affectée au sous menu
     */
    private static final int TRANSPARENCY_SUBMENU = 22;

    /**
     * Padding gauche affecté à chaque item niveau sous menu
     */
    private static final int PADDING_LEFT_PER_SUBMENU = 65;

    /**
     * Inflater injecté depuis le contexte Activity
     */
    private LayoutInflater inflater;

    /**
     * Init de l'adapter
     * @param torleRioActivity  Le contexte Activity qui contient l'adapter
     * @param resource         Ressource du template item
     * @param menuElements     Les items à afficher
     */
    public NavigationListAdapter(TorleRioActivity torleRioActivity, int resource, List<MenuElement> menuElements) {
        // The same list backs ArrayAdapter and menuElements, so updateData changes both; it must
        // support clear and addAll.
        super(torleRioActivity, resource, menuElements);
        this.torleRioActivity = torleRioActivity;
        this.menuElements = menuElements;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GradientDrawable bgShape = (GradientDrawable)ContextCompat.getDrawable(getContext(),R.drawable.round_button_notif);
        bgShape.setColor(Configuration.getInstance(getContext()).getSecondaryColor());
        MenuElement menuElement = menuElements.get(position);
        // convertView is never reused: each call inflates a new row, so configureView starts from
        // the layout defaults. setLayoutinflater must be called before the first call, as inflater
        // is null until then.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.list_navmenu_item, null);
        configureView(menuElement, linearLayout);
        return linearLayout;
    }


    /**
     * Configuration de la vue accompagnant l'item au niveau de son parent
     * @param elem  L'item en question
     * @param ll    La vue accompagnant l'item
     */
    private void configureView(final MenuElement elem, final LinearLayout ll) {
        // Pressed rows show the secondary colour. The empty state set matches every state, so it
        // must come after the pressed entry, since the first matching entry wins.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Configuration.getInstance(getContext()).getSecondaryColor()));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        ll.findViewById(R.id.ll_menu).setBackground(stateListDrawable);
        // A positive value is used as a drawable resource id; zero or below hides the icon area.
        if (elem.getIcon() > 0) {
            ll.findViewById(R.id.lyt_menu_icon).setVisibility(View.VISIBLE);
            ((ImageView) ll.findViewById(R.id.img_menu_icon)).setImageDrawable(ContextCompat.getDrawable(getContext(), elem.getIcon()));
        } else {
            ll.findViewById(R.id.lyt_menu_icon).setVisibility(View.GONE);
        }
        TextView tvTitle = ll.findViewById(R.id.menu_title);
        tvTitle.setText(Html.fromHtml(elem.getDinoMenuItem().title));
        // Indents by nesting depth, e.g. an item with 2 parents gets 130 px of left padding.
        int leftPad = PADDING_LEFT_PER_SUBMENU * elem.getNbParent();
        tvTitle.setPadding(leftPad, 0, 0, 0);
        tvTitle.setTextColor(Configuration.getInstance(getContext()).getTextMenuColor());
        View.OnClickListener onSubMenuClick = null;
        // Only items with children get the expander, and its icon is tinted with the menu text
        // colour.
        if (!elem.getFistons().isEmpty()) {
            final ImageButton ibExpanderMe = ll.findViewById(R.id.expandme);
            ibExpanderMe.setVisibility(View.VISIBLE);
            final PorterDuff.Mode modeSrcAtop = PorterDuff.Mode.SRC_ATOP;
            final Drawable dExpand = ContextCompat.getDrawable(getContext(), R.drawable.ic_action_expand);
            dExpand.setColorFilter(Configuration.getInstance(getContext()).getTextMenuColor(), modeSrcAtop);
            ibExpanderMe.setImageDrawable(dExpand);

            onSubMenuClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout linearLayout = ll.findViewById(R.id.submenus);
                    // The container's visibility is the only expanded state kept. Collapsing hides
                    // the children, and expanding rebuilds them every time.
                    boolean isExpanded = linearLayout.getVisibility() == View.VISIBLE;
                    if (isExpanded) {
                        Drawable dExpand = ContextCompat.getDrawable(getContext(), R.drawable.ic_action_expand);
                        dExpand.setColorFilter(Configuration.getInstance(getContext()).getTextMenuColor(), modeSrcAtop);
                        ibExpanderMe.setImageDrawable(dExpand);
                        linearLayout.setVisibility(View.GONE);
                        return;
                    }

                    showSubmenus(linearLayout, elem);

                    Drawable dExpand = ContextCompat.getDrawable(getContext(), R.drawable.ic_action_collapse);
                    dExpand.setColorFilter(Configuration.getInstance(getContext()).getTextMenuColor(), modeSrcAtop);
                    ibExpanderMe.setImageDrawable(dExpand);

                }
            };
            ibExpanderMe.setOnClickListener(onSubMenuClick);
            if(elem.getTargetType()== MenuTargetTypeEnum.SUBMENUS_ONLY){
                ll.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
            }
        }
        TextView tvPastille = ll.findViewById(R.id.menu_nbread);
        int countPastille = elem.getNbPastille();
        // Caps the badge, so counts above 99 show as 99. A count of zero or less leaves the badge
        // as inflated.
        if (countPastille > 99) countPastille = 99;
        if (countPastille > 0) {
            tvPastille.setText(countPastille + "");
            tvPastille.setTextColor(Configuration.getInstance(getContext()).getTextMenuColor());
            tvPastille.setVisibility(View.VISIBLE);
        }
        // A SUBMENUS_ONLY item with children toggles its submenu from the whole row. Every other
        // item forwards the click to clickMenuElement.
        if (onSubMenuClick != null && elem.getTargetType() == MenuTargetTypeEnum.SUBMENUS_ONLY) {
            ll.setOnClickListener(onSubMenuClick);
        } else {
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    torleRioActivity.clickMenuElement(elem);
                }
            });
        }
    }

    /**
     * Affichage des sous menu liés à un item donné
     * @param linearLayout   Le conteneur servant à l'affichage des sous items
     * @param elem           Le parent direct des sous-items
     */
    private void showSubmenus(LinearLayout linearLayout, MenuElement elem) {
        linearLayout.setVisibility(View.VISIBLE);
        // Old children are removed first so repeated expansion does not append duplicates.
        linearLayout.removeAllViews();
        for (MenuElement child : elem.getFistons()) {
            LinearLayout llChild = (LinearLayout) inflater.inflate(R.layout.list_navmenu_item, null);
            String textMenuColor = Configuration.getInstance(getContext()).textMenuColor;
            // Inserts the two digits as the alpha byte: #RRGGBB becomes #22RRGGBB, alpha 0x22 (34
            // of 255). textMenuColor must be in #RRGGBB form, or parseColor rejects the result.
            String color = textMenuColor.replace("#", "#" + TRANSPARENCY_SUBMENU);
            llChild.setBackgroundColor(Color.parseColor(color));
            // Children are configured the same way, so deeper levels get their own expanders and
            // larger indentation.
            configureView(child, llChild);
            linearLayout.addView(llChild);
        }
    }

    /**
     * Injection du Layoutinflater depuis le contexte Activity
     * @param inflater
     */
    public void setLayoutinflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Mise à jour des items de l'adapter en cas de rafraichissement de l'activité hôte
     * @param menuElements
     */
    public void updateData(ArrayList<MenuElement> menuElements) {
        this.menuElements.clear();
        this.menuElements.addAll(menuElements);
        notifyDataSetChanged();
    }
}
