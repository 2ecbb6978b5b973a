/*
 * Holds attribute id arrays for obtainStyledAttributes; a TypedArray index is the attribute's
 * position here, so reordering shifts every index read.
 */
package com.velvinix.mp3bad.newmusic;

public class ViewAttributes {
    public static class Styleable {
        /** Index order as AspectRatioImageView reads it: mode, height ratio, ancestor id, width ratio. */
        public static final int[] AspectRatioImageView = {
            R.attr.adjustMode, R.attr.heightRatio, R.attr.ancestorId, R.attr.widthRatio
        };
    }
}
