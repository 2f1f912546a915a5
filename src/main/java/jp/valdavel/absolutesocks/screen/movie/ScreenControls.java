/*
 * A scene2d control bar for movie playback with English and Japanese labels: a mode icon and mode
 * name, a collapse arrow with a close label, a description, and exit labels with an icon. Static
 * setup reads lengths.properties into a map from position bounds to description ids. It also
 * collects every character of the shown strings, so each font is generated only with the glyphs it
 * needs. Clicks on the mode area call nextControlMode and clicks on the exit area call exit, both
 * on the listener. The close arrow collapses the bar to a dimmed reopen arrow, and the open arrow
 * restores it. Fonts are disposed in hide() and rebuilt and restyled in show(), so show() must
 * follow any hide() before the labels draw again.
 */
package jp.valdavel.absolutesocks.screen.movie;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.esotericsoftware.tablelayout.Cell;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.TreeMap;

import jp.valdavel.absolutesocks.ControlMode;
import jp.valdavel.absolutesocks.Localisation;
import jp.valdavel.absolutesocks.Utilities;

public class ScreenControls extends Table {

    public interface MovieControlsListener {

        void exit();

        void nextControlMode();

    }

    private static final String TAG = ScreenControls.class.getSimpleName();
    /**
     * Mode name resource ids, used to size the mode column and included in the glyph sets.
     */
    private static final String[] CONTROL_MODE_IDS = { "motion_touch",
            "motion_automatic", "motion_sound", "motion_sensor" };
    // Upper position bound mapped to the description resource id
    private static final NavigableMap<Float, String> RANGES_MAP = new TreeMap<Float, String>();
    /**
     * Filled once by setupStatics. These are the only characters the generated fonts contain, so
     * text outside them has no glyphs.
     */
    private static String JAPANESE_UNIQUE_CHARS;
    private static String ENGLISH_UNIQUE_CHARS;

    static {
        // Runs when the class loads and reads an internal file through Gdx.files, so libGDX must
        // already be initialised by then.
        setupStatics();
    }

    private MovieControlsListener mListener;
    private boolean mCanSwitchMode;
    private boolean mCanClose;
    private final ClickListener mCloseListener = new ClickListener() {

        @Override
        public void clicked(final InputEvent event, final float x,
                final float y) {
            // While closing is blocked, the click does nothing and the bar stays fully shown.
            if (!mCanClose)
                return;
            // Swaps the down arrow for the up arrow in the same cell and then hides every other
            // cell. The arrow is only dimmed to alpha 0.3, so the bar can still be reopened. The
            // close label shares this listener and is hidden too, because its cell is not
            // mCloseCell.
            mCloseCell.setWidget(mOpenImage);
            setBackground((Drawable) null);
            for (final Cell<?> cell : getCells()) {
                final Actor actor = (Actor) cell.getWidget();
                if (!cell.equals(mCloseCell))
                    actor.setVisible(false);
                else {
                    actor.setColor(1, 1, 1, 0.3f);
                }
            }
        }

    };
    private final ClickListener mOpenListener = new ClickListener() {

        @Override
        public void clicked(final InputEvent event, final float x,
                final float y) {
            mCloseCell.setWidget(mCloseImage);
            setBackground(mBackground);
            // Every cell holds an Actor. This resets all of them to opaque white, then dims
            // again what canSwitchMode or canClose still block.
            for (final Cell<?> cell : getCells()) {
                final Actor actor = (Actor) cell.getWidget();
                actor.setVisible(true);
                actor.setColor(Color.WHITE);
            }
            // This must follow the widget swap above, because canClose dims whatever widget
            // mCloseCell holds at that moment.
            canSwitchMode(mCanSwitchMode);
            canClose(mCanClose);
        }

    };
    private BitmapFont mJaFont;
    private BitmapFont mEnFont;
    private final NinePatchDrawable mBackground;
    private final Image mModeIcon;
    private final float mHeight;
    private final Label mModeJa;
    private final Label mModeEn;
    private final Image mCloseImage;
    private final Image mOpenImage;
    private final Cell<Image> mCloseCell;
    private final Label mClose;
    private final Label mDescriptionJa;
    private final Label mDescriptionEn;
    private final Label mExitJa;
    private final Label mExitEn;

