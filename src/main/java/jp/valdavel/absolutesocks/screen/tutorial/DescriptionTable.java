/*
 * Two-line caption panel: a Japanese label above an English label on a nine-patch background, both
 * filled from the localisation table by one resource key. The labels start on a default BitmapFont
 * as a placeholder. show regenerates the two TrueType fonts at sizes scaled by the screen height
 * ratio, swaps them into the labels and frees the placeholder; hide frees the TrueType fonts.
 * setupFonts builds each font with FreeType from a bundled TTF file, limited to the character set
 * the utility class supplies.
 */
package jp.valdavel.absolutesocks.screen.tutorial;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

import java.util.Locale;

import jp.valdavel.absolutesocks.Localisation;
import jp.valdavel.absolutesocks.Utilities;

public class DescriptionTable extends Table {

    private final Label mDescriptionJa;
    private final Label mDescriptionEn;

    private BitmapFont mDescriptionEnFont;
    private BitmapFont mDescriptionJaFont;
    private BitmapFont mPlaceholderFont;

    public DescriptionTable(NinePatch patch) {
        super();

        // Fonts are built here too, but the labels use them only after show sets their styles.
        setupFonts();

        final float uiScale = Utilities.getHeightRatio();

        mPlaceholderFont = new BitmapFont();

        mDescriptionJa = new Label("", new LabelStyle(mPlaceholderFont, Color.WHITE));
        mDescriptionJa.setAlignment(Align.center, Align.center);

        mDescriptionEn = new Label("", new LabelStyle(mPlaceholderFont, Color.WHITE));
        mDescriptionEn.setAlignment(Align.center, Align.center);

        // Padding scales with screen height: at ratio 2 it is 8 above the Japanese line, 4 between
        // the lines and 8 below the English line.
        add(mDescriptionJa).padTop(uiScale * 4);
        row();
        add(mDescriptionEn).padTop(2 * uiScale).padBottom(uiScale * 4);

        setBackground(new NinePatchDrawable(patch));
    }

    public void setText(String res) {
        final Localisation localisation = Localisation.getInstance();
        mDescriptionJa.setText(localisation.getString(Locale.JAPANESE, res));
        mDescriptionEn.setText(localisation.getString(Locale.ENGLISH, res));
    }

    @Override
    public float getMinHeight() {
        // Fixed floor of 62 times the height ratio, e.g. 124 at ratio 2, whatever the labels hold.
        return 31 * 2 * Utilities.getHeightRatio();
    }


    /**
     * Font management Code
     * ================================
     */

    private void destroyFonts() {
        // Each field is nulled after disposal, so a repeat call leaves it alone.
        if (mDescriptionEnFont != null) {
            mDescriptionEnFont.dispose();
            mDescriptionEnFont = null;
        }
        if (mDescriptionJaFont != null) {
            mDescriptionJaFont.dispose();
            mDescriptionJaFont = null;
        }
    }

    public void setupFonts() {
        destroyFonts();

        // English
        FileHandle fontFile = Gdx.files.internal("fonts/Vera.ttf");
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
        // The pixel size is cut to an int: at ratio 1.5 English is 33 and Japanese 45.
        mDescriptionEnFont = generator.generateFont((int) (22.0f * Utilities.getHeightRatio()), Utilities.getCharactersEn(),
                false);
        // The generator is needed only to build the font, so it is freed straight away.
        generator.dispose();

        // Japanese
        fontFile = Gdx.files.internal("fonts/MTLc3m.ttf");
        generator = new FreeTypeFontGenerator(fontFile);
        mDescriptionJaFont = generator.generateFont((int) (30.0f * Utilities.getHeightRatio()), Utilities.getCharactersJa(),
                false);
        generator.dispose();
    }

    public void show() {
        destroyFonts();
        setupFonts();
        // Styles are rebuilt on each show because setupFonts creates new font objects.
        mDescriptionJa.setStyle(new LabelStyle(mDescriptionJaFont, Color.WHITE));
        mDescriptionEn.setStyle(new LabelStyle(mDescriptionEnFont, Color.WHITE));
        // No label uses the placeholder font any more
        if (mPlaceholderFont != null) {
            mPlaceholderFont.dispose();
            mPlaceholderFont = null;
        }
    }

    public void hide() {
        // Frees the generated fonts; show builds them again.
        destroyFonts();
    }

}
