/*
 * Parses server XML into app state with DOM: the configuration, the menu, a single post, the post
 * list and the taxonomy. Each create method builds a fresh DocumentBuilder, parses the whole
 * stream and reads values through getTagValue, which turns a missing tag into an empty string. The
 * configuration, post-list and taxonomy methods return early when the root "version" attribute
 * equals a version stored in the database settings. Results go to DinoDatabaseUtils and to the
 * shared Configuration instance. The post-list method only works out which ids to delete, create
 * or update, and hands the fetching to DinoPostsUtils.
 */
package com.dradedor.dinoappsdk.xml;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.dradedor.dinoappsdk.domains.Configuration;
import com.dradedor.dinoappsdk.domains.DinoMenuItem;
import com.dradedor.dinoappsdk.domains.Gallery;
import com.dradedor.dinoappsdk.domains.GalleryImage;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.domains.Thumbnail;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.enums.ReadStatusMode;
import com.dradedor.dinoappsdk.enums.ThumbnailTypeEnum;
import com.dradedor.dinoappsdk.utils.AppInfos;
import com.dradedor.dinoappsdk.utils.BitmapUtils;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.dradedor.dinoappsdk.utils.DinoPostsUtils;
import com.dradedor.dinoappsdk.utils.WebServicesUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DinoXmlParser {

    /**
     * getElementsByTagName searches every descendant, not only direct children, so the first match
     * in document order wins even when it is nested deeper. Only the first child node's value is
     * returned, e.g. <x><title>Hi</title></x> with tag "title" gives "Hi". A missing element or an
     * empty element gives "".
     */
    public static String getTagValue(Element element, String tag) {
        String result = "";
        NodeList nl = element.getElementsByTagName(tag);
        if(nl != null && nl.item(0) != null && nl.item(0).getFirstChild() != null) {
            result = nl.item(0).getFirstChild().getNodeValue();
        }
        return result;
    }
    /**
     * Returns 0 instead of throwing for any unparsable text, including the "" that getTagValue
     * returns for a missing tag, e.g. "42" gives 42 and "" gives 0.
     */
    private Long getLong(String s){
        Long res = 0L;
        try{
            res = Long.parseLong(s);
        }catch(NumberFormatException nfe){

        }
        return res;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then decodes with the platform default
     * charset; the stream is not closed here.
     */
    public String readFully(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int length; (length = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, length);
        }
        return output.toString();
    }

    /**
     * The disconnect flag suppresses colour-change detection and forces the three images to be
     * downloaded again. Version bookkeeping works as in the other sync methods, and confVersion is
     * updated only after saveConfig.
     */
    public void createConfigFromInputStream(Context context, InputStream is, boolean disconnect)
            throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbFac.newDocumentBuilder();

        Document doc = docBuilder.parse(is);

        Element configElement = (Element) doc.getElementsByTagName("configuration").item(0);

        //if version not change : do nothing
        String newVersion = configElement.getAttribute("version");
        String oldVersion = DinoDatabaseUtils.getInstance(context).getSetting("confVersion").getValue();
        if(oldVersion.equals(newVersion))
            return;

        // The old config is removed before colours, assets, remote files, images and languages are
        // read, and any of these steps can throw.
        DinoDatabaseUtils.getInstance(context).deleteExistingConfig();

        Configuration conf = Configuration.getInstance(context);

        // This comparison must run before the assignments below, because conf still holds the
        // previous colours at this point. The flag is only ever set to true here, never cleared.
        if (!disconnect){
            if(!getTagValue(configElement, "appely_maincolor").equals(conf.mainColor)
                    || !getTagValue(configElement, "appely_textmenucolor").equals(conf.textMenuColor)){
                conf.colorHasChange = true;
            }
        }

        conf.mainColor = getTagValue(configElement, "appely_maincolor");
        conf.secondaryColor = getTagValue(configElement, "appely_secondarycolor");
        conf.textColor = getTagValue(configElement, "appely_textcolor");
        conf.splashColor = getTagValue(configElement, "splash_color");
        conf.backgroundColor = getTagValue(configElement, "appely_backgroundcolor");
        conf.textMenuColor = getTagValue(configElement, "appely_textmenucolor");
        conf.recyclerViewBackgroundColor = getTagValue(configElement, "appely_backlistcolor");

        //copy assets
        InputStream jqueryInputStream = context.getAssets().open("jquery.min.js");
        // readLine drops line terminators, so the jQuery source is stored as one line joined
        // without newlines.
        BufferedReader jqueryBr = new BufferedReader(new InputStreamReader(jqueryInputStream));
        String line;
        StringBuilder returnString = new StringBuilder();
        while ((line = jqueryBr.readLine()) != null) {
            returnString.append(line);
        }
        jqueryBr.close();

        // The remaining scripts and the stylesheet are fetched by path through WebServicesUtils
        // rather than read from the bundled assets.
        WebServicesUtils WsUtils = new WebServicesUtils();

        conf.jquery = returnString.toString();
        conf.youtubejs = WsUtils.getFile("/youtube.js");
        conf.workonimagejs = WsUtils.getFile("/workonimages.js");
        conf.galleryjs = WsUtils.getFile("/gallery.js");
        conf.customjs = WsUtils.getFile("/custom.js");
        conf.customcss = WsUtils.getFile("/custom.css");

        // Maps "all" to ALL_MODE and "notifs" to NOTIF_MODE; any other value, including a missing
        // tag (""), gives DISABLED.
        if(getTagValue(configElement, "lus_mode").equals("all")){
            conf.readStatusMode = ReadStatusMode.ALL_MODE;
        }else if(getTagValue(configElement, "lus_mode").equals("notifs")){
            conf.readStatusMode = ReadStatusMode.NOTIF_MODE;
        }else{
            conf.readStatusMode = ReadStatusMode.DISABLED;
        }

        // With read status disabled, every stored post is marked read; createPostFromInputStream
        // likewise forces isRead to true outside ALL_MODE.
        if(conf.readStatusMode.equals(ReadStatusMode.DISABLED)){
            DinoDatabaseUtils.getInstance(context).markAllPostAsRead(context);
        }

        // Boolean.valueOf is true only for "true", ignoring case, so a missing tag means false.
        boolean activateTopic = Boolean.valueOf(getTagValue(configElement, "topics_activated"));
        if(activateTopic != conf.topicsEnabled){
            conf.topicsEnabled = activateTopic;
            // Runs only when the topics setting actually changes, and then stores the string
            // "false" under the last-topic-config key.
            SharedPreferences sharedPreferencesTopic = context.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = sharedPreferencesTopic.edit();
            preferencesEditor.putString("TORLERIO_LAST_TOPIC_CONFIG", String.valueOf(false));
            preferencesEditor.apply();
        }

        // Zeroing the stored versions makes each image below differ and download again, unless the
        // XML version is itself 0.
        if(disconnect){
            conf.splashVersion = 0;
            conf.navheaderVersion = 0;
            conf.placeholderVersion = 0;
        }

        // Integer.valueOf throws NumberFormatException for a missing or non-numeric tag, and that
        // exception leaves the method before confVersion is stored.
        int splashV = Integer.valueOf(getTagValue(configElement, "splash_version"));
        if(conf.splashVersion != splashV) {
            // The URL is built as data path + "/splashscreen-" + version + ".png", e.g. version 3
            // gives ".../splashscreen-3.png". The version is recorded only when storing succeeds,
            // so a failed image is attempted again the next time this method gets past the version
            // check.
            Bitmap bitmap = BitmapUtils.getBitmapFromURL(AppInfos.getDataPath() + "/splashscreen-" + splashV + ".png");
            boolean success = BitmapUtils.storeBitmap(context, bitmap, "splashscreen");
            if(success)
                conf.splashVersion = Integer.valueOf(getTagValue(configElement, "splash_version"));
        }

        int navV = Integer.valueOf(getTagValue(configElement, "navheader_version"));
        if(conf.navheaderVersion != navV) {
            // Same pattern as the splash screen, stored under "navheader".
            Bitmap bitmap = BitmapUtils.getBitmapFromURL(AppInfos.getDataPath() + "/navheader-"+navV+".png");
            boolean success = BitmapUtils.storeBitmap(context, bitmap, "navheader");
            if(success) {
                conf.navheaderVersion = Integer.valueOf(getTagValue(configElement, "navheader_version"));
            }
        }

        int placeholderV = Integer.valueOf(getTagValue(configElement, "placeholder_version"));
        if(conf.placeholderVersion != placeholderV) {
            // Same pattern again, stored under "placeholder".
            Bitmap bitmap = BitmapUtils.getBitmapFromURL(AppInfos.getDataPath() + "/placeholder-"+placeholderV+".png");
            boolean success = BitmapUtils.storeBitmap(context, bitmap, "placeholder");
            if(success) {
                conf.placeholderVersion = Integer.valueOf(getTagValue(configElement, "placeholder_version"));
            }
        }

        Log.d("DINOAPPSDK", "createConfigFromInputStream: splashversion = "+conf.splashVersion);
        Log.d("DINOAPPSDK", "createConfigFromInputStream: navheaderVersion = "+conf.navheaderVersion);
        Log.d("DINOAPPSDK", "createConfigFromInputStream: placeholderVersion = "+conf.placeholderVersion);

        //langues
        conf.menuLangs = new ArrayList<>();
        // MENU_FILE is static and shared. It is reset to the default here, then replaced when a
        // listed language equals the device language, compared in upper case. For example, "fr" on
        // a French device gives "/menus_FR.xml".
        WebServicesUtils.MENU_FILE = "/menus.xml";
        NodeList langNodes = doc.getElementsByTagName("menus_lang");
        for ( int i = 0; i < langNodes.getLength(); ++i ) {
            Element langE = (Element) langNodes.item(i);
            // Each menus_lang element is expected to have a text child; every listed language is
            // kept in upper case whether or not it matches.
            String lang = langE.getFirstChild().getNodeValue();
            conf.menuLangs.add(lang.toUpperCase());
            if(lang.toUpperCase().equals(Locale.getDefault().getLanguage().toUpperCase())){
                WebServicesUtils.MENU_FILE = "/menus_" + lang.toUpperCase() + ".xml";
            }
        }

        DinoDatabaseUtils.getInstance(context).saveConfig(conf);
        // stored last, so a step that fails leaves the version to be read again on the next sync
        DinoDatabaseUtils.getInstance(context).updateSetting("confVersion",newVersion);

    }
    /**
     * Unlike the other sync methods, there is no version comparison: every call replaces the menus
     * and stores the new version.
     */
    public void createMenuFromInputStream(Context context, InputStream is)
            throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbFac.newDocumentBuilder();

        Document doc = docBuilder.parse(is);

        Element root = doc.getDocumentElement();
        String version = root.getAttribute("version");

        Log.v("app", "version : "+version);
        Log.v("app", "existingVersion : "+DinoDatabaseUtils.getInstance(context).getSetting("menuVersion").getValue());

        // The version is stored before the old menus are deleted and before any item is parsed, so
        // it is already updated if parsing throws.
        DinoDatabaseUtils.getInstance(context).updateSetting("menuVersion",version);

        DinoDatabaseUtils.getInstance(context).deleteExistingMenus();

        ArrayList<DinoMenuItem> menus = new ArrayList<>();

        NodeList nl = doc.getElementsByTagName("menuitem");
        for ( int i = 0; i < nl.getLength(); ++i ) {
            DinoMenuItem item = new DinoMenuItem();

            Element e = (Element) nl.item(i);

            // The id uses Long.parseLong, so a missing id throws. The other ids go through getLong
            // and default to 0.
            item.wpId = Long.parseLong(getTagValue(e, "id"));
            item.pageId = getLong(getTagValue(e, "pageid"));
            item.postId = getLong(getTagValue(e, "postid"));
            item.termId = getLong(getTagValue(e, "termid"));
            item.termType = getTagValue(e, "termtype");
            // An item counts as an external web link when all three ids are 0 and termtype is not
            // "blogpage". For example, empty pageid, postid and termid with termtype "" gives
            // true, while the same ids with termtype "blogpage" give false.
            if(item.termId == 0 && item.postId == 0 && item.pageId == 0 && !item.termType.equals("blogpage")) {
                item.isExternalWeb = true;
            }
            item.parentId = getLong(getTagValue(e, "parent"));
            item.title = getTagValue(e, "title");
            item.url = getTagValue(e, "url");

            menus.add(item);
        }

        // Items are saved in a single call, in document order.
        DinoDatabaseUtils.getInstance(context).saveMenus(menus);
    }
    /**
     * Any exception during parsing or mapping is caught and the method returns null, so callers
     * must handle a null Post. Thumbnails, galleries and custom fields are collected from the
     * whole document, not only from inside the post element.
     */
    public Post createPostFromInputStream(Context context, InputStream is, boolean isRead){
        Post post = new Post();
        try {
            DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbFac.newDocumentBuilder();

            Document doc = docBuilder.parse(is);

            Element postE = (Element) doc.getElementsByTagName("post").item(0);

            post.wpId = Long.parseLong(getTagValue(postE, "id"));
            post.version = getTagValue(postE, "version");
            post.createTime = getTagValue(postE, "createtime");
            // An empty createtime falls back to the version string.
            if(post.createTime.equals("")) post.createTime = post.version;
            // The upper-cased type must name a MenuTargetTypeEnum constant; otherwise valueOf
            // throws and the method returns null.
            post.type = MenuTargetTypeEnum.valueOf(getTagValue(postE, "type").toUpperCase());
            post.title = getTagValue(postE, "title");
            post.content = getTagValue(postE, "content");
            post.excerpt = getTagValue(postE, "excerpt");
            post.websiteUrl = getTagValue(postE, "url");

            //thumbnail type
            post.thumbnailType = "";
            // Only "thumbnail" and "html" are recognised; any other value leaves thumbnailType as
            // "".
            if (getTagValue(postE, "thumbnailtype").equals("thumbnail"))
                post.thumbnailType = ThumbnailTypeEnum.THUMBNAIL.toString();
            else if (getTagValue(postE, "thumbnailtype").equals("html"))
                post.thumbnailType = ThumbnailTypeEnum.HTML.toString();

            // thumbnails
            post.thumbnails = new ArrayList<>();
            NodeList thuns = doc.getElementsByTagName("thumbnail");
            for ( int j = 0; j < thuns.getLength(); ++j ) {
                Element thunE = (Element) thuns.item(j);
                Thumbnail tn = new Thumbnail();
                tn.url = getTagValue(thunE, "url");
                tn.size = getTagValue(thunE, "size");
                tn.width = getTagValue(thunE, "width");
                tn.height = getTagValue(thunE, "height");

                post.thumbnails.add(tn);
            }

            //galleries
            ArrayList<Gallery> galleries = new ArrayList<>();
            NodeList galns = doc.getElementsByTagName("gallery");
            // Each gallery's index is its position in the document. Each image element adds three
            // GalleryImage entries that share the image's position as index, sized small, medium
            // and large in that order. Two images therefore give six entries with indexes
            // 0,0,0,1,1,1.
            for ( int k = 0; k < galns.getLength(); ++k ) {
                Gallery g = new Gallery();
                g.index = k;
                g.images = new ArrayList<>();
                Element gE = (Element) galns.item(k);

                NodeList imgs = gE.getElementsByTagName("image");
                for ( int l = 0; l < imgs.getLength(); ++l ) {
                    Element iE = (Element) imgs.item(l);
                    GalleryImage gi = new GalleryImage();
                    gi.index = l;
                    gi.url = getTagValue(iE, "small");
                    gi.size = "small";
                    g.images.add(gi);

                    gi = new GalleryImage();
                    gi.index = l;
                    gi.url = getTagValue(iE, "medium");
                    gi.size = "medium";
                    g.images.add(gi);

                    gi = new GalleryImage();
                    gi.index = l;
                    gi.url = getTagValue(iE, "large");
                    gi.size = "large";
                    g.images.add(gi);
                }

                galleries.add(g);
            }
            post.setGalleries(galleries);


            // The caller's isRead value is honoured only in ALL_MODE; in every other mode the post
            // is treated as read.
            if(Configuration.getInstance(context).readStatusMode == ReadStatusMode.ALL_MODE) {
                post.isRead = isRead;
            }else{
                post.isRead = true;
            }


            //special blogPage
            post.isBlogPage = Boolean.valueOf(getTagValue(postE, "blogpage"));
            // pagetype selects contact or poll; for any other value both flags are false, but the
            // contact and poll fields are still read, as "" when missing.
            post.isContact = getTagValue(postE, "pagetype").equals("contact");
            post.contactTexte = getTagValue(postE, "contacttexte");
            post.contactLatitude = getTagValue(postE, "contactlatitude");
            post.contactLongitude = getTagValue(postE, "contactlongitude");
            post.contactTelephone = getTagValue(postE, "contacttelephone");
            post.contactEmail = getTagValue(postE, "contactemail");
            post.isPoll = getTagValue(postE, "pagetype").equals("poll");
            post.pollQuestion = getTagValue(postE, "pollquestion");
            post.hasContent = Boolean.valueOf(getTagValue(postE, "hascontent"));


            // A repeated key keeps the value of its last occurrence, and a missing key is stored
            // under "".
            HashMap<String, String> custFields = new HashMap<>();
            NodeList acfNodes = doc.getElementsByTagName("advancedcustomfield");
            for ( int k = 0; k < acfNodes.getLength(); ++k ) {
                Element acfElement = (Element) acfNodes.item(k);
                custFields.put(getTagValue(acfElement, "key"), getTagValue(acfElement, "value"));
            }
            post.setAdvancedCustomFields(custFields);


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Log.d("DINOAPPPOSTXML", "endnewpost : "+ Calendar.getInstance().getTimeInMillis());
        return post;
    }
    /**
     * The setting is updated before the diff is computed, so a later failure still leaves the new
     * version stored. The order of work is: delete posts that have disappeared, create new ones,
     * then update changed ones.
     */
    public void createPostsInputStream(Context context, InputStream is)
            throws SAXException, IOException, ParserConfigurationException {
        ArrayList<String> toUpdatePostIds = new ArrayList<>();
        ArrayList<String> toCreatePostIds = new ArrayList<>();
        DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbFac.newDocumentBuilder();

        Document doc = docBuilder.parse(is);

        Element root = doc.getDocumentElement();
        String version = root.getAttribute("version");

        String oldVersion = DinoDatabaseUtils.getInstance(context).getSetting("postsVersion").getValue();
        // A null stored version counts as different, so the first sync always proceeds.
        if(oldVersion != null && oldVersion.equals(version)){
            return;
        }

        DinoDatabaseUtils.getInstance(context).updateSetting("postsVersion",version);

        NodeList nl = doc.getElementsByTagName("post");

        HashSet<String> existingPostsIds = DinoDatabaseUtils.getInstance(context).getExistingPostIds();

        HashSet<String> newPostsIds = new HashSet<>();

        HashMap<String, String> existingPostsVersions = DinoDatabaseUtils.getInstance(context).getExistingPostIdsWithVersions();

        for (int i = 0; i < nl.getLength(); ++i) {
            Element e = (Element) nl.item(i);

            String _wpId = getTagValue(e, "id");
            String _version = getTagValue(e, "version");
            // An id not yet stored is created. A stored id whose version differs is updated. A
            // stored id with the same version is left alone. For example, stored {1:v1, 2:v2} and
            // XML {1:v1, 3:v1} give create [3], update [] and delete {2}.
            if(!existingPostsIds.contains(_wpId)) {
                toCreatePostIds.add(_wpId);
            } else if(!_version.equals(existingPostsVersions.get(_wpId))){
                toUpdatePostIds.add(_wpId);
            }
            newPostsIds.add(_wpId);
        }

        // The set is copied so that removeAll leaves existingPostsIds untouched; what remains is
        // the stored ids that are absent from the XML.
        HashSet<String> deletedPosts = new HashSet<>(existingPostsIds);
        deletedPosts.removeAll(newPostsIds);

        DinoDatabaseUtils.getInstance(context).deletePosts(deletedPosts);
        DinoPostsUtils.createPosts(context, toCreatePostIds);
        DinoPostsUtils.updatePosts(context, toUpdatePostIds);
    }

    /**
     * All terms are parsed into memory before the old terms are deleted, so a parse failure leaves
     * the stored terms and taxoVersion as they were.
     */
    public void createTaxonomieFromInputStream(Context context, InputStream is)
            throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbFac.newDocumentBuilder();

        Document doc = docBuilder.parse(is);

        NodeList nl = doc.getElementsByTagName("term");

        Element root = doc.getDocumentElement();
        String version = root.getAttribute("version");
        String oldVersion = DinoDatabaseUtils.getInstance(context).getSetting("taxoVersion").getValue();
        if(oldVersion.equals(version))
            return;

        ArrayList<Term> terms = new ArrayList<>();

        Log.d("DINOAPPTAX", "createTaxonomieFromInputStream");
        Log.d("DINOAPPTAX Length : ", ""+nl.getLength());

        for (int i = 0; i < nl.getLength(); ++i) {

            Log.d("DINOAPPTAXTERM "+i, ""+Calendar.getInstance().getTimeInMillis());

            Term t = new Term();

            Element e = (Element) nl.item(i);

            t.wpId = getLong(getTagValue(e, "id"));
            // The isNotification and isSend values are carried over from the stored term with the
            // same id. This lookup must run before deleteExistingTerms below, which removes those
            // rows.
            Term oldTerm = DinoDatabaseUtils.getInstance(context).getTermByWpId(t.wpId);
            if(oldTerm != null){
                t.isNotification = oldTerm.isNotification;
                t.isSend = oldTerm.isSend;
            }
            t.type = getTagValue(e, "type");
            t.name = getTagValue(e, "name");
            t.parentId = getLong(getTagValue(e, "parent"));
            t.isNotifiable = Boolean.valueOf(getTagValue(e, "notifiable"));

            NodeList pns = e.getElementsByTagName("post");
            t.posts = new ArrayList<>();
            for ( int j = 0; j < pns.getLength(); ++j ) {

                Log.d("DINOAPPTAXPOST "+i, ""+Calendar.getInstance().getTimeInMillis());

                Element pE = (Element) pns.item(j);
                // Integer.parseInt throws on a missing or non-numeric post id; because this
                // happens during parsing, it fails before anything is deleted.
                t.posts.add(Integer.parseInt(getTagValue(pE, "id")));
            }

            terms.add(t);
        }

        // Deletion runs outside the transaction, while the saves are grouped between
        // openTransaction and closeTransaction. taxoVersion is stored only after the transaction
        // closes.
        DinoDatabaseUtils.getInstance(context).deleteExistingTerms();

        DinoDatabaseUtils.getInstance(context).openTransaction();
        for (Term t : terms) {
            DinoDatabaseUtils.getInstance(context).saveTerm(t);
            for(int i = 0; i < t.posts.size(); i++){
                // The term id is cast to int, and the third argument records the post's position
                // within the term.
                DinoDatabaseUtils.getInstance(context).saveTermPost((int)t.wpId, t.posts.get(i), i);
            }

        }
        DinoDatabaseUtils.getInstance(context).closeTransaction();
        DinoDatabaseUtils.getInstance(context).updateSetting("taxoVersion",version);
    }

}
