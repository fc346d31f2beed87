/*
 * Checks posts pulled from an external JSON source that setUp registers for term 30 with the key
 * presse. One test follows a stored post through the Revue de presse list to its article view.
 * Another stores the source version in the EXTERNAL_POSTS preferences to show that posts are saved
 * only when it differs from the version served. A third changes the served file and checks that
 * the posts stored earlier remain. tearDown clears the static registrations and calls restoreSite
 * after changeSite edits.
 */
package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.dradedor.dinoappsdk.R;
import com.dradedor.dinoappsdk.activities.TorleRioActivity;
import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.enums.MenuTargetTypeEnum;
import com.dradedor.dinoappsdk.fragments.ArticleFragment;
import com.dradedor.dinoappsdk.fragments.ArticlePreviewFragment;
import com.dradedor.dinoappsdk.utils.DinoCustomUtils;
import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** External posts from the sample site's JSON source, added as an embedding app does. */
@RunWith(RobolectricTestRunner.class)
public class ExternalPostsTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
        DinoCustomUtils.addExternalPostSource(30, "https://www.douane-site.example/external-posts.json", "presse");
    }

    @After
    public void tearDown() throws Exception {
        CustomisationTest.resetCustomisation();
        AppRunner.restoreSite();
    }

    @Test
    public void externalPostsAreStoredListedUnderTheirTermAndOpened() {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        DinoDatabaseUtils db = DinoDatabaseUtils.getInstance(main);
        // Post 900001 is already in the database after the launch, typed EXTERNAL_POST rather than
        // as a site post.
        assertEquals(MenuTargetTypeEnum.EXTERNAL_POST, db.getPostByWpId(900001).type);

        CustomisationTest.open(main, "Revue de presse");
        List<String> shown = AppRunner.texts(ArticlePreviewFragment.instance.rootView);
        // The message lists every text found, so a failure shows what the list actually displayed.
        assertTrue(shown.toString(), shown.containsAll(List.of("La douane saisit deux tonnes de contrefaçons",
                "Voyageurs : les contrôles renforcés cet été")));

        CustomisationTest.tap(ArticlePreviewFragment.instance.postsRecyclerView, 900001);
        ArticleFragment article = (ArticleFragment) CustomisationTest.shown(main);
        assertEquals(900001, article.post.wpId);
        WebView web = article.getView().findViewById(R.id.webpost);
        // The article body goes into the WebView through loadDataWithBaseURL, so its text is read
        // from that call's data.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("une saisie record au port"));
    }

    @Test
    public void externalPostsAreStoredOnlyWhenTheSourceVersionChanges() {
        // the version the source serves has been stored already
        RuntimeEnvironment.getApplication().getSharedPreferences("EXTERNAL_POSTS", Context.MODE_PRIVATE)
                .edit().putString("version", "2").commit();
        // The stored version matches the one served, so the launch stores no external posts.
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        DinoDatabaseUtils db = DinoDatabaseUtils.getInstance(main);
        assertEquals(0, db.getAllExternalPosts().size());

        // A stored version that differs from the served one makes the next refresh save the posts;
        // the loop below polls every 200 ms for up to 30 seconds until two are stored.
        main.getSharedPreferences("EXTERNAL_POSTS", Context.MODE_PRIVATE).edit().putString("version", "1").commit();
        main.refresh();
        long end = System.currentTimeMillis() + 30000;
        while (db.getAllExternalPosts().size() < 2 && System.currentTimeMillis() < end) {
            AppRunner.runFor(200);
        }
        List<Long> inTerm = new ArrayList<>();
        for (Post post : db.getAllPostForTerm(db.getTermByWpId(30))) {
            inTerm.add(post.wpId);
        }
        // List equality also checks order, so the term's posts must come back as 900001 then
        // 900002.
        assertEquals(List.of(900001L, 900002L), inTerm);
    }

    @Test
    public void aNewSourceVersionWithoutTheTermKeepsTheStoredExternalPosts() throws Exception {
        TorleRioActivity main = (TorleRioActivity) AppRunner.launch(null);
        DinoDatabaseUtils db = DinoDatabaseUtils.getInstance(main);
        // After the two file names come pairs of replacements: the served version becomes 3 and
        // the key presse becomes agenda, so term 30 loses its source.
        AppRunner.changeSite("external-posts.json", "external-posts.json", "\"2\"", "\"3\"", "\"presse\"", "\"agenda\"");
        AppRunner.refresh(main);
        assertEquals(2, db.getAllExternalPosts().size());
    }
}
