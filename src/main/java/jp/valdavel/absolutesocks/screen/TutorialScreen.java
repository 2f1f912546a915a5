package jp.valdavel.absolutesocks.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import dagger.ObjectGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.Utilities;
import jp.valdavel.absolutesocks.movie.Movie;
import jp.valdavel.absolutesocks.movie.MovieMetaData;
import jp.valdavel.absolutesocks.screen.movie.ScreenControls;
import jp.valdavel.absolutesocks.screen.tutorial.AbstractStep;
import jp.valdavel.absolutesocks.screen.tutorial.AutomaticMovementStep;
import jp.valdavel.absolutesocks.screen.tutorial.DescriptionTable;
import jp.valdavel.absolutesocks.screen.tutorial.DoneStep;
import jp.valdavel.absolutesocks.screen.tutorial.ShareStep;
import jp.valdavel.absolutesocks.screen.tutorial.SoundMovementStep;
import jp.valdavel.absolutesocks.screen.tutorial.SwitchModeStep;
import jp.valdavel.absolutesocks.screen.tutorial.TiltMovementStep;
import jp.valdavel.absolutesocks.screen.tutorial.TimedDragStep;

/**
 * Tutorial screen class. This screen uses {@link jp.valdavel.absolutesocks.screen.tutorial.AbstractStep} to present each step of the tutorial.
 */
public class TutorialScreen extends AbstractShareableMovieScreen implements AbstractStep.TutorialStepListener {
    /** Log tag */
    private static final String TAG = TutorialScreen.class.getSimpleName();
    // Current tutorial step index
    private int mStepIndex = 0;
    /** Tutorial step instances */
    private final AbstractStep[] mTutorialSteps = {
             new TimedDragStep(this, "how_to_touch", this, 10, 50, ControlMode.TOUCH),
             new SwitchModeStep(this, this, "how_to_switch", ControlMode.TOUCH),
             new AutomaticMovementStep(this, this, "how_to_automatic", 200),
             new SwitchModeStep(this, this, "how_to_switch", ControlMode.AUTOMATIC),
             new TiltMovementStep(this, this, "how_to_tilt", 200, 10),
             new SwitchModeStep(this, this, "how_to_switch", ControlMode.TILT),
             new SoundMovementStep(this, this, "how_to_audio", 100, 10),
             new TimedDragStep(this, "how_to_action", this, 10, 50, ControlMode.TOUCH),
             new ShareStep(this, this, "how_to_share"),
             new DoneStep(this, this, "how_to_done")};
    // Active tutorial step
    private AbstractStep mTutorialStep;
    // Watermark image
    private final TextureRegion mWatermarkRegion = mTextureAtlas.findRegion("watermark");
    // Textual description table
    private final DescriptionTable mDescriptionTable = new DescriptionTable(mTextureAtlas.createPatch("tutorial_background"));

    /**
     * The step array is built in field initialisers, which run after super(graph), so the
     * inherited texture atlas already exists when the description table needs it.
     */
    public TutorialScreen(final ObjectGraph graph) {
        super(graph);
    }

    @Override
    protected void stageReady() {
        // The previous step is disabled before the description table is re-added and the next step
        // is activated. This keeps two steps from being active at once.
        Gdx.app.log(TAG, "Stage ready - Step:" + mStepIndex);
        // Enable button interaction
        mControls.setTouchable(Touchable.childrenOnly);
        // Disallow movie close
        mControls.canClose(false);
        // Disallow control mode switching
        mControls.canSwitchMode(false);
        // Disallow sharing
        canShare(false);
        if(mTutorialStep != null) {
            Gdx.app.log(TAG, "Disabling tutorial step instance");
            mTutorialStep.disable();
        }
        // Add description table to stage
        mStage.addActor(mDescriptionTable);
        Gdx.app.log(TAG, "Advancing tutorial step");
        // Advance to next tutorial step
        nextStep();
        // The restored flag is cleared only after the step has advanced.
        mRestored = false;
    }

    /**
     * Activate next step, or exit tutorial screen if all steps are done.
     */
    private void nextStep() {
        // mStepIndex always points at the next step to activate. After step i becomes active it
        // holds i + 1, and past the last step it stays at the array length, so any further call
        // exits again.
        if(mStepIndex < mTutorialSteps.length) {
            Gdx.app.log(TAG, "Activate step: " + mStepIndex);
            mTutorialStep = mTutorialSteps[mStepIndex++];
            // Activate step
            activateStep();
        } else {
            // Make sure step index is out of bounds
            mStepIndex = mTutorialSteps.length;
            // Exit screen
            exit();
        }
    }

    @Override
    protected void aboutToExit() {
        // Controls are disabled
        mControls.setTouchable(Touchable.disabled);
    }

    @Override
    protected void newFrameShown(final boolean goingUp) {
        // This is null until the first step is activated.
        if(mTutorialStep != null) {
            mTutorialStep.newFrameShown(goingUp);
        }
    }

