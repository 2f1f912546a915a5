package jp.valdavel.absolutesocks.screen;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;

import dagger.ObjectGraph;

import java.io.IOException;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.movie.Movie;
import jp.valdavel.absolutesocks.movie.Seekable;
import jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer;
import jp.valdavel.absolutesocks.screen.movie.FadeInAction;
import jp.valdavel.absolutesocks.screen.movie.ScreenControls;
import jp.valdavel.absolutesocks.updater.AbstractMovieUpdater;
import jp.valdavel.absolutesocks.updater.AudioDrivenUpdater;
import jp.valdavel.absolutesocks.updater.MotionDrivenUpdater;
import jp.valdavel.absolutesocks.updater.NullUpdater;
import jp.valdavel.absolutesocks.updater.TimerMovieUpdater;

/**
 * Base class for game screens that feature a loaded movie
 */
public abstract class AbstractMovieScreen extends AbstractScreen implements Seekable, ScreenControls.MovieControlsListener {
    /**
     * Tag for log messages
     */
    private static final String TAG = AbstractMovieScreen.class.getSimpleName();

    /**
     * Sprite batch used to draw the screen background
     */
    protected final SpriteBatch mBatch = new SpriteBatch(1);
    /**
     * Currently loaded movie
     */
    protected Movie mMovie;
    /**
     * Current frame number
     */
    protected int mCurrentFrame;
    /**
     * Specifies whether screen was restored (true), or initialized (false)
     */
    protected boolean mRestored = false;
    /**
     * Ratio of movie frame count to stage height, used to convert drag distance into frames
     */
    protected float mDragRatio;
    /**
     * Specifies whether screen was already resized (switched to landscape?)
     */
    protected boolean mResized = false;
    /**
     * Current control mode
     */
    protected ControlMode mControlMode = ControlMode.TOUCH;
    /**
     * Action used to fade-in the movie
     */
    private final FadeInAction mMovieFadeInAction;
    /**
     * Movie updater - base class for different modes of navigation: touch, automatic, audio, etc.
     */
    protected AbstractMovieUpdater mMovieUpdater;
    /**
     * Object that controls movie navigation and animation
     */
    protected final ScreenControls mControls;
    /**
     * Y coordinate at which dragging started
     */
    private int mDragStart;
    /**
     * Frame number at the beginning of dragging
     */
    private int mFrameStart;
    /**
     * Movie renderer
     */
    protected AbstractMovieRenderer mRenderer;

    /**
     * The renderer is fetched before the fade-in action is built because FadeInAction takes it.
     * The control label starts out as TOUCH, the field's initial mode.
     */
    public AbstractMovieScreen(ObjectGraph objectGraph) {
        super(objectGraph);
        mRenderer = objectGraph.get(AbstractMovieRenderer.class);
        // Create fade in action for movie transition
        mMovieFadeInAction = new FadeInAction(mRenderer);

        // Create movie controls
        mControls = new ScreenControls(this, mTextureAtlas);
        mControls.updateControlLabel(mControlMode);
        // Add controls to stage
        mGroup.addActor(mControls);
    }

    /**
     * Stop updating current movie frame
     */
    private void stopUpdater() {
        // safeJoin waits for the updater to finish after end(), so a stopped updater cannot set a
        // frame once a new one has started. Calling this with no updater does nothing.
        if (mMovieUpdater != null) {
            mMovieUpdater.end();
            mMovieUpdater.safeJoin();
        }
    }

    @Override
    public void resize(int width, int height) {
        Gdx.app.log(TAG, String.format("resize(width = %d, height = %d)", width, height));
        super.resize(width, height);

        // Update screen controls only on landscape resize
        if (width >= height) {
            // Show up the controls mockup
            mControls.show();

            // Resize screen controls
            Gdx.app.log(TAG, String.format("Movie controls size is now %d x %d",
                    Gdx.graphics.getWidth(), (int) mControls.getMinHeight()));
            mControls.setSize(Gdx.graphics.getWidth(), mControls.getMinHeight());

            // Recalculate drag ratio
            if (mMovie != null) {
                Gdx.app.log(TAG, "Movie present, updating drag ratio");
                // Gives frames per stage pixel as a float, e.g. 300 frames over a 600 px stage
                // gives 0.5.
                mDragRatio = mMovie.getHeader().getFrames() / mStage.getHeight();
            }

            // Show group now as all components should be in place
            mGroup.setVisible(true);

            // Runs only for a restored screen, and at most once, since this class sets mResized
            // but never clears it. Screens that are not restored get stageReady from the fade-in
            // sequence in show().
            if (!mResized && mRestored) {
                // For single run
                mResized = true;

                // Prevent black flickering when switching from one movie screen
                // to another without passing through the menu
                mRenderer.setAlpha(1.0f);

                // Notify concrete screen that the scene is ready to be animated
                stageReady();
            }
        }
    }

