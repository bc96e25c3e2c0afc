/*
 * Checks that Market41672 opens the right store link for each MarketHelper market, using
 * Robolectric's package manager to control which link schemes have a viewer installed. A test
 * installs viewers one scheme at a time and reads back the VIEW intent started, or the toast shown
 * when none can start. MarketHelper's static market and custom link are reset after each test,
 * since all tests share them.
 */
package com.mivorio.dev137436.app223576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market41672Test {
    private static final String PACKAGE = "com.mivorio.dev137436.app223576";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With activity checks on, starting an intent that no activity resolves throws, as on a
        // device, so the code under test meets a missing store.
        shadowOf(app).checkActivities(true);
    }

    @After
    public void tearDown() {
        MarketHelper.market = MarketHelper.Market.GOOGLE_PLAY;
        MarketHelper.customMarketLink = null;
    }

    /** Installs an app that views links of the scheme. */
    private void handle(String scheme) {
        // Each scheme gets its own made-up package, so calls for different schemes add separate
        // viewers.
        ComponentName viewer = new ComponentName("test." + scheme, "test." + scheme + ".Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** Runs the store link and answers the link it viewed, or null. */
    private String run() {
        // The link is started from the application context, which is why the flag check below
        // requires FLAG_ACTIVITY_NEW_TASK.
        new Market41672().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started == null)
            return null;
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return started.getDataString();
    }

    @Test
    public void googlePlayOpensTheMarketLinkElseThePlayPageElseAToast() {
        // With no viewer at all nothing starts and the unable-to-open toast shows.
        assertNull(run());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        handle("http");
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, run());
        handle("market");
        assertEquals("market://details?id=" + PACKAGE, run());
    }

    @Test
    public void amazonOpensTheAppstoreLinkElseItsWebPage() {
        MarketHelper.market = MarketHelper.Market.AMAZON;
        handle("http");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE, run());
        handle("amzn");
        assertEquals("amzn://apps/android?p=" + PACKAGE, run());

        // The search form turns its plus-separated words into %20, a developer id becomes the s
        // parameter, and a dev id yields an empty string.
        assertEquals("android?s=jazz%20radio", MarketHelper.toAmazonAppId("search?q=jazz+radio"));
        assertEquals("android?s=Mivorio", MarketHelper.toAmazonAppId("developer?id=Mivorio"));
        assertEquals("", MarketHelper.toAmazonAppId("dev?id=5700313618786177705"));
    }

    @Test
    public void customStoreOpensItsLinkOrNothing() {
        MarketHelper.market = MarketHelper.Market.CUSTOM;
        handle("https");
        // With no custom link set nothing starts, and unlike the GOOGLE_PLAY case no toast
        // appears.
        assertNull(run());
        assertNull(ShadowToast.getTextOfLatestToast());

        MarketHelper.customMarketLink = "https://store.test/apps/";
        assertEquals("https://store.test/apps/details?id=" + PACKAGE, run());
    }
}
