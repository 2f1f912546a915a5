/*
 * A tutorial step that shows its description and a flashing arrow above the screen controls, then
 * waits for the player to switch control mode. prepare turns mode switching off and places the
 * arrow. enter applies the step's mode, shows the arrow and queues a one-shot action that calls
 * tutorialStepReady, which turns switching back on. That method also installs a controls listener
 * whose next mode switch finishes the step. leave fades the group out and then reports
 * tutorialStepLeft, while disable swaps in a listener that ignores every control press.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.Utilities;
import jp.valdavel.absolutesocks.screen.TutorialScreen;
import jp.valdavel.absolutesocks.screen.movie.ScreenControls;

public class SwitchModeStep extends AbstractStep {
    private final String mDescription;
    private final Image mArrow;

    private final ControlMode mMode;

    public SwitchModeStep(TutorialScreen screen, TutorialStepListener listener, String descString, ControlMode mode) {
        super(screen, listener);
        
        mDescription = descString;
        mMode = mode;

        mArrow = new Image(Utilities.getTextureAtlas().createSprite("tutorial_arrow"));
        mGroup.addActor(mArrow);
    }

    @Override
    public void prepare(Stage stage, Rectangle bounds, DescriptionTable description) {
        description.setText(mDescription);

        ScreenControls controls = mScreen.getControls();
        // Switching stays off until tutorialStepReady turns it back on, so a switch before then
        // cannot reach this step's listener.
        controls.canSwitchMode(false);
        
        float heightRatio = Utilities.getHeightRatio();
        // Offsets are scaled by the height ratio. For example, with a ratio of 2 the arrow sits at
        // x = 6 and at y = the controls' y + their minimum height + 10, just above them.
        mArrow.setPosition(3 * heightRatio, controls.getY() + controls.getMinHeight() + 5 * heightRatio);
        mArrow.setColor(Color.WHITE);
        // Dropping earlier actions keeps a repeated prepare from stacking a second flashing loop.
        // The arrow stays hidden until enter.
        mArrow.clearActions();
        mArrow.setVisible(false);

        mGroup.setColor(Color.WHITE);
        stage.addActor(mGroup);

        // Arrow flashing.
        float delta = 20 * heightRatio;
        // Each cycle lasts 2.4 s: the arrow rises by delta while fading out over 1 s, waits 0.2 s,
        // drops back while fading in over 1 s, then waits 0.2 s. The net move per cycle is zero,
        // so the arrow never drifts.
        mArrow.addAction(Actions.forever(Actions.sequence(
            Actions.parallel(
                Actions.moveBy(0, delta, 1),
                Actions.fadeOut(1)
            ),
            Actions.delay(0.2f),
            Actions.parallel(
                Actions.moveBy(0, -delta, 1),
                Actions.fadeIn(1)
            ),
            Actions.delay(0.2f)
        )));
        // Draws the arrow above the other actors in the group.
        mArrow.toFront();
    }

    @Override
    public void enter(Stage stage) {
        mScreen.setControlMode(mMode);
        mArrow.setVisible(true);

        // Tutorial is ready as soon as control mode is switched.
        mArrow.addAction(new Action() {
            @Override
            public boolean act(float delta) {
                // Returning true removes this action after its first act. As a result
                // tutorialStepReady runs once per enter, on the next stage update.
                tutorialStepReady();
                return true;
            }
        });
    }

    @Override
    public void leave(Stage stage) {
        // Clears the group's running actions so that only the fade-out below runs.
        mGroup.clearActions();
        mGroup.addAction(Actions.sequence(
            Actions.fadeOut(1),
            new Action() {
            @Override
            public boolean act(float delta) {
                // Runs once the 1 s fade-out ends. Returning true makes the report happen a single
                // time.
                tutorialStepLeft();
                return true;
            }
        }));
    }

    @Override
    public void tutorialStepReady() {
        final ScreenControls controls = mScreen.getControls();
        controls.canSwitchMode(true);
        controls.setListener(new ScreenControls.MovieControlsListener() {
            @Override
            public void nextControlMode() {
                // Turns switching off again after reporting, so a second switch cannot finish the
                // step twice.
                mListener.tutorialStepFinished(SwitchModeStep.this);
                controls.canSwitchMode(false);
            }

            @Override
            public void exit() {
                mScreen.exit();
            }
        });
    }

    @Override
    public void tutorialStepLeft() {
        mListener.tutorialStepLeft(this);
    }

    @Override
    public void disable() {
        super.disable();

        ScreenControls controls = mScreen.getControls();
        // A listener with empty callbacks means control presses no longer reach this step or the
        // screen.
        controls.setListener(new ScreenControls.MovieControlsListener() {
            @Override
            public void nextControlMode() {
            }
            @Override
            public void exit() { 
            }
        });
    }
}
