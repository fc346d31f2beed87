/*
 * Keeps a process-wide registry of replacement classes, set through static setters, and builds
 * adapters and fragments from it by reflection, falling back to the SDK's default types. Most
 * setters that take a class check it first, either with isPostsAdapter for adapters or by building
 * one instance for fragments, and then store it in static maps keyed by WordPress ids or in single
 * catch-all fields. prepareAppForCustomAdaptersAndFragmentsByCategories must run after the
 * category registrations and once terms and posts are in the database. It copies category adapters
 * to child terms and category fragments to each post id, and the getters then read those entries.
 * The class also holds plain static values for an external JSON post source, per-page JavaScript
 * and a toolbar logo.
 */
package com.dradedor.dinoappsdk.utils;

import android.content.Context;
import android.util.Log;
import android.util.LongSparseArray;

import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.adapters.PostsAdapter;
import com.dradedor.dinoappsdk.custom.CustomMenuFragment;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.domains.Term;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.fragments.ArticleFragment;
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragment;
import com.dradedor.dinoappsdk.fragments.ContactPageFragment;
import com.dradedor.dinoappsdk.fragments.GalleryFragment;
import com.dradedor.dinoappsdk.fragments.PageFragment;
import com.dradedor.dinoappsdk.fragments.PollFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper to manage custom Adapters and Fragments from wordpress or external content
 */
public class DinoCustomUtils {

    /**
     * Compared with currentFragmentTargetId in getPostsAdapter; when they match and a blog-page
     * adapter is set, that adapter is used unless the all-adapters mode is on.
     */
    public final static long TARGET_BLOG_PAGE_ID = -3L;
    public static boolean IS_MODE_CUSTOM_ALL_POSTS_FRAGMENT = false;
    /**
     * setCustomAdapterForAll sets this to true along with universalCustomAdapterClass; while it is
     * true, getPostsAdapter takes the universal class before looking at the blog page or
     * categories.
     */
    public static boolean IS_MODE_CUSTOM_ALL_ADAPTERS = false;
    private static Class universalCustomAdapterClass;
    private static Class blogPageCustomAdapterClass;
    /**
     * Keys are term wpIds: the registered categories and, after
     * prepareAppForCustomAdaptersAndFragmentsByCategories, their child terms. Every put here is
     * paired with a put into customsCategoriesAdapterInherit under the same key, and the unboxing
     * in the prepare loop relies on that.
     */
    private static final HashMap<Long, Class> customsCategoriesAdapterClasses = new HashMap<>();
    private static final HashMap<Long, Boolean> customsCategoriesAdapterInherit = new HashMap<>();
    private static Class customArticleFragmentForAll = null;
    /**
     * Per-article classes keyed by article wpId; getArticleFragment checks this before the
     * category-derived map, so a per-article class wins over its category's class.
     */
    private static final LongSparseArray<Class> customsArticlesFragments = new LongSparseArray<>();
    private static Class customPageFragmentForAll = null;
    private static final LongSparseArray<Class> customsPagesFragments = new LongSparseArray<>();
    private static Class customsCategoriesFragment = null;
    private static Class customContactPageFragment = null;
    private static final Class customPollFragment = null;
    private static final Class customGalleryFragment = null;
    /**
     * Keys are category ids from setCustomArticleFragmentByCategory.
     */
    private static final HashMap<Long, Class> customsArticleFragmentByCategory = new HashMap<>();
    /**
     * Keys are post wpIds, added by updateCategoryCustomFragment, so getArticleFragment can look up
     * an article id directly.
     */
    private static final HashMap<Long, Class> customsArticleFragmentByWpIdFromCustomCategory = new HashMap<>();
    /**
     * Kept in step with customsArticleFragmentByCategory. Every put into one map is paired with a
     * put into the other.
     */
    private static final HashMap<Long, Boolean> customsArticleFragmentByCategoryInherit = new HashMap<>();
    /**
     * Script text keyed by page wpId; isCustomJavaScriptForThisPost and getCustomPagesJavascript
     * look up in this same map with the id they are given.
     */
    private static final LongSparseArray<String> customPagesJavascript = new LongSparseArray<>();
    //custom menu
    private static final LongSparseArray<Class> customsMenusFragments = new LongSparseArray<>();
    private static String externalJsonUser;
    private static String externalJsonToken;
    /**
     * Set together with externalJsonSource and externalJsonObjectName by addExternalPostSource;
     * only one source is held at a time.
     */
    private static Long externalJsonTermId;
    private static String externalJsonSource;
    private static String externalJsonObjectName;
    //logo in top Toolbar
    private static int logoInToolbar = -1;

