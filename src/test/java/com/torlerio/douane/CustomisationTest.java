/*
 * Exercises the DinoCustomUtils registrations of custom adapters, fragments, JavaScript and a
 * toolbar logo, both through the running app's screens and by calling its lookup methods directly.
 * The nested classes are the subclasses handed to those registration calls. Each is told apart
 * only by its class, so the class of the adapter or fragment returned shows which registration was
 * chosen. Registrations live in static fields, so resetCustomisation clears them by reflection
 * before and after every test. ExternalPostsTest reuses that reset and the open, tap and shown
 * helpers, which drive the drawer and post lists and read the fragment in the content frame.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.LongSparseArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.adapters.PostsAdapter;
import com.dradedor.dinoappsdk.custom.CustomMenuFragment;
import com.dradedor.dinoappsdk.domains.MenuElement;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.fragments.ArticleFragment;
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragment;
import com.dradedor.dinoappsdk.fragments.ContactPageFragment;
import com.dradedor.dinoappsdk.fragments.PageFragment;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;
import com.dradedor.dinoappsdk.utils.MenuConstructorUtils;
import com.dradedor.dinoappsdk.xml.DinoXmlParser;
import com.torlerio.douane.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** SDK customisation, switched on through DinoCustomUtils before the launch, as an embedding app does. */
@RunWith(RobolectricTestRunner.class)
public class CustomisationTest {

    // The embedding app's part: the classes it hands to DinoCustomUtils.
    public static class CategoryAdapter extends PostsAdapter {
        public CategoryAdapter() {
        }

        public CategoryAdapter(ArrayList<Post> posts, TorleRioActivity activity) {
            super(posts, activity);
        }
    }

    /**
     * BlogAdapter and AllAdapter extend CategoryAdapter, so each is still a PostsAdapter, which
     * the adapter registrations accept; ArticleFragment and String are refused in
     * theMostPreciseCustomClassWinsAndAWrongKindIsRefused.
     */
    public static class BlogAdapter extends CategoryAdapter {
        public BlogAdapter() {
        }

        public BlogAdapter(ArrayList<Post> posts, TorleRioActivity activity) {
            super(posts, activity);
        }
    }

    public static class AllAdapter extends CategoryAdapter {
        public AllAdapter() {
        }

        public AllAdapter(ArrayList<Post> posts, TorleRioActivity activity) {
            super(posts, activity);
        }
    }

    /** An adapter with only the constructor the lists use. */
    public static class ListOnlyAdapter extends PostsAdapter {
        /**
         * With no no-argument constructor, this class can only be built through the two-argument
         * form; anAdapterWithOnlyTheListsConstructorIsTaken checks that registration still accepts
         * it.
         */
        public ListOnlyAdapter(ArrayList<Post> posts, TorleRioActivity activity) {
            super(posts, activity);
        }
    }

    /**
     * These fragment subclasses add nothing of their own, so the class of a shown or returned
     * fragment names the registration that produced it.
     */
    public static class AnyArticle extends ArticleFragment {
    }

    public static class OneArticle extends ArticleFragment {
    }

    public static class AnyPage extends PageFragment {
    }

    public static class OnePage extends PageFragment {
    }

    public static class Lists extends ArticlePreviewFragment {
    }

    public static class Contact extends ContactPageFragment {
    }

    /**
     * A CustomMenuFragment that reuses the SDK page layout and toolbar, and does nothing on
     * create, pause or resume; registering it for menu item 50 is what makes that item the home
     * root.
     */
    public static class Home extends CustomMenuFragment {
        @Override
        protected void customOnCreateView() {
        }

        @Override
        protected int getMainLayoutID() {
            return R.id.wp_page_layout;
        }

        /**
         * The layout resource is returned here, while getMainLayoutID returns a view id inside
         * that layout, so the two must come from the same page layout.
         */
        @Override
        protected int getFragmentID() {
            return R.layout.fragment_wp_page;
        }

        @Override
        protected int getToolbarID() {
            return R.id.toolbar_page;
        }

        @Override
        protected void resumeFragment() {
        }

