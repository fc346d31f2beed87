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

    public static String getThis(Element element, String tag) {
        String result = "";
        NodeList nl = element.getElementsByTagName(tag);
        if(nl != null && nl.item(0) != null && nl.item(0).getFirstChild() != null) {
            result = nl.item(0).getFirstChild().getNodeValue();
        }
        return result;
    }
    private Long getLong(String s){
        Long res = 0L;
        try{
            res = Long.parseLong(s);
        }catch(NumberFormatException nfe){

        }
        return res;
    }

    public String readFully(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int length; (length = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, length);
        }
        return output.toString();
    }

    public void createConfigFromInputStream(Context context, InputStream is, boolean disconnect)
            throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbFac.newDocumentBuilder();

        Document doc = docBuilder.parse(is);

        NodeList wpLangs = doc.getElementsByTagName("configuration");
        Element wpLang = (Element) wpLangs.item(0);

        //if version not change : do nothing
        String newVersion = wpLang.getAttribute("version");
        String oldVersion = DinoDatabaseUtils.getInstance(context).getSetting("confVersion").getValue();
        if(oldVersion.equals(newVersion))
            return;

        DinoDatabaseUtils.getInstance(context).deleteExistingConfig();

        Configuration conf = Configuration.getInstance(context);

        if (!disconnect){
            if(!getThis(wpLang, "appely_maincolor").equals(conf.mainColor)
                    || !getThis(wpLang, "appely_textmenucolor").equals(conf.textMenuColor)){
                conf.colorHasChange = true;
            }
        }

        conf.mainColor = getThis(wpLang, "appely_maincolor");
        conf.secondaryColor = getThis(wpLang, "appely_secondarycolor");
        conf.textColor = getThis(wpLang, "appely_textcolor");
        conf.splashColor = getThis(wpLang, "splash_color");
        conf.backgroundColor = getThis(wpLang, "appely_backgroundcolor");
        conf.textMenuColor = getThis(wpLang, "appely_textmenucolor");
        conf.recyclerViewBackgroundColor = getThis(wpLang, "appely_backlistcolor");

        //copy assets
        InputStream jqueryInputStream = context.getAssets().open("jquery.min.js");
        BufferedReader jqueryBr = new BufferedReader(new InputStreamReader(jqueryInputStream));
        String line;
        StringBuilder returnString = new StringBuilder();
        while ((line = jqueryBr.readLine()) != null) {
            returnString.append(line);
        }
        jqueryBr.close();

        WebServicesUtils WsUtils = new WebServicesUtils();

        conf.jquery = returnString.toString();
        conf.youtubejs = WsUtils.getFile("/youtube.js");
        conf.workonimagejs = WsUtils.getFile("/workonimages.js");
        conf.galleryjs = WsUtils.getFile("/gallery.js");
        conf.customjs = WsUtils.getFile("/custom.js");
        conf.customcss = WsUtils.getFile("/custom.css");

        if(getThis(wpLang, "lus_mode").equals("all")){
            conf.readStatusMode = ReadStatusMode.ALL_MODE;
        }else if(getThis(wpLang, "lus_mode").equals("notifs")){
            conf.readStatusMode = ReadStatusMode.NOTIF_MODE;
        }else{
            conf.readStatusMode = ReadStatusMode.DISABLED;
        }

        if(conf.readStatusMode.equals(ReadStatusMode.DISABLED)){
            DinoDatabaseUtils.getInstance(context).markAllPostAsRead(context);
        }

        boolean activateTopic = Boolean.valueOf(getThis(wpLang, "topics_activated"));
        if(activateTopic != conf.topicsEnabled){
            conf.topicsEnabled = activateTopic;
            SharedPreferences sharedPreferencesTopic = context.getSharedPreferences("TORLERIO", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = sharedPreferencesTopic.edit();
            preferencesEditor.putString("TORLERIO_LAST_TOPIC_CONFIG", String.valueOf(false));
            preferencesEditor.apply();
        }

        if(disconnect){
            conf.splashVersion = 0;
            conf.navheaderVersion = 0;
            conf.placeholderVersion = 0;
        }

        int splashV = Integer.valueOf(getThis(wpLang, "splash_version"));
        if(conf.splashVersion != splashV) {
            Bitmap bitmap = BitmapUtils.getBitmapFromURL(AppInfos.getDataPath() + "/splashscreen-" + splashV + ".png");
            boolean success = BitmapUtils.storeBitmap(context, bitmap, "splashscreen");
            if(success)
                conf.splashVersion = Integer.valueOf(getThis(wpLang, "splash_version"));
        }

        int navV = Integer.valueOf(getThis(wpLang, "navheader_version"));
        if(conf.navheaderVersion != navV) {
            Bitmap bitmap = BitmapUtils.getBitmapFromURL(AppInfos.getDataPath() + "/navheader-"+navV+".png");
            boolean success = BitmapUtils.storeBitmap(context, bitmap, "navheader");
            if(success) {
                conf.navheaderVersion = Integer.valueOf(getThis(wpLang, "navheader_version"));
            }
        }

        int placeholderV = Integer.valueOf(getThis(wpLang, "placeholder_version"));
        if(conf.placeholderVersion != placeholderV) {
            Bitmap bitmap = BitmapUtils.getBitmapFromURL(AppInfos.getDataPath() + "/placeholder-"+placeholderV+".png");
            boolean success = BitmapUtils.storeBitmap(context, bitmap, "placeholder");
            if(success) {
                conf.placeholderVersion = Integer.valueOf(getThis(wpLang, "placeholder_version"));
            }
        }

        Log.d("DINOAPPSDK", "createConfigFromInputStream: splashversion = "+conf.splashVersion);
        Log.d("DINOAPPSDK", "createConfigFromInputStream: navheaderVersion = "+conf.navheaderVersion);
        Log.d("DINOAPPSDK", "createConfigFromInputStream: placeholderVersion = "+conf.placeholderVersion);

        //langues
        conf.menuLangs = new ArrayList<>();
        WebServicesUtils.MENU_FILE = "/menus.xml";
        NodeList langss = doc.getElementsByTagName("menus_lang");
        for ( int i = 0; i < langss.getLength(); ++i ) {
            Element langE = (Element) langss.item(i);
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
    public void createMenuFromInputStream(Context context, InputStream is)
            throws SAXException, IOException, ParserConfigurationException {
        DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = dbFac.newDocumentBuilder();

        Document doc = docBuilder.parse(is);

        Element root = doc.getDocumentElement();
        String version = root.getAttribute("version");

        Log.v("app", "version : "+version);
        Log.v("app", "existingVersion : "+DinoDatabaseUtils.getInstance(context).getSetting("menuVersion").getValue());

        DinoDatabaseUtils.getInstance(context).updateSetting("menuVersion",version);

        DinoDatabaseUtils.getInstance(context).deleteExistingMenus();

        ArrayList<DinoMenuItem> menus = new ArrayList<>();

        NodeList nl = doc.getElementsByTagName("menuitem");
        for ( int i = 0; i < nl.getLength(); ++i ) {
            DinoMenuItem item = new DinoMenuItem();

            Element e = (Element) nl.item(i);

            item.wpId = Long.parseLong(getThis(e, "id"));
            item.pageId = getLong(getThis(e, "pageid"));
            item.postId = getLong(getThis(e, "postid"));
            item.termId = getLong(getThis(e, "termid"));
            item.termType = getThis(e, "termtype");
            if(item.termId == 0 && item.postId == 0 && item.pageId == 0 && !item.termType.equals("blogpage")) {
                item.isExternalWeb = true;
            }
            item.parentId = getLong(getThis(e, "parent"));
            item.title = getThis(e, "title");
            item.url = getThis(e, "url");

            menus.add(item);
        }

        DinoDatabaseUtils.getInstance(context).saveMenus(menus);
    }
    public Post createPostFromInputStream(Context context, InputStream is, boolean isRead){
        Post post = new Post();
        try {
            DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = dbFac.newDocumentBuilder();

            Document doc = docBuilder.parse(is);

            Element postE = (Element) doc.getElementsByTagName("post").item(0);

            post.wpId = Long.parseLong(getThis(postE, "id"));
            post.version = getThis(postE, "version");
            post.createTime = getThis(postE, "createtime");
            if(post.createTime.equals("")) post.createTime = post.version;
            post.type = MenuTargetTypeEnum.valueOf(getThis(postE, "type").toUpperCase());
            post.title = getThis(postE, "title");
            post.content = getThis(postE, "content");
            post.excerpt = getThis(postE, "excerpt");
            post.websiteUrl = getThis(postE, "url");

            //thumbnail type
            post.thumbnailType = "";
            if (getThis(postE, "thumbnailtype").equals("thumbnail"))
                post.thumbnailType = ThumbnailTypeEnum.THUMBNAIL.toString();
            else if (getThis(postE, "thumbnailtype").equals("html"))
                post.thumbnailType = ThumbnailTypeEnum.HTML.toString();

            // thumbnails
            post.thumbnails = new ArrayList<>();
            NodeList thuns = doc.getElementsByTagName("thumbnail");
            for ( int j = 0; j < thuns.getLength(); ++j ) {
                Element thunE = (Element) thuns.item(j);
                Thumbnail tn = new Thumbnail();
                tn.url = getThis(thunE, "url");
                tn.size = getThis(thunE, "size");
                tn.width = getThis(thunE, "width");
                tn.height = getThis(thunE, "height");

                post.thumbnails.add(tn);
            }

            //galleries
            ArrayList<Gallery> galleries = new ArrayList<>();
            NodeList galns = doc.getElementsByTagName("gallery");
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
                    gi.url = getThis(iE, "small");
                    gi.size = "small";
                    g.images.add(gi);

                    gi = new GalleryImage();
                    gi.index = l;
                    gi.url = getThis(iE, "medium");
                    gi.size = "medium";
                    g.images.add(gi);

                    gi = new GalleryImage();
                    gi.index = l;
                    gi.url = getThis(iE, "large");
                    gi.size = "large";
                    g.images.add(gi);
                }

                galleries.add(g);
            }
            post.setGalleries(galleries);


            if(Configuration.getInstance(context).readStatusMode == ReadStatusMode.ALL_MODE) {
                post.isRead = isRead;
            }else{
                post.isRead = true;
            }


            //special blogPage
            post.isBlogPage = Boolean.valueOf(getThis(postE, "blogpage"));
            post.isContact = getThis(postE, "pagetype").equals("contact");
            post.contactTexte = getThis(postE, "contacttexte");
            post.contactLatitude = getThis(postE, "contactlatitude");
            post.contactLongitude = getThis(postE, "contactlongitude");
            post.contactTelephone = getThis(postE, "contacttelephone");
            post.contactEmail = getThis(postE, "contactemail");
            post.isPoll = getThis(postE, "pagetype").equals("poll");
            post.pollQuestion = getThis(postE, "pollquestion");
            post.hasContent = Boolean.valueOf(getThis(postE, "hascontent"));


            HashMap<String, String> custFields = new HashMap<>();
            NodeList acfE = doc.getElementsByTagName("advancedcustomfield");
            for ( int k = 0; k < acfE.getLength(); ++k ) {
                Element acfE2 = (Element) acfE.item(k);
                custFields.put(getThis(acfE2, "key"), getThis(acfE2, "value"));
            }
            post.setAdvancedCustomFields(custFields);


        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        Log.d("DINOAPPPOSTXML", "endnewpost : "+ Calendar.getInstance().getTimeInMillis());
        return post;
    }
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
        if(oldVersion != null && oldVersion.equals(version)){
            return;
        }

        DinoDatabaseUtils.getInstance(context).updateSetting("postsVersion",version);

        NodeList nl = doc.getElementsByTagName("post");

        HashSet<String> existingPostsIds = DinoDatabaseUtils.getInstance(context).getExistingPostIds();

        HashSet<String> newPostsIds = new HashSet<>();

        HashMap<String, String> newPostsVersions = DinoDatabaseUtils.getInstance(context).getExistingPostIdsWithVersions();

        for (int i = 0; i < nl.getLength(); ++i) {
            Element e = (Element) nl.item(i);

            String _wpId = getThis(e, "id");
            String _version = getThis(e, "version");
            if(!existingPostsIds.contains(_wpId)) {
                toCreatePostIds.add(_wpId);
            } else if(!_version.equals(newPostsVersions.get(_wpId))){
                toUpdatePostIds.add(_wpId);
            }
            newPostsIds.add(_wpId);
        }

        HashSet<String> deletedPosts = new HashSet<>(existingPostsIds);
        deletedPosts.removeAll(newPostsIds);

        DinoDatabaseUtils.getInstance(context).deletePosts(deletedPosts);
        DinoPostsUtils.createPosts(context, toCreatePostIds);
        DinoPostsUtils.updatePosts(context, toUpdatePostIds);
    }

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

            t.wpId = getLong(getThis(e, "id"));
            Term oldTerm = DinoDatabaseUtils.getInstance(context).getTermByWpId(t.wpId);
            if(oldTerm != null){
                t.isNotification = oldTerm.isNotification;
                t.isSend = oldTerm.isSend;
            }
            t.type = getThis(e, "type");
            t.name = getThis(e, "name");
            t.parentId = getLong(getThis(e, "parent"));
            t.isNotifiable = Boolean.valueOf(getThis(e, "notifiable"));

            NodeList pns = e.getElementsByTagName("post");
            t.posts = new ArrayList<>();
            for ( int j = 0; j < pns.getLength(); ++j ) {

                Log.d("DINOAPPTAXPOST "+i, ""+Calendar.getInstance().getTimeInMillis());

                Element pE = (Element) pns.item(j);
                t.posts.add(Integer.parseInt(getThis(pE, "id")));
            }

            terms.add(t);
        }

        DinoDatabaseUtils.getInstance(context).deleteExistingTerms();

        DinoDatabaseUtils.getInstance(context).openTransaction();
        for (Term t : terms) {
            DinoDatabaseUtils.getInstance(context).saveTerm(t);
            for(int i = 0; i < t.posts.size(); i++){
                DinoDatabaseUtils.getInstance(context).saveTermPost((int)t.wpId, t.posts.get(i), i);
            }

        }
        DinoDatabaseUtils.getInstance(context).closeTransaction();
        DinoDatabaseUtils.getInstance(context).updateSetting("taxoVersion",version);
    }

}
