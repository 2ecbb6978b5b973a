/*
 * Process-wide static fields, 0 until something writes them.
 */
package com.velvinix.mp3bad.newmusic;

/** The largest bitmap size the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout. */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
