package com.velvinix.mp3bad.newmusic;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void homeListsScreensAndStartsTheApplication() {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ListView list = home.findViewById(R.id.dashboard_list);
        assertEquals("Rate this app", list.getAdapter().getItem(0));
        assertEquals(9, list.getCount());
        assertNotNull(AndromoApplication.getAppContext());
    }

    @Test
    public void storeEntryOpensMarketLink() {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        ListView list = home.findViewById(R.id.dashboard_list);
        Shadows.shadowOf(list).performItemClick(0);
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.velvinix.mp3bad.newmusic", intent.getDataString());
    }

    @Test
    public void aboutOpensFromMenuWithVersionAndCopyright() {
        AndromoDashboardActivity home = Robolectric.buildActivity(AndromoDashboardActivity.class).setup().get();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals("About New Music", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
        assertEquals("Build 5.1.2/476", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
        assertEquals("Copyright © 2019", ((TextView) about.findViewById(R.id.copyright)).getText().toString());
    }
}