        @Override
        protected void pauseFragment() {
        }
    }

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
        // Clearing here as well as in tearDown also covers registrations that another test class
        // in the same JVM left behind.
        resetCustomisation();
    }

    @After
    public void tearDown() throws Exception {
        resetCustomisation();
    }

    /**
     * DinoCustomUtils keeps its registrations in statics, and the list fragment is a static
     * singleton: both outlive a test in this JVM.
     */
    static void resetCustomisation() throws Exception {
        // Walks every declared field of DinoCustomUtils. Static Maps and LongSparseArrays are
        // emptied in place, which works even for final fields. Any other static non-final field is
        // set to false, -1 or null by type, while static finals such as TARGET_BLOG_PAGE_ID keep
        // their values.
        for (Field f : DinoCustomUtils.class.getDeclaredFields()) {
            f.setAccessible(true);
            // An instance field yields null here, so it fails both container checks and is then
            // excluded by the static test in the last branch.
            Object v = Modifier.isStatic(f.getModifiers()) ? f.get(null) : null;
            if (v instanceof Map) {
                ((Map<?, ?>) v).clear();
            } else if (v instanceof LongSparseArray) {
                ((LongSparseArray<?>) v).clear();
            } else if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                // Only boolean and int get a non-null value, so any other static non-final field
                // must be of a reference type, because null cannot be set into another primitive.
                f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) (-1) : null);
            }
        }
    }

    @Test
    public void customClassesJavascriptAndLogoAreUsedFromTheStart() {
        // The true flag passes the adapter on to sub-categories, which is why Contrôles, term 11
        // and a son of 10, also shows CategoryAdapter below.
        assertTrue(DinoCustomUtils.setCustomAdapterForCategory(10, true, CategoryAdapter.class));
        assertTrue(DinoCustomUtils.setCustomAdapterForBlogPage(BlogAdapter.class));
        assertTrue(DinoCustomUtils.setCustomFragmentForAllArticles(AnyArticle.class));
        assertTrue(DinoCustomUtils.setCustomFragmentForThisArticle(101, OneArticle.class));
        assertTrue(DinoCustomUtils.setCustomFragmentForThisPage(202, OnePage.class));
        assertTrue(DinoCustomUtils.setCustomFragmentForCategories(Lists.class));
        DinoCustomUtils.setCustomContactPageFragment(Contact.class);
        DinoCustomUtils.setCustomJavascriptForThisPage(202, "document.body.className='app';");
        // With a logo registered, toolbar_logo is visible in both the list fragment and the page
        // fragment, as checked for the home list and for page 202.
        DinoCustomUtils.setLogoInToolbar(R.drawable.login_logo);

        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        Fragment home = shown(main); // Actualités, term 10
        assertEquals(Lists.class, home.getClass());
        assertEquals(CategoryAdapter.class, ((ArticlePreviewFragment) home).postsAdapter.getClass());
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.toolbar_logo).getVisibility());

        open(main, "Contrôles"); // term 11, a son of 10
        // The list fragment is a static singleton, so after each open the instance field holds the
        // list now shown rather than the home one.
        assertEquals(CategoryAdapter.class, ArticlePreviewFragment.instance.postsAdapter.getClass());
        // Post 104 has no registration of its own, so it gets the all-articles fragment
        // AnyArticle, while post 101 next gets OneArticle.
        tap(ArticlePreviewFragment.instance.postsRecyclerView, 104);
        assertEquals(AnyArticle.class, shown(main).getClass());
        open(main, "Nouveaux horaires"); // post 101
        assertEquals(OneArticle.class, shown(main).getClass());
        open(main, "Le blog");
        assertEquals(BlogAdapter.class, ArticlePreviewFragment.instance.postsAdapter.getClass());
        open(main, "Nous contacter");
        assertEquals(Contact.class, shown(main).getClass());

        open(main, "À propos"); // page 202: loaded from the site, then its JavaScript is run
        Fragment page = shown(main);
        assertEquals(OnePage.class, page.getClass());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.toolbar_logo).getVisibility());
        WebView web = page.getView().findViewById(R.id.webpost);
        assertEquals("https://www.douane-site.example/a-propos/", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView does not load pages, so onPageFinished is invoked by hand; only
        // then is the script registered for page 202 evaluated.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals("document.body.className='app';", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void theMostPreciseCustomClassWinsAndAWrongKindIsRefused() {
        DinoCustomUtils.setCustomAdapterForCategory(10, false, CategoryAdapter.class);
        DinoCustomUtils.setCustomAdapterForBlogPage(BlogAdapter.class);
        // The target type is part of the lookup key: id 10 as a TERM finds CategoryAdapter, but
        // the same id as a PAGE falls back to PostsAdapter.
        assertEquals(CategoryAdapter.class, adapter(10, MenuTargetTypeEnum.TERM));
        assertEquals(PostsAdapter.class, adapter(10, MenuTargetTypeEnum.PAGE));
        assertEquals(BlogAdapter.class, adapter(DinoCustomUtils.TARGET_BLOG_PAGE_ID, MenuTargetTypeEnum.PAGE));
        // A refused class returns false and changes nothing, so term 10 keeps CategoryAdapter and
        // term 11 gets no registration, as the next two lookups show.
        assertFalse(DinoCustomUtils.setCustomAdapterForAll(ArticleFragment.class));
        assertFalse(DinoCustomUtils.setCustomAdapterForCategory(11, true, String.class));
        assertEquals(CategoryAdapter.class, adapter(10, MenuTargetTypeEnum.TERM));
        assertEquals(PostsAdapter.class, adapter(11, MenuTargetTypeEnum.TERM));
        assertTrue(DinoCustomUtils.setCustomAdapterForAll(AllAdapter.class));
        // Once an all-posts adapter is registered, lookups for term 10 and for the blog page both
        // return it, ahead of their own registrations.
        assertEquals(AllAdapter.class, adapter(10, MenuTargetTypeEnum.TERM));
        assertEquals(AllAdapter.class, adapter(DinoCustomUtils.TARGET_BLOG_PAGE_ID, MenuTargetTypeEnum.PAGE));

        DinoCustomUtils.setCustomFragmentForAllArticles(AnyArticle.class);
        DinoCustomUtils.setCustomFragmentForThisArticle(101, OneArticle.class);
        assertFalse(DinoCustomUtils.setCustomFragmentForAllArticles(AnyPage.class));
        assertFalse(DinoCustomUtils.setCustomFragmentForThisArticle(101, AnyPage.class));
        // A per-article registration comes before the all-articles one, and any other id, such as
        // 104, falls back to AnyArticle.
        assertEquals(OneArticle.class, DinoCustomUtils.getArticleFragment(101).getClass());
        assertEquals(AnyArticle.class, DinoCustomUtils.getArticleFragment(104).getClass());

        DinoCustomUtils.setCustomFragmentForAllPages(AnyPage.class);
        DinoCustomUtils.setCustomFragmentForThisPage(202, OnePage.class);
        assertFalse(DinoCustomUtils.setCustomFragmentForAllPages(OneArticle.class));
        // The per-page slot refuses an ArticlePreviewFragment subclass just as it refuses an
        // ArticleFragment one.
        assertFalse(DinoCustomUtils.setCustomFragmentForThisPage(202, Lists.class));
        assertEquals(OnePage.class, DinoCustomUtils.getPageFragment(202).getClass());
        assertEquals(AnyPage.class, DinoCustomUtils.getPageFragment(203).getClass());

        assertFalse(DinoCustomUtils.setCustomFragmentForCategories(Contact.class));
        assertEquals(ArticlePreviewFragment.class, DinoCustomUtils.getCategoriesFragment().getClass());
        // OnePage is not a CustomMenuFragment, so the menu registration is refused and
        // getMenuFragment(6) returns null.
        assertFalse(DinoCustomUtils.setCustomFragmentForThisMenu(6, OnePage.class));
        assertNull(DinoCustomUtils.getMenuFragment(6));
    }

    @Test
    public void anAdapterWithOnlyTheListsConstructorIsTaken() {
        assertTrue(DinoCustomUtils.setCustomAdapterForCategory(10, false, ListOnlyAdapter.class));
        assertEquals(ListOnlyAdapter.class, adapter(10, MenuTargetTypeEnum.TERM));
    }

    @Test
    public void categoryAdaptersPassToSubCategoriesAndAMenuFragmentMakesItsRootHome() throws Exception {
        DinoCustomUtils.setCustomAdapterForCategory(12, true, CategoryAdapter.class);
        DinoCustomUtils.setCustomAdapterForCategory(10, false, BlogAdapter.class);
        DinoCustomUtils.setCustomArticleFragmentByCategory(AnyArticle.class, 11L, false);
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        // Category-based registrations take effect only after this pass, which is why it runs
        // after the launch.
        DinoCustomUtils.prepareAppForCustomAdaptersAndFragmentsByCategories(main); // the next sync's pass
        assertEquals(AnyArticle.class, DinoCustomUtils.getArticleFragment(104).getClass()); // in 11
        assertEquals(ArticleFragment.class, DinoCustomUtils.getArticleFragment(101).getClass());
        // Post 11 keeps the default fragment, so the category id given at registration is not
        // treated as a post id.
        assertEquals(ArticleFragment.class, DinoCustomUtils.getArticleFragment(11).getClass()); // an article with 11's id
        assertEquals(CategoryAdapter.class, adapter(13, MenuTargetTypeEnum.TERM)); // son of 12
        assertEquals(BlogAdapter.class, adapter(10, MenuTargetTypeEnum.TERM));
        // Term 10 was registered with false, so its son 11 keeps the default adapter, while 13
        // inherits from 12, which was registered with true.
        assertEquals(PostsAdapter.class, adapter(11, MenuTargetTypeEnum.TERM)); // son of 10, not passed on
        assertEquals(PostsAdapter.class, adapter(20, MenuTargetTypeEnum.TERM));

        // a site whose menu starts with a sub-menu title
        new DinoXmlParser().createMenuFromInputStream(main, new ByteArrayInputStream((
                "<menus version=\"2\">" + item(50, 0, 0, "#", "Accueil") + item(51, 50, 202, "", "À propos")
                        + item(1, 0, 0, "", "Actualités").replace("<termid>0", "<termid>10") + "</menus>")
                .getBytes(StandardCharsets.UTF_8)));
        // Before any registration the home root is item 1, Actualités, and not the title-only item
        // 50 that opens the menu.
        assertEquals(1, homeWpId(main));
        assertTrue(DinoCustomUtils.setCustomFragmentForThisMenu(50, Home.class));
        assertEquals(50, homeWpId(main));
        // A fresh MainActivity started from the old one rebuilds its screen, so the home fragment
        // shown is Home with the title Accueil.
        TorleRioActivity reopened = (TorleRioActivity) AppRunner.start(new Intent(main, MainActivity.class));
        Fragment home = shown(reopened);
        assertEquals(Home.class, home.getClass());
        assertTrue(AppRunner.texts(home.getView()).contains("Accueil"));
    }

    /**
     * Builds one menuitem element whose termtype is page when a page id is given and custom
     * otherwise; postid and termid are always 0, so callers patch termid with replace.
     */
    private static String item(long id, long parent, long page, String url, String title) {
        return "<menuitem><id>" + id + "</id><parent>" + parent + "</parent><pageid>" + page + "</pageid><postid>0</postid>"
                + "<termid>0</termid><termtype>" + (page > 0 ? "page" : "custom") + "</termtype><url>" + url + "</url><title>"
                + title + "</title></menuitem>";
    }

    private static long homeWpId(TorleRioActivity main) {
        // The root elements map holds the home entry under the key MenuHomeItem, and its item's
        // wpId names the menu item used as home.
        return ((MenuElement) MenuConstructorUtils.getMenuRootElements(main).get("MenuHomeItem")).getDinoMenuItem().wpId;
    }

    private static Class<?> adapter(long targetId, MenuTargetTypeEnum type) {
        // An empty list and a null activity are passed because only the class of the returned
        // adapter is checked, so the adapter's constructor must accept a null activity.
        return DinoCustomUtils.getPostsAdapter(targetId, type, new ArrayList<>(), null).getClass();
    }

    static Fragment shown(TorleRioActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the drawer entry with this title, as its row in the drawer does. */
    static void open(TorleRioActivity main, String title) {
        // The walk is breadth-first: each visited element appends its sons to the same list, so
        // top-level entries are matched before nested ones and the first title match wins.
        List<MenuElement> all = new ArrayList<>();
        ListView list = main.findViewById(R.id.menuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            all.add((MenuElement) list.getAdapter().getItem(i));
        }
        for (int i = 0; i < all.size(); i++) {
            all.addAll(all.get(i).getFistons());
            if (all.get(i).getDinoMenuItem().title.equals(title)) {
                // clickMenuElement is called with the element rather than a row click, then the
                // app gets 300 ms of runFor before the caller reads the screen.
                main.clickMenuElement(all.get(i));
                AppRunner.runFor(300);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** Taps the row of this post in a shown list. */
    static void tap(RecyclerView list, long wpId) {
        // Only rows currently laid out as children are searched, so a post scrolled out of the
        // list's view is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((PostsAdapter.PostViewHolder) list.getChildViewHolder(row)).post.wpId == wpId) {
                row.performClick();
                AppRunner.runFor(300);
                return;
            }
        }
        throw new AssertionError("no row for post " + wpId);
    }
}
