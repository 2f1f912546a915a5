package jp.valdavel.absolutesocks;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * General-purpose utilities class.
 */
public final class Utilities {
    /** Tag. */
    private static final String TAG = Utilities.class.getSimpleName();
    /** Texture atlas holder. */
    private static TextureAtlas sAtlas = null;

    private Utilities() { /* Do Nothing */ }

    /**
     * Get a pre-initialised - and easily-accessed - texture atlas.
     * @return Texture atlas.
     */
    public static TextureAtlas getTextureAtlas() {
        if (sAtlas == null) {
            sAtlas = new TextureAtlas("socks.atlas");
        }
        return sAtlas;
    }

    /**
     * Reset any and all static state.
     */
    public static void resetStatics() {
        if (sAtlas != null) {
            sAtlas.dispose();
        }
        sAtlas = null;
    }

    /**
     * Get the maximum width of a list of Strings
     * @param bitmapFont <code>BitmapFont</code>.
     * @param strings One or more strings.
     * @return Maximum width.
     */
    public static float getMaximumStringListWidth(final BitmapFont bitmapFont, final String... strings) {
        float maxWidth = 0f;
        for (final String s : strings) {
            final BitmapFont.TextBounds tb = bitmapFont.getBounds(s);
            maxWidth = Math.max(tb.width, maxWidth);
        }
        return maxWidth;
    }

    /**
     * Get the maximum width of a list of localised String resources.
     * @param bitmapFont <code>BitmapFont</code> to use.
     * @param locale <code>Locale</code> to use.
     * @param resourceStrings String resource IDs.
     * @return Maximum width.
     */
    public static float getMaximumResourceListWidth(final BitmapFont bitmapFont, final Locale locale, final String... resourceStrings) {
        float maxWidth = 0f;
        for (final String s : resourceStrings) {
            final BitmapFont.TextBounds tb = bitmapFont.getBounds(Localisation.getInstance().getString(locale, s));
            maxWidth = Math.max(tb.width, maxWidth);
        }
        return maxWidth;
    }

    /**
     * Get the height ratio of the current screen size (thus matching the texture-based scheme used).
     * @return Height ratio as a scaling factor.
     */
    public static final float getHeightRatio() {
        return Gdx.graphics.getHeight() / 720f;
    }

    /**
     * Get the width ratio of the current screen size.
     * @return Width ratio as a scaling factor.
     */
    public static final float getWidthRatio() {
        return Gdx.graphics.getWidth() / 1280f;
    }

    /**
     * Get a comprehensive list of all <em>vital</em> Japanese characters for font generation.
     * @return Ditto.
     */
    public static String getCharactersJa() {
        int i;
        final Set<Character> chars = new TreeSet<>();
        final String extraChars = "0123456789%"; // Characters which could arise programmatically and thus are absent from the languages
        for (i = 0; i < extraChars.length(); i++) {
            chars.add(extraChars.charAt(i));
        }

        try {
            final Properties properties = new Properties();
            properties.load(new StringReader(new String(Gdx.files.internal("locale/ja.properties").readBytes(), "UTF-8")));

            for (final Map.Entry<Object, Object> entry : properties.entrySet()) {
                final String s = (String) entry.getValue();
                for (i = 0; i < s.length(); i++) {
                    chars.add(s.charAt(i));
                }
            }
        }
        catch (IOException ioex) {
            Gdx.app.error(TAG, "Cannot read Japanese locale, expect errors", ioex);
        }

        // Build the actual String
        final StringBuffer sb = new StringBuffer(chars.size());
        for (final Character c : chars) {
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Get a comprehensive list of all <em>vital</em> English characters for font generation.
     * @return Ditto.
     */
    public static String getCharactersEn() {
        int i;
        final Set<Character> chars = new TreeSet<>();
        final String extraChars = "0123456789%"; // Characters which could arise programmatically and thus are absent from the languages
        for (i = 0; i < extraChars.length(); i++) {
            chars.add(extraChars.charAt(i));
        }

        try {
            final Properties properties = new Properties();
            properties.load(new StringReader(new String(Gdx.files.internal("locale/en.properties").readBytes(), "UTF-8")));

            for (final Map.Entry<Object, Object> entry : properties.entrySet()) {
                final String s = (String) entry.getValue();
                for (i = 0; i < s.length(); i++) {
                    chars.add(s.charAt(i));
                }
            }
        }
        catch (IOException ioex) {
            Gdx.app.error(TAG, "Cannot read English locale, expect errors", ioex);
        }

        // Also, in English only, get the licence - we must have, otherwise fail hard!
        final FileHandle fh = Gdx.files.getFileHandle("licence.txt", Files.FileType.Internal);
        if (!fh.exists()) {
            throw new IllegalArgumentException("No licence file found!");
        }
        final String licence = fh.readString("UTF-8");
        for (i = 0; i < licence.length(); i++) {
            chars.add(licence.charAt(i));
        }

        // Build the actual String
        final StringBuffer sb = new StringBuffer(chars.size());
        for (final Character c : chars) {
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Get a list of unique characters in all supplied <code>String</code>s.
     * @param strings <code>String</code> values.
     * @return Unique characters, as one <code>String</code>.
     */
    public static String getUniqueCharacters(final String... strings) {
        int i;
        final Set<Character> chars = new TreeSet<>();
        for (final String value : strings) {
            for (i = 0; i < value.length(); i++) {
                chars.add(value.charAt(i));
            }
        }

        final StringBuffer sb = new StringBuffer(chars.size());
        for (final Character c : chars) {
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Get a list of unique characters in all resources identified by <code>String</code>s.
     * @param locale <code>Locale</code>.
     * @param resourceStrings <code>String</code> resource identifiers.
     * @return Unique characters, as one <code>String</code>.
     */
    public static String getUniqueCharactersForLanguage(final Locale locale, final String... resourceStrings) {
        int i;
        final Localisation localisation = Localisation.getInstance();
        final Set<Character> chars = new TreeSet<>();
        for (final String resourceString : resourceStrings) {
            final String value = localisation.getString(locale, resourceString);
            for (i = 0; i < value.length(); i++) {
                chars.add(value.charAt(i));
            }
        }

        final StringBuffer sb = new StringBuffer(chars.size());
        for (final Character c : chars) {
            sb.append(c);
        }

        return sb.toString();
    }

    /**
     * Get a list of unique characters in all resources identified by <code>String</code>s.
     * @param locale <code>Locale</code>.
     * @param resourceStrings <code>String</code> resource identifiers.
     * @return Unique characters, as one <code>String</code>.
     */
    public static String getUniqueCharactersForLanguage(final Locale locale, final Collection<String> resourceStrings) {
        int i;
        final Localisation localisation = Localisation.getInstance();
        final Set<Character> chars = new TreeSet<>();
        for (final String resourceString : resourceStrings) {
            final String value = localisation.getString(locale, resourceString);
            for (i = 0; i < value.length(); i++) {
                chars.add(value.charAt(i));
            }
        }

        final StringBuffer sb = new StringBuffer(chars.size());
        for (final Character c : chars) {
            sb.append(c);
        }

        return sb.toString();
    }
}
