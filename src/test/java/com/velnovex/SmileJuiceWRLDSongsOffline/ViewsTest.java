/*
 * Robolectric tests that attach recycler views to a bare activity and check the outcomes. They
 * check the column count ColumnGridLayoutManager settles on for a given screen and view width,
 * that DetachingRecyclerView has no adapter once removed from its parent, and that Glide reports
 * ARGB_8888 as its decode format. JUnit builds a new instance for each test, so the activity and
 * screen fields are never shared between tests. After setContentView the main looper must be idled
 * so that layout runs before any assertion reads the result.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * This activity is built and taken through setup for each test instance, so every view created
     * below has a live context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final LinearLayout screen = new LinearLayout(activity);

    /**
     * Twenty blank items give the grid rows to lay out. Binding does nothing because only the
     * layout is checked.
     */
    private static RecyclerView.Adapter<RecyclerView.ViewHolder> songs() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        };
    }

    /** Shows a grid of three columns, width pixels wide, and returns its manager once laid out. */
    private ColumnGridLayoutManager[] grids(int... widths) {
        screen.setOrientation(LinearLayout.VERTICAL);
        ColumnGridLayoutManager[] managers = new ColumnGridLayoutManager[widths.length];
        for (int i = 0; i < widths.length; i++) {
            RecyclerView grid = new DetachingRecyclerView(activity);
            grid.setAdapter(songs());
            // Three is the column count each manager is given to start from. The assignment keeps
            // a handle on it for the assertions.
            grid.setLayoutManager(managers[i] = new ColumnGridLayoutManager(activity, 3));
            // Each grid gets its own width and a fixed height of 300 pixels, stacked one under
            // another in the vertical screen.
            screen.addView(grid, new LinearLayout.LayoutParams(widths[i], 300));
        }
        activity.setContentView(screen);
        // Drains the main looper so posted layout work has run before the managers are returned.
        shadowOf(Looper.getMainLooper()).idle();
        return managers;
    }

    @Test
    @Config(qualifiers = "w1700dp-h900dp-large-land-mdpi")
    public void gridOnALargeScreenTakesTheColumnsNearestTheReferenceWidth() {
        // The reference column is 900 / 3 = 300 wide: 1700 / 6 = 283 and 1200 / 4 = 300 are nearest.
        ColumnGridLayoutManager[] managers = grids(1700, 1200);
        assertEquals(6, managers[0].getSpanCount());
        assertEquals(4, managers[1].getSpanCount());
        // Attached again, as after a configuration change, the grid keeps its columns.
        View grid = screen.getChildAt(0);
        // Removing and re-adding the same view detaches and reattaches it while keeping the same
        // manager.
        screen.removeView(grid);
        screen.addView(grid, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, managers[0].getSpanCount());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-normal-land-mdpi")
    public void gridOnAPhoneKeepsItsColumns() {
        // On a normal-size screen the count stays at the three passed to the constructor, even at
        // 800 pixels wide.
        assertEquals(3, grids(800)[0].getSpanCount());
    }

    @Test
    public void recyclerViewDropsItsAdapterWhenDetached() {
        RecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(songs());
        screen.addView(list);
        activity.setContentView(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(list.getAdapter());
        // No idle is needed here, because the adapter is already gone when removeView returns.
        screen.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideLoadsTheManifestModule() throws Exception {
        // getDecodeFormat is not public, so it is reached by reflection.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(activity)));
    }
}
