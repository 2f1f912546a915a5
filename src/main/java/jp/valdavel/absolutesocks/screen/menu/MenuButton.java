/*
 * Draws a one-line text button: a nine-patch "button" background from the shared texture atlas,
 * with the text in black, centred across it. setFont measures the text's width and cap height,
 * then sizes the actor to fit, so swapping fonts also resizes the button. draw lays out the
 * background and text from that cached size and fades the text with the parent's alpha.
 */
package jp.valdavel.absolutesocks.screen.menu;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

import jp.valdavel.absolutesocks.Utilities;

public class MenuButton extends Actor {

  private final float PADDING_X = 10;
  private final float PADDING_Y = 10;

  private final String mString;
  private BitmapFont mFont;
  private float mTextWidth;
  private float mTextHeight;
  private final NinePatchDrawable mBackground;

  public MenuButton(String string, BitmapFont font) {
    super();
    mString = string;
    setFont(font);
    mBackground = new NinePatchDrawable(Utilities.getTextureAtlas().createPatch("button"));
  }

  /**
   * Only the padding is scaled by the screen ratios, because the text size already comes from the
   * font; e.g. text 80 wide at width ratio 1.5 gives ceil(80 + 2*10*1.5) = 110.
   */
  public void resizeForString() {
    // Size is ceiled to whole pixels.
    setSize((float) Math.ceil(mTextWidth + 2 * PADDING_X * Utilities.getWidthRatio()),
        (float) Math.ceil(mTextHeight + 2 * PADDING_Y * Utilities.getHeightRatio()));
  }

  public void setFont(BitmapFont font) {
    mFont = font;
    mFont.setColor(Color.BLACK);
    mTextHeight = mFont.getCapHeight();
    // The width and height must be updated before resizeForString runs, since it reads both.
    mTextWidth = Utilities.getMaximumStringListWidth(mFont, mString);
    resizeForString();
  }

  @Override public void draw(SpriteBatch batch, float parentAlpha) {
    super.draw(batch, parentAlpha);

    mBackground.draw(batch, getX(), getY(), getWidth(), getHeight());
    // Alpha follows parentAlpha so the text fades with its parent.
    mFont.setColor(Color.BLACK.r, Color.BLACK.g, Color.BLACK.b, parentAlpha);
    // Horizontal centring example: x 0, width 110, text 80 gives ceil(15) = 15. The y value puts
    // the text's top cap height plus scaled padding above the button's bottom.
    mFont.draw(batch, mString,
        (float) Math.ceil(getX() + (getWidth() - mTextWidth) / 2f),
        getY() + (float) Math.ceil(mTextHeight + PADDING_Y * Utilities.getHeightRatio()));
  }
}