    public ScreenControls(final MovieControlsListener listener,
            final TextureAtlas textureAtlas) {
        super();
        mListener = listener;
        mCanSwitchMode = true;
        mCanClose = true;
        // Fonts must exist before any widths are measured or label styles are built below.
        setupFonts();
        // Sized to the longest mode name in either language, so the column keeps its width when
        // the mode text changes.
        final float modeWidth = Math.max(
                Utilities.getMaximumResourceListWidth(mJaFont, Locale.JAPANESE,
                        CONTROL_MODE_IDS), Utilities
                        .getMaximumResourceListWidth(mEnFont, Locale.ENGLISH,
                                CONTROL_MODE_IDS));
        mBackground = new NinePatchDrawable(
                textureAtlas.createPatch("table_background"));
        setBackground(mBackground);
        final Localisation localisation = Localisation.getInstance();
        final ClickListener modeClickListener = new ClickListener() {

            @Override
            public void clicked(final InputEvent event, final float x,
                    final float y) {
                if (mCanSwitchMode)
                    mListener.nextControlMode();
            }

        };
        // A padding of 3 units, scaled by the screen ratios, is used around all three icon cells.
        final float paddingX = 3 * Utilities.getWidthRatio();
        final float paddingY = 3 * Utilities.getHeightRatio();
        final Sprite sprite = textureAtlas
                .createSprite("exclamation_mark");
        mModeIcon = new Image(sprite);
        add(mModeIcon).pad(paddingY, paddingX, paddingY, paddingX);
        // The icon height plus top and bottom padding. For example, a 32-pixel sprite with a
        // height ratio of 1.5 gives 32 + 2 × 4.5 = 41. getMinHeight returns this value.
        mHeight = sprite.getHeight() + (2 * paddingY);
        final Table modeTable = new Table();
        modeTable.columnDefaults(0).minWidth(modeWidth);
        final LabelStyle cjkLabelStyle = new LabelStyle(mJaFont,
                Color.BLACK);
        final LabelStyle latinLabelStyle = new LabelStyle(mEnFont,
                Color.BLACK);
        mModeJa = new Label("", cjkLabelStyle);
        modeTable.add(mModeJa).left().expandX();
        modeTable.row();
        mModeEn = new Label("", latinLabelStyle);
        modeTable.add(mModeEn).left().expandX();
        add(modeTable).expandX().fillX();
        modeTable.addListener(modeClickListener);
        mModeIcon.addListener(modeClickListener);
        mCloseImage = new Image(new SpriteDrawable(
                textureAtlas.createSprite("down_arrow")));
        mCloseImage.addListener(mCloseListener);
        // TextureAtlas.createSprite returns a new Sprite, so flipping this copy vertically gives
        // an up arrow and leaves the close image's down arrow unchanged.
        final Sprite upArrow = textureAtlas.createSprite("down_arrow");
        upArrow.flip(false, true);
        mOpenImage = new Image(new SpriteDrawable(upArrow));
        mOpenImage.addListener(mOpenListener);
        // The cell is kept so the open and close listeners can swap the arrow inside it.
        mCloseCell = add(mCloseImage).pad(paddingY, paddingX, paddingY, paddingX);
        mClose = new Label(localisation.getString(Locale.ENGLISH,
                "control_close"), latinLabelStyle);
        mClose.addListener(mCloseListener);
        add(mClose).expandX().fillX();
        // TreeMap values come out in ascending bound order, and both translations of every
        // description are measured.
        final String[] descriptions = new String[RANGES_MAP.size()];
        RANGES_MAP.values().toArray(descriptions);
        final String[] descriptionsEn = new String[descriptions.length];
        final String[] descriptionsJa = new String[descriptions.length];
        int i = 0;
        for (final String description : descriptions) {
            descriptionsEn[i] = localisation.getString(Locale.ENGLISH,
                    description);
            descriptionsJa[i++] = localisation.getString(Locale.JAPANESE,
                    description);
        }
        final float descriptionWidth = Math.max(
                Utilities.getMaximumStringListWidth(mEnFont, descriptionsEn),
                Utilities.getMaximumStringListWidth(mJaFont, descriptionsJa));
        final Table descriptionTable = new Table();
        // Setting both width and maxWidth to the widest description pins the column, so centred
        // text does not move the neighbouring cells when it changes.
        descriptionTable.columnDefaults(0).maxWidth(descriptionWidth)
        .width(descriptionWidth).center();
        mDescriptionJa = new Label("", cjkLabelStyle);
        mDescriptionJa.setAlignment(Align.center);
        descriptionTable.add(mDescriptionJa).expandX().fillX();
        descriptionTable.row();
        mDescriptionEn = new Label("", latinLabelStyle);
        mDescriptionEn.setAlignment(Align.center);
        descriptionTable.add(mDescriptionEn).expandX().fillX();
        add(descriptionTable).expandX().fillX();
        final ClickListener exitClickListener = new ClickListener() {

            @Override
            public void clicked(final InputEvent event, final float x,
                    final float y) {
                mListener.exit();
            }

        };
        // Fixes the exit column to the wider of the two translated exit labels.
        final float exitWidth = Math.max(Utilities.getMaximumStringListWidth(
                mJaFont,
                localisation.getString(Locale.JAPANESE, "control_exit")),
                Utilities.getMaximumStringListWidth(mEnFont,
                        localisation.getString(Locale.ENGLISH, "control_exit")));
        final Table exitTable = new Table();
        exitTable.columnDefaults(0).width(exitWidth).right();
        mExitJa = new Label(localisation.getString(Locale.JAPANESE,
                "control_exit"), cjkLabelStyle);
        mExitJa.setAlignment(Align.right);
        exitTable.add(mExitJa).expandX().fillX();
        exitTable.row();
        mExitEn = new Label(localisation.getString(Locale.ENGLISH,
                "control_exit"), latinLabelStyle);
        mExitEn.setAlignment(Align.right);
        exitTable.add(mExitEn).expandX().fillX();
        add(exitTable).expandX().fillX();
        exitTable.addListener(exitClickListener);
        final Image exitIcon = new Image(
                textureAtlas.createSprite("exclamation_mark"));
        add(exitIcon).pad(paddingY, paddingX, paddingY, paddingX);
        exitIcon.addListener(exitClickListener);
        // With Touchable.disabled, scene2d delivers no touch events to the table or its children,
        // so none of the listeners fire until this is changed.
        setTouchable(Touchable.disabled);
    }