    /**
     * Picks the adapter class in a fixed order: the universal class when that mode is on, then the
     * blog-page class when the target id is TARGET_BLOG_PAGE_ID, then the category class when the
     * target is a TERM. For example, a TERM target 12 with no entry under 12 gets null from the
     * map and so a plain PostsAdapter.
     */
    public static PostsAdapter getPostsAdapter(long currentFragmentTargetId, MenuTargetTypeEnum menuTargetType, ArrayList<Post> postArrayList, TorleRioActivity torleRioActivity) {
        Log.d("TORLERIO", "onResumeFragment : currentFragmentTargetId = " + currentFragmentTargetId);
        Class adapterClass = null;
        if (IS_MODE_CUSTOM_ALL_ADAPTERS) {
            adapterClass = universalCustomAdapterClass;
        } else if (TARGET_BLOG_PAGE_ID == currentFragmentTargetId && blogPageCustomAdapterClass != null) {
            adapterClass = blogPageCustomAdapterClass;
        } else if (MenuTargetTypeEnum.TERM == menuTargetType) {
            adapterClass = customsCategoriesAdapterClasses.get(currentFragmentTargetId);
        }
        if (adapterClass != null) {
            // The custom adapter needs a public (ArrayList, TorleRioActivity) constructor. Any
            // reflection failure is swallowed and falls through to the default adapter, so this
            // never returns null.
            try {
                return (PostsAdapter) Class.forName(adapterClass.getName())
                        .getConstructor(ArrayList.class, TorleRioActivity.class)
                        .newInstance(postArrayList, torleRioActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new PostsAdapter(postArrayList, torleRioActivity);
    }

    /**
     * Accepts a class only if it is a PostsAdapter with the public (ArrayList, TorleRioActivity)
     * constructor that getPostsAdapter uses. Any failure is logged and gives false. No instance is
     * built here.
     */
    private static boolean isPostsAdapter(Class adapterClass) {
        // The constructor is looked up first, so a class without a public (ArrayList,
        // TorleRioActivity) constructor throws NoSuchMethodException and is logged before the type
        // check is reached.
        try {
            adapterClass.getConstructor(ArrayList.class, TorleRioActivity.class);
            if (PostsAdapter.class.isAssignableFrom(adapterClass)) {
                return true;
            }
            throw new ClassCastException("Error setting custom adapter : custom adapter must inherit PostsAdapter and have a (ArrayList, TorleRioActivity) constructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * Only a class that passes isPostsAdapter turns on the all-adapters mode; a rejected class
     * leaves the earlier universal class and mode as they were.
     */
    public static boolean setCustomAdapterForAll(Class customAdapterClass) {
        if (isPostsAdapter(customAdapterClass)) {
            IS_MODE_CUSTOM_ALL_ADAPTERS = true;
            universalCustomAdapterClass = customAdapterClass;
            return true;
        }
        return false;
    }

    /**
     * Stored without the isPostsAdapter check, and always reports true; a class that can't be
     * built is caught in getPostsAdapter, which then returns the default adapter.
     */
    public static boolean setCustomAdapterForBlogPage(Class customAdapterClass) {
        blogPageCustomAdapterClass = customAdapterClass;
        return true;
    }

    /**
     * The inherit flag is stored beside the class and read by
     * prepareAppForCustomAdaptersAndFragmentsByCategories to copy the class to child terms; until
     * that runs, the class covers only this exact term id.
     */
    public static boolean setCustomAdapterForCategory(long categoryWpId, boolean isCategoryInherit, Class customAdapterClass) {
        Log.d("TORLERIO", "setCustomAdapterForCategory : categoryWpId = " + categoryWpId);
        if (isPostsAdapter(customAdapterClass)) {
            Log.d("TORLERIO", "setCustomAdapterForCategory : isPostsAdapter = true");
            customsCategoriesAdapterClasses.put(categoryWpId, customAdapterClass); //custom adapters by categories
            customsCategoriesAdapterInherit.put(categoryWpId, isCategoryInherit); //true if custom adapter must be used for child categories
            return true;
        }
        return false;
    }

    /**
     * Reads terms and posts from the database, so running it before they are stored or before the
     * category setters leaves the derived entries missing. Running it again re-applies every
     * registration to the current database contents.
     */
    public static void prepareAppForCustomAdaptersAndFragmentsByCategories(Context context) {
        Log.d("TORLERIO", "prepareAppForCustomAdaptersAndFragmentsByCategories.");
        //custom adapters (iterate over a copy, the maps are filled while iterating)
        Iterator customCategoriesAdaptersIterator = new HashMap<>(customsCategoriesAdapterClasses).entrySet().iterator();
        // Entries added for child terms during this loop are not in the copy, so they are not
        // expanded further in the same pass.
        while (customCategoriesAdaptersIterator.hasNext()) {
            Map.Entry pair = (Map.Entry) customCategoriesAdaptersIterator.next();
            updateCategoryCustomAdapter(context, (long) pair.getKey(), (Class) pair.getValue(), customsCategoriesAdapterInherit.get(pair.getKey()));
        }
        //custom fragments
        Iterator customArticlesFragmentIterator = new HashMap<>(customsArticleFragmentByCategory).entrySet().iterator();
        // Categories registered by setCustomArticleFragmentByCategory become entries keyed by post
        // wpId here; getArticleFragment reads only those post-keyed entries, never the category
        // map itself.
        while (customArticlesFragmentIterator.hasNext()) {
            Map.Entry pair = (Map.Entry) customArticlesFragmentIterator.next();
            updateCategoryCustomFragment(context, (long) pair.getKey(), (Class) pair.getValue(), customsArticleFragmentByCategoryInherit.get(pair.getKey()));
        }
    }

    /**
     * Does nothing unless inherit is set and the term is in the database. Then each son listed by
     * constructTermHierarchy gets the parent's adapter with inherit true, and the put replaces any
     * adapter already registered for that son.
     */
    private static void updateCategoryCustomAdapter(Context context, long wpTermId, Class adapterClass, boolean isTermInherit) {
        Log.d("TORLERIO", "updateCategoryCustomAdapter : categoryWpId = " + wpTermId);
        Term term = DinoDatabaseUtils.getInstance(context).getTermByWpId(wpTermId);
        if (isTermInherit && term != null) {
            term = TermsUtils.constructTermHierarchy(context, term);
            if (term.termSons != null) {
                for (Term termSon : term.termSons) {
                    customsCategoriesAdapterClasses.put(termSon.wpId, adapterClass);
                    customsCategoriesAdapterInherit.put(termSon.wpId, true);
                }
            }
        }
    }

    /**
     * Collects the term's posts, plus its sons' posts when inherit is set, and maps each post wpId
     * to the fragment class; a later put for the same post replaces an earlier one.
     */
    private static void updateCategoryCustomFragment(Context context, long wpTermId, Class fragmentClass, boolean isTermInherit) {
        Log.d("TORLERIO", "updateCategoryCustomFragment : categoryWpId = " + wpTermId);
        Term term = DinoDatabaseUtils.getInstance(context).getTermByWpId(wpTermId);
        ArrayList<Post> postsToTreat = new ArrayList<>();
        // A category not stored yet adds nothing.
        if (term != null) {
            postsToTreat.addAll(DinoDatabaseUtils.getInstance(context).getAllPostForTerm(term));
        }
        // Example: a category with 4 posts of its own and two sons holding 3 and 5 posts gives 12
        // posts to write, but fewer distinct keys if a post sits under more than one of these
        // terms.
        if (isTermInherit && term != null) {
            term = TermsUtils.constructTermHierarchy(context, term);
            if (term.termSons != null) {
                for (Term termSon : term.termSons) {
                    postsToTreat.addAll(DinoDatabaseUtils.getInstance(context).getAllPostForTerm(termSon));
                }
            }
        }
        for (Post post : postsToTreat) {
            customsArticleFragmentByWpIdFromCustomCategory.put(post.wpId, fragmentClass);
        }
    }

    /**
     * Checks, in order, the per-article class, the class copied from a custom category for this
     * post, then the class for all articles, and only then builds a plain ArticleFragment. An
     * article with its own class that also belongs to a custom category therefore gets its own
     * class.
     */
    public static ArticleFragment getArticleFragment(long articleWpId) {
        if (customsArticlesFragments.get(articleWpId) != null) {
            return getCustomArticleFragment(customsArticlesFragments.get(articleWpId));
        } else if (customsArticleFragmentByWpIdFromCustomCategory.get(articleWpId) != null) {
            return getCustomArticleFragment(customsArticleFragmentByWpIdFromCustomCategory.get(articleWpId));
        } else if (customArticleFragmentForAll != null) {
            return getCustomArticleFragment(customArticleFragmentForAll);
        }
        return new ArticleFragment();
    }

    public static PollFragment getPollFragment() {
        if (customPollFragment != null) {
            try {
                PollFragment pollFragment = (PollFragment) customPollFragment.getConstructor().newInstance();
                if (pollFragment instanceof PollFragment) {
                    return pollFragment;
                }
                throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit PollFragment and have empty contructor.");
            } catch (Exception e) {
                Log.e("DINO", String.valueOf(e.getMessage()));
                return new PollFragment();
            }
        }
        return new PollFragment();
    }

    public static GalleryFragment getGalleryFragment() {
        if (customGalleryFragment != null) {
            try {
                GalleryFragment galleryFragment = (GalleryFragment) customGalleryFragment.getConstructor().newInstance();
                if (galleryFragment instanceof GalleryFragment) {
                    return galleryFragment;
                }
                throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit GalleryFragment and have empty contructor.");
            } catch (Exception e) {
                Log.e("DINO", String.valueOf(e.getMessage()));
                return new GalleryFragment();
            }
        }
        return new GalleryFragment();
    }

    /**
     * Looks for the per-page class first, then the class for all pages, then builds a plain
     * PageFragment.
     */
    public static PageFragment getPageFragment(long pageId) {
        if (customsPagesFragments.get(pageId) != null) {
            return getCustomPageFragment(customsPagesFragments.get(pageId));
        } else if (customPageFragmentForAll != null) {
            return getCustomPageFragment(customPageFragmentForAll);
        }
        return new PageFragment();
    }

    public static ArticlePreviewFragment getCategoriesFragment() {
        if (customsCategoriesFragment != null) {
            return getCustomCategoryFragment(customsCategoriesFragment);
        }
        return new ArticlePreviewFragment();
    }

    /**
     * Returns null when no class is registered for this menu id, so callers get no default
     * fragment here and must handle null.
     */
    public static CustomMenuFragment getMenuFragment(long menuWpId) {
        Log.d("DINOAPPSDK", "getMenuFragment: menuWpId=" + menuWpId);
        if (customsMenusFragments.get(menuWpId) != null) {
            return getCustomMenuFragment(customsMenusFragments.get(menuWpId));
        }
        return null;
    }

    /**
     * Stored without building an instance; getContactPageFragment checks the class on each call
     * and falls back to a plain ContactPageFragment.
     */
    public static void setCustomContactPageFragment(Class contactPageFragment) {
        customContactPageFragment = contactPageFragment;
    }

    public static ContactPageFragment getContactPageFragment() {
        if (customContactPageFragment != null) {
            try {
                // A class that is not a ContactPageFragment fails at this cast, is logged in the
                // catch, and execution falls through to the default.
                ContactPageFragment contactPageFragment = (ContactPageFragment) customContactPageFragment.getConstructor().newInstance();
                if (contactPageFragment instanceof ContactPageFragment) {
                    return contactPageFragment;
                }
                throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit ContactPageFragment and have empty contructor.");
            } catch (Exception e) {
                Log.e("DINO", String.valueOf(e.getMessage()));
            }
        }
        return new ContactPageFragment();
    }

    /**
     * Builds a new instance on each call through the public no-argument constructor; a class that
     * can't be built or cast is logged and gives null.
     */
    private static ArticleFragment getCustomArticleFragment(Class customFragment) {
        try {
            ArticleFragment articleFragment = (ArticleFragment) customFragment.getConstructor().newInstance();
            if (articleFragment instanceof ArticleFragment) {
                return articleFragment;
            }
            throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit ArticleFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return null;
    }

    /**
     * Works like getCustomArticleFragment, for PageFragment classes, including the null result on
     * failure.
     */
    private static PageFragment getCustomPageFragment(Class customFragment) {
        try {
            PageFragment pageFragment = (PageFragment) customFragment.getConstructor().newInstance();
            if (pageFragment instanceof PageFragment) {
                return pageFragment;
            }
            throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit PageFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return null;
    }

    /**
     * Works like getCustomArticleFragment, for ArticlePreviewFragment classes.
     */
    private static ArticlePreviewFragment getCustomCategoryFragment(Class customFragment) {
        try {
            ArticlePreviewFragment articlePreviewFragment = (ArticlePreviewFragment) customFragment.getConstructor().newInstance();
            if (articlePreviewFragment instanceof ArticlePreviewFragment) {
                return articlePreviewFragment;
            }
            throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit ArticlePreviewFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return null;
    }

    /**
     * Works like getCustomArticleFragment, for CustomMenuFragment classes.
     */
    private static CustomMenuFragment getCustomMenuFragment(Class customFragment) {
        try {
            CustomMenuFragment menuFragment = (CustomMenuFragment) customFragment.getConstructor().newInstance();
            if (menuFragment instanceof CustomMenuFragment) {
                return menuFragment;
            }
            throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit CustomMenuFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return null;
    }

    /**
     * Builds one instance that is then thrown away, to prove the class has a public no-argument
     * constructor and is an ArticleFragment; its constructor therefore runs at registration time.
     * On failure the earlier class stays and false is returned.
     */
    public static boolean setCustomFragmentForAllArticles(Class customArticleFragmentForAll) {
        try {
            Object articleFragment = customArticleFragmentForAll.getConstructor().newInstance();
            if (articleFragment instanceof ArticleFragment) {
                DinoCustomUtils.customArticleFragmentForAll = customArticleFragmentForAll;
                return true;
            }
            throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit ArticleFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * Same instance check as setCustomFragmentForAllArticles; a second call for the same article
     * id replaces the earlier class.
     */
    public static boolean setCustomFragmentForThisArticle(long articleWpId, Class customArticleFragment) {
        try {
            Object articleFragment = customArticleFragment.getConstructor().newInstance();
            if (articleFragment instanceof ArticleFragment) {
                customsArticlesFragments.put(articleWpId, customArticleFragment);
                return true;
            }
            throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit ArticleFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * Same instance check, against PageFragment, before storing the class under the page wpId.
     */
    public static boolean setCustomFragmentForThisPage(long pageWpId, Class customPageFragment) {
        try {
            Object pageFragment = customPageFragment.getConstructor().newInstance();
            if (pageFragment instanceof PageFragment) {
                customsPagesFragments.put(pageWpId, customPageFragment);
                return true;
            }
            throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit PageFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * Same instance check against PageFragment; on failure the earlier class for all pages is
     * kept.
     */
    public static boolean setCustomFragmentForAllPages(Class customPageFragmentForAll) {
        try {
            Object pageFragment = customPageFragmentForAll.getConstructor().newInstance();
            if (pageFragment instanceof PageFragment) {
                DinoCustomUtils.customPageFragmentForAll = customPageFragmentForAll;
                return true;
            }
            throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit PageFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return false;
    }


    /**
     * Same instance check against ArticlePreviewFragment; getCategoriesFragment then builds this
     * class instead of the default.
     */
    public static boolean setCustomFragmentForCategories(Class customArticlePreviewFragment) {
        try {
            Object articlePreviewFragment = customArticlePreviewFragment.getConstructor().newInstance();
            if (articlePreviewFragment instanceof ArticlePreviewFragment) {
                DinoCustomUtils.customsCategoriesFragment = customArticlePreviewFragment;
                return true;
            }
            throw new ClassCastException("Error setting custom Fragment : custom fragment must inherit ArticlePreviewFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * Same instance check against CustomMenuFragment; only menus registered here make
     * getMenuFragment return non-null.
     */
    public static boolean setCustomFragmentForThisMenu(long wpMenuId, Class customMenuFragment) {
        try {
            Object menuFragment = customMenuFragment.getConstructor().newInstance();
            if (menuFragment instanceof CustomMenuFragment) {
                customsMenusFragments.put(wpMenuId, customMenuFragment);
                return true;
            }
            throw new ClassCastException("Error setting custom fragment : custom fragment must inherit CustomMenuFragment and have empty contructor.");
        } catch (Exception e) {
            Log.e("DINO", String.valueOf(e.getMessage()));
        }
        return false;
    }

    /**
     * Stores the class and inherit flag without checking them and always returns true; they have
     * no effect on getArticleFragment until the prepare method maps the category's posts.
     */
    public static boolean setCustomArticleFragmentByCategory(Class customClass, Long categoryWpId, boolean isCategoryInherit) {
        customsArticleFragmentByCategory.put(categoryWpId, customClass);
        customsArticleFragmentByCategoryInherit.put(categoryWpId, isCategoryInherit);
        return true;
    }

    /**
     * A second call for the same page replaces the earlier script.
     */
    public static boolean setCustomJavascriptForThisPage(long pageWpId, String javascript) {
        customPagesJavascript.put(pageWpId, javascript);
        return true;
    }

    /**
     * True only when a script was stored under this exact id by setCustomJavascriptForThisPage.
     */
    public static boolean isCustomJavaScriptForThisPost(long postWpId) {
        return customPagesJavascript.get(postWpId) != null;
    }

    public static String getCustomPagesJavascript(long postWpId) {
        return customPagesJavascript.get(postWpId);
    }

    public static Long getExternalJsonTermId() {
        return externalJsonTermId;
    }

    public static String getExternalJsonSource() {
        return externalJsonSource;
    }

    public static String getExternalJsonObjectName() {
        return externalJsonObjectName;
    }

    public static String getExternalJsonUser() {
        return externalJsonUser;
    }

    public static void setExternalJsonUser(String externalJsonUser) {
        DinoCustomUtils.externalJsonUser = externalJsonUser;
    }

    public static String getExternalJsonToken() {
        return externalJsonToken;
    }

    public static void setExternalJsonToken(String externalJsonToken) {
        DinoCustomUtils.externalJsonToken = externalJsonToken;
    }

    /**
     * Each call replaces the term id, URL and JSON object name together.
     */
    public static void addExternalPostSource(long termId, String externalPostsWsUrl, String jsonObjectName) {
        externalJsonSource = externalPostsWsUrl;
        externalJsonObjectName = jsonObjectName;
        externalJsonTermId = termId;
    }

    /**
     * Returns -1 until setLogoInToolbar stores a value.
     */
    public static int getLogoInToolbar() {
        return logoInToolbar;
    }

    public static void setLogoInToolbar(int logoInToolbar) {
        DinoCustomUtils.logoInToolbar = logoInToolbar;
    }
}
