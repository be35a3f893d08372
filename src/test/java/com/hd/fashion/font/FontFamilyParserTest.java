/*
 * Robolectric tests for FontFamilyParser. They parse the app's font resource into a provider
 * family with a FontRequest, load certificates from both array forms, and try the parser's
 * branches on documents built inside the test. Doc turns a list of start and end events into
 * Android's compiled binary XML, with a string pool, a resource map and element nodes, and opens
 * it with XmlBlock. Attributes are therefore resolved by resource id, as they are for the app's
 * resources. The tests pass R.attr ids for the app's attributes and android.R.attr ids for the
 * platform ones, to check which value wins and which defaults apply.
 */
package com.hd.fashion.font;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;
import android.content.res.XmlBlock;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import androidx.core.provider.FontRequest;

import com.hd.fashion.tattoo.name.my.photo.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/** FontFamilyParser on the app's font-family resource, and the parser's branches. */
@RunWith(RobolectricTestRunner.class)
public class FontFamilyParserTest {
    /**
     * Every certificate read from the app's arrays in these tests must equal these bytes.
     */
    private static final byte[] CERT = "font provider certificate".getBytes(StandardCharsets.UTF_8);
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** What README's "Library parts" example does: the app's family is a provider request. */
    @Test
    public void parsesTheAppFontFamilyAsFontRequest() throws Exception {
        // The cast throws ClassCastException if the resource parses as anything other than a
        // provider family.
        FontFamilyParser.ProviderFamily family = (FontFamilyParser.ProviderFamily)
                FontFamilyParser.parse(res.getXml(R.font.tattoo_font), res);
        FontRequest request = family.getRequest();
        assertEquals("com.google.android.gms.fonts", request.getProviderAuthority());
        assertEquals("com.google.android.gms", request.getProviderPackage());
        assertEquals("Dancing Script", request.getQuery());
        // There is one certificate set, and its first entry is CERT.
        List<List<byte[]>> certs = request.getCertificates();
        assertEquals(1, certs.size());
        assertArrayEquals(CERT, certs.get(0).get(0));
        assertEquals(1, family.getFetchStrategy());
        assertEquals(500, family.getFetchTimeout());
    }

    @Test
    public void loadsCertificatesFromEitherArrayForm() {
        // Id 0 means no certificate array, which gives an empty list rather than an error.
        assertTrue(FontFamilyParser.loadCertificates(res, 0).isEmpty());
        // An array of string-array references gives one set per reference ...
        List<List<byte[]>> sets = FontFamilyParser.loadCertificates(res, R.array.font_certs);
        assertEquals(1, sets.size());
        assertArrayEquals(CERT, sets.get(0).get(0));
        // ... a plain string array is itself the one set.
        sets = FontFamilyParser.loadCertificates(res, R.array.font_certs_provider);
        assertEquals(1, sets.size());
        assertEquals(1, sets.get(0).size());
        assertArrayEquals(CERT, sets.get(0).get(0));
    }

    @Test
    public void readsFontFilesPreferringAppAttributesWithDefaults() throws Exception {
        // The document has four font elements: one with both app and platform attributes, one
        // nested inside an unknown "other" element, one with platform attributes only, and one
        // with none.
        FontFamilyParser.FontFile[] files = ((FontFamilyParser.FontFamilyFiles) FontFamilyParser.parse(
                new Doc().start("font-family")
                        .start("font", R.attr.font, ref(R.font.tattoo_font), R.attr.fontWeight, 700,
                                R.attr.fontStyle, 1, R.attr.ttcIndex, 2,
                                R.attr.fontVariationSettings, "'wght' 700",
                                android.R.attr.fontWeight, 100, android.R.attr.fontStyle, 0).end()
                        .start("other").start("font", R.attr.fontWeight, 900).end().end()
                        .start("font", android.R.attr.font, ref(R.array.font_certs),
                                android.R.attr.fontWeight, 300, android.R.attr.fontStyle, 2,
                                android.R.attr.ttcIndex, 1, android.R.attr.fontVariationSettings, "x").end()
                        .start("font").end()
                        .end().parser(), res)).getFiles();
        // There are three files, because the font inside "other" (weight 900) is not collected;
        // only direct font children count.
        assertEquals(3, files.length);
        FontFamilyParser.FontFile f = files[0];
        // On the same element, app attributes win over platform ones: weight 700 over 100, and
        // style 1 over 0.
        assertEquals(700, f.getWeight());
        assertTrue(f.isItalic());
        assertEquals(2, f.getTtcIndex());
        assertEquals("'wght' 700", f.getVariationSettings());
        assertEquals(R.font.tattoo_font, f.getResourceId());
        // The file path comes from resolving the referenced resource through Resources.
        assertEquals("res/font/tattoo_font.xml", f.getFilePath());
        f = files[1];
        // With only platform attributes, those are used; style 2 does not count as italic, and
        // only 1 does in these cases.
        assertEquals(300, f.getWeight());
        assertFalse(f.isItalic());
        assertEquals(1, f.getTtcIndex());
        assertEquals("x", f.getVariationSettings());
        assertEquals(R.array.font_certs, f.getResourceId());
        f = files[2];
        // A font with no attributes gets the defaults: weight 400, upright, index 0, no settings,
        // no resource and therefore no path.
        assertEquals(400, f.getWeight());
        assertFalse(f.isItalic());
        assertEquals(0, f.getTtcIndex());
        assertNull(f.getVariationSettings());
        assertEquals(0, f.getResourceId());
        assertNull(f.getFilePath());
    }

