/*
 * Displays a contact page built from a Post: HTML contact text, an OpenStreetMap view centred on
 * the post's coordinates with one marker, and floating buttons for directions, phone and email.
 * createFragment fills the page and target fields. onCreateView needs page already set; it builds
 * the map and buttons, then calls onResumeFragment to apply the text, colours and toolbar. Each
 * button is shown only when its contact fields are non-null and non-empty, and its click handler
 * reads those page fields when clicked.
 */
package com.dradedor.dinoappsdk.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;

public class ContactPageFragment extends TorleRioFragment {

    private View rootview;

    public Post page ;

    /**
     * The fields are set on whatever DinoCustomUtils returns. page must be non-null before the
     * view is created, since onCreateView and onResumeFragment read it without a check.
     */
    public static TorleRioFragment createFragment(Post page, long targetId, boolean postFromMenu, String title) {
        ContactPageFragment pageFragment = DinoCustomUtils.getContactPageFragment();
        pageFragment.page = page ;
        pageFragment.currentFragmentTargetType = MenuTargetTypeEnum.PAGE ;
        pageFragment.currentFragmentTargetId = targetId ;
        pageFragment.currentFragmentPostFromMenu = postFromMenu ;
        pageFragment.currentFragmentTitle = title ;
        return pageFragment ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState) ;

            rootview = inflater.inflate(R.layout.fragment_wp_page_contact, container, false);

            rootview.findViewById(R.id.contact_background).setBackgroundColor(Configuration.getInstance(getContext()).getBackgroundColor());

            torleRioActivity = (TorleRioActivity) getActivity() ;

        MapView map = rootview.findViewById(R.id.map);
        // Récupére le DisplayMetrics afin de pouvoir calculer la densité de pixels et d'avoir une image nette après cette insertion.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //Calcul de la densité
        int densite = (int)(256. * dm.density/1.5);
        //Créé une nouvelle source
        XYTileSource MAPNIK = new XYTileSource("OSM", 1, 19, densite, ".png", new String[] { "http://a.tile.openstreetmap.org/" });
        // The tile size given to this source is 256 scaled by screen density over 1.5 and
        // truncated: density 3.0 gives 256*3/1.5 = 512, and density 1.5 keeps 256. The source
        // spans zoom levels 1 to 19, matching the max zoom set next.
        map.setTileSource(MAPNIK);
        map.setMaxZoomLevel(19.);
        map.setMultiTouchControls(true);
        // ** ajouter la ligne suivante avant d'avoir ajouter des éléments à la MAP **
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("http://a.tile.openstreetmap.org/");

        IMapController mapController = map.getController();
        mapController.setZoom(15.);

            // Double.valueOf throws on a null, empty or non-numeric coordinate. The catch then
            // shows a toast and logs the raw values, and the map is left uncentred and without a
            // marker while the buttons below are still built.
            try {

            GeoPoint pointZoom = new GeoPoint(Double.valueOf(page.contactLatitude),
                            Double.valueOf(page.contactLongitude));
            mapController.setCenter(pointZoom);

            //Préparation de la définition de notre marqueur. Il ne s'agit ici  que de la définition de l’objet.
            OverlayItem item = new OverlayItem("", "", pointZoom);

            Drawable marker = null;
                try {
            // getIdentifier returns 0 when the host app has no drawable named contact_marker, and
            // loading resource 0 throws. The catch then switches to the SDK's own marker, and only
            // that fallback is tinted with the secondary colour.
            marker = ContextCompat.getDrawable(torleRioActivity.getApplicationContext(), torleRioActivity.getResources().getIdentifier("contact_marker", "drawable", AppInfos.packageName));
        } catch (Exception e) {
            marker = ContextCompat.getDrawable(this.getContext(), R.drawable.dino_app_marker);
            marker.setColorFilter(Configuration.getInstance(getContext()).getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
        }
        item.setMarker(marker);

                    //Liste des curseurs à afficher
                    ArrayList<OverlayItem> details = new ArrayList<OverlayItem>();
                    details.add(item);

                    //Définition de l’écouteur
                    ItemizedOverlayWithFocus<OverlayItem> itemizedIconOverlay = new ItemizedOverlayWithFocus<OverlayItem>(details, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        // Returning false leaves long presses unhandled, so they pass on to the
                        // map.
                        @Override
                        public boolean onItemLongPress(int pIndex, OverlayItem pItem) {
                            return false;
                        }

                        // Single taps on the marker are reported as handled.
                        @Override
                        public boolean onItemSingleTapUp(int pIndex, OverlayItem pItem) {
                            return true;
                        }
                    }, this.getContext());
                    //Enfin ajout définitif à la MAP osmdroid
                    map.getOverlays().add(itemizedIconOverlay);

                    // Forces a redraw so the newly added overlay appears.
                    map.invalidate();
                } catch (Exception ex) {
                    Toast.makeText(getContext(), "Erreur d'affichage de la map", Toast.LENGTH_SHORT).show();
                    Log.v("DINO-APP", "Latitude : " + page.contactLatitude + " - Longitude : " + page.contactLongitude);
                }

