/*
 * Tests the movie data that needs no native decoder: MovieHeader reading and checking an IVF
 * header, the movie list with its names, lookup and stream round trip, and Localisation's
 * fallbacks. setUp replaces Gdx.files so that assets and temporary files can both be opened by
 * path.
 */
package jp.valdavel.absolutesocks.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import jp.valdavel.absolutesocks.Localisation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieDataTest {
    @Before
    public void setUp() {
        // The app's assets, and absolute paths for the damaged headers written here
        Gdx.files = new AndroidFiles(RuntimeEnvironment.getApplication().getAssets()) {
            @Override
            public FileHandle internal(final String path) {
                // Every other path still resolves inside the application's assets.
                return path.startsWith("/") ? absolute(path) : super.internal(path);
            }
        };
    }

    @Test
    public void headerReadsSizeAndFrames() throws IOException {
        // movie_00 is 160 by 90 with 48 frames, the same WIDTH, HEIGHT and FRAMES that the native
        // test decodes.
        final MovieHeader header = new MovieHeader("movies/movie_00.ivf");
        assertEquals(160, header.getWidth());
        assertEquals(90, header.getHeight());
        assertEquals(48, header.getFrames());
    }

    @Test
    public void headerRefusesDamagedFields() throws IOException {
        final byte[] good = Gdx.files.internal("movies/movie_00.ivf").readBytes();
        // magic, version, header length, FourCC
        final int[] offsets = { 0, 4, 6, 8 };
        final int[] values = { 'X', 1, 16, 'X' };
        // Each pass damages one byte of a fresh copy: the first magic byte and the first FourCC
        // byte become 'X', the version byte 1 and the header length byte 16. Any one of these
        // changes alone must make the constructor throw IOException.
        for (int i = 0; i < offsets.length; i++) {
            final byte[] bad = good.clone();
            bad[offsets[i]] = (byte) values[i];
            final File file = File.createTempFile("bad", ".ivf");
            Files.write(file.toPath(), bad);
            try {
                new MovieHeader(file.getAbsolutePath());
                fail("damaged byte " + offsets[i] + " was accepted");
            }
            catch (final IOException expected) {
            }
        }
    }

    @Test
    public void metaDataListsMoviesSortedWithNames() throws IOException, ClassNotFoundException {
        final List<MovieMetaData> movies = MovieMetaData.getMovies();
        // The four movies come back in id order, each with resource id movie_0 followed by its id.
        assertEquals(4, movies.size());
        for (int i = 0; i < movies.size(); i++) {
            assertEquals("movie_0" + i, movies.get(i).getResourceId());
            assertEquals(i, movies.get(i).getId());
        }
        assertEquals("Blue socks", MovieMetaData.getMovie(2).getEnglishName());
        assertEquals("青い靴下", MovieMetaData.getMovie(2).getJapaneseName());
        assertEquals(48, MovieMetaData.getMovie(3).getHeader().getFrames());
        // Ids just outside 0 to 3, on either side, give null rather than an exception.
        assertNull(MovieMetaData.getMovie(4));
        assertNull(MovieMetaData.getMovie(-1));

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final ObjectOutputStream out = new ObjectOutputStream(bytes);
        // save writes movie 3 and read restores an equal one. The int 4 written after it is an id
        // with no movie, so the second read must throw IOException.
        MovieMetaData.getMovie(3).save(out);
        out.writeInt(4);
        out.close();
        final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(MovieMetaData.getMovie(3), MovieMetaData.read(in));
        try {
            MovieMetaData.read(in);
            fail("unknown movie id was accepted");
        }
        catch (final IOException expected) {
        }
    }

    @Test
    public void localisationFallsBackToEnglishThenToId() {
        final Localisation localisation = Localisation.getInstance();
        // Japanese has its own return_text; French has none, so the English text is used. A key
        // that exists in no language comes back as the key itself.
        assertEquals("戻る", localisation.getString(Locale.JAPANESE, "return_text"));
        assertEquals("Return", localisation.getString(Locale.FRENCH, "return_text"));
        assertEquals("no_such_text", localisation.getString(Locale.JAPANESE, "no_such_text"));
    }
}
