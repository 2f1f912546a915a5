/*
 * Drives the movie screen, both movie renderers and frame sharing end to end on a
 * Robolectric-hosted Device, reading private state through the Screens reflection helpers. JUnit
 * builds a new instance for each test method, so each test gets its own started Device, which
 * tearDown destroys. The static helpers load, showMovie, frame and text are reused by the sibling
 * test classes. Tests that show a movie go through showMovie, which blocks until the controls
 * accept touches, because a drag or tap made earlier would race the fade-in.
 */
package jp.valdavel.absolutesocks.screen;

import static jp.valdavel.absolutesocks.screen.Screens.active;
import static jp.valdavel.absolutesocks.screen.Screens.field;
import static jp.valdavel.absolutesocks.screen.Screens.screen;
import static jp.valdavel.absolutesocks.screen.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.KeyEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.Device;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.movie.Movie;
import jp.valdavel.absolutesocks.movie.MovieMetaData;
import jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer;
import jp.valdavel.absolutesocks.renderer.GLES11MovieRenderer;
import jp.valdavel.absolutesocks.renderer.GLES20MovieRenderer;
import jp.valdavel.absolutesocks.screen.movie.ScreenControls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovieJobsTest {
    /**
     * The number of frames the sibling tests expect in a movie; FRAMES - 1 is the last index,
     * where drags and updaters are expected to stop.
     */
    static final int FRAMES = 48;
    private final Device mDevice = new Device().start();

    @After
    public void tearDown() {
        mDevice.destroy();
    }

    /**
     * Looks the metadata up by id, reads the whole file from the internal assets through Gdx.files
     * and decodes it, so it may only be called once a Device has been started and Gdx is set up.
     */
    static Movie load(final int id) throws IOException {
        final MovieMetaData metaData = MovieMetaData.getMovie(id);
        return Movie.loadMovie(Gdx.files.internal(metaData.getFileName()).readBytes(), metaData, null);
    }

    /** Shows the movie screen as LoadingScreen hands it on, and waits for the fade-in. */
    static MovieScreen showMovie(final Device device, final Movie movie, final int frame, final ControlMode mode) {
        // The argument array is {frame, mode} in that order; MovieStateTest checks that
        // LoadingScreen rebuilds the same array after a purge.
        ScreenManager.getInstance().show(device.graph(), GameScreen.MOVIE, movie, new Object[] { frame, mode });
        final MovieScreen screen = screen(GameScreen.MOVIE);
        final ScreenControls controls = field(screen, "mControls");
        // The controls become Touchable.childrenOnly only after the fade-in, so this polls frames
        // with a limit of 5 and fails the test if they never do.
        assertTrue(device.until(() -> controls.getTouchable() == Touchable.childrenOnly, 5));
        return screen;
    }

    /**
     * Screens.field walks up the class chain, so this works for any AbstractMovieScreen subclass,
     * whichever class declares the field.
     */
    static int frame(final AbstractMovieScreen screen) {
        return field(screen, "mCurrentFrame");
    }

    /**
     * Casts the named field to a Label and copies its text so assertions compare plain strings; a
     * field of another type throws ClassCastException.
     */
    static String text(final Object owner, final String label) {
        return ((Label) field(owner, label)).getText().toString();
    }

    /** A vertical drag at x = 300, in screen pixels from the top. */
    private void drag(final float fromY, final float toY) {
        mDevice.drag(300, fromY, 300, toY);
    }

    @Test
    public void dragKeysDescriptionModesFoldAndExit() throws IOException {
        final MovieScreen movie = showMovie(mDevice, load(0), 0, ControlMode.TOUCH);
        final ScreenControls controls = field(movie, "mControls");
        // An upward drag at frame 0 must leave the frame at 0, so the position is clamped at the
        // first frame rather than wrapping to the end.
        drag(700, 20);
        assertEquals(0, frame(movie));
        drag(20, 620);
        // 600 px * 48 frames / 720 px / 4.5
        assertEquals(8, frame(movie));
        // Frame 8 of 48 is about 0.17 of the movie, inside the first description band that
        // MovieRulesTest covers (up to 0.33).
        assertEquals("The sock goes on", text(controls, "mDescriptionEn"));
        // The D-pad keys move exactly one frame each, with none of the drag scaling.
        mDevice.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(9, frame(movie));
        mDevice.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(8, frame(movie));
        // Each 680 px drag moves about 680 * 48 / 720 / 4.5 ≈ 10 frames, so five of them from
        // frame 8 would pass 47; the next assert checks the clamp at the last frame.
        for (int i = 0; i < 5; i++) {
            drag(20, 700);
        }
        assertEquals(FRAMES - 1, frame(movie));
        assertEquals("All the way on", text(controls, "mDescriptionEn"));

        // The mode order this sequence shows is TOUCH, AUTOMATIC, AUDIO, TILT: the icon and the
        // English mode label each step forward, DPAD_RIGHT steps forward and DPAD_LEFT steps back.
        tap(mDevice, field(controls, "mModeIcon"));
        assertEquals(ControlMode.AUTOMATIC, field(movie, "mControlMode"));
        assertEquals("Automatic", text(controls, "mModeEn"));
        // A switch returns once the replaced mode's updater has ended
        Thread updater = field(movie, "mMovieUpdater");
        mDevice.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(ControlMode.AUDIO, field(movie, "mControlMode"));
        assertFalse(updater.isAlive());
        // Each switch installs a new updater thread, so the reference is read again before the
        // next switch to check that this one has ended in turn.
        updater = field(movie, "mMovieUpdater");
        tap(mDevice, field(controls, "mModeEn"));
        assertEquals(ControlMode.TILT, field(movie, "mControlMode"));
        assertFalse(updater.isAlive());
        updater = field(movie, "mMovieUpdater");
        mDevice.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(ControlMode.AUDIO, field(movie, "mControlMode"));
        assertFalse(updater.isAlive());
        // Two steps forward from AUDIO go to TILT and then wrap round to TOUCH.
        mDevice.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        mDevice.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(ControlMode.TOUCH, field(movie, "mControlMode"));
        // DPAD_LEFT on TOUCH leaves the mode unchanged, unlike DPAD_RIGHT on TILT just before.
        mDevice.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(ControlMode.TOUCH, field(movie, "mControlMode"));
        assertEquals("Touch", text(controls, "mModeEn"));

        // The close image folds the controls away, which hides the mode icon; the open image shows
        // it again.
        tap(mDevice, field(controls, "mCloseImage"));
        assertFalse(((Actor) field(controls, "mModeIcon")).isVisible());
        tap(mDevice, field(controls, "mOpenImage"));
        assertTrue(((Actor) field(controls, "mModeIcon")).isVisible());

        // Exit goes to the menu through a transition, hence the polling; afterwards the screen no
        // longer holds its movie.
        tap(mDevice, field(controls, "mExitEn"));
        assertTrue(mDevice.until(() -> active() == GameScreen.MENU, 3));
        assertNull(field(movie, "mMovie"));

        // A second movie is shown so that the back key can be checked to lead to the menu just as
        // exit does.
        showMovie(mDevice, load(1), 0, ControlMode.TOUCH);
        mDevice.key(KeyEvent.KEYCODE_BACK);
        assertTrue(mDevice.until(() -> active() == GameScreen.MENU, 3));
    }

    @Test
    public void renderersMakeTexturesLoadFramesAndDraw() throws IOException {
        // The renderer comes from the device's object graph; with this Device it must be the GLES
        // 2.0 variant.
        final AbstractMovieRenderer renderer = mDevice.graph().get(AbstractMovieRenderer.class);
        assertTrue(renderer instanceof GLES20MovieRenderer);
        final Movie movie = load(0);
        // A fresh list is set so that the draw assertion below sees only the GL calls made from
        // here on.
        mDevice.glCalls = new ArrayList<String>();
        renderer.setMovie(movie);
        final Texture y = field(renderer, "mTextureY");
        final Texture uv = field(renderer, "mTextureUV");
        // The GLES 2.0 renderer keeps a Y texture of the full 160 by 90 picture and a UV texture
        // of half the width at the same height, 80 by 90.
        assertEquals(160, y.getWidth());
        assertEquals(90, y.getHeight());
        assertEquals(80, uv.getWidth());
        assertEquals(90, uv.getHeight());
        // loadFrame succeeds while textures exist; after releaseTextures the same call returns
        // false until restart is called, after which frame 0 loads again.
        assertTrue(renderer.loadFrame(FRAMES - 1));
        renderer.setAlpha(1f);
        final TextureRegion background = Screens.<TextureRegion>field(screen(GameScreen.TITLE), "mBackground");
        renderer.render(new SpriteBatch(1), background, 1280, 720);
        // The recorded call is glDrawArrays(mode 5, first 0, count 4); 5 is GL_TRIANGLE_STRIP in
        // OpenGL ES, so the frame is drawn as one four-vertex strip.
        assertTrue(mDevice.glCalls.contains("glDrawArrays[5, 0, 4]"));
        renderer.releaseTextures();
        assertFalse(renderer.loadFrame(0));
        renderer.restart();
        assertTrue(renderer.loadFrame(0));

        // Built directly rather than from the graph; its single texture is rounded up to powers of
        // two, 160 to 256 and 90 to 128, and mRegion crops it back to the 160 by 90 picture.
        final GLES11MovieRenderer gles11 = new GLES11MovieRenderer();
        gles11.setMovie(load(1));
        final Texture rgb = field(gles11, "mTexture");
        assertEquals(256, rgb.getWidth());
        assertEquals(128, rgb.getHeight());
        final TextureRegion region = field(gles11, "mRegion");
        assertEquals(160, region.getRegionWidth());
        assertEquals(90, region.getRegionHeight());
        assertTrue(gles11.loadFrame(FRAMES - 1));
        gles11.dispose();
        // setMovie(null) after dispose is checked only by not throwing, since nothing is asserted
        // afterwards.
        gles11.setMovie(null);
    }

    @Test
    public void shaderProgramIsTheMovieShaders() {
        // Recording starts before the renderer is built because the constructor itself sends the
        // shader sources.
        mDevice.glCalls = new ArrayList<String>();
        final AbstractMovieRenderer renderer = new GLES20MovieRenderer();
        final String fragment = Gdx.files.internal("shaders/movie.fsh").readString();
        // Passes only if some glShaderSource call carries the complete text of shaders/movie.fsh
        // from the assets.
        assertTrue(mDevice.glCalls.stream().anyMatch(call -> call.startsWith("glShaderSource") && call.contains(fragment)));
        renderer.dispose();
    }

    @Test
    public void shareSendsTheFrameWithWatermark() throws IOException {
        // Movie 1 is green on grey, colours with equal red and blue: the host's Skia swaps them
        final MovieScreen movie = showMovie(mDevice, load(1), 0, ControlMode.TOUCH);
        // The share button starts a chooser activity, which Robolectric's shadow application
        // records instead of launching.
        tap(mDevice, field(movie, "mShareButton"));
        final Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared picture is written to the cache directory as AbsoluteSocks.jpg at the full
        // 1280 by 720 screen size.
        final Bitmap jpeg = BitmapFactory.decodeFile(
            new File(RuntimeEnvironment.getApplication().getCacheDir(), "AbsoluteSocks.jpg").getPath());
        assertEquals(1280, jpeg.getWidth());
        assertEquals(720, jpeg.getHeight());
        // One sample lies in the movie's green and one in the grey background, each compared
        // within the tolerance of assertColour.
        assertColour(jpeg.getPixel(200, 200), 0, 128, 0);
        assertColour(jpeg.getPixel(1000, 400), 221, 221, 221);
        // The point (1196, 684) lies near the bottom-right corner; a green level below 100 means
        // something darker than both the grey (221) and the movie green (128) covers it.
        final int watermark = jpeg.getPixel(1280 - 20 - 64, 720 - 20 - 16);
        assertTrue(Color.green(watermark) < 100);

        // Frame FRAMES is one past the last index, so the share tap must start no activity and
        // leave the movie screen active.
        Screens.set(movie, "mCurrentFrame", FRAMES);
        tap(mDevice, field(movie, "mShareButton"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertSame(GameScreen.MOVIE, active());
    }

    /**
     * Each channel may differ by at most 15 to allow for lossy JPEG encoding; on failure the
     * message is the pixel in hex.
     */
    static void assertColour(final int pixel, final int red, final int green, final int blue) {
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - red) < 16
            && Math.abs(Color.green(pixel) - green) < 16 && Math.abs(Color.blue(pixel) - blue) < 16);
    }
}
