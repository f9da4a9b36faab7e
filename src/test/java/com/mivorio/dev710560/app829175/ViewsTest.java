/*
 * Robolectric tests for AspectRatioImageView, DetachingRecyclerView and the Glide singleton. The
 * image helper gives every view a 100 by 50 drawable, so each expected size follows from a 2:1
 * ratio, and measure offers AT_MOST limits as a wrap-content parent would. The aspect-ratio tests
 * check which side the fit attribute lets the ratio drive and how a parentId ancestor caps the
 * width; the other two check adapter release on removal and a private Glide field.
 */
package com.mivorio.dev710560.app829175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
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
public class ViewsTest {

    /**
     * Builds the view in a started Activity; parentId and widthRatio are set together and only
     * when parentId is non-null, so passing null tests fit alone.
     */
    private static AspectRatioImageView image(String fit, String parentId, String widthRatio) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST gives an upper bound rather than a fixed size, leaving the view free to shrink
        // one side to keep the ratio.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawable() {
        AspectRatioImageView width = image("width", null, null);
        measure(width, 300, 1000);
        // With fit width the 300 width is kept and the height follows: 300 / 2 = 150.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = image("height", null, null);
        measure(height, 1000, 40);
        // With fit height the 40 height is kept and the width follows: 40 * 2 = 80.
        assertEquals(80, height.getMeasuredWidth());

        AspectRatioImageView both = image("width|height", null, null);
        measure(both, 300, 200);
        // Both sides must fit inside 300 by 200: width 300 needs height 150, which fits under 200,
        // so the width is the limit.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // In a scrolling container the height is unspecified, so only the width limits it.
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByTheAncestor() {
        AspectRatioImageView view = image("width|height", "@android:id/content", "0.5");
        FrameLayout ancestor = new FrameLayout(view.getContext());
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The extra FrameLayout puts the android:id/content ancestor two levels up rather than
        // making it the direct parent.
        FrameLayout middle = new FrameLayout(view.getContext());
        middle.addView(view);
        ancestor.addView(middle);
        measure(view, 1000, 1000);
        // The ancestor's 400 layout width times widthRatio 0.5 gives 200, below the 1000 offered,
        // and the 2:1 ratio then gives height 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideReadsTheConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private, so it is read by reflection from the instance that Glide.get
        // returns.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