    public BitmapFont getCjkFont() {
        return mJaFont;
    }

    /**
     * ceilingEntry picks the smallest bound at or above scale. With bounds 0.5 and 1.0, a scale of
     * 0.7 selects the id stored under 1.0. Above the largest bound, or when the map is empty,
     * ceilingEntry returns null and getValue throws a NullPointerException.
     */
    public void updateDescriptionLabel(final float scale) {
        final String resourceId = RANGES_MAP.ceilingEntry(scale).getValue();
        final Localisation localisation = Localisation.getInstance();
        mDescriptionEn.setText(localisation.getString(Locale.ENGLISH,
                resourceId));
        mDescriptionJa.setText(localisation.getString(Locale.JAPANESE,
                resourceId));
    }

    public void updateControlLabel(final ControlMode mode) {
        final String resourceId = mode.getStringId();
        final Localisation localisation = Localisation.getInstance();
        mModeEn.setText(localisation.getString(Locale.ENGLISH, resourceId));
        mModeJa.setText(localisation.getString(Locale.JAPANESE, resourceId));
    }

    /**
     * Reports only the icon row height instead of the height computed by the table layout.
     */
    @Override
    public float getMinHeight() {
        return mHeight;
    }

    public void setListener(final MovieControlsListener listener) {
        mListener = listener;
    }

    /**
     * Dims the mode icon to alpha 0.3 when the permission is withheld. The mode click listener
     * checks the same flag before switching.
     */
    public void canSwitchMode(final boolean permission) {
        mCanSwitchMode = permission;
        mModeIcon.setColor(1f, 1f, 1f, permission ? 1f : 0.3f);
    }

