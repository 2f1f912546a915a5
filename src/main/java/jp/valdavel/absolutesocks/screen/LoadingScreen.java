/*
 * Shows a loading screen with a staggered fading title, Japanese and English text and a percentage
 * label while a background thread checks the licence and decodes a movie, then hands the movie to
 * the chosen screen. prepare records the target screen, the movie metadata and the arguments to
 * forward. show fades the text in and, once the progress label's fade ends, starts a
 * LoadingThread. The thread waits on the licence future, loads the movie only when it is ALLOWED,
 * and reports each frame and the final result through asynchronousOperationCompleted, which posts
 * every UI change to the render thread. mContinueDecoding is the shared stop flag: pause, BACK, or
 * DEL on desktop clear it, and the thread reads it back as the answer to each frame callback.
 */
package jp.valdavel.absolutesocks.screen;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.alpha;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import dagger.ObjectGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import jp.valdavel.absolutesocks.AsynchronousCompletionListener;
import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.Localisation;
import jp.valdavel.absolutesocks.Utilities;
import jp.valdavel.absolutesocks.movie.Movie;
import jp.valdavel.absolutesocks.movie.MovieDecodingListener;
import jp.valdavel.absolutesocks.movie.MovieMetaData;
import jp.valdavel.absolutesocks.platform.AbstractLicensingManager;

/**
 * Acts as its own AsynchronousCompletionListener, so the loading thread's callbacks land in
 * asynchronousOperationCompleted below.
 */
public class LoadingScreen extends AbstractScreen implements AsynchronousCompletionListener {

    private static final String TAG = LoadingScreen.class.getSimpleName();

    /**
     * Runs the licence check and movie load off the render thread and also serves as the movie's
     * decoding listener, forwarding each callback to the screen.
     */
    private static class LoadingThread extends Thread implements MovieDecodingListener {

        /**
         * Stays UNKNOWN until the licence future answers; ERROR replaces it when the check or the
         * file read fails.
         */
        private AbstractLicensingManager.Status mStatus = AbstractLicensingManager.Status.UNKNOWN;

        private MovieMetaData mMovieMetaData;

        /**
         * Holds the screen's last answer to frameDecoded; once false, run disposes the movie
         * instead of reporting it.
         */
        private boolean mShouldReport = true;

        private AbstractLicensingManager mLicensingManager;

        private AsynchronousCompletionListener mListener;

        public LoadingThread(AsynchronousCompletionListener
                                     listener,
                             AbstractLicensingManager licensingManager,
                             MovieMetaData movieMetaData) {
            mMovieMetaData = movieMetaData;
            mLicensingManager = licensingManager;
            mListener = listener;
        }

        /**
         * Blocks on the licence future first, so no movie bytes are read until the licence is
         * known.
         */
        public void run() {
            super.run();
            Gdx.app.log(TAG, "Checking licence");
            Future<AbstractLicensingManager.Status> licensingStatusFuture = mLicensingManager.checkLicence();
            try {
                mStatus = licensingStatusFuture.get();
            } catch (InterruptedException e) {
                Gdx.app.error(TAG, "Cannot get licensing data", e);
                mStatus = AbstractLicensingManager.Status.ERROR;
            } catch (ExecutionException e) {
                Gdx.app.error(TAG, "Cannot get licensing data", e);
                mStatus = AbstractLicensingManager.Status.ERROR;
            }

            Gdx.app.log(TAG, "Licence checked: " + mStatus) ;
            Movie movie = null;
            // Any status other than ALLOWED skips loading, so the report carries a null movie.
            if (mStatus == AbstractLicensingManager.Status.ALLOWED) {
                try {
                    Gdx.app.log(TAG, "Loading movie") ;
                    // Reads the whole movie file into memory before decoding; an IOException sets
                    // the status to ERROR and leaves the movie null.
                    byte[] data = Gdx.files.internal(mMovieMetaData.getFileName()).readBytes();
                    movie = Movie.loadMovie(data, mMovieMetaData, this);
                    Gdx.app.log(TAG, "Movie loaded");
                } catch (IOException e) {
                    Gdx.app.error(TAG, "Cannot get licensing data", e);
                    mStatus = AbstractLicensingManager.Status.ERROR;
                }
            }
            // When decoding was stopped, nobody will take ownership of the movie, so it is
            // disposed here rather than passed on.
            if (this.mShouldReport) {
                Gdx.app.log(TAG, "Calling loading listener");
                mListener.asynchronousOperationCompleted(AsynchronousCompletionListener.Operation.MOVIE_LOAD, mStatus, movie);
            } else {
                Gdx.app.log(TAG, "Not reporting, disposing movie");
                if (movie != null) {
                    movie.dispose();
                }
            }
        }

