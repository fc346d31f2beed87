package com.torlerio.douane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dradedor.dinoappsdk.utils.DinoDatabaseUtils;
import com.torlerio.douane.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: launch and first sync. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        AppRunner.startStandIn();
        AppRunner.newProcess();
    }

    @Test
    public void firstLaunchSyncsTheSiteAndOpensTheMainScreen() {
        Activity shown = AppRunner.launch(null);
        assertEquals(MainActivity.class, shown.getClass());
        assertTrue(DinoDatabaseUtils.getInstance(shown).getAllTerms().size() > 0);
    }
}
