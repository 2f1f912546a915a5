/*
 * Base for tutorial steps with no overlay of their own. enter sets mActive and queues mStartAction
 * on the stage, which calls tutorialStepReady on the next stage update only while the flag is
 * still set. disable and leave clear the flag, and leave reports left to the listener at once,
 * with no fade.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;

import jp.valdavel.absolutesocks.screen.TutorialScreen;

public abstract class AbstractMovementStep extends AbstractStep {

    /**
     * One reusable action; subclasses call reset on it in prepare before it is queued again.
     */
    protected final Action mStartAction = new Action() {
        @Override
        public boolean act(float delta) {
            if (mActive) {
                tutorialStepReady();
            }
            return true;
        }
    };

    protected boolean mActive = false;

    public AbstractMovementStep(TutorialScreen screen, TutorialStepListener listener) {
        super(screen, listener);
    }

    @Override
    public void prepare(Stage stage, Rectangle viewport, DescriptionTable description) {
    }

    @Override
    public void disable() {
        super.disable();
        mActive = false;
    }

    @Override
    public void enter(Stage stage) {
        mActive = true;
        stage.addAction(mStartAction);
    }

    @Override
    public void leave(Stage stage) {
        mActive = false;
        mListener.tutorialStepLeft(this);
    }

    @Override
    public void tutorialStepLeft() {
        mListener.tutorialStepLeft(this);
    }

}