    /**
     * Dims whichever arrow currently sits in the close cell. The close listener ignores clicks
     * while the flag is false.
     */
    public void canClose(final boolean permission) {
        mCanClose = permission;
        mCloseCell.getWidget().setColor(1f, 1f, 1f, permission ? 1f : 0.3f);
    }

    /**
     * Null checks make repeated calls harmless. Labels still refer to the disposed fonts until
     * show() restyles them.
     */
    public void destroyFonts() {
        if (mEnFont != null) {
            mEnFont.dispose();
            mEnFont = null;
        }
        if (mJaFont != null) {
            mJaFont.dispose();
            mJaFont = null;
        }
    }

    /**
     * Old fonts are disposed first. The size is 20 scaled by the height ratio and truncated, so a
     * ratio of 1.5 gives 30 pixels. Each generator is disposed right after it produces its font.
     * This method does not restyle the labels; show() does that.
     */
    public void setupFonts() {
        destroyFonts();
        FileHandle fontFile = Gdx.files.internal("fonts/Vera.ttf");
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
        final int fontSize = (int) (20 * Utilities.getHeightRatio());
        mEnFont = generator.generateFont(fontSize, ENGLISH_UNIQUE_CHARS,
                false);
        generator.dispose();
        fontFile = Gdx.files.internal("fonts/MTLc3m.ttf");
        generator = new FreeTypeFontGenerator(fontFile);
        mJaFont = generator.generateFont(fontSize, JAPANESE_UNIQUE_CHARS,
                false);
        generator.dispose();
    }

    public void show() {
        Gdx.app.log(TAG, "show()");
        // Fresh fonts need fresh styles, and all seven labels are restyled so none keeps a font
        // disposed by hide().
        setupFonts();
        final LabelStyle enStyle = new LabelStyle(mEnFont, Color.BLACK);
        final LabelStyle jaStyle = new LabelStyle(mJaFont, Color.BLACK);
        mModeJa.setStyle(jaStyle);
        mDescriptionJa.setStyle(jaStyle);
        mExitJa.setStyle(jaStyle);
        mModeEn.setStyle(enStyle);
        mDescriptionEn.setStyle(enStyle);
        mExitEn.setStyle(enStyle);
        mClose.setStyle(enStyle);

    }

    public void hide() {
        Gdx.app.log(TAG, "hide()");
        destroyFonts();
    }

    private static final void setupStatics() {
        final List<String> strings = new ArrayList<String>();
        for (final String controlId : CONTROL_MODE_IDS) {
            strings.add(controlId);
        }
        strings.add("control_exit");
        strings.add("control_close");
        // The file is decoded as UTF-8 into a String and loaded through a Reader, because
        // Properties.load on a stream would read ISO-8859-1.
        try {
            final String data = new String(Gdx.files.internal(
                    "lengths.properties").readBytes(), Charset.forName("UTF-8"));
            final Properties mapping = new Properties();
            mapping.load(new StringReader(data));
            // Each value is parsed as a float bound and each key becomes a description id. Entries
            // with equal bounds overwrite one another, but every key still adds its characters. A
            // non-numeric value throws NumberFormatException, which is not caught here.
            for (final Map.Entry<Object, Object> item : mapping.entrySet()) {
                RANGES_MAP.put(
                        Float.parseFloat((String) item.getValue()),
                        (String) item.getKey());
                strings.add((String) item.getKey());
            }
        } catch (final IOException e) {
            // Only an IOException is logged. RANGES_MAP then stays empty, and the glyph sets still
            // cover the mode, exit and close strings.
            Gdx.app.error(TAG,
                    "Cannot load length mappings%nexpect crashes", e);
        }
        JAPANESE_UNIQUE_CHARS = Utilities.getUniqueCharactersForLanguage(
                Locale.JAPANESE, strings);
        ENGLISH_UNIQUE_CHARS = Utilities.getUniqueCharactersForLanguage(
                Locale.ENGLISH, strings);
    }

}
