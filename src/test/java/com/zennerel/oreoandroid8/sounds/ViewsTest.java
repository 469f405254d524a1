/*
 * Checks three pieces the app relies on, each under Robolectric. The first checks the Glide
 * options taken from the manifest module. The second checks that a launched screen's list gives up
 * its adapter on detach. The third checks that AspectRatioImageView derives its height from its
 * width. Each test stands alone, and only the second starts a real screen.
 */
package com.zennerel.oreoandroid8.sounds;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * GlideConfiguration, DetachingRecyclerView and AspectRatioImageView as the app uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Test
    public void glideTakesItsOptionsFromTheManifestModule() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The option is read from Glide's private field by its name, so this check depends on that
        // internal field keeping the name "decodeFormat".
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    @Test
    public void screenListDropsItsAdapterWhenDetached() {
        ScreenDriver driver = new ScreenDriver(Audio182178.class);
        // The driver is closed in finally so the close runs even when an assertion throws.
        try {
            RecyclerView list = driver.activity().findViewById(R.id.recycler);
            assertTrue(list instanceof DetachingRecyclerView);
            assertNotNull(list.getAdapter());
            ((ViewGroup) list.getParent()).removeView(list);
            // Removing the list from its parent detaches it from the window, and that is the point
            // at which the adapter is expected to be gone.
            assertNull(list.getAdapter());
        } finally {
            driver.close();
        }
    }

    @Test
    public void aspectRatioImageViewSizesHeightFromWidth() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "heightFromWidth").build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // The drawable is 200 by 100, a ratio of 0.5. With an exact width of 300, the height is
        // 300 * 100 / 200 = 150, which fits under the 1000 cap.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // An ancestor id that the view's window does not hold leaves the ratio uncapped.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView shown = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightFromWidth").addAttribute(R.attr.parentView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        shown.setImageDrawable(image);
        // Setting the view as content puts it in a window, so the parentView lookup runs against a
        // real view tree that has no recycler.
        activity.setContentView(shown);
        shown.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Getting the same 150 as the first view shows that widthRatio 0.5 changed nothing.
        assertEquals(150, shown.getMeasuredHeight());
    }
}
