package jp.valdavel.absolutesocks.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import dagger.ObjectGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.valdavel.absolutesocks.AsynchronousCompletionListener;
import jp.valdavel.absolutesocks.platform.AbstractPackManager;

/**
 * Title screen, shown while purchase data is queried asynchronously.
 */
class TitleScreen extends AbstractScreen implements AsynchronousCompletionListener {
    /** Log tag */
    private static final String TAG = TitleScreen.class.getSimpleName();
    // Title image
    private final Image mLogo = new Image(mTextureAtlas.findRegion("title"));
    // Background image
    private final Image mBackgroundImage = new Image(mBackground);
    // Time at which the loading process started
    private long mTimeStamp;
    // Asynchronous load thread
    private TitleThread mTitleThread;

    /**
     * Load thread class.
     */
    private static class TitleThread extends Thread {
        // Completion listener
        private final AsynchronousCompletionListener mListener;
        // Pack manager
        private final AbstractPackManager mManager;

        /**
         * The listener is called from this thread, not from the render thread.
         */
        public TitleThread(final AbstractPackManager manager, final AsynchronousCompletionListener listener) {
            mListener = listener;
            mManager = manager;
        }

        @Override
        public void run() {
            super.run();

            // queryPurchases() blocks here, off the render thread. Its result is passed to the
            // listener as the only argument.
            mListener.asynchronousOperationCompleted(Operation.PURCHASE_DATA_LOAD, mManager.queryPurchases());
        }

    }

    /**
     * Create the title screen.
     * @param graph Dependency injection graph
     */
    public TitleScreen(final ObjectGraph graph) {
        super(graph);

        // Make sure the background image fills its parent
        mBackgroundImage.setFillParent(true);
    }

    @Override
    public void resize(final int width, final int height) {
        super.resize(width, height);

        // Center logo
        mLogo.setPosition((mStage.getWidth() - mLogo.getWidth()) / 2, (mStage.getHeight() - mLogo.getHeight()) / 2);
    }

    @Override
    public void show() {
        super.show();
        
        // show() can run more than once, so the stage is rebuilt. The background is added first so
        // the logo draws on top.
        mStage.clear();
        mStage.addActor(mBackgroundImage);

        // Clear logo actions, and show the logo again after an earlier fade-out
        mLogo.clearActions();
        mLogo.getColor().a = 1f;
        // Add logo actor
        mStage.addActor(mLogo);

        // Stop any previously running load thread
        if((mTitleThread != null) && (mTitleThread.isAlive())) {
            // join() waits for the old query to return, so two threads never report completion
            // together. Interrupting only shortens the wait if the query responds to it.
            mTitleThread.interrupt();
            try {
                mTitleThread.join();
            } catch (final InterruptedException exception) {
                Gdx.app.error(TAG, "Cannot join title thread", exception);
            }
        }
        // A result that the old thread still has to report no longer matches and is dropped
        mTitleThread = null;
        // Action to delay trigger of the asynchronous load process
        final Action action = new Action() {

            @Override
            public boolean act(final float delta) {
                // Create purchase query thread
                mTitleThread = new TitleThread(mGraph.get(AbstractPackManager.class), TitleScreen.this);

                // reset time stamp
                mTimeStamp = System.nanoTime();

                // Start loading thread
                mTitleThread.start();

                // Returning true removes the action, so only one thread is started per show().
                return(true);
            }
        };
        mStage.addAction(action);
    }

    /**
     * The title screen keeps no state; restoring it just starts a new query.
     */
    @Override
    public void saveState(final ObjectOutputStream stream) throws IOException {
        // Nothing to do here
        Gdx.app.log(TAG, "saveState(stream)");
    }

    @Override
    public void restoreState(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Nothing to do here
        Gdx.app.log(TAG, "restoreState(stream)");
    }

    @Override
    public Object asynchronousOperationCompleted(final Operation operation, final Object ... arguments) {
        switch(operation) {
        case PURCHASE_DATA_LOAD:
            Gdx.app.log(TAG, "Purchase data loaded");
            // This runs on the title thread, so the fade is added on the render thread, and only
            // for the thread that the latest show() started.
            final Thread titleThread = Thread.currentThread();
            Gdx.app.postRunnable(new Runnable() {

                @Override
                public void run() {
                    if(titleThread != mTitleThread) {
                        return;
                    }
                    // The logo stays up at least 3 s after the query started. For example, a
                    // 1.2 s query waits another 1.8 s, then fades for 1.5 s before the menu
                    // appears. Slower queries get no extra delay.
                    final long currentTimeStamp = System.nanoTime();
                    final long delay = currentTimeStamp - mTimeStamp;
                    Gdx.app.log(TAG, String.format("Delay action for %f seconds", (3000000000L > delay ? (3000000000L - delay) / 1e9 : 0.0)));
                    // Fade logo out
                    mLogo.addAction(
                            Actions.sequence(
                                    Actions.delay((float)(3000000000L > delay ? (3000000000L - delay) / 1e9 : 0.0)),
                                    Actions.fadeOut(1.5f),
                                    new Action() {

                                        @Override
                                        public boolean act(final float delta) {
                                            // Show menu screen
                                            ScreenManager.getInstance().show(mGraph, GameScreen.MENU);

                                            // Returning true ends the sequence after one screen switch.
                                            return(true);
                                        }
                                    }
                            )
                    );
                }
            });
            break;
            
        default:
            // Should never happen
            Gdx.app.error(TAG, "Unknown operation " + operation);
        }
        
        // No result is returned to the caller.
        return(null);
    }

}
