/*
 * Robolectric checks for custom views: the three scrim layouts, ScrollingTextView,
 * DetachingRecyclerView and the app's Glide setup. Scrim layouts are measured and laid out at 100
 * by 100, handed window insets, drawn into a bitmap and sampled in each inset band and in the
 * middle. The other tests read private framework fields by reflection to check marquee state and
 * Glide's decode format.
 */
package com.mivorio.dev137436.app223576;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Native graphics makes drawing fill real pixels, so bitmap reads return what the view painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * Each test instance gets a fresh activity already taken through its setup lifecycle.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void show(View view, int width, int height) {
        activity.setContentView(view, new FrameLayout.LayoutParams(width, height));
        // Idling runs the pending layout pass so the view is measured and attached before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the view out at 100 by 100, hands it the insets as the window does, and draws it. */
    private static int[] drawScrim(View view, Insets insets) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        if (insets != null)
            assertFalse(view.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(insets).build())
                    .hasSystemWindowInsets());
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // top, bottom, left and right bands, then the middle
        return new int[] {bitmap.getPixel(50, 5), bitmap.getPixel(50, 95), bitmap.getPixel(5, 50),
                bitmap.getPixel(95, 50), bitmap.getPixel(50, 50)};
    }

    @Test
    public void scrimLayoutsPaintTheInsetBandsOnly() {
        // #ffff0000 is the same ARGB value as Color.RED, which the samples are compared to.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        // Two instances per class because each is drawn once, one with insets and one without.
        View[][] layouts = {
                {new ScrimInsetsFrameLayout(activity, attrs), new ScrimInsetsFrameLayout(activity, attrs)},
                {new ScrimInsetsLinearLayout(activity, attrs), new ScrimInsetsLinearLayout(activity, attrs)},
                {new ScrimInsetsRelativeLayout(activity, attrs), new ScrimInsetsRelativeLayout(activity, attrs)}};
        for (View[] pair : layouts) {
            int red = Color.RED;
            // Insets.of takes left, top, right, bottom, so with 10, 20, 30, 40 each sample 5 px
            // from an edge falls inside its band, while (50, 50) lies in none and stays 0.
            assertEquals(pair[0].getClass().getSimpleName(), "[" + red + ", " + red + ", " + red + ", " + red + ", 0]",
                    Arrays.toString(drawScrim(pair[0], Insets.of(10, 20, 30, 40))));
            // Without insets nothing is painted, so every sample keeps the bitmap's transparent 0.
            assertEquals("[0, 0, 0, 0, 0]", Arrays.toString(drawScrim(pair[1], null)));
        }
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeWhenFocusIsLost() throws Exception {
        ScrollingTextView view = new ScrollingTextView(activity);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setText("A station name far too long to fit in the fifty pixels this view is given");
        // The 50 px width is far too narrow for the text, so the single line overflows and needs a
        // marquee.
        show(view, 50, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gaining focus starts the marquee; TextView's private mMarquee and its isStopped are then
        // read by reflection.
        view.onFocusChanged(true, View.FOCUS_DOWN, null);
        Field marqueeField = android.widget.TextView.class.getDeclaredField("mMarquee");
        marqueeField.setAccessible(true);
        Object marquee = marqueeField.get(view);
        Method isStopped = marquee.getClass().getDeclaredMethod("isStopped");
        isStopped.setAccessible(true);
        assertFalse((Boolean) isStopped.invoke(marquee));

        // After losing both view and window focus, the view must still report focus and keep the
        // same marquee object running.
        view.onFocusChanged(false, View.FOCUS_DOWN, null);
        view.onWindowFocusChanged(false);

        assertTrue(view.isFocused());
        assertSame(marquee, marqueeField.get(view));
        assertFalse((Boolean) isStopped.invoke(marquee));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
        show(view, 100, 100);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        // swapAdapter sets the adapter while the view is attached; the assert confirms it took.
        view.swapAdapter(adapter, false);
        assertSame(adapter, view.getAdapter());

        ((ViewGroup) view.getParent()).removeView(view);

        // Removing the view from its parent detaches it from the window, after which the adapter
        // must be gone.
        assertNull(view.getAdapter());
    }

    @Test
    public void glideDecodesArgb8888OnceTheModuleIsRegistered() throws Exception {
        // Glide.get builds the singleton, so its private decodeFormat shows what the registered
        // module configured.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
