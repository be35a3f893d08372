package com.hd.fashion.font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import androidx.annotation.ArrayRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.R;
import androidx.core.provider.FontRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a font family from given {@link XmlPullParser}.
 */
public class FontFamilyParser {

    /**
     * Parsed result.
     */
    public interface FontFamilyResult {
    }

    /**
     * A font family that is fetched from a font provider.
     */
    public final static class ProviderFamily implements FontFamilyResult {
        private final FontRequest request;
        private final int fetchStrategy;
        private final int fetchTimeout;

        public ProviderFamily(@NonNull FontRequest request, int fetchStrategy,
                              int timeoutMs) {
            this.request = request;
            this.fetchStrategy = fetchStrategy;
            this.fetchTimeout = timeoutMs;
        }

        /**
         * Get fetch strategy.
         */
        public int getFetchStrategy() {
            return fetchStrategy;
        }

        /**
         * Get provider request.
         */
        public @NonNull FontRequest getRequest() {
            return request;
        }

        /**
         * Get fetching timeout in milliseconds.
         */
        public int getFetchTimeout() {
            return fetchTimeout;
        }
    }

    /**
     * Represents the final result of the parse operation, which is a list of files.
     */
    public final static class FontFamilyFiles implements FontFamilyResult {
        private final FontFile[] files;

        public FontFamilyFiles(@NonNull FontFile[] files) {
            this.files = files;
        }

        /**
         * Returns array of font files.
         */
        @NonNull
        public FontFile[] getFiles() {
            return files;
        }
    }

    /**
     * Represents a single file of the family.
     */
    public final static class FontFile {
        private final String filePath;
        private final boolean italic;
        private final int weight;

        private final int ttcIndex;
        private final String variationSettings;

        private final int resourceId;

        /**
         * Constructor for a single font file in the family.
         *
         * @param filePath          A font file path.
         * @param weight            A font weight.
         * @param italic            A font slant style.
         * @param ttcIndex          An index if the font file is the ttc file, otherwise 0.
         * @param variationSettings An axis value pairs for the ttc collection.
         * @param resourceId        A font resource id.
         */
        public FontFile(@NonNull String filePath, int weight, boolean italic,
                        @Nullable String variationSettings, int ttcIndex,
                        int resourceId) {
            this.filePath = filePath;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.ttcIndex = ttcIndex;
            this.resourceId = resourceId;
        }

        /**
         * Get a font file path.
         *
         * @return A font file path.
         */
        @NonNull
        public String getFilePath() {
            return filePath;
        }

        /**
         * Get the weight of this font file.
         *
         * @return A font weight.
         */
        public int getWeight() {
            return weight;
        }

        /**
         * Get a font slant style of this file.
         *
         * @return A font slant style.
         */
        public boolean isItalic() {
            return italic;
        }

        /**
         * Get the argument for {@code ttcIndex} in TTC font files.
         *
         * @return A ttc index.
         */
        public int getTtcIndex() {
            return ttcIndex;
        }

        /**
         * Get the font variation settings.
         *
         * @return Axis value pairs for the ttc collection.
         */
        @Nullable
        public String getVariationSettings() {
            return variationSettings;
        }

        /**
         * Get the resource id.
         *
         * @return A font resource id.
         */
        public int getResourceId() {
            return resourceId;
        }
    }

    // Do not use any namespaces.
    private static final String NS = null;

    /**
     * Parse the font family xml file.
     *
     * @param parser         An xml parser to be parsed.
     * @param resources      Given resources object from the system.
     * @return               Parsed list of fonts.
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static FontFamilyResult parse(@NonNull XmlPullParser parser,
                                         @NonNull Resources resources)
            throws XmlPullParserException, IOException {
        // Skips the prolog, whitespace and comments up to the first element. A document with no
        // element at all throws.
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Ignore non-start-tag information.
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }

        return parseFontFamily(parser, resources);
    }

    private static FontFamilyResult parseFontFamily(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser is on a font-family start tag. The
        // namespace is not checked because NS is null.
        parser.require(XmlPullParser.START_TAG, NS, "font-family");
        final String tag = parser.getName();
        if (tag.equals("font-family")) {
            return parseProviderFamily(parser, resources);
        } else {
            skipElement(parser);
            return null;
        }
    }

    /**
     * If authority, package and query are all present, the family is fetched from a font provider
     * and its children are not read. Otherwise the family is built from its font children.
     */
    private static FontFamilyResult parseProviderFamily(
            @NonNull XmlPullParser parser, @NonNull Resources resources)
            throws XmlPullParserException, IOException {
        TypedArray array =
                resources.obtainAttributes(
                        Xml.asAttributeSet(parser),
                        R.styleable.FontFamily);

        // getString returns null for an absent attribute, and any such null sends parsing to the
        // font-children branch.
        final String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
        final String providerPackage = array.getString(
                R.styleable.FontFamily_fontProviderPackage);
        final String query = array.getString(R.styleable.FontFamily_fontProviderQuery);

        final int certsId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
        // Defaults when the attributes are absent: certificate id 0, meaning no certificates,
        // fetch strategy 1 and a 500 ms timeout.
        final int fetchStrategy = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
        final int fetchTimeoutMs = array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);

