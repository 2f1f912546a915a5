/*
 * Final tutorial step: an arrow bobs above the movie controls at the right of the viewport, and
 * exiting through the controls finishes the tutorial. prepare sets the description, strips other
 * images from the group, places and animates the arrow and adds the group to the stage. enter
 * shows the arrow and queues a one-shot stage action that calls tutorialStepReady on the next
 * update. Ready turns sharing off and installs a controls listener whose exit reports the step
 * finished; leave fades the group out and then reports it left.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import jp.valdavel.absolutesocks.Utilities;
import jp.valdavel.absolutesocks.screen.TutorialScreen;
import jp.valdavel.absolutesocks.screen.movie.ScreenControls;

public class DoneStep extends AbstractStep {

    private final Image mArrow;
    private final String mDescription;

    public DoneStep(TutorialScreen screen, TutorialStepListener listener, String description) {
        super(screen, listener);
        mDescription = description;
        mArrow = new Image(Utilities.getTextureAtlas().createSprite("tutorial_arrow"));
        mGroup.addActor(mArrow);
    }

    @Override
    public void prepare(Stage stage, Rectangle viewport, DescriptionTable description) {

        description.setText(mDescription);

        // Leaves the arrow as the group's only image child.
        for (Actor a : mGroup.getChildren()) {
            if (a instanceof Image && a != mArrow) {
                mGroup.removeActor(a);
            }
        }

        final float uiScale = Utilities.getHeightRatio();

        final ScreenControls controls = mScreen.getControls();

        // Right-aligned 3 scaled units from the viewport's right edge and 5 above the controls;
        // e.g. ratio 1, viewport 1280 wide, arrow 40 wide, controls at y 0 with min height 60: x =
        // 1237, y = 65.
        mArrow.setPosition(viewport.width - 3 * uiScale - mArrow.getWidth(), controls.getY() + controls.getMinHeight()
                + 5 * uiScale);
        // Restores full opacity that an earlier fade-out of the arrow or the group may have left
        // at zero.
        mArrow.setColor(Color.WHITE);
        mArrow.clearActions();
        mArrow.setVisible(false);

        mGroup.setColor(Color.WHITE);

        stage.addActor(mGroup);

        final float shift = 20 * uiScale;
        // Each 2.4 s cycle rises by shift while fading out, pauses 0.2 s, drops back while fading
        // in, then pauses again.
        mArrow.addAction(forever(sequence(parallel(moveBy(0, shift, 1), fadeOut(1)),
                delay(.2f), parallel(moveBy(0, -shift, 1), fadeIn(1)), delay(.2f))));

        mArrow.toFront();
    }

    @Override
    public void enter(Stage stage) {

        mArrow.setVisible(true);

        stage.addAction(new Action() {
            @Override
            public boolean act(float delta) {
                tutorialStepReady();
                return true;
            }
        });
    }

    @Override
    public void leave(Stage stage) {
        mGroup.clearActions();
        // Once the one-second fade ends, the step reports to the listener that it has left.
        mGroup.addAction(sequence(fadeOut(1), new Action() {
            @Override
            public boolean act(float delta) {
                tutorialStepLeft();
                return true;
            }
        }));
    }

    @Override
    public void tutorialStepReady() {

        mScreen.canShare(false);

        // The listener ignores nextControlMode; only exit acts, reporting the step finished.
        mScreen.getControls().setListener(new ScreenControls.MovieControlsListener() {
            @Override
            public void nextControlMode() {
            }

            @Override
            public void exit() {
                mListener.tutorialStepFinished(DoneStep.this);
            }
        });
    }

    @Override
    public void tutorialStepLeft() {
        mListener.tutorialStepLeft(this);
    }

}
