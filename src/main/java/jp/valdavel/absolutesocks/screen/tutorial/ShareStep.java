/*
 * Tutorial step that points at the screen's share button and enables sharing while active. The
 * arrow is the tutorial arrow sprite flipped vertically, placed below the share button and
 * bobbing. prepare turns sharing off and lays out the arrow; enter shows it and attaches a
 * one-shot action whose tutorialStepReady call turns sharing on. leave fades out and then reports
 * left; disable detaches the group and turns sharing off again.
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
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import jp.valdavel.absolutesocks.Utilities;
import jp.valdavel.absolutesocks.screen.TutorialScreen;

public class ShareStep extends AbstractStep {

    private final Image mArrow;
    private final String mDescription;

    public ShareStep(TutorialScreen screen, TutorialStepListener listener, String description) {
        super(screen, listener);
        mDescription = description;
        Sprite arrow = Utilities.getTextureAtlas().createSprite("tutorial_arrow");
        arrow.flip(false, true);
        mArrow = new Image(arrow);
        mGroup.addActor(mArrow);
    }

    @Override
    public void prepare(Stage stage, Rectangle viewport, DescriptionTable description) {
        description.setText(mDescription);
        mScreen.canShare(false);

        final Image shareButton = mScreen.getShareButton();
        final float s = Utilities.getHeightRatio();

        // Shares the button's x and sits below its y by the image height plus 15 scaled units;
        // e.g. button y 600, image height 50, ratio 1: arrow y = 535.
        mArrow.setPosition(shareButton.getX(), shareButton.getY() - shareButton.getImageHeight() - 15 * s);
        mArrow.setColor(Color.WHITE);
        mArrow.clearActions();
        mArrow.setVisible(false);

        mGroup.setColor(Color.WHITE);

        stage.addActor(mGroup);

        final float shift = 20 * s;
        // Drops by shift while fading out, pauses 0.2 s, rises back while fading in and pauses:
        // 2.4 s per cycle.
        mArrow.addAction(forever(sequence(parallel(moveBy(0, -shift, 1), fadeOut(1)),
                delay(.2f), parallel(moveBy(0, shift, 1), fadeIn(1)), delay(.2f))));

        mArrow.toFront();
    }

    @Override
    public void enter(Stage stage) {

        mArrow.setVisible(true);

        // Added to the arrow, so it runs on the arrow's next update beside the looping motion and
        // completes at once.
        mArrow.addAction(new Action() {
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
        mScreen.canShare(true);
    }

    @Override
    public void tutorialStepLeft() {
        mListener.tutorialStepLeft(this);
    }

    @Override
    public void disable() {
        super.disable();
        // Sharing stays off after the step is removed, even if it had been turned on.
        mScreen.canShare(false);
    }

}
