/*
 * Acts out a person using one screen. It opens the screen through an AndroidHost, finds views,
 * rows and menus, and performs taps, long presses and menu choices. Most actions end with
 * host.run(), so the services the app started have answered before the test asserts anything.
 * close() tears the screen down unless it is already destroyed, and always shuts the host, ending
 * the app's process for the next driver.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.android.controller.ActivityController;

/**
 * A person's part: taps, long presses and menu choices on one screen started from its launcher
 * entry.
 */
final class ScreenDriver {

    final AndroidHost host;
    final Class<? extends AndromoActivity> screen;
    /**
     * Left non-final and exposed so that tests can drive lifecycle steps such as recreate(),
     * pause() and userLeaving() themselves.
     */
    ActivityController<? extends AndromoActivity> controller;

    ScreenDriver(Class<? extends AndromoActivity> screen) {
        // This shortcut gives each screen a new host and runs its services at once.
        this(new AndroidHost(), screen, true);
    }

    /**
     * Opens the screen; with run false, the services it starts wait for host.run().
     */
    ScreenDriver(AndroidHost host, Class<? extends AndromoActivity> screen, boolean run) {
        this.host = host;
        this.screen = screen;
        controller = host.open(screen);
        if (run) {
            host.run();
        }
    }

    /**
     * The options menu, as the action bar holds it.
     */
    Menu optionsMenu() {
        // Looks for the first ActionMenuView under the decor view. A screen with no action menu
        // would make getMenu() fail on null.
        return find(activity().getWindow().getDecorView()).getMenu();
    }

    /**
     * The refresh spinner, or null when the refresh item shows none.
     */
    View refreshSpinner() {
        return MenuItemCompat.getActionView(optionsMenu().findItem(R.id.refresh));
    }

    /**
     * A depth-first search that returns the first ActionMenuView in child order, or null.
     */
    private static ActionMenuView find(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        // The loop only iterates ViewGroups, so a plain view with no match falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Closes the screen and ends the app's process.
     */
    void close() {
        // Tests that finish or destroy the screen themselves can still call close(), because the
        // lifecycle is only unwound while the activity is alive.
        if (!activity().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The host is shut down in every case, even when the screen was already gone.
        host.shutdown();
    }

    AndromoActivity activity() {
        return controller.get();
    }

    SoundboardService player() {
        return host.service(SoundboardService.class);
    }

    TrackListAdapter rows() {
        // The adapter is fetched afresh, so it reflects the screen's current list after a reload.
        return (TrackListAdapter) ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter();
    }

    int rowOf(AudioItem.Type type) {
        // Returns the first row of that type in list order, and fails the test if there is none.
        for (int i = 0; i < rows().getItemCount(); i++) {
            if (rows().getItem(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    View row(int position) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Only rows that are laid out have a view holder, so a row scrolled off screen fails here.
        assertNotNull("row " + position + " is not laid out", holder);
        return holder.itemView;
    }

    String rowState(int position) {
        return ((TextView) row(position).findViewById(R.id.row_state)).getText().toString();
    }

    void tap(int position) {
        row(position).performClick();
        // Running the host after the click lets the player service act on it before the test
        // checks.
        host.run();
    }

    void click(int viewId) {
        activity().findViewById(viewId).performClick();
        host.run();
    }

    ContextMenuBuilder longPress(int position) {
        // Builds the context menu that a long press would show, without showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * The row's context menu entry of that group.
     */
    MenuItem item(int position, int group) {
        // Matches by group id, as the screen's row menus use one group per action, such as 6 for
        // track info. The first match wins.
        ContextMenuBuilder menu = longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("row " + position + " offers no group " + group);
    }

    /**
     * Long-presses the row and picks its context menu entry of that group.
     */
    void choose(int position, int group) {
        // Hands the item straight to the activity, as choosing it from the shown menu would.
        activity().onContextItemSelected(item(position, group));
        host.run();
    }

    void menu(int itemId) {
        // The Robolectric shadow routes the click through the activity's options menu handling.
        shadowOf(activity()).clickMenuItem(itemId);
        host.run();
    }

    String status() {
        // The track_title view doubles as the status line, where play errors also appear.
        return ((TextView) activity().findViewById(R.id.track_title)).getText().toString();
    }
}