    @Override
    public void resize(final int width, final int height) {
        super.resize(width, height);

        // The description table is only laid out in landscape. Its y is the top of the controls
        // plus 10 scaled px; for example, controls at y = 0 with min height 100 and a ratio of 1.5
        // give y = 115.
        if(width >= height) {
            // Make sure the description table is shown
            mDescriptionTable.show();
            mDescriptionTable.setSize(Gdx.graphics.getWidth() + 1, mDescriptionTable.getMinHeight());
            mDescriptionTable.setPosition(0, mControls.getY() + mControls.getMinHeight() + 10 * Utilities.getHeightRatio());
        }
    }

    @Override
    public void show() {
        Gdx.app.log(TAG, "show()");

        // The "TutorialShown" preference is written only once a movie is loaded. The stage is
        // cleared before super.show() adds the actors back.
        if(mMovie == null) {
            Gdx.app.log(TAG, "Nothing to show, waiting for loading to be finished.");
        } else {
            // Create preferences handle
            final Preferences preferences = Gdx.app.getPreferences("AbsoluteSocks");
            // Indicate that tutorial was shown
            preferences.putBoolean("TutorialShown", true);
            // Flush preferences
            preferences.flush();

            mStage.clear();

            // Show actors
            super.show();
        }
    }

    /**
     * Activate the current tutorial step.
     */
    private void activateStep() {
        // The area is the stage above the controls. For example, a 1280×720 stage with 120 px
        // controls gives the rectangle (0, 120, 1280, 600).
        if(mTutorialStep != null) {
            // Compute movie area. Height equals stage height minus the height of the controls.
            final Rectangle area = new Rectangle(0, mControls.getMinHeight(),
                                                 mStage.getWidth(), mStage.getHeight() - mControls.getMinHeight());
            // Prepare step instance
            mTutorialStep.prepare(mStage, area, mDescriptionTable);
            // Start step
            mTutorialStep.enter(mStage);
        }
    }

    @Override
    public void prepare(final Object ... arguments) {
        // arguments[1] is Object[] {Integer frame, Integer step, ControlMode}. The step is kept
        // within [0, length): -3 becomes 0, and with ten steps, 10 also restarts at 0.
        Gdx.app.log(TAG, "prepare(arguments)");
        super.prepare(arguments);

        // Retrieve movie
        mMovie = (Movie)arguments[0];
        mRenderer.setMovie(mMovie);
        final Object[] parameters = (Object[])arguments[1];
        // Retrieve frame number
        mCurrentFrame = (Integer)parameters[0];
        // Retrieve step index
        mStepIndex = Math.max(0, (Integer)parameters[1]);
        if(mStepIndex >= mTutorialSteps.length) {
            mStepIndex = 0;
        }
        // Retrieve control mode
        setControlMode((ControlMode)parameters[2]);

        Gdx.app.log(TAG, "Current frame: " + mCurrentFrame + " Step index: " + mStepIndex);

        // Compute drag ratio
        mDragRatio = mMovie.getHeader().getFrames() / mStage.getHeight();
        // Display initial frame
        setFrame(mCurrentFrame);
    }

    @Override
    public void tutorialStepFinished(final AbstractStep step) {
        // A finished step is asked to leave. Only when it reports tutorialStepLeft does the
        // tutorial advance, so exit animations complete first.
        mTutorialStep.leave(mStage);
    }

    @Override
    public void tutorialStepLeft(final AbstractStep step) {
        // Advance to next step
        nextStep();
    }

    public ScreenControls getControls() {
        return(mControls);
    }

    public void setControlMode(final ControlMode mode) {
        setMode(mode);
    }

    public Image getShareButton() {
        return(mShareButton);
    }

