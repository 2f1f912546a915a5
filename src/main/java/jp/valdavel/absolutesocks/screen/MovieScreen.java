package jp.valdavel.absolutesocks.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Touchable;

import dagger.ObjectGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.movie.Movie;
import jp.valdavel.absolutesocks.movie.MovieMetaData;

/**
 * The movie screen displays a movie and lets the user move through its frames.
 */
public class MovieScreen extends AbstractShareableMovieScreen {
    // Log tag
    private static final String TAG = MovieScreen.class.getSimpleName();

    public MovieScreen(final ObjectGraph graph) {
        super(graph);
    }

    @Override
    protected void stageReady() {
        // Buttons stay tappable but the controls container itself ignores touches, which leaves
        // drags to the movie area.
        mControls.setTouchable(Touchable.childrenOnly);
    }

    @Override
    protected void aboutToExit() {
        // Controls stop taking input once exit starts, so no button can fire during the
        // transition.
        mControls.setTouchable(Touchable.disabled);
    }

    @Override
    protected void newFrameShown(final boolean up) {
        // Do nothing
    }

    @Override
    public void show() {
        Gdx.app.log(TAG, "show()");
        super.show();

        // show() can run before the loading screen has called prepare(); the listener is attached
        // only once a movie exists.
        if(mMovie == null) {
            Gdx.app.log(TAG, "Nothing to show, waiting for loading to be finished.");
        } else {
            mControls.setListener(this);
        }
    }

    /**
     * The write order here (metadata, frame, control mode ordinal) must match the read order in
     * restoreState. mMovie must be non-null by now.
     */
    @Override
    public void saveState(ObjectOutputStream stream) throws IOException {
        // Save movie
        mMovie.getMetaData().save(stream);
        // Save current frame
        stream.writeInt(mCurrentFrame);
        // Save control mode
        stream.writeInt(mControlMode.ordinal());
    }

    @Override
    public void restoreState(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Retrieve movie
        final MovieMetaData metaData = MovieMetaData.read(stream);

        // Retrieve frame
        final int frameNumber = stream.readInt();
        // Validation runs before mRestored or any other field changes, so a rejected stream leaves
        // the screen as it was.
        if((frameNumber < 0) || (frameNumber >= metaData.getHeader().getFrames())) {
            throw new IOException("Invalid frame number");
        }

        // Retrieve control mode
        final int mode = stream.readInt();
        // The mode is stored as an enum ordinal. Reordering ControlMode constants changes what
        // saved states mean.
        if((mode < 0) || (mode >= ControlMode.values().length)) {
            throw new IOException("Invalid control mode");
        }

        mRestored = true;

        // If appropriate movie loaded
        if((mMovie != null) && (mMovie.getId() == metaData.getId())) {
            mCurrentFrame = frameNumber;
            setFrame(mCurrentFrame);
            // Starts the saved mode's updater as well as setting the mode and its label
            setMode(ControlMode.values()[mode]);
        } else {
            Gdx.app.log(TAG, "Null Movie");
            // Either no movie or a different one is loaded. The loading screen is shown through
            // the render thread after this method returns, and it receives the target screen,
            // metadata, frame and mode.
            Gdx.app.postRunnable(new Runnable() {

                @Override
                public void run() {
                    ScreenManager.getInstance().show(mGraph, GameScreen.LOADING, GameScreen.MOVIE, metaData, frameNumber, ControlMode.values()[mode]);
                }
            });
        }
    }

    /**
     * arguments[0] is the Movie and arguments[1] is Object[] {Integer frame, ControlMode}. The
     * drag ratio is frames per stage pixel; for example, 300 frames on a 600 px stage gives 0.5.
     */
    @Override
    public void prepare(Object ... arguments) {
        super.prepare(arguments);
        // Retrieve movie
        mMovie = (Movie)arguments[0];
        mRenderer.setMovie(mMovie);
        Object[] parameters = (Object[])arguments[1];
        // Retrieve frame number
        mCurrentFrame = (Integer)parameters[0];
        // Retrieve control mode
        mControlMode = (ControlMode)parameters[1];
        mControls.updateControlLabel(mControlMode);

        // Compute drag ratio
        mDragRatio = mMovie.getHeader().getFrames() / mStage.getHeight();
        // Display initial frame
        setFrame(mCurrentFrame);
        // Select control mode
        setMode(mControlMode);
    }

}
