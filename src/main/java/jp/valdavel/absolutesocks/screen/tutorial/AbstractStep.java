/*
 * Defines the lifecycle of every tutorial step: prepare lays out and adds actors, enter starts the
 * step, leave ends it, and two callbacks report readiness and departure. Each step owns one
 * scene2d Group for its overlays. The listener receives finished and left notices, and
 * newFrameShown is an empty hook that frame-counting steps override.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;

import jp.valdavel.absolutesocks.screen.TutorialScreen;

public abstract class AbstractStep {

    public interface TutorialStepListener {

        void tutorialStepFinished(AbstractStep step);

        void tutorialStepLeft(AbstractStep step);

    }

    protected final TutorialScreen mScreen;
    protected final TutorialStepListener mListener;

    protected final Group mGroup = new Group();

    public AbstractStep(TutorialScreen screen, TutorialStepListener listener) {
        mScreen = screen;
        mListener = listener;
    }

    public Group getGroup() {
        return mGroup;
    }

    public abstract void prepare(Stage stage, Rectangle viewport, DescriptionTable description);

    public abstract void enter(Stage stage);

    public abstract void leave(Stage stage);

    public abstract void tutorialStepReady();

    public abstract void tutorialStepLeft();

    public void newFrameShown(boolean isUpFrame) {
    }

    public void disable() {
        // A group never added to a stage has no stage, so then nothing is removed.
        final Stage stage = mGroup.getStage();
        if (stage != null) {
            stage.getRoot().removeActor(mGroup);
        }
    }

}