        /**
         * The screen's FRAME_DECODE branch returns mContinueDecoding, so returning false here
         * stops decoding and also disables the final report.
         */
        @Override
        public boolean frameDecoded(int framesDecoded, int maxFrames) {
            Boolean ret = (Boolean) mListener.asynchronousOperationCompleted(AsynchronousCompletionListener.Operation.FRAME_DECODE, framesDecoded, maxFrames);
            Gdx.app.log(TAG, "Frame decode asynchronous operation result: " + ret);
            return mShouldReport = ret;
        }

        @Override
        public void movieDecoded(Movie movie) {
            Gdx.app.log(TAG, "Movie decoded");
        }

        /**
         * Reports a cancelled load as NOT_ALLOWED with no movie, which the screen answers by
         * showing the menu.
         */
        @Override
        public void loadingCancelled() {
            mListener.asynchronousOperationCompleted(AsynchronousCompletionListener.Operation.MOVIE_LOAD, AbstractLicensingManager.Status.NOT_ALLOWED, null);
        }
    }

    /* UI elements */
    private BitmapFont mTextEnFont;
    private BitmapFont mTextJaFont;
    private BitmapFont mTitleFont;

    /**
     * Resolved once when the class loads; its length fixes how many title labels exist.
     */
    private static final String TITLE_STRING = Localisation.getInstance().getString(Locale.ENGLISH, "loading_title");
    private final Label[] mLabels = new Label[TITLE_STRING.length()];

    private final Label mTextJa, mTextEn, mProgress;

    private static final String PROGRESS_FORMAT = Localisation.getInstance().getString(Locale.ENGLISH, "loading_progress");

    /**
     * Set by pause and consumed by the next show, which then goes to the menu instead of loading
     * again.
     */
    private boolean mInterrupted = false;

    /**
     * Loading thread.
     */
    private LoadingThread mLoadingThread;

    /**
     * Licensing manager to be used.
     */
    private AbstractLicensingManager mLicensingManager = mGraph.get(AbstractLicensingManager.class);

    /**
     * Metadata of the movie to be loaded.
     */
    private MovieMetaData mMetaData;

    /**
     * Screen to be shown when loading finishes.
     */
    private GameScreen mScreenTarget;

    /**
     * Extra arguments forwarded to the target screen with the movie; built in prepare and saved
     * with the state.
     */
    private Object[] mArguments;

    /**
     * Written on the render thread and read by the loading thread through FRAME_DECODE callbacks;
     * true only between startLoading and the next stop request.
     */
    private volatile boolean mContinueDecoding;

