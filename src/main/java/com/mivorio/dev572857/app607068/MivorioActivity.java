package com.mivorio.dev572857.app607068;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/** Base of the screens: builds the window and tells the screen when its toolbar colour is known. */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen it can go up to. */
    public static class ParentChecker {

        /** True when a parent class named by the screen exists and is another Activity. */
        public boolean isReachable(MivorioActivity activity, String key) {
            // Names that are null, empty or this screen's own class never count as a parent.
            for (String name : activity.getParentClassNamesArray()) {
                if (name == null || name.length() == 0 || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Only a class that loads here and extends Activity counts.
                    if (Activity.class.isAssignableFrom(Class.forName(name))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not in this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView; asking later throws.
        if (!isToolbarEnabled()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow shows only when a parent screen can be reached.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 (white) stands for "no colour": the screen then takes its colours from the toolbar theme.
        int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(swatchColor != 0 ? swatchColor : -1, -1);
        // Posted, so onDelayedAdLoad runs on a later turn of the main loop, after creation has
        // finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen and returns to the one below it, rather than starting the parent
        // anew.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the options menu that the screen has inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The inflater and the flag are not used here; the menu must already be inflated.
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called once the screen is shown, to load what can wait, such as ads. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names of the screens this one can go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The toolbar's colour and its text colour; -1 for either means none. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);
}
