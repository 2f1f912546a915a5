package jp.valdavel.absolutesocks.screen;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.IntMap;

import dagger.ObjectGraph;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * The screen manager singleton enables switching screens and states restoration by ensuring there is only one instance of each screen.
 */
public final class ScreenManager implements Disposable {
    /** Log tag */
    private static final String TAG = ScreenManager.class.getSimpleName();
    // Singleton instance
    private static final ScreenManager INSTANCE = new ScreenManager();
    // Application instance
    private Game mGame;
    // Active screen
    private GameScreen mActiveScreen;
    // All screen instances as a map
    private final IntMap<AbstractScreen> mScreens = new IntMap<AbstractScreen>();

    /**
     * Deny instantiation.
     */
    private ScreenManager() {}

    /**
     * Retrieve manager singleton instance.
     * @return Manager
     */
    public static ScreenManager getInstance() {
        // Screens reach the manager only through this eagerly created instance.
        return INSTANCE;
    }

    /**
     * Initialise screen manager.
     * @param game Application instance
     */
    public void initialise(final Game game) {
        mGame = game;
    }

    /**
     * Switch to another game screen, preparing it with given arguments if not null.
     * @param graph Dependency injection graph
     * @param newScreen Next screen to display
     * @param arguments Arguments used to prepare the next screen
     */
    public void show(final ObjectGraph graph, final GameScreen newScreen, final Object ... arguments) {
        // initialise() must run first. The assert only takes effect when assertions are enabled.
        assert(mGame != null);

        Gdx.app.log(TAG, String.format("Switching from %s to %s", mActiveScreen, newScreen));

        // Make sure the corresponding screen instance was created
        if(!mScreens.containsKey(newScreen.ordinal())) {
            // Each GameScreen gets one lazily created instance, keyed by ordinal and reused on
            // every switch, so it keeps its state between visits.
            mScreens.put(newScreen.ordinal(), newScreen.getScreenInstance(graph));
        }
        // Calling with no trailing arguments passes an empty array rather than null, so prepare()
        // still runs. Only an explicit null skips it.
        final AbstractScreen screen = mScreens.get(newScreen.ordinal());

        // If there are arguments to prepare the screen
        if(arguments != null) {
            // Prepare the screen, e.g. pass a movie to the movie screen, ...
            screen.prepare(arguments);
        }

        // Showing the already active screen only re-prepares it; setScreen is not called again, so
        // there is no hide/show cycle.
        if(mActiveScreen != newScreen) {
        	// Activate screen
            mGame.setScreen(screen);
        	// Update active screen
            mActiveScreen = newScreen;
        }
    }

    /**
     * Retrieve a given screen by type.
     * @param screen Screen type
     * @return Screen instance, or null if it was not created yet
     */
    public AbstractScreen getScreen(final GameScreen screen) {
    	// Returns null until show() has created that screen.
    	return(mScreens.containsKey(screen.ordinal()) ? mScreens.get(screen.ordinal()) : null);
    }

    /**
     * Switch to a given screen, restoring its state from given stream.
     * @param graph Dependency injection graph
     * @param newScreen Screen to switch to
     * @param stream Stream from which the screen state is restored
     * @throws IOException Invalid serialized data
     * @throws ClassNotFoundException Invalid serialized data
     */
    public void show(final ObjectGraph graph, final GameScreen newScreen, final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        assert(mGame != null);

        // Make sure the corresponding screen instance was created
        if(!mScreens.containsKey(newScreen.ordinal())) {
            mScreens.put(newScreen.ordinal(), newScreen.getScreenInstance(graph));
        }
        // restoreState runs before setScreen, so if it throws, the active screen is unchanged.
        // Unlike the other show(), this one always calls setScreen, even for the active screen.
        final AbstractScreen screen = mScreens.get(newScreen.ordinal());

        // Restore state
        screen.restoreState(stream);

        // Switch to new screen
        mGame.setScreen(screen);
        // Update active screen
        mActiveScreen = newScreen;
    }

    /**
     * @return The active screen
     */
    public GameScreen getActiveScreen() {
        return(mActiveScreen);
    }

    @Override
    public void dispose() {
        // Disposes every created screen. The map and the active screen are cleared so a later
        // show() creates fresh instances and activates them.
        for(Screen screen : mScreens.values()) {
            screen.dispose();
        }

        mScreens.clear();
        mActiveScreen = null;
    }

}