                FloatingActionButton fabItineraire = rootview.findViewById(R.id.itineraire);
                ColorStateList colors = ColorStateList.valueOf(Configuration.getInstance(getContext()).getSecondaryColor());
                fabItineraire.setBackgroundTintList(colors);
        // Directions need both coordinates, so the button is hidden if either one is null or
        // empty. A click opens a maps URL with daddr set to latitude,longitude, for example
        // daddr=48.85,2.35.
        if (page.contactLongitude!=null && page.contactLatitude!=null && !page.contactLatitude.equals("") && !page.contactLongitude.equals("")) {
            fabItineraire.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String adress = "http://maps.google.com/maps?daddr=" + page.contactLatitude + "," + page.contactLongitude;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adress));
                    startActivity(intent);
                }
            });
        } else {
            fabItineraire.setVisibility(View.GONE);
        }

                FloatingActionButton fabTelephone = rootview.findViewById(R.id.telephone);
                ColorStateList colorsTelephone = ColorStateList.valueOf(Configuration.getInstance(getContext()).getSecondaryColor());
                fabTelephone.setBackgroundTintList(colorsTelephone);
        if (page.contactTelephone!=null && !page.contactTelephone.equals("")) {
                    fabTelephone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_DIAL);
                            // Uri.encode escapes characters such as spaces or + so the number
                            // stays one tel: URI. ACTION_DIAL only opens the dialer with the
                            // number filled in and places no call.
                            intent.setData(Uri.parse("tel:" + Uri.encode(page.contactTelephone)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
        } else {
            fabTelephone.setVisibility(View.GONE);
        }

                FloatingActionButton fabEmail = rootview.findViewById(R.id.email);
                ColorStateList colorsEmail = ColorStateList.valueOf(Configuration.getInstance(getContext()).getSecondaryColor());
                fabEmail.setBackgroundTintList(colorsEmail);
        if (page.contactEmail!=null && !page.contactEmail.equals("")) {
                    fabEmail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent email = new Intent(Intent.ACTION_SEND);
                            // The message/rfc822 type limits the chooser to apps that handle email
                            // messages. If no app can take the intent, the catch shows a toast
                            // instead of letting the exception escape.
                            email.setType("message/rfc822");
                            email.putExtra(Intent.EXTRA_EMAIL, new String[]{page.contactEmail});
                            email.putExtra(Intent.EXTRA_SUBJECT, "Contact " + getString(R.string.app_name));

                            try {
                                startActivity(Intent.createChooser(email, "Envoyer email..."));
        } catch (ActivityNotFoundException ex) {
                                Toast toast = Toast.makeText(getContext(), "Aucun client email installé.", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    });
        } else {
            fabEmail.setVisibility(View.GONE);
        }

        // Lets this fragment add items to the options menu and keeps the same instance across
        // configuration changes.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        // Runs last, since it reads rootview and torleRioActivity, which are set above.
        onResumeFragment();

            return rootview;
    }

    @Override
    public void onResumeFragment() {
        // Colours a different view from the contact_background coloured in onCreateView, and is
        // reapplied on every resume.
        rootview.findViewById(R.id.wp_page_contact_layout).setBackgroundColor(Configuration.getInstance(getContext()).getBackgroundColor());

        TextView contactText = rootview.findViewById(R.id.contact_texte);
        // contactTexte is parsed as HTML, so its tags are rendered rather than shown as text.
        contactText.setText(Html.fromHtml(page.contactTexte));

        Toolbar toolbar = rootview.findViewById(R.id.toolbar_page_contact);
        toolbar.setTitleTextColor(Configuration.getInstance(getContext()).getTextMenuColor());
        Drawable overflowIcon = ContextCompat.getDrawable(this.getContext(), R.drawable.ic_more_vert_white);
        overflowIcon.setColorFilter(Configuration.getInstance(getContext()).getTextMenuColor(), PorterDuff.Mode.SRC_ATOP);
        toolbar.setOverflowIcon(overflowIcon);
        toolbar.setTitle(Html.fromHtml(currentFragmentTitle));
        torleRioActivity.setSupportActionBar(toolbar);
        ActionBar ab = torleRioActivity.getSupportActionBar();
        menuIcon = ContextCompat.getDrawable(this.getContext(), R.drawable.ic_menu);
        menuIcon.setColorFilter(Configuration.getInstance(getContext()).getTextMenuColor(), PorterDuff.Mode.SRC_ATOP);
        // The tinted menu icon replaces the default up arrow as the home button.
        ab.setHomeAsUpIndicator(menuIcon);
        ab.setDisplayHomeAsUpEnabled(true);
        // Unlike the other colours, mainColor is read as a string and parsed here;
        // Color.parseColor throws IllegalArgumentException if it is not a valid colour string such
        // as #RRGGBB.
        ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor(Configuration.getInstance(getActivity()).mainColor)));

        torleRioActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        torleRioActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);

        super.onResumeFragment();
    }

    @Override
    public void onPauseFragment() {

    }

    /**
     * Returns the title set by createFragment, which is also shown in the toolbar.
     */
    public String getTitle() {
        return currentFragmentTitle ;
    }
}