    @Override
    public void render(float delta) {
        if (mMovie != null && mRenderer != null) {
            // Keyboard navigation
            if (Gdx.input.isKeyPressed(Input.Keys.UP)) {
                // Checks keys that are held down, so the movie moves one frame per rendered frame
                // while a key is held.
                previous();
            }
            if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) {
                next();
            }

            // Render background and texture
            mRenderer.render(mBatch, mBackground, (int) mStage.getWidth(), (int) mStage.getHeight());
            Gdx.gl.glFlush();

            // Bind only the CJK font texture. Prevents blurring of frame when it contained differently sized text
            // and enables correct scaling of controls label glyphs
            BitmapFont cjkFont = mControls.getCjkFont();
            if (cjkFont != null) {
                // Binds to texture unit 0, after the movie render has been flushed.
                cjkFont.getRegion().getTexture().bind(0);
            }
            // Render controls
            mStage.act(delta);
            mStage.draw();
        }
    }

    @Override
    public void show() {
        Gdx.app.log(TAG, "show()");
        super.show();

        // Show controls
        mControls.show();

        // Rebuilds the group and stage from scratch so actors and actions from an earlier show do
        // not remain. The group stays hidden until a landscape resize makes it visible.
        mGroup.clear();
        // Clear group actions
        mGroup.clearActions();

        // Re-add controls to group
        mGroup.addActor(mControls);

        // Add group to stage
        mStage.clear();
        mStage.addActor(mGroup);

        // Do not show controls yet
        mGroup.setVisible(false);

        // Skip images transition when movie screen is restored
        if (!mRestored) {
            // Reset action
            mMovieFadeInAction.reset();
            // Ensure renderer alpha is set to 0
            mRenderer.setAlpha(0.0f);

            // Order matters: alpha 0 first, then the renderer fade and a 2 s group fade run side
            // by side, and only then stageReady. Returning true ends the one-shot action.
            mGroup.addAction(Actions.sequence(
                    // Set actor alpha to 0 to "lock" movie frame into hidden state
                    // so next render won't show textures immediately
                    // after exiting from the menu
                    Actions.alpha(0f),
                    // Transition to the movie start
                    Actions.parallel(mMovieFadeInAction, Actions.alpha(1f, 2f)),
                    new Action() {
                        @Override
                        public boolean act(final float delta) {
                            // Notify concrete screen that the scene is ready to be animated
                            stageReady();
                            return true;
                        }
                    })
            );
        }
    }

    @Override
    public void resume() {
        Gdx.app.log(TAG, "resume()");
        super.resume();
        // Show mini-controls again
        mControls.show();

        // Restart renderer
        mRenderer.restart();
        // Explicitly invoke frame display to set textures
        setFrame(mCurrentFrame);

        // Restart updater
        if (mMovieUpdater == null) {
            // An updater that still exists is kept as it is; only a missing one is recreated for
            // the current mode.
            setMode(mControlMode);
        }
    }

    @Override
    public void pause() {
        Gdx.app.log(TAG, "pause()");
        mGroup.setVisible(false);
        // Textures released here are restored in resume() by restart() and setFrame().
        mRenderer.releaseTextures();
        // Hide mini-controls so they won't be cached
        mControls.hide();
        super.pause();
    }

    @Override
    public void hide() {
        Gdx.app.log(TAG, "hide()");
        super.hide();
        mGroup.setVisible(false);
        mControls.hide();
    }

    @Override
    public void purge() {
        super.purge();
        Gdx.app.log(TAG, "purge()");
        if (mMovie != null) {
            Gdx.app.log(TAG, "Purging movie");
            mMovie.dispose();
            mMovie = null;
        }
    }

    /**
     * Set movie navigation mode.
     *
     * @param controlMode Movie navigation mode
     */
    protected void setMode(ControlMode controlMode) {
        // The old updater is ended and joined before the replacement starts, so two updaters never
        // drive frames at once. Each updater receives this screen as its Seekable.
        if (mMovieUpdater != null) {
            mMovieUpdater.end();
            mMovieUpdater.safeJoin();
        }

        switch (controlMode) {
            case TOUCH:
                mMovieUpdater = new NullUpdater(mGraph, this);
                mMovieUpdater.start();
                break;

            case AUTOMATIC:
                mMovieUpdater = new TimerMovieUpdater(mGraph, this);
                mMovieUpdater.start();
                break;

            case AUDIO:
                mMovieUpdater = new AudioDrivenUpdater(mGraph, this);
                mMovieUpdater.start();
                break;

            case TILT:
                mMovieUpdater = new MotionDrivenUpdater(mGraph, this);
                mMovieUpdater.start();
                break;
        }
        mControlMode = controlMode;

        // Notify controls that mode has changed
        mControls.updateControlLabel(controlMode);
    }

    @Override
    public void dispose() {
        super.dispose();
        mBatch.dispose();
        stopUpdater();
        if (mMovie != null) {
            mMovie.dispose();
        }
        mRenderer.dispose();
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        boolean handled = false;
        if (pointer == 0) {
            // Only the first pointer sets the drag anchor, which is the start y and start frame.
            // Automatic playback is paused while the finger is down, and touchUp resumes it.
            mDragStart = y;
            mFrameStart = mCurrentFrame;
            handled = true;
            if (mControlMode == ControlMode.AUTOMATIC) {
                mMovieUpdater.setPaused(true);
            }
        }
        return handled;
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        boolean performAction = true;
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            // Check boundaries, drag stop if cursor moved outside the app window
            if (y < 0 || y > Gdx.graphics.getHeight()) {
                // -1 marks a drag that left the window. The next drag event inside the window
                // takes its y as the new anchor.
                mDragStart = -1;
                performAction = false;
            }

            if (performAction && mDragStart < 0) {
                mDragStart = y;
            }
        }

        // Only react to the first pointer and if control type is either touch or automatic,
        // where drag determines the speed and direction of movie
        if (
                performAction
                        && pointer == 0
                        && (mControlMode == ControlMode.TOUCH || mControlMode == ControlMode.AUTOMATIC)) {
            int dy = mDragStart - y;
            // Dragging down moves forward. At a ratio of 0.5, dragging 90 px down gives dy = -90
            // and skip = 90 * 0.5 / 4.5 = 10 frames. The int cast truncates toward zero.
            float skip = -dy * mDragRatio / 4.5f;
            int newFrame = mFrameStart + (int) skip;

            // Clamps to the valid range [0, frames - 1].
            if (newFrame < 0) {
                newFrame = 0;
            }

            if (newFrame >= mMovie.getHeader().getFrames() - 1) {
                newFrame = mMovie.getHeader().getFrames() - 1;
            }

            if (newFrame != mCurrentFrame) {
                setFrame(newFrame);
                mCurrentFrame = newFrame;
            }
        }
        // Drag events are always reported as consumed, even when no frame changes.
        return true;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (mControlMode == ControlMode.AUTOMATIC) {
            mMovieUpdater.setPaused(false);
        }
        return super.touchUp(x, y, pointer, button);
    }

    /**
     * Set movie frame
     *
     * @param frame Frame number to display
     */
    protected void setFrame(int frame) {
        try {
            if (mRenderer.loadFrame(frame)) {
                // Progress runs from 0 up to (frames - 1) / frames and never reaches 1.0. For
                // example, frame 150 of 300 gives 0.5.
                mControls.updateDescriptionLabel((float) frame / mMovie.getHeader().getFrames());
                Gdx.graphics.requestRendering();
                // Direction is found before mCurrentFrame is overwritten, by comparing against the
                // old frame.
                newFrameShown(frame < mCurrentFrame);
                mCurrentFrame = frame;
            } else {
                Gdx.app.log(TAG, "Cannot set frame");
            }
        } catch (IOException ex) {
            // Return to the menu
            Gdx.app.error(TAG, "Unable to get frame", ex);
            // A frame that cannot be read sends the player back to the menu instead of leaving a
            // stale frame.
            ScreenManager.getInstance().show(mGraph, GameScreen.MENU);
        }
    }

    @Override
    public boolean keyUp(int keycode) {
        boolean handled = false;
        // Exit still lets the mode switch below run, and the key is marked handled so the parent
        // does not see it.
        if ((Gdx.app.getType() == Application.ApplicationType.Android && keycode == Input.Keys.BACK)
                || (Gdx.app.getType() == Application.ApplicationType.Desktop && keycode == Input.Keys.DEL)) {
            handled = true;
            exit();
        }

        switch (keycode) {
            case Input.Keys.DPAD_RIGHT:
                handled = true;
                nextControlMode();
                break;

            case Input.Keys.DPAD_LEFT:
                handled = true;
                previousControlMode();
                break;
        }
        return handled || super.keyUp(keycode);
    }

    /**
     * Rotate between control modes one-by-one
     */
    public void nextControlMode() {
        stopUpdater();
        // Wraps from the last mode back to the first.
        mControlMode = ControlMode.values()[(mControlMode.ordinal() + 1) % ControlMode.values().length];
        setMode(mControlMode);
        mControls.updateControlLabel(mControlMode);
    }

    /**
     * Step back to the previous control mode, stopping at the first one
     */
    private void previousControlMode() {
        stopUpdater();
        // Stops at ordinal 0 instead of wrapping backwards.
        mControlMode = ControlMode.values()[Math.max(mControlMode.ordinal() - 1, 0) % ControlMode.values().length];
        setMode(mControlMode);
        mControls.updateControlLabel(mControlMode);
    }

    @Override
    public void exit() {
        // With setReverse(true), update receives percent going from 1 to 0. The group alpha
        // therefore goes from its start value to 0, and the renderer alpha goes from 1 to 0,
        // linearly over 1.5 s.
        AlphaAction fadeOutAction = new AlphaAction() {
            @Override
            protected void update(float percent) {
                super.update(1f - percent);
                mRenderer.setAlpha(percent);
            }
        };
        fadeOutAction.setAlpha(0f);
        fadeOutAction.setDuration(1.5f);
        fadeOutAction.setInterpolation(null);
        fadeOutAction.setReverse(true);

        // Clear previous actions so it will not conflict with possible concurrent
        // toggle controls action
        mGroup.clearActions();
        mGroup.addAction(Actions.sequence(
                        new Action() {
                            @Override
                            public boolean act(final float delta) {
                                // The updater is stopped before the fade so frames stop changing
                                // while the movie fades out.
                                aboutToExit();
                                stopUpdater();
                                return true;
                            }
                        },
                        fadeOutAction,
                        new Action() {
                            @Override
                            public boolean act(final float delta) {
                                // Clearing mRestored makes the next show() play the fade-in
                                // transition again.
                                mRestored = false;
                                ScreenManager.getInstance().show(mGraph, GameScreen.MENU);
                                // Remove movie from renderer to prevent
                                // last black frame render
                                mRenderer.setMovie(null);
                                return true;
                            }
                        }
                )
        );
    }

    /**
     * Called in case the movie engine wants to show next frame
     */
    public void next() {
        if (hasNext()) {
            setFrame(mCurrentFrame + 1);
        }
    }

    /**
     * Called in case the movie engine wants to show previous frame
     */
    public void previous() {
        if (hasPrevious()) {
            setFrame(mCurrentFrame - 1);
        }
    }


    /**
     * Returns whether current frame is not the first
     *
     * @return True, if loaded movie has previous frame
     */
    public boolean hasPrevious() {
        return mCurrentFrame > 0;
    }

    /**
     * Returns whether current frame is not the last
     *
     * @return True, if loaded movie has next frame
     */
    public boolean hasNext() {
        // The last valid frame is frames - 1. This needs a loaded movie.
        return mCurrentFrame < mMovie.getHeader().getFrames() - 1;
    }

    /**
     * Called by some controlling entity when the screen is about to be hidden
     */
    protected abstract void aboutToExit();

    /**
     * Called when movie intro animation has ended;
     * in the concrete implementation it displays and animates scene actors
     */
    protected abstract void stageReady();

    /**
     * Called when new frame was shown.
     * Specifies direction of the movie animation
     *
     * @param backward Is the movie shown backward?
     */
    protected abstract void newFrameShown(boolean backward);
}
