package jp.valdavel.absolutesocks;

import com.badlogic.gdx.scenes.scene2d.InputEvent;

/**
 * Indicates that the implementing class is clickable.
 */
public interface Clickable {
    /**
     * Callback for when a click occurs.
     * @param event Event.
     * @param x X-coordinate of the click.
     * @param y Y-coordinate of the click.
     */
    void clicked(final InputEvent event, final float x, final float y);
}
