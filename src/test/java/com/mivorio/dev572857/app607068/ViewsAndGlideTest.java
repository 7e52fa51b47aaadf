/*
 * Robolectric tests that check the app's custom views and its Glide setup without a device. A
 * shared helper builds an AspectRatioImageView from layout-style attributes and a 200x100 bitmap,
 * so each sizing test can work out the missing dimension from the 2:1 ratio. The other tests
 * attach and then remove a DetachingRecyclerView inside an activity, and read the decode format
 * from the Glide singleton. The tests share no state apart from that singleton.
 */
package com.mivorio.dev572857.app607068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest {

    /**
     * Leaves parentId unset, so the view is measured with no ancestor cap.
     */
    private static AspectRatioImageView imageView(String adjust) {
        return imageView(adjust, null);
    }

    /** A 200x100 image, capped by the ancestor with the given id when there is one. */
    private static AspectRatioImageView imageView(String adjust, String parentId) {
        // The attributes go through Robolectric's builder, so the view's constructor receives them
        // through the same AttributeSet path a layout file would use.
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // Every expected size below is derived from this 2:1 bitmap.
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsRatioAttributes() {
        // The width is fixed at 300, so the height is 300 * 100 / 200 = 150, well under the 1000
        // limit.
        AspectRatioImageView tall = imageView("heightFromWidth");
        tall.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, tall.getMeasuredHeight());

        // The height is fixed at 60, so the width is 60 * 200 / 100 = 120.
        AspectRatioImageView wide = imageView("widthFromHeight");
        wide.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        assertEquals(120, wide.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewKeepsWithinTheAncestorItNames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // Giving the outer frame R.id.recycler lets the "@id/recycler" reference below find it.
        // The extra inner frame means the match has to be made past the direct parent.
        ancestor.setId(R.id.recycler);
        FrameLayout inner = new FrameLayout(activity);
        ancestor.addView(inner);
        AspectRatioImageView capped = imageView("heightFromWidth", "@id/recycler");
        AspectRatioImageView unnamed = imageView("heightFromWidth", "@id/seekbar");
        inner.addView(capped);
        inner.addView(unnamed);
        // These 100x100 layout params give the named ancestor its size limit.
        activity.setContentView(ancestor, new ViewGroup.LayoutParams(100, 100));

        capped.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // 50 is what a 100-pixel width gives at the 2:1 ratio, well below the uncapped 150.
        assertEquals(50, capped.getMeasuredHeight());
        unnamed.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // No ancestor here carries R.id.seekbar, so this view falls back to the plain ratio.
        assertEquals(150, unnamed.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter with blank views is enough to show whether the reference is dropped.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }
            @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
            @Override public int getItemCount() { return 1; }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        // Removing the view from its attached parent detaches it, and after that the adapter is
        // expected to be null.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesTheConfiguredDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredField throws NoSuchFieldException if Glide has no field with this name.
        // setAccessible lets the value be read whatever its access level.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Passes only if the app's Glide configuration resolved to PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