    @Test
    public void providerNeedsAllThreeNamesAndSkipsChildren() throws Exception {
        // Authority, package and query together make a provider family, and its font child is
        // skipped.
        FontFamilyParser.ProviderFamily provider = (FontFamilyParser.ProviderFamily) FontFamilyParser.parse(
                new Doc().start("font-family", R.attr.fontProviderAuthority, "a",
                        R.attr.fontProviderPackage, "p", R.attr.fontProviderQuery, "q",
                        R.attr.fontProviderFetchStrategy, 0, R.attr.fontProviderFetchTimeout, 3000)
                        .start("font").end().end().parser(), res);
        assertEquals(0, provider.getFetchStrategy());
        assertEquals(3000, provider.getFetchTimeout());
        // With no certificate attribute, the request's certificate list is empty.
        assertTrue(provider.getRequest().getCertificates().isEmpty());
        // Without a query the family is read from its font children; none gives null.
        Doc noQuery = new Doc().start("font-family", R.attr.fontProviderAuthority, "a",
                R.attr.fontProviderPackage, "p");
        // A family with no query and no font children parses to null.
        assertNull(FontFamilyParser.parse(new Doc().start("font-family").end().parser(), res));
        FontFamilyParser.FontFamilyFiles files = (FontFamilyParser.FontFamilyFiles)
                FontFamilyParser.parse(noQuery.start("font").end().end().parser(), res);
        assertEquals(1, files.getFiles().length);
    }

    @Test
    public void rejectsDocumentsWithoutFontFamily() throws Exception {
        // This document contains only a comment, so it has no element at all.
        XmlPullParser comment = Xml.newPullParser();
        comment.setInput(new StringReader("<?xml version=\"1.0\"?><!-- no element -->"));
        // A compiled layout has a root other than font-family; both inputs must end in
        // XmlPullParserException.
        for (XmlPullParser parser : new XmlPullParser[]{comment,
                res.getLayout(R.layout.custom_dialog_progress)}) {
            try {
                FontFamilyParser.parse(parser, res);
                fail("no font-family accepted");
            } catch (XmlPullParserException expected) {
                // the parser's own error
            }
        }
    }

    private static int[] ref(int id) {
        // Wrapping the id in an array makes Doc write it as a reference rather than as a plain
        // integer.
        return new int[]{id};
    }

    /**
     * A small XML document compiled as aapt compiles res/xml files (binary XML with a resource
     * map), so the parser reads its attributes by resource id as it does the app's own resources.
     * Attribute values: String, Integer, or int[]{id} for a reference.
     */
    private static final class Doc {
        /**
         * Holds {name, attrs} for each start tag and null for each end tag; ends must match starts
         * in nesting order.
         */
        private final List<Object[]> events = new ArrayList<>();

        /**
         * Attributes alternate an Integer resource id and a value.
         */
        Doc start(String name, Object... attrs) {
            events.add(new Object[]{name, attrs});
            return this;
        }

        Doc end() {
            events.add(null);
            return this;
        }

