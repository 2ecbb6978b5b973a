/*
 * Robolectric tests of AspectRatioImageView's measuring, covering each adjust mode and an ancestor
 * cap. Each test builds the view from an attribute set and a ShapeDrawable of a given intrinsic
 * size. It then measures the view with exact specs and checks the measured size.
 */
package com.velvinix.mp3bad.newmusic;

import static org.junit.Assert.*;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The drawable's intrinsic w by h gives the image its shape; the ancestor id is always
     * about_separator.
     */
    private static AspectRatioImageView view(String mode, String widthRatio, String heightRatio, int w, int h) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustMode, mode).addAttribute(R.attr.ancestorId, "@id/about_separator")
                .addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.heightRatio, heightRatio).build();
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(w);
        d.setIntrinsicHeight(h);
        v.setImageDrawable(d);
        return v;
    }

    private static void measure(android.view.View v, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
    }

    @Test
    public void bothAdjustedScalesBySmallerFactor() {
        // A 100 by 50 image in 300 by 300 could scale 3 times by width and 6 by height; the
        // smaller factor, 3, gives 300 by 150.
        AspectRatioImageView v = view("3", "1", "1", 100, 50);
        measure(v, 300, 300);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void widthOrHeightAloneDerivesTheOther() {
        // Mode 1 keeps width 200 and derives 200 * 50 / 100 = 100, while mode 2 keeps height 40
        // and derives 40 * 100 / 50 = 80.
        AspectRatioImageView w = view("1", "1", "1", 100, 50);
        measure(w, 200, 999);
        assertEquals(100, w.getMeasuredHeight());
        AspectRatioImageView h = view("2", "1", "1", 100, 50);
        measure(h, 999, 40);
        assertEquals(80, h.getMeasuredWidth());
    }

    @Test
    public void ancestorRatioCapsTheSpace() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.about_separator);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // The 400 by 400 ancestor with ratios 0.5 and 1 caps the space at 200 by 400, leaving 200
        // by 300 of the spec, so the square image fits at 200 by 200.
        AspectRatioImageView v = view("3", "0.5", "1", 100, 100);
        ancestor.addView(v);
        measure(v, 300, 300);
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(200, v.getMeasuredHeight());
    }
}
