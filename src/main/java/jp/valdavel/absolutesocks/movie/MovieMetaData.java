package jp.valdavel.absolutesocks.movie;

import com.badlogic.gdx.Gdx;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import jp.valdavel.absolutesocks.Localisation;

/**
 * @brief Movie metadata.
 */
public class MovieMetaData
{
    private static final String TAG = MovieMetaData.class.getSimpleName();
    /**
     * Filled once by the static initializer. A movie's ID is its index here, so the order after
     * sorting defines the IDs.
     */
    private static final List<MovieMetaData> MOVIES = new ArrayList<MovieMetaData>();

    static {
        preloadMovieData();
    }

    private final String mResourceId, mLocaleEn, mLocaleJa, mFileName;
    private final MovieHeader mHeader;

    public MovieMetaData(final String id, final String localeEn, final String localeJa, final String fileName, final MovieHeader header)
    {
        mResourceId = id;
        mLocaleEn = localeEn;
        mLocaleJa = localeJa;
        mFileName = fileName;
        mHeader = header;
    }

    /**
     * @brief Get movie resource ID.
     * @return String ID.
     */
    public String getResourceId()
    {
        return mResourceId;
    }

    /**
     * @brief Get localised English movie name.
     * @return Movie title.
     */
    public String getEnglishName()
    {
        return mLocaleEn;
    }

    /**
     * @brief Get localised Japanese movie name.
     * @return Movie title.
     */
    public String getJapaneseName()
    {
        return mLocaleJa;
    }

    /**
     * @brief Get the video file name.
     * @return Movie file.
     */
    public String getFileName()
    {
        return mFileName;
    }

    /**
     * @brief Get the movie header.
     * @return Movie header.
     */
    public MovieHeader getHeader()
    {
        return mHeader;
    }

    /**
     * @brief Get movie's static ID.
     * @return Static movie ID.
     */
    public int getId()
    {
        // equals() is not overridden, so this matches by identity. It returns -1 for an object not
        // in MOVIES.
        return MOVIES.indexOf(this);
    }

    /**
     * @brief Get list of all available movies.
     * @return List of all movies.
     */
    public static List<MovieMetaData> getMovies()
    {
        return MOVIES;
    }

    /**
     * @brief Get the movie metadata object by its static ID.
     * @return Metadata object or null on failure.
     */
    public static MovieMetaData getMovie(final int movieId)
    {
        // Out-of-range IDs, including -1, give null instead of throwing.
        MovieMetaData metaData = null;
        try {
            metaData = MOVIES.get(movieId);
        } catch (IndexOutOfBoundsException ignored) {}

        return metaData;
    }

    private static void preloadMovieData()
    {
        try {
            // Load mapping file
            final String data = new String(Gdx.files.internal("mappings.properties").readBytes(), Charset.forName("UTF-8"));
            final Properties mapping = new Properties();
            mapping.load(new StringReader(data));

            // Create movie structures
            final Localisation localisation = Localisation.getInstance();
            // Properties iteration order is unspecified, so the list is sorted by resource ID
            // below. This keeps IDs the same between runs with the same mapping file.
            for (Map.Entry<Object, Object> item : mapping.entrySet()) {
                final String movieId = (String) item.getKey();
                final String fileName = (String) item.getValue();

                // Each header opens and reads its movie file now. An IOException from one stops
                // the loop, leaving only the movies added so far.
                MOVIES.add(
                        new MovieMetaData(
                                movieId,
                                localisation.getString(Locale.ENGLISH, movieId),
                                localisation.getString(Locale.JAPANESE, movieId),
                                fileName,
                                new MovieHeader(fileName)
                        )
                );
            }

            // Sort movies
            Collections.sort(MOVIES, new Comparator<MovieMetaData>() {
                @Override
                public int compare(MovieMetaData o1, MovieMetaData o2)
                {
                    return o1.getResourceId().compareTo(o2.getResourceId());
                }
            });
        } catch (IOException e) {
            Gdx.app.error(TAG, "Cannot load movie mappings%nexpect crashes", e);
        }
    }

    public void save(ObjectOutputStream os) throws IOException
    {
        // Saved data holds only the index, so adding or removing a mapping entry can change which
        // movie a saved ID refers to.
        os.writeInt(getId());
    }

    public static MovieMetaData read(ObjectInputStream is) throws IOException
    {
        // An unknown ID is rejected here, such as the -1 written for a movie not in MOVIES.
        final MovieMetaData metaData = MovieMetaData.getMovie(is.readInt());
        if (metaData == null) {
            throw new IOException("Invalid movie ID");
        }
        return metaData;
    }
}
