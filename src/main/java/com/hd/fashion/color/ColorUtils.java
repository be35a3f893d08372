package com.hd.fashion.color;

import android.graphics.Color;

public class ColorUtils {

	/**
	 * @return The selected color's alpha, as a float between 0.0 and 1.0
	 */
	public static float getAlphaFraction(int color) {
		// Color.alpha yields 0..255, so 128 maps to about 0.502.
		return Color.alpha(color) / 255f;
	}
	
	/**
	 * @return The selected color's brightness, as a float between 0.0 and 1.0
	 */
	public static float getBrightness(int color) {
        float[] hsv = new float[3];
        // hsv[2] is the HSV value component, already in 0..1.
        Color.colorToHSV(color, hsv);

        return hsv[2];
	}
	/**
	 * Converts alpha components' float as a byte between 0 to 255
	 * Useful when constructing a new color
	 * @see #withAlpha(float, int)
	 */
	public static int toAlphaByte(float alpha) {
		// Rounds rather than truncates, so 0.5 gives 128 (from 127.5). The input is not clamped,
		// so an alpha above 1.0 gives a value above 255.
		return Math.round(255f * alpha);
	}
	
	/**
	 * Returns a new color, using color's RGB components but replacing alpha
	 */
	public static int withAlpha(float alpha, int color) {
		int alphaByte = toAlphaByte(alpha);
		// Alpha 255 lands in the sign bit, giving 0xFF000000, a negative int, as usual for opaque
		// ARGB colors.
		int alphaBits = alphaByte << 24; // bits 24-31
		int clearColorBits = 0x00ffffff;
		int rgb = clearColorBits & color; // bits 0-23
		int newColor = alphaBits | rgb; // bits 24-31 from alpha, bits 0-23 from color
		return newColor;
	}
	
	/**
	 * Returns a new color, using color's Hue and Saturation, but replacing 
	 * brightness value 
	 */
	public static int withBrightness(int color, float brightness) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = brightness;
        // Brightness is not clamped here before conversion.
        return Color.HSVToColor(hsv);
	}
    
    /**
     * Returns hex string representation of RGB color
     * @param includeAlpha if true, AARRGGBB will be returned, else RRGGBB
     */
    public static String toHexString(int color, boolean includeAlpha) {
		String format = includeAlpha ? "#%08X" : "#%06X";
		// Masking off alpha keeps %06X at six digits: 0x80FF0000 prints "#FF0000".
		int bits = includeAlpha ? 0xffffffff : 0x00ffffff;
		return String.format(format, bits & color).toUpperCase();
    }
}
