/*
 * Clickable tutorial prompt: the "menu_tutorial" text in Japanese stacked above English,
 * right-aligned, beside an exclamation-mark icon. The constructor builds fonts that hold only that
 * text's glyphs, lays out both labels at the wider of the two widths, and fixes the size it
 * reports. Any click on the table goes to the Clickable passed in. hide disposes the fonts and
 * show rebuilds them and restyles the labels, so show must run after hide before the table is
 * drawn again.
 */
package jp.valdavel.absolutesocks.screen.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.Locale;

import jp.valdavel.absolutesocks.Clickable;
import jp.valdavel.absolutesocks.Localisation;
import jp.valdavel.absolutesocks.Utilities;

public class TutorialTable extends Table implements Clickable {

  private static final String TAG = TutorialTable.class.getSimpleName();

  /**
   * These are null after destroyFonts until setupFonts runs again.
   */
  private BitmapFont mLabelEnFont;
  private BitmapFont mLabelJaFont;
  private final Clickable mListener;

  private final Label mHowToJa;
  private final Label mHowToEn;

  /**
   * Set once in the constructor and returned by getWidth/getHeight in place of the laid-out size.
   */
  private final float mCalculatedWidth;
  private final float mCalculatedHeight;

  private final TableClickEventListener mEventListener;

  /**
   * Passes scene2d clicks to the table's own clicked, which sends them on to the outer Clickable.
   */
  private static class TableClickEventListener extends ClickListener {

    private Clickable mTable;

    public TableClickEventListener(Clickable table) {
      super();
      mTable = table;
    }

    @Override public void clicked(InputEvent event, float x, float y) {
      mTable.clicked(event, x, y);
    }
  }

  public TutorialTable(final Clickable listener) {
    super();
    mListener = listener;

    // Fonts must exist before the label widths below are measured.
    setupFonts();

    Sprite icon = Utilities.getTextureAtlas().createSprite("exclamation_mark");

    // Padding around the text column
    float paddingX = Utilities.getWidthRatio() * 15;
    float paddingY = Utilities.getHeightRatio() * 1;
    columnDefaults(0).pad(paddingY, paddingX, paddingY, paddingX);

    float padding2X = Utilities.getWidthRatio() * 2;
    float padding2Y = Utilities.getHeightRatio() * 2;
    // The icon cell is the icon plus a 2-unit scaled margin on each side; e.g. a 32x32 icon at
    // ratio 1 gives a 36x36 cell.
    columnDefaults(1).width(icon.getWidth() + padding2X * 2).height
        (icon.getHeight() + padding2Y * 2);

    Localisation localisation = Localisation.getInstance();
    // Both labels share the wider of the two widths, so the column width stays the same in either
    // language.
    float width = Math.max(
        Utilities.getMaximumStringListWidth(mLabelJaFont,
            localisation.getString(Locale.JAPANESE, "menu_tutorial"))
        , Utilities.getMaximumStringListWidth(mLabelEnFont,
            localisation.getString(Locale.ENGLISH, "menu_tutorial")));

    Table nestedLabels = new Table();
    nestedLabels.columnDefaults(0).width(width);
    mHowToJa = new Label(localisation.getString(Locale.JAPANESE, "menu_tutorial"), new Label
        .LabelStyle(mLabelJaFont, Color.BLACK));
    // Right alignment keeps both lines against the icon column.
    mHowToJa.setAlignment(Align.right, Align.center);
    nestedLabels.add(mHowToJa);
    nestedLabels.row();

    // Add info
    mHowToEn = new Label(localisation.getString(Locale.ENGLISH, "menu_tutorial"), new Label
        .LabelStyle(mLabelEnFont, Color.BLACK));
    mHowToEn.setAlignment(Align.right, Align.center);
    nestedLabels.add(mHowToEn);

    add(nestedLabels);

    add(new Image(icon)).pad(padding2Y, padding2X, padding2Y, padding2X);


    // Initialise our final size
    mCalculatedWidth = paddingX * 2 + width + icon.getWidth() + padding2X * 2;

    // Take largest of two
    mCalculatedHeight = Math.max(paddingY * 2 + 20 * Utilities.getHeightRatio() * 2, icon.getHeight() + padding2Y * 2);

    Gdx.app.log(TAG, String.format("Calculated dimensions: %f x %f", mCalculatedWidth, mCalculatedHeight));

    mEventListener = new TableClickEventListener(this);
    addListener(mEventListener);
  }

  @Override public void clicked(InputEvent event, float x, float y) {
    mListener.clicked(event, x, y);
  }

  @Override public float getWidth() {
    return mCalculatedWidth;
  }

  @Override public float getHeight() {
    return mCalculatedHeight;
  }

  public void show() {
    destroyFonts();
    setupFonts();

    mHowToJa.setStyle(new Label.LabelStyle(mLabelJaFont, Color.BLACK));
    mHowToEn.setStyle(new Label.LabelStyle(mLabelEnFont, Color.BLACK));
  }

  /**
   * The labels still hold styles that point at the disposed fonts until show replaces them.
   */
  public void hide() {
    destroyFonts();
  }

  public void destroyFonts() {
    if (mLabelEnFont != null) {
      mLabelEnFont.dispose();
      mLabelEnFont = null;
    }

    if (mLabelJaFont != null) {
      mLabelJaFont.dispose();
      mLabelJaFont = null;
    }
  }

  /**
   * Each font holds only the unique characters of its language's "menu_tutorial" string, so other
   * text would not render with it. The size is 20 scaled by the height ratio and truncated to an
   * int. Each generator is disposed once its font is made.
   */
  public void setupFonts() {
    destroyFonts();

    FileHandle fontFile = Gdx.files.internal("fonts/Vera.ttf");
    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
    int fontSize = (int) (20 * Utilities.getHeightRatio());
    mLabelEnFont = generator.generateFont(fontSize,
      Utilities.getUniqueCharactersForLanguage(Locale.ENGLISH, "menu_tutorial"),
      false);
    generator.dispose();

    fontFile = Gdx.files.internal("fonts/MTLc3m.ttf");
    generator = new FreeTypeFontGenerator(fontFile);
    mLabelJaFont = generator.generateFont(fontSize,
      Utilities.getUniqueCharactersForLanguage(Locale.JAPANESE, "menu_tutorial"),
      false);
    generator.dispose();
  }
}