        XmlResourceParser parser() {
            List<String> strings = new ArrayList<>();
            // Collects every attribute id used anywhere in the document; the TreeMap keeps them
            // ascending and drops duplicates.
            TreeMap<Integer, Integer> names = new TreeMap<>();
            for (Object[] e : events) {
                for (int i = 0; e != null && i < ((Object[]) e[1]).length; i += 2) {
                    names.put((Integer) ((Object[]) e[1])[i], 0);
                }
            }
            List<Integer> ids = new ArrayList<>(names.keySet());
            // Attribute names take the first string slots in id order, as "a" plus the id, so
            // string i pairs with the i-th id of the resource map; the parser finds an attribute's
            // id through this pairing, not through the name text.
            for (int id : ids) {
                names.put(id, strings.size());
                strings.add("a" + id);
            }
            // Node chunks go into a fixed 16 KiB little-endian buffer, so a document must fit in
            // that.
            ByteBuffer nodes = buffer(1 << 14);
            List<Integer> open = new ArrayList<>();
            for (Object[] e : events) {
                // An end event closes the innermost open element, and its node ends with the name
                // index popped from open.
                if (e == null) {
                    nodes.putShort((short) 0x103).putShort((short) 16).putInt(24).putInt(1).putInt(-1)
                            .putInt(-1).putInt(open.remove(open.size() - 1));
                    continue;
                }
                // Element names and string values are added after the attribute names, so they
                // never shift those first slots.
                int name = index(strings, (String) e[0]);
                open.add(name);
                Object[] attrs = (Object[]) e[1];
                // Attributes are written in ascending id order; if an id repeats, only its last
                // value is kept.
                TreeMap<Integer, Object> sorted = new TreeMap<>();
                for (int i = 0; i < attrs.length; i += 2) {
                    sorted.put((Integer) attrs[i], attrs[i + 1]);
                }
                // Start node: a 16-byte header, no namespace, the name index, attribute start and
                // entry size (20 each), the count, and zero id, class and style indexes, for a
                // size of 36 plus 20 per attribute.
                nodes.putShort((short) 0x102).putShort((short) 16).putInt(36 + 20 * sorted.size())
                        .putInt(1).putInt(-1).putInt(-1).putInt(name).putShort((short) 20)
                        .putShort((short) 20).putShort((short) sorted.size()).putShort((short) 0)
                        .putShort((short) 0).putShort((short) 0);
                for (Integer id : sorted.keySet()) {
                    Object v = sorted.get(id);
                    // A string value is stored both as its raw text index and as its data; other
                    // kinds have raw -1.
                    int raw = v instanceof String ? index(strings, (String) v) : -1;
                    // The kinds map to the string, decimal integer and reference types; a
                    // reference is an int[] made by ref.
                    int type = v instanceof String ? 0x03 : v instanceof Integer ? 0x10 : 0x01;
                    int data = v instanceof String ? raw : v instanceof Integer ? (Integer) v : ((int[]) v)[0];
                    // Each 20-byte entry holds the namespace (-1), the name index, the raw value,
                    // then an 8-byte typed value.
                    nodes.putInt(-1).putInt(names.get(id)).putInt(raw).putShort((short) 8)
                            .put((byte) 0).put((byte) type).putInt(data);
                }
            }
            // Each UTF-8 entry is a character-count byte, a byte-count byte, the bytes and a zero,
            // so every string must stay below 128 in both counts.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            ByteBuffer offsets = buffer(4 * strings.size());
            for (String s : strings) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                offsets.putInt(text.size());
                text.write(s.length());
                text.write(b.length);
                text.write(b, 0, b.length);
                text.write(0);
            }
            // The text is padded to a multiple of 4 so the chunks after it stay aligned.
            while (text.size() % 4 != 0) {
                text.write(0);
            }
            // The size is the 28-byte header plus offsets plus text; for example, "ab" and "font"
            // take 5 and 7 bytes of text and 8 of offsets, giving 48.
            int poolSize = 28 + offsets.capacity() + text.size();
            // The map is an 8-byte header plus 4 bytes for each id.
            int mapSize = 8 + 4 * ids.size();
            // The whole block is the 8-byte document header, then the pool, the map and the
            // written part of the nodes.
            ByteBuffer out = buffer(8 + poolSize + mapSize + nodes.position());
            out.putShort((short) 3).putShort((short) 8).putInt(out.capacity());
            // Pool header: the string count, no styles, the UTF-8 flag, text starting after the
            // header and offsets, and no style start.
            out.putShort((short) 1).putShort((short) 28).putInt(poolSize).putInt(strings.size()).putInt(0)
                    .putInt(0x100).putInt(28 + offsets.capacity()).putInt(0).put(offsets.array())
                    .put(text.toByteArray());
            // The map lists the ids in the same ascending order as the first strings.
            out.putShort((short) 0x180).putShort((short) 8).putInt(mapSize);
            for (int id : ids) {
                out.putInt(id);
            }
            // Only the bytes written so far are copied, not the whole 16 KiB buffer.
            out.put(nodes.array(), 0, nodes.position());
            // XmlBlock parses the bytes, and newParser gives an XmlResourceParser like the one
            // from Resources.getXml.
            return new XmlBlock(out.array()).newParser();
        }

        private static int index(List<String> strings, String s) {
            // An existing string is reused, so equal strings share one index.
            if (!strings.contains(s)) {
                strings.add(s);
            }
            return strings.indexOf(s);
        }

        private static ByteBuffer buffer(int size) {
            return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        }
    }
}
