package com.hd.fashion.util;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fonts a text can take: every .ttf file in the assets folder "fonts". A font's name is its
 * file name without the extension, e.g. "fonts/DejaVuSansMono-Oblique.ttf" is
 * "DejaVuSansMono-Oblique". Names are sorted, and the first one is the default. A Typeface is
 * built once per name and kept.
 */
public class FontManager {
    private static final String FONT_DIR = "fonts";
    private static final String FONT_EXT = ".ttf";
    private final AssetManager assets;
    private final List<String> fontNames = new ArrayList<>();
    private final Map<String, Typeface> typefaces = new HashMap<>();

    public FontManager(Resources resources) {
        assets = resources.getAssets();
        try {
            for (String file : assets.list(FONT_DIR)) {
                if (file.endsWith(FONT_EXT)) {
                    fontNames.add(file.substring(0, file.length() - FONT_EXT.length()));
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        Collections.sort(fontNames);
    }

    public List<String> getFontNames() {
        return fontNames;
    }

    /**
     * Null when the assets hold no font.
     */
    public String getDefaultFontName() {
        return fontNames.isEmpty() ? null : fontNames.get(0);
    }

    /**
     * The font of that name, or the system default for a name that is not one of the fonts.
     */
    public Typeface getTypeface(String fontName) {
        if (!fontNames.contains(fontName)) {
            return Typeface.DEFAULT;
        }
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, FONT_DIR + "/" + fontName + FONT_EXT);
            typefaces.put(fontName, typeface);
        }
        return typeface;
    }
}
