/*
 * Runs the game's libGDX lifecycle and keeps the active screen's state in the local file
 * "socks.state" across an Android pause and resume. On create it clears the GL buffers,
 * initialises the ScreenManager singleton and then either restores saved state or shows the title
 * screen. saveState writes the int 1 as a version, then the screen's ordinal, then whatever that
 * screen writes. restoreState reads these back in the same order and deletes the file afterwards.
 * dispose also deletes the file, drops cached storage data and resets shared statics.
 */
package jp.valdavel.absolutesocks;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.SharedLibraryLoader;
import com.badlogic.gdx.utils.StreamUtils;

import dagger.ObjectGraph;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.valdavel.absolutesocks.platform.StorageHandler;
import jp.valdavel.absolutesocks.screen.GameScreen;
import jp.valdavel.absolutesocks.screen.ScreenManager;

/**
 * libGDX ApplicationListener & state persistence.
 */
public class AbsoluteSocks extends Game {
    private static final String TAG = AbsoluteSocks.class.getSimpleName();

    static {
        // Static initialiser, so the "socks" native library is loaded once when the class
        // initialises, before any instance exists.
        new SharedLibraryLoader().load("socks");
    }

    /**
     * Dependency graph from the platform launcher; it is handed on to ScreenManager.show and used
     * at dispose to fetch the StorageHandler.
     */
    private ObjectGraph mObjectGraph;

    public AbsoluteSocks(ObjectGraph objectGraph) {
        mObjectGraph = objectGraph;
        // The ExceptionHandler constructor captures the current default handler before this call
        // replaces it, so logged exceptions still reach the earlier handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
    }

    @Override
    public void create() {
        Gdx.app.log(TAG, "create()");

        Gdx.gl.glClearStencil(0);
        Gdx.gl.glClearDepthf(1f);
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f);
        // The single clear uses the values set just above: stencil 0, depth 1 and opaque white.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT);

        Gdx.graphics.requestRendering();

        Input.Orientation nativeOrientation = Gdx.input.getNativeOrientation();
        Gdx.app.log(TAG, "Native orientation: " + nativeOrientation.toString());

        // Set up the screen manager
        final ScreenManager screenManager = ScreenManager.getInstance();
        // Must come before restoreState, because restoreState calls show on this manager.
        screenManager.initialise(this);

        // Restore saved state, or show the title screen
        restoreState();
    }

    @Override
    public void dispose() {
        Gdx.app.log(TAG, "dispose()");
        super.dispose();
        // Deleting the file on dispose means saved state survives a pause/resume cycle but not a
        // full shutdown.
        final File f = Gdx.files.local("socks.state").file();
        if (f.exists()) {
            final boolean deleted = f.delete();
            Gdx.app.log(TAG, "State file: " + deleted);
        }

        mObjectGraph.get(StorageHandler.class).deleteCachedData();

        Utilities.resetStatics();
        ScreenManager.getInstance().dispose();
    }

    @Override
    public void pause() {
        Gdx.app.log(TAG, "pause()");
        super.pause();
        // Only Android persists on pause; on other backends pause writes nothing.
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            saveState();
        }
    }

    /**
     * Static, so it needs no Game instance. It returns without writing when no screen is active or
     * the manager holds no StateHolder for it.
     */
    public static void saveState() {
        Gdx.app.log(TAG, "saveState()");
        ObjectOutputStream oos = null;

        final ScreenManager screenManager = ScreenManager.getInstance();
        final GameScreen gameScreen = screenManager.getActiveScreen();
        if (gameScreen == null) {
            Gdx.app.log(TAG, "No active screen");
            return;
        }

        final StateHolder screen = screenManager.getScreen(gameScreen);
        if (screen == null) {
            Gdx.app.log(TAG, "No screen object");
            return;
        }

        final FileHandle stateFile = Gdx.files.local("socks.state");
        try {
            Gdx.app.log(TAG, "Creating output stream for socks.state");
            // write(false) truncates any earlier file instead of appending to it.
            oos = new ObjectOutputStream(stateFile.write(false));

            Gdx.app.log(TAG, "Writing version");
            oos.writeInt(1);

            Gdx.app.log(TAG, "Writing screen id");
            // Stores the enum ordinal, so reordering GameScreen constants makes an existing file
            // restore a different screen.
            oos.writeInt(gameScreen.ordinal());

            Gdx.app.log(TAG, "Writing state information");
            screen.saveState(oos);

            Gdx.app.log(TAG, "Flushing");
            oos.flush();
        }
        catch (IOException ioex) {
            Gdx.app.error(TAG, "Unable to save state", ioex);
            // Removes the partly written file so a later restore does not read a truncated stream.
            stateFile.delete();
        }
        finally {
            // closeQuietly also copes with a null stream, which happens when the
            // ObjectOutputStream constructor threw.
            StreamUtils.closeQuietly(oos);
        }
    }

    private void restoreState() {
        Gdx.app.log(TAG, "restoreState()");
        ObjectInputStream ois = null;
        final FileHandle stateFile = Gdx.files.local("socks.state");
        final ScreenManager screenManager = ScreenManager.getInstance();
        boolean stateRestored = false;
        if (stateFile.exists()) {
            Gdx.app.debug(TAG, "State file exists");

            try {
                ois = new ObjectInputStream(stateFile.read());

                final int version = ois.readInt();
                Gdx.app.debug(TAG, "State file version: " + version);
                // Any other version is skipped. stateRestored stays false, so the title screen is
                // shown instead.
                if (version == 1) {
                    final int screenId = ois.readInt();
                    Gdx.app.debug(TAG, "Game screen: " + GameScreen.values()[screenId].toString());

                    final GameScreen gameScreen = GameScreen.values()[screenId];
                    // The open stream is passed on so the screen reads its own data after the two
                    // header ints. The stream is closed only after show returns.
                    screenManager.show(mObjectGraph, gameScreen, ois);

                    stateRestored = true;
                }
            }
            catch (IOException ioex) {
                Gdx.app.error(TAG, "Unable to restore state", ioex);
            }
            catch (ClassNotFoundException noex) {
                Gdx.app.error(TAG, "Unable to restore state", noex);
            }
            finally {
                StreamUtils.closeQuietly(ois);
                // Deleted in finally whether or not restoring worked, so a state is restored at
                // most once and a bad file is not retried.
                stateFile.delete();
            }
        }

        if (!stateRestored) {
            // Covers a missing file, an unknown version and an IOException or
            // ClassNotFoundException during reading.
            screenManager.show(mObjectGraph, GameScreen.TITLE);
        }
    }

    @Override
    public void resume() {
        Gdx.app.log(TAG, "resume()");
        super.resume();
        // Pairs with pause: on Android a state saved on pause is read back and then deleted here.
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            restoreState();
        }
    }
}
