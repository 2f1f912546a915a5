/*
 * Shows a drag hint for a tutorial step: two hand images glide up and down while two slide-line
 * images mark where to drag, all inside the step's group. The constructor builds the four images
 * once. prepare switches the screen to touch control, places everything and builds the looping
 * hand actions, then adds the description and group to the stage. enter restarts the animations
 * and fades the group in before calling tutorialStepReady. leave fades out, hides the images,
 * restores the description's z-order and calls tutorialStepLeft; subclasses supply both callbacks.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.Utilities;
import jp.valdavel.absolutesocks.screen.TutorialScreen;

public abstract class AbstractDragStep extends AbstractStep {

    private static final String TAG = AbstractDragStep.class.getSimpleName();

    private final Image mLineLeft, mLineRight;
    private final Image mHandLeft, mHandRight;

    private final String mDescription;

    /**
     * Rebuilt in each prepare from that call's positions; enter attaches them only after clearing
     * the hands' old actions.
     */
    private Action mHandActionLeft, mHandActionRight;

    /**
     * z-index of the description table, saved in prepare and restored when the fade-out in leave
     * completes.
     */
    private int mTableOldZIndex;
    private Actor mTableActor;

    public AbstractDragStep(TutorialScreen screen, String description, TutorialStepListener listener) {
        super(screen, listener);
        final TextureAtlas skinGraphics = Utilities.getTextureAtlas();
        mDescription = description;

        mLineLeft = new Image(skinGraphics.createPatch("tutorial_slide"));
        mLineRight = new Image(skinGraphics.createPatch("tutorial_slide"));

        mHandLeft = new Image(skinGraphics.createSprite("hand"));
        Sprite handRight = skinGraphics.createSprite("hand");
        // Mirrors the sprite horizontally for the right-hand side.
        handRight.flip(true, false);
        mHandRight = new Image(handRight);

        // With touch disabled the overlay images never take the touches they illustrate.
        for(Actor a : new Actor[] { mLineLeft, mLineRight, mHandLeft, mHandRight }) {
            mGroup.addActor(a);
            a.setTouchable(Touchable.disabled);
        }
    }

    @Override
    public void prepare(Stage stage, Rectangle viewport, DescriptionTable description) {
        Gdx.app.log(TAG, "prepare(stage, area = " + viewport + ", description)");
        mScreen.setControlMode(ControlMode.TOUCH);

        // Hands start with their top at the viewport's top edge and travel to hEnd. E.g. stage 720
        // high, viewport y 0 and height 600, hand 100 high: hStart = 500 and hEnd = 120, so each
        // hand moves by -380 and back.
        float hStart = viewport.getY() + viewport.getHeight() - mHandLeft.getHeight();
        float hEnd = stage.getHeight() - viewport.getHeight();
        final float w = stage.getWidth();

        mHandLeft.setPosition(0, hStart);
        mHandRight.setPosition(w - mHandRight.getWidth(), hStart);

        // One cycle moves by hEnd - hStart over 2.5 s, waits 0.5 s, returns over 2.5 s and waits
        // again, so each 6 s loop ends where it began.
        mHandActionLeft = forever(sequence(
                moveBy(0, hEnd - hStart, 2.5f),
                delay(.5f),
                moveBy(0, -(hEnd - hStart), 2.5f),
                delay(.5f)
        ));
        // A second, equal instance, since a scene2d action belongs to one actor at a time.
        mHandActionRight = forever(sequence(
                moveBy(0, hEnd - hStart, 2.5f),
                delay(.5f),
                moveBy(0, -(hEnd - hStart), 2.5f),
                delay(.5f)
        ));

        // Lines stand a line width left of one quarter and of three quarters of the stage width
        // and span the viewport's height; at width 1280 the x values are 320 and 960 minus that
        // width.
        mLineLeft.setPosition(w / 4 - mLineLeft.getWidth(), viewport.getY());
        mLineLeft.setHeight(viewport.getHeight());
        mLineRight.setPosition(w - w / 4 - mLineLeft.getWidth(), viewport.getY());
        mLineRight.setHeight(viewport.getHeight());

        description.setText(mDescription);
        stage.addActor(description);
        stage.addActor(mGroup);
        // Kept so leave restores the z-index of this same actor.
        mTableActor = description;
        // The index is read after the description and then mGroup are added, so the description
        // sits below the group. toFront lifts the text above the overlays until leave restores it.
        mTableOldZIndex = mTableActor.getZIndex();
        mTableActor.toFront();
    }

    @Override
    public void enter(Stage stage) {
        Gdx.app.log(TAG, "enter(stage)");
        // Drops a fade still running from an earlier leave, so it cannot hide the images or call
        // tutorialStepLeft during this entry.
        mGroup.clearActions();

        // Shows again the images hidden at the end of leave and removes old hand loops before the
        // new ones are added.
        for(Actor a : new Actor[] { mLineLeft, mLineRight, mHandLeft, mHandRight }) {
            a.clearActions();
            a.setVisible(true);
        }

        // Move the hands up and down on a forever loop
        mHandLeft.addAction(mHandActionLeft);
        mHandRight.addAction(mHandActionRight);

        // The inline action runs once the one-second fade-in ends; returning true completes it, so
        // ready is reported once per entry.
        mGroup.addAction(sequence(fadeIn(1), new Action() {
            @Override
            public boolean act(float delta) {
                tutorialStepReady();
                return true;
            }
        }));
    }

    @Override
    public void leave(Stage stage) {
        Gdx.app.log(TAG, "leave(stage)");
        // Drops a pending fade-in, so leaving during entry never reports ready.
        mGroup.clearActions();
        mGroup.addAction(sequence(fadeOut(1), new Action() {
            @Override
            public boolean act(float delta) {
                mHandLeft.setVisible(false);
                mHandRight.setVisible(false);
                mLineLeft.setVisible(false);
                mLineRight.setVisible(false);
                mTableActor.setZIndex(mTableOldZIndex);
                tutorialStepLeft();
                return true;
            }
        }));
    }

}