    public LoadingScreen(ObjectGraph graph) {
        super(graph);
        // Fonts must exist before any label style is built from them.
        setupFonts();
        Localisation localisation = Localisation.getInstance();
        mTextJa = new Label(localisation.getString(Locale.JAPANESE, "loading_text"), new Label.LabelStyle(mTextJaFont, Color.BLACK));
        Label.LabelStyle latinLabelStyle = new Label.LabelStyle(mTextEnFont, Color.BLACK);
        mTextEn = new Label(localisation.getString(Locale.ENGLISH, "loading_text"), latinLabelStyle);
        mProgress = new Label(PROGRESS_FORMAT, latinLabelStyle);
        mGroup.addActor(mTextEn);
        mGroup.addActor(mTextJa);
        mGroup.addActor(mProgress);

        // one label per title character so each can fade on its own
        Label.LabelStyle labelStyle = new Label.LabelStyle(mTitleFont, Color.DARK_GRAY);
        for (int i = 0; i < TITLE_STRING.length(); i++) {
            mLabels[i] = new Label("" + TITLE_STRING.charAt(i), labelStyle);
            mGroup.addActor(mLabels[i]);
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // The stage is emptied and rebuilt on every resize; the background goes first so the group
        // added last draws on top of it.
        mStage.clear();
        Image background = new Image(mBackground);
        background.setFillParent(true);
        mStage.addActor(background);

        float fontSize = Utilities.getHeightRatio() * 60;
        float advance = mTitleFont.getBounds(TITLE_STRING).width;
        float diff = width - advance;
        // The free width is split into thirds: a left margin, the gaps between letters and a right
        // margin. For width 800, title width 500 and 5 letters, diff is 300, spacing is 300/12 =
        // 25 and the start is (300 + 100)/4 = 100, leaving 100 on the right.
        float spacing = diff / (3 * (TITLE_STRING.length() - 1));
        float currentPos = (diff + diff / 3) / 4;
        // Baselines are rounded up to whole pixels; each later label is placed below the previous
        // one by its height plus a scaled gap.
        float y = (float) Math.ceil(height / 2f + fontSize);
        for (int i = 0; i < mLabels.length; i++) {
            mLabels[i].setPosition(currentPos, y);
            currentPos += mTitleFont.getBounds("" + TITLE_STRING.charAt(i)).width + spacing;
        }

        float gap = Utilities.getHeightRatio() * 20;

        y -= fontSize + gap;
        mProgress.setPosition((float) Math.ceil((width - mProgress.getWidth()) / 2), y);

        y -= mProgress.getHeight() + gap;
        mTextJa.setPosition((float) Math.ceil((width - mTextJa.getWidth()) / 2), y);

        y -= mTextJa.getHeight();
        mTextEn.setPosition((float) Math.ceil((width - mTextEn.getWidth()) / 2), y);
        mStage.addActor(mGroup);
    }

    @Override
    public void show() {
        super.show();
        // Fonts are regenerated on every show, so each label gets a fresh style; the old fonts
        // were disposed by setupFonts.
        setupFonts();
        mTextJa.setStyle(new Label.LabelStyle(mTextJaFont, Color.BLACK));
        mTextEn.setStyle(new Label.LabelStyle(mTextEnFont, Color.BLACK));
        mProgress.setStyle(new Label.LabelStyle(mTextEnFont, Color.BLACK));
        for (Label label : mLabels) {
            label.setStyle(new Label.LabelStyle(mTitleFont, Color.GRAY));
        }
        if (!mInterrupted) {
            // Indexed by label position, so it needs one entry per title character; the staggered
            // delays make the letters pulse out of step.
            float[] delayTable = {2f, 1.2f, 0.4f, 1.6f, 0.8f};
            for (int i = 0; i < mLabels.length; i++) {
                mLabels[i].clearActions();
                mLabels[i].addAction(Actions.sequence(Actions.alpha(0), Actions.delay(delayTable[i]),
                        Actions.forever(Actions.sequence(Actions.fadeIn(1.5f), Actions.delay(1f), Actions.fadeOut(1.5f)))));
            }
            setProgress(0);
            mProgress.clearActions();

            // Resets the group's colour, whose alpha the fade-out at the end of a previous load
            // left at 0.
            mGroup.setColor(Color.BLACK);

            mTextJa.addAction(sequence(alpha(0), fadeIn(0.8f)));
            mTextEn.addAction(sequence(alpha(0), fadeIn(0.8f)));
            // The custom action runs once after the progress fade-in and returns true so the
            // sequence ends; loading starts only when the text is fully visible.
            mProgress.addAction(sequence(alpha(0), fadeIn(0.8f), new Action() {
                @Override
                public boolean act(float delta) {
                    startLoading();
                    return true;
                }
            }));
        } else {
            mInterrupted = false;
            // Deferred with postRunnable so the screen switch happens after this show call
            // returns.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    ScreenManager.getInstance().show(mGraph, GameScreen.MENU);
                }
            });
        }
    }

    /**
     * Called from a stage action on the render thread; a still-running thread is interrupted and
     * joined first, which blocks the render thread until it ends.
     */
    private void startLoading() {
        if ((mLoadingThread != null) && mLoadingThread.isAlive()) {
            mLoadingThread.interrupt();
            try {
                mLoadingThread.join();
            } catch (InterruptedException e) {
                Gdx.app.log(TAG, "Cannot join loading thread", e);
            }
        }
        // Reset before the thread starts, so a stop request from an earlier load cannot cancel the
        // new one.
        mContinueDecoding = true;
        mLoadingThread = new LoadingThread(this, mLicensingManager, mMetaData);
        mLoadingThread.start();
    }

    /**
     * Stops any decoding in progress and marks the screen so the next show returns to the menu.
     */
    @Override
    public void pause() {
        super.pause();
        mContinueDecoding = false;
        mInterrupted = true;
    }

    /**
     * BACK on any platform, and DEL only on desktop, request a stop; other keys fall through to
     * the superclass.
     */
    @Override
    public boolean keyDown(int keyCode) {
        boolean handled = false;
        switch(keyCode) {
            case Input.Keys.BACK:
                synchronized (this) {
                    mContinueDecoding = false;
                }
                handled = true;
                break;
            case Input.Keys.DEL:
                if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                    synchronized (this) {
                        mContinueDecoding = false;
                    }
                    handled = true;
                }
                break;
        }
        return handled || super.keyDown(keyCode);
    }

    /**
     * arguments[0] must be a GameScreen and arguments[1] a MovieMetaData; when more are given, at
     * least four are expected. Targets other than MOVIE and TUTORIAL leave mArguments unchanged.
     */
    @Override
    public void prepare(Object... arguments) {
        super.prepare(arguments);

        // parse explicitly obtained arguments
        mScreenTarget = (GameScreen) arguments[0];
        mMetaData = (MovieMetaData) arguments[1];
        switch (mScreenTarget) {
            case MOVIE:
                mArguments = new Object[2];
                if (arguments.length > 2) {
                    mArguments[0] = arguments[2];
                    mArguments[1] = arguments[3];
                } else {
                    // Without explicit arguments the movie starts at its last frame index, for
                    // example 119 for a 120-frame header.
                    mArguments[0] = mMetaData.getHeader().getFrames() - 1;
                    mArguments[1] = ControlMode.TOUCH;
                }
                break;
            case TUTORIAL:
                mArguments = new Object[3];
                if (arguments.length > 2) {
                    mArguments[0] = arguments[2];
                    // The given value is lowered by one and clamped at 0, so 0 and 1 both become
                    // 0.
                    mArguments[1] = Math.max(((Integer) arguments[3]) - 1, 0);
                } else {
                    mArguments[0] = mMetaData.getHeader().getFrames() - 1;
                    mArguments[1] = 0;
                }
                mArguments[2] = ControlMode.TOUCH;
                break;
            default:
                break;
        }
    }

    /**
     * PROGRESS_FORMAT is used as a format string with one integer; until the first call the label
     * shows it unformatted.
     */
    private void setProgress(int progress) {
        mProgress.setText(String.format(PROGRESS_FORMAT, progress));
    }

    /**
     * Fonts are released before the loading thread is interrupted and joined, so dispose blocks
     * until that thread ends.
     */
    @Override
    public void dispose() {
        Gdx.app.log(TAG, "LoadingScreen.dispose()");
        super.dispose();
        destroyFonts();

        if ((mLoadingThread != null) && mLoadingThread.isAlive()) {
            mLoadingThread.interrupt();
            try {
                mLoadingThread.join();
            } catch (InterruptedException e) {
                Gdx.app.log(TAG, "mLoadingThread.join() interrupted", e);
            }
        }
    }

    /**
     * Writes the target ordinal, the metadata and the argument array; restoreState must read them
     * back in this same order.
     */
    @Override
    public void saveState(ObjectOutputStream output) throws IOException {
        output.writeInt(mScreenTarget.ordinal());
        mMetaData.save(output);
        output.writeObject(mArguments);
    }

    @Override
    public void restoreState(ObjectInputStream input) throws IOException, ClassNotFoundException {
        int screenTarget = input.readInt();
        // An ordinal outside the GameScreen range is rejected as an IOException instead of failing
        // on the array lookup.
        if ((screenTarget < 0) || (screenTarget >= GameScreen.values().length)) {
            throw new IOException("Invalid screen target");
        }
        mScreenTarget = GameScreen.values()[screenTarget];
        mMetaData = MovieMetaData.read(input);
        mArguments = (Object[]) input.readObject();
    }

    /* AsynchronousCompletionListener */

    @Override
    public Object asynchronousOperationCompleted(Operation operation, Object... arguments) {
        // Called from the loading thread, so UI changes here are posted to the render thread
        // rather than made directly.
        switch (operation) {
            case FRAME_DECODE: {
                int framesDecoded = (Integer) arguments[0];
                int maxFrames = (Integer) arguments[1];
                Gdx.app.log(TAG, String.format("Decoded %d out of %d frames", framesDecoded, maxFrames));
                // Dividing by maxFrames - 1 makes the last frame index read as 100%. For example,
                // 100 of 201 frames gives 50. The label is set on the render thread.
                final int progress = (int) ((float) framesDecoded / (maxFrames - 1) * 100.0f);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(progress);
                    }
                });

                Gdx.app.log(TAG, "Returning " + mContinueDecoding);
                // This boolean becomes the loading thread's frameDecoded result and decides
                // whether decoding continues.
                return mContinueDecoding;
            }
            case MOVIE_LOAD: {
                final AbstractLicensingManager.Status status = (AbstractLicensingManager.Status) arguments[0];
                final Movie movie = (Movie) arguments[1];

                Gdx.app.log(TAG, String.format("MOVIE_LOAD: %s %s", status, movie));
                // This runs on the loading thread, so the progress and the fade are set on the
                // render thread.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        setProgress(100);
                        // Shows 100%, waits 0.3 s, fades the whole group out over 1.5 s, then runs
                        // a one-shot action that returns true to end the sequence.
                        mGroup.addAction(sequence(delay(0.3f), fadeOut(1.5f), new Action() {
                            @Override
                            public boolean act(float delta) {
                                Gdx.app.log(TAG, "Movie finished action");
                                // Posted again so the screen switch happens outside the stage's
                                // action processing for this frame.
                                Gdx.app.postRunnable(new Runnable() {
                                    @Override
                                    public void run() {
                                        Gdx.app.log(TAG, "Movie finished runnable");
                                        // The target screen is shown only when a movie exists and
                                        // the licence was ALLOWED; every other outcome goes to the
                                        // menu.
                                        if (movie != null) {
                                            Gdx.app.log(TAG, "Movie present");
                                            if (status != AbstractLicensingManager.Status.ALLOWED) {
                                                ScreenManager.getInstance().show(mGraph, GameScreen.MENU);
                                            } else {
                                                ScreenManager.getInstance().show(mGraph, mScreenTarget, movie, mArguments);
                                            }
                                        } else {
                                            Gdx.app.log(TAG, "No movie");
                                            ScreenManager.getInstance().show(mGraph, GameScreen.MENU);
                                        }
                                    }
                                });
                                return true;
                            }
                        }));
                    }
                });
                break;
            }
            default:
                Gdx.app.error(TAG, "Unknown operation " + operation);
        }
        // Only FRAME_DECODE returns a value; MOVIE_LOAD and unknown operations return null.
        return null;
    }

    /* Fonts */

    private void destroyFonts() {
        // Each font is disposed and nulled, so calling this twice or before any font exists is
        // harmless.
        if (mTextEnFont != null) {
            mTextEnFont.dispose();
            mTextEnFont = null;
        }
        if (mTextJaFont != null) {
            mTextJaFont.dispose();
            mTextJaFont = null;
        }
        if (mTitleFont != null) {
            mTitleFont.dispose();
            mTitleFont = null;
        }
    }

    /**
     * Disposes any earlier fonts first, so repeated calls from the constructor and show do not
     * keep old ones alive.
     */
    private void setupFonts() {
        destroyFonts();

        FileHandle fontFile = Gdx.files.internal("fonts/Vera.ttf");
        // Sizes scale with the screen height ratio, and only the glyphs of the listed strings are
        // generated; the progress font adds the digits and percent sign the formatted value needs.
        final int descriptionFontHeight = (int) (22 * Utilities.getHeightRatio());
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
        mTextEnFont = generator.generateFont(
                descriptionFontHeight,
                Utilities.getUniqueCharactersForLanguage(Locale.ENGLISH,
                        "loading_text", "loading_progress", "0123456789%"), false);
        // Each generator is disposed right after its font is made, because a new one is opened for
        // every font file.
        generator.dispose();

        fontFile = Gdx.files.internal("fonts/MTLc3m.ttf");
        generator = new FreeTypeFontGenerator(fontFile);
        mTextJaFont = generator.generateFont(
                descriptionFontHeight,
                Utilities.getUniqueCharactersForLanguage(Locale.JAPANESE,
                        "loading_text"), false);
        generator.dispose();

        fontFile = Gdx.files.internal("fonts/VeraBd.ttf");
        generator = new FreeTypeFontGenerator(fontFile);
        mTitleFont = generator.generateFont(
                (int) (60 * Utilities.getHeightRatio()),
                Utilities.getUniqueCharactersForLanguage(Locale.ENGLISH, "loading_title"), false);
        generator.dispose();
    }

}
