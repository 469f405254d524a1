/*
 * Provides the shared lifecycle for the app's screens. onCreate calls the subclass's
 * setContentView() hook before it reads the support action bar, so whatever layout the hook sets
 * is in place first. The Up arrow is shown only when isToolbarEnabled() and isParentReachable()
 * are both true. Pressing Up walks getParentClassNamesArray() in order, starts the first class
 * that loads with CLEAR_TOP, and then finishes this screen whether or not any class was found. The
 * other hooks return defaults that subclasses override.
 */
package com.zennerel.oreoandroid8.sounds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the screens: it sets the content view through the setContentView() hook, sets up the
 * action bar as the toolbar and takes Up to the first parent class that exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the app's theme, as the manifest names it, belongs to a theme family.
     */
    public static class ThemeHelper {
        /**
         * Matching is by substring, ignoring case in the US locale, so a short family name can
         * match a longer theme entry name.
         */
        public boolean hasTheme(Context context, String themeName) {
            int theme = context.getApplicationInfo().theme;
            // A theme id of 0 means the manifest sets no theme. The check returns false before
            // getResourceEntryName, which would throw for that id.
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
        }
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * These are fully qualified class names that Up tries in order. The default empty array means
     * Up only finishes this screen.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * The screens inflate their own menu and pass on here; the base adds no items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean passToSuper) {
        // When passToSuper is false, the inflater and menu are not used here and true is returned
        // directly.
        return passToSuper ? super.onCreateOptionsMenu(menu) : true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // A name whose class cannot be loaded is skipped, and the loop stops at the first activity
        // it starts. With CLEAR_TOP, an existing instance of that parent in the task is brought
        // forward and the screens above it are closed.
        for (String className : getParentClassNamesArray()) {
            try {
                Intent intent = new Intent(this, Class.forName(className));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            } catch (ClassNotFoundException e) {
                // Try the next name.
            }
        }
        // This line runs even when no parent name resolved, so Up always leaves this screen.
        // Returning true marks the item as handled.
        finish();
        return true;
    }
}
