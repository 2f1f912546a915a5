/*
 * Tutorial step that switches the screen to automatic control once ready and reports it finished
 * after a set number of frames. prepare sets the description, zeroes the count and resets the
 * shared start action; each newFrameShown call counts one frame, whether up or not.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Stage;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.screen.TutorialScreen;

public class AutomaticMovementStep extends AbstractMovementStep {

    private final String mDescription;
    private final int mFramesThreshold;
    private int mFramesShown;

    public AutomaticMovementStep(TutorialScreen screen, TutorialStepListener listener, String description, int frames) {
        super(screen, listener);
        this.mDescription = description;
        this.mFramesThreshold = frames;
    }

    @Override
    public void prepare(Stage stage, Rectangle viewport, DescriptionTable description) {
        description.setText(mDescription);
        mFramesShown = 0;
        mStartAction.reset();
    }

    @Override
    public void tutorialStepReady() {
        mScreen.setControlMode(ControlMode.AUTOMATIC);
    }

    @Override
    public void newFrameShown(boolean isUpFrame) {
        mFramesShown++;
        // With a threshold of 3 the third frame finishes the step; a threshold of 0 or less
        // finishes on the first.
        if (mFramesShown >= mFramesThreshold) {
            mListener.tutorialStepFinished(this);
        }
    }

}
