/*
 * Launches one activity of this package under Robolectric and prints what it shows: its action bar
 * title, the title of each row in its track list, and its status text. The "screen" system
 * property picks the class by simple name, and the name is joined to this test's own package, so a
 * screen in another package gives ClassNotFoundException.
 */
package com.zennerel.oreoandroid8.sounds;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen as its launcher entry does and prints what it shows:
 * mvn -q test -Dtest=StartApp -Dscreen=Audio182418 (or Audio182178, Audio182511).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        // With no -Dscreen given, Audio182178 is started.
        String screen = System.getProperty("screen", "Audio182178");
        AndroidHost host = new AndroidHost();
        // asSubclass throws ClassCastException when the named class is not an AppCompatActivity,
        // before anything is launched.
        AppCompatActivity activity = (AppCompatActivity) host.launch(
                Class.forName(getClass().getPackage().getName() + "." + screen)
                        .asSubclass(AppCompatActivity.class)).get();
        System.out.println(screen + ": " + activity.getSupportActionBar().getTitle());
        // The casts assume the layout's recycler view holds a TrackListAdapter; any other adapter
        // fails here.
        TrackListAdapter rows = (TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < rows.getItemCount(); i++) {
            // Rows are numbered from 1, so the adapter's item 0 prints as "1.".
            System.out.println("  " + (i + 1) + ". " + rows.getItem(i).title);
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
    }
}
