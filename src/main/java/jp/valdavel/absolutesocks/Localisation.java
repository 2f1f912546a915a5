package jp.valdavel.absolutesocks;

import com.badlogic.gdx.Gdx;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class Localisation {
    /** Class tag. */
    private static final String TAG = Localisation.class.getSimpleName();

    /** Instance. */
    private static final Localisation INSTANCE = new Localisation();

    /** Supported locales. */
    public static final Locale[] SUPPORTED_LOCALES = new Locale[] { Locale.ENGLISH, Locale.JAPANESE };

    /** Key-value string storage. */
    private final Map<String, Properties> mLocalisedStrings = new ConcurrentHashMap<>();

    private Localisation() {
        // Initialise English
        try {
            final Properties english = new Properties();
            english.load(new StringReader(getPropertyData("locale/en.properties")));
            mLocalisedStrings.put(Locale.ENGLISH.getLanguage(), english);
        }
        catch (IOException ioex) {
            Gdx.app.log(TAG, String.format("Cannot open English localisation file: %s%nexpect a crash", ioex.getMessage()));
        }

        // Initialise Japanese
        try {
            final Properties japanese = new Properties();
            japanese.load(new StringReader(getPropertyData("locale/ja.properties")));
            mLocalisedStrings.put(Locale.JAPANESE.getLanguage(), japanese);
        }
        catch (IOException ioex) {
            Gdx.app.log(TAG, String.format("Cannot open Japanese localisation file: %s%nexpect erratic behaviour", ioex.getMessage()));
        }
    }

    /**
     * Get the instance.
     */
    public static Localisation getInstance() {
        return INSTANCE;
    }

    /**
     * Get a localised string. Falls back to English, then to the string id itself.
     * @param locale Locale to use.
     * @param stringId String id.
     */
    public String getString(final Locale locale, final String stringId) {
        Properties p = mLocalisedStrings.get(locale.getLanguage());
        String s = (p != null) ? p.getProperty(stringId) : null;
        if (s == null && locale != Locale.ENGLISH) {
            // Try and locate the English equivalent
            s = mLocalisedStrings.get(Locale.ENGLISH.getLanguage()).getProperty(stringId);
        }
        return (s != null) ? s : stringId;
    }

    /**
     * Get property data and return it as a <code>String</code>.
     * @param identifier Identification of locale file.
     * @return <code>String</code>.
     */
    private String getPropertyData(final String identifier) {
        final byte[] data = Gdx.files.internal(identifier).readBytes();
        return new String(data, Charset.forName("UTF-8"));
    }
}