    /**
     * Sharing ends the current step before the screenshot is built. The frame buffer is RGB, 3
     * bytes per pixel with a stride of width × 3; for example, 640×360 needs 691,200 bytes.
     */
    @Override
    protected void share() {
        mTutorialStep.leave(mStage);
        // Set pixmap filtering mode
        Pixmap.setFilter(Pixmap.Filter.BiLinear);
        // Retrieve movie size
        final int movieWidth = mMovie.getHeader().getWidth();
        final int movieHeight = mMovie.getHeader().getHeight();
        // Create a buffer to hold RGB movie data
        final ByteBuffer imageBuffer = ByteBuffer.allocateDirect(movieWidth * movieHeight * 3);

        // Get movie frame data
        try {
            // On failure the step has already been left, and no pixmap exists yet, so there is
            // nothing to dispose.
            mMovie.getFrameData(mCurrentFrame, imageBuffer, movieWidth * 3);
        } catch (final IOException exception) {
            Gdx.app.error(TAG, "Unable to get movie frame", exception);

            return;
        }

        // Create pixmap
        final Pixmap framePixmap = new Pixmap(movieWidth, movieHeight, Pixmap.Format.RGB888);
        // Copy movie frame data
        ((Buffer)framePixmap.getPixels().put(imageBuffer)).rewind();

        // Create screenshot pixmap at screen resolution
        final Pixmap image = new Pixmap(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), Pixmap.Format.RGB888);
        // Draw movie frame image into pixmap
        image.drawPixmap(framePixmap, 0, 0, movieWidth, movieHeight, 0, 0, image.getWidth(), image.getHeight());
        // Retrieve watermark appropriate instance
        final TextureData watermarkTexture = mWatermarkRegion.getTexture().getTextureData();
        // Pixmaps use a top-left origin, so the watermark lands 20 px in from the bottom-right
        // corner of the screenshot.
        if(!watermarkTexture.isPrepared()) {
            watermarkTexture.prepare();
        }
        final Pixmap watermarkPixmap = watermarkTexture.consumePixmap();
        // Draw watermark into pixmap
        image.drawPixmap(watermarkPixmap, image.getWidth() - mWatermarkRegion.getRegionWidth() - 20, image.getHeight() - mWatermarkRegion.getRegionHeight() - 20,
                         mWatermarkRegion.getRegionX(), mWatermarkRegion.getRegionY(), mWatermarkRegion.getRegionWidth(), mWatermarkRegion.getRegionHeight());

        // Share screenshot
        mSharer.share(image);

        // Dispose of the pixmaps
        framePixmap.dispose();
        // Both pixmaps are disposed right after share() returns, so the sharer must not keep a
        // reference to the image.
        image.dispose();
        watermarkPixmap.dispose();
    }

    @Override
    public void exit() {
        // The step is disabled before its group is moved, so it stops reacting to input during the
        // exit transition.
        if(mTutorialStep != null) {
            mTutorialStep.disable();
            // Allow tutorial step to be displayed as stage is about to be disposed
            mGroup.addActor(mTutorialStep.getGroup());
        }
        // Allow description table to be displayed as stage is about to be disposed
        mGroup.addActor(mDescriptionTable);

        super.exit();
    }

    @Override
    public void pause() {
        // The step is disabled before the base pause runs. The description table is shown again in
        // resume().
        if(mTutorialStep != null) {
            // Disable tutorial step
            mTutorialStep.disable();
        }

        super.pause();

        // Hide description table
        mDescriptionTable.hide();
    }

    /**
     * The write order must match restoreState: metadata, frame, then step index. Unlike the movie
     * screen, no control mode is saved.
     */
    @Override
    public void saveState(final ObjectOutputStream stream) throws IOException {
        // Save current movie
        mMovie.getMetaData().save(stream);
        // Save current frame
        stream.writeInt(mCurrentFrame);
        // Save tutorial step index
        stream.writeInt(mStepIndex);
    }

    @Override
    public void restoreState(final ObjectInputStream stream) throws IOException, ClassNotFoundException {
        Gdx.app.log(TAG, "restoreState(stream)");

        // Retrieve movie
        final MovieMetaData metaData = MovieMetaData.read(stream);

        // Retrieve frame
        final int frameNumber = stream.readInt();
        if((frameNumber < 0) || (frameNumber >= metaData.getHeader().getFrames())) {
            throw new IOException("Invalid frame number");
        }
        Gdx.app.log(TAG, "Frame: " + frameNumber);

        // Retrieve current tutorial step index
        final int step = stream.readInt();
        // Both checks run before any field changes, so a bad stream leaves the screen untouched.
        // The length itself is the index saved while the last step is active.
        if((step < 0) || (step > mTutorialSteps.length)) {
            throw new IOException("Invalid tutorial step index");
        }
        Gdx.app.log(TAG, "Step: " + step);

        // If appropriate movie loaded
        if((mMovie != null) && (mMovie.getId() == metaData.getId())) {
            mCurrentFrame = frameNumber;
            setFrame(mCurrentFrame);
            // Update step index since nextStep() is going to be called
            mStepIndex = Math.max(0, step - 1);
            // Enable tutorial step
            activateStep();
        } else {
            // Otherwise, load the movie first
            Gdx.app.log(TAG, "Null Movie");
            // The movie is absent or different, so the loading screen is shown through the render
            // thread, carrying the tutorial's frame and step.
            Gdx.app.postRunnable(new Runnable() {

                @Override
                public void run() {
                    ScreenManager.getInstance().show(mGraph, GameScreen.LOADING, GameScreen.TUTORIAL, metaData, frameNumber, step);
                }
            });
        }
    }

    @Override
    public void resume() {
        super.resume();

        // Show description table
        mDescriptionTable.show();
    }

    @Override
    public void hide() {
        // The description table is hidden along with the screen and shown again on resume().
        super.hide();
        mDescriptionTable.hide();
    }

}