        // All attributes are read before recycle, because the TypedArray must not be used after
        // it.
        array.recycle();
        if (authority != null && providerPackage != null && query != null) {
            // Children of a provider family are consumed unread.
            while (parser.next() != XmlPullParser.END_TAG) {
                skipElement(parser);
            }

            final List<List<byte[]>> certs = loadCertificates(resources, certsId);
            final FontRequest request = new FontRequest(authority, providerPackage, query, certs);
            return new ProviderFamily(request, fetchStrategy, fetchTimeoutMs);
        } else {
            // Parse font element
            ArrayList<FontFile> fonts = new ArrayList<>();
            // Non-start events such as whitespace text are passed over. Only font elements are
            // parsed, and any other element is skipped whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                final String tag = parser.getName();
                if (tag.equals("font")) {
                    fonts.add(parseFont(parser, resources));
                } else {
                    skipElement(parser);
                }
            }
            // A family with no font children yields null, never an empty FontFamilyFiles.
            return fonts.isEmpty() ? null
                    : new FontFamilyFiles(fonts.toArray(new FontFile[fonts.size()]));
        }
    }

    // A helper to call font related attributes for the appropriate SDK.
    private static int getAttributeType(TypedArray array, int index) {
        // TypedArray.getType exists only from API 21; older releases read the type through a
        // TypedValue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return array.getType(index);
        } else {
            TypedValue value = new TypedValue();
            array.getValue(index, value);
            return value.type;
        }
    }

    /**
     * Each attribute prefers the app-namespace value and falls back to the android: one. If
     * neither is set, the results are weight 400, upright, ttc index 0, null variation settings
     * and resource id 0.
     */
    private static FontFile parseFont(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        TypedArray array =
                resources.obtainAttributes(
                        Xml.asAttributeSet(parser), R.styleable.FontFamilyFont);
        final int weight = array.getInt(
                array.hasValue(R.styleable.FontFamilyFont_fontWeight)
                        ? R.styleable.FontFamilyFont_fontWeight
                        : R.styleable.FontFamilyFont_android_fontWeight, 400/* NORMAL */);
        // Italic only when the style value is exactly 1; every other value counts as upright.
        final boolean isItalic = 1 == array.getInt(
                array.hasValue(R.styleable.FontFamilyFont_fontStyle)
                        ? R.styleable.FontFamilyFont_fontStyle
                        : R.styleable.FontFamilyFont_android_fontStyle, 0 /* NORMAL */);


        final int ttcIndexAttr = R.styleable.FontFamilyFont_ttcIndex;
        final int ttcIndexAndroidAttr = R.styleable.FontFamilyFont_android_ttcIndex;
        final int variationSettingsAttr = R.styleable.FontFamilyFont_fontVariationSettings;
        final int variationSettingsAndroidAttr =
                R.styleable.FontFamilyFont_android_fontVariationSettings;
        final String variationSettings =
                array.getString(array.hasValue(variationSettingsAttr) ? variationSettingsAttr
                        : variationSettingsAndroidAttr);
        final int ttcIndex = array.getInt(array.hasValue(ttcIndexAttr) ? ttcIndexAttr
                : ttcIndexAndroidAttr, 0);

        final int fontAttr = R.styleable.FontFamilyFont_font;
        final int fontAndroidAttr = R.styleable.FontFamilyFont_android_font;

        final int resourceId = array.getResourceId(array.hasValue(fontAttr)
                ? fontAttr : fontAndroidAttr, 0);
        String filePath = array.getString(array.hasValue(fontAttr)
                ? fontAttr : fontAndroidAttr);
        array.recycle();

        // Leaves the parser on this font's end tag, so the family loop continues with the next
        // sibling.
        while (parser.next() != XmlPullParser.END_TAG) {
            skipElement(parser);
        }
        return new FontFile(filePath, weight, isItalic, variationSettings, ttcIndex, resourceId);
    }


    /**
     * Reads and converts the respective resource ID into a List of a List of byte arrays (Base64) or
     * just a list of a list of X509 binary certificates (after decoding).
     *
     * @param resources a resource handle to read the data from.
     * @param id ID for the resource
     * @return Loaded certificates.
     */

    public static List<List<byte[]>> loadCertificates(Resources resources, @ArrayRes int id) {
        // Id 0 (attribute absent) or an empty array gives an empty list, never null.
        if (id == 0) {
            return Collections.emptyList();
        }

        TypedArray typedArray = resources.obtainTypedArray(id);
        try {
            if (typedArray.length() == 0) {
                return Collections.emptyList();
            }

            List<List<byte[]>> result = new ArrayList<>();

            // The type of the first entry decides the layout. References mean an array of string
            // arrays, one certificate set each, and zero ids are skipped. Otherwise the resource
            // itself is a single string array of certificates.
            if (getAttributeType(typedArray, 0) == TypedValue.TYPE_REFERENCE) {
                for (int i = 0; i < typedArray.length(); i++) {
                    final int certId = typedArray.getResourceId(i, 0);
                    if (certId != 0) {
                        result.add(decodeCertificates(resources.getStringArray(certId)));

                    }
                }
            } else {
                // using only one cert entry instead of an array
                result.add(decodeCertificates(resources.getStringArray(id)));
            }

            return result;

        } finally {
            // Recycled on every path, including the early empty return and exceptions from
            // decoding.
            typedArray.recycle();
        }
    }

    /**
     * Decodes each string with Base64.DEFAULT flags and keeps the input order. Malformed Base64
     * makes decode throw IllegalArgumentException, which propagates to the caller.
     */
    private static List<byte[]> decodeCertificates(String[] certs) {

        List<byte[]> result = new ArrayList<>();
        // decode the certificate strings in the string array into byte[]
        for (String cert : certs) {
            result.add(Base64.decode(cert, Base64.DEFAULT));
        }
        return result;
    }


    /**
     * Precondition: the parser is on a START_TAG. Nesting is counted so the whole subtree is
     * consumed, and the parser ends on that element's own END_TAG.
     */
    private static void skipElement(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
