/*
 * Base class of the full screens. onCreate lets the subclass set its layout first, then, if the
 * subclass enables a toolbar, finds R.id.toolbar and installs it as the action bar, with the up
 * arrow shown when isParentReachable says so. onPostCreate hands the theme's primary colour to
 * onToolbarSwatchReady and posts the delayed ad load to the decor view, which onDestroy removes
 * again. Up from the menu opens the first parent class name and finishes this screen.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the full screens: it sets the screen's layout and toolbar, goes up to the parent screen the
 * screen names, and calls the screen back once its toolbar colours are known and when its ad slot may
 * load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Answers the screens' questions about their navigation. */
    public static class ActivityHelper {
        /** The parent is reachable in the material style, when the screen names one. */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // Both conditions must hold: a material screen with an empty parent array gets no up
            // arrow, and any other style string always gives false.
            return "material".equals(style) && activity.getParentClassNamesArray().length > 0;
        }
    }

    /**
     * Stays null when isToolbarEnabled is false or the layout has no R.id.toolbar view, so every
     * later use checks for null.
     */
    private Toolbar toolbar;

    /**
     * Kept in a field so onDestroy can remove exactly the instance that onPostCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout (with setContentView(int)). */
    protected abstract void setContentView();

    /** The class names of the screens above this one; up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // The screens describe themselves with these; the app sends no analytics and keeps the
    // theme's window colour, so nothing here reads them.
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById below, since the toolbar view exists only once the
        // subclass has set its layout.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
        }
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The action bar is present here because setSupportActionBar has just installed the
            // toolbar as the action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now. The toolbar's colour is the swatch; -1 for the
        // title colour lets the screen take the text colour of its toolbar theme.
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
        // Runs once the window is attached, that is once the screen shows.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Drops the ad load if it is still queued, so it never runs on a destroyed screen.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Does nothing when no action bar is installed.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** Called with the toolbar's colour and its title colour once they are known. */
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    /** Called once the screen shows, for the screen to fill its ad slot. */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens' menu ends here, after they have inflated their own items. The flag asks for the
     * base's own items: it has none, and every screen passes false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled only when isParentReachable is true; otherwise the home item falls through to
        // the default handling. CLEAR_TOP with SINGLE_TOP brings a running parent forward instead
        // of stacking a new copy of it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Up: back to the parent screen, closing the screens opened above it.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
