package jp.valdavel.absolutesocks.screen.menu;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.esotericsoftware.tablelayout.Cell;

import java.util.Locale;

import jp.valdavel.absolutesocks.Localisation;
import jp.valdavel.absolutesocks.Utilities;
import jp.valdavel.absolutesocks.movie.MovieMetaData;
import jp.valdavel.absolutesocks.platform.AbstractPackManager;

/**
 * Displays labels and wraps sock selection
 */
public class ScreenControls extends Table {

  public static interface MenuControlsListener {

    /**
     * Called when next movie has been chosen
     * @param metaData Movie meta data
     */
    void nextMovieChosen(MovieMetaData metaData);

    /**
     * Called when previous movie has been chosen
     * @param metaData Movie meta data
     */
    void previousMovieChosen(MovieMetaData metaData);

    /**
     * Called when current movie has been selected
     * @param metaData Movie meta data
     */
    void movieSelected(MovieMetaData metaData);
  }

  /**
   * Supplies packs; only those whose IDs the pack manager reports as purchased contribute movies.
   */
  public static interface PackListProvider {

    /**
     * @return List of packs
     */
    Array<Pack> getPacks();
  }

  private static final String TAG = ScreenControls.class.getSimpleName();

  /**
   * This action cycles the alpha value of the actor it is attached to
   */
  private static final Action ALPHA_CYCLER = Actions.forever(
      Actions.sequence(Actions.alpha(1),
          Actions.delay(4),
          Actions.fadeOut(1, Interpolation.sineOut),
          Actions.delay(1),
          Actions.fadeIn(1, Interpolation.sineIn)));

  // Description label font
  private BitmapFont mDescriptionEnFont;

  // Sock ID label font
  private BitmapFont mIdLabelFont;

  // Description label font
  private BitmapFont mDescriptionJaFont;

  // ID of the sock, starting from 0
  private int mCurrentSockId;

  // Label that displays selected movie name in Japanese
  private final Label mDescriptionJa;

  // Label that displays selected movie name in English
  private final Label mDescriptionEn;

  // Label that displays "Select" text
  private final Label mSelectLabel;

  // Label that displays sock ID
  private final Label mSocksIdLabel;

  // Width of description labels
  private final float mLabelWidth;

  // Separator cell. Used in {@link #getSeparatorY()} method
  private final Cell<Image> mSeparatorCell;

  // Separator placeholder actor, since we cannot get Y axis from just a
  // single cell.
  private final Actor mSeparatorPlaceholder = new Actor();

  private final MenuControlsListener mListener;
  private final PackListProvider mProvider;
  private final AbstractPackManager mPackManager;

  public ScreenControls(MenuControlsListener listener,
                        PackListProvider provider,
                        AbstractPackManager manager) {
    super();
    // Fonts must exist before any label style below is built.
    setupFonts();

    mListener = listener;
    mProvider = provider;
    mPackManager = manager;
    Localisation localisation = Localisation.getInstance();

    /*
      "Select"
     */
    String selectString = widen(localisation.getString(Locale.ENGLISH, "menu_header"));
    mSelectLabel = new Label(selectString, new Label.LabelStyle(mDescriptionEnFont, Color.BLACK));
    mSelectLabel.setAlignment(Align.center, Align.center);
    add(mSelectLabel).padTop(128 * Utilities.getHeightRatio());
    row();

    /*
      Sock ID
     */
    mSocksIdLabel = new Label(widen(
      String.format(localisation.getString(Locale.ENGLISH, "menu_number"), mCurrentSockId + 1))
      , new Label.LabelStyle(mIdLabelFont, Color.GRAY));
    mSocksIdLabel.setAlignment(Align.center, Align.center);
    add(mSocksIdLabel).padTop(80 * Utilities.getHeightRatio());
    row();

    /*
      Descriptions
     */
    // Find the longest label width to keep table layout size constant
    final int len = MovieMetaData.getMovies().size();
    String[] movieDescriptionsJa = new String[len];
    String[] movieDescriptionsEn = new String[len];
    int count = 0;
    for (MovieMetaData information : MovieMetaData.getMovies()) {
      movieDescriptionsJa[count] = information.getJapaneseName();
      // English names are widened before measuring so the width matches the spaced text shown.
      movieDescriptionsEn[count++] = widen(information.getEnglishName());
    }
    // The widest name over all movies fixes the column width, so the layout keeps one size when
    // the sock changes.
    mLabelWidth = Math.max(
        Utilities.getMaximumStringListWidth(mDescriptionJaFont, movieDescriptionsJa)
        , Utilities.getMaximumStringListWidth(mDescriptionEnFont, movieDescriptionsEn));

    // Separator
    float separatorPadding = 15 * Utilities.getHeightRatio();
    mSeparatorPlaceholder.setHeight(1);
    // The cell is kept so getSeparatorY can read its Y after layout.
    mSeparatorCell = add(mSeparatorPlaceholder).expandX().fillX()
        .align(Align.center)
        .height(1 * Utilities.getHeightRatio()).pad(
            separatorPadding, 0,
            separatorPadding, 0);

    // Need to register touch event for whole selector
    row();
    Table nestedSelector = new Table();

    // Padding is treated as module's property, so it should be the same on
    // both sides
    // of entire thing
    float modulePadding = 20 * Utilities.getWidthRatio();

    // Wrap descriptions and initialise the listener
    Table descriptionTable = new Table();

    // Lock the width
    descriptionTable.columnDefaults(0)
        .width(mLabelWidth)
        .padLeft(modulePadding)
        .padRight(modulePadding);

    // Add descriptions
    float padding = 5 * Utilities.getHeightRatio();
    mDescriptionJa = new Label("",
        new Label.LabelStyle(mDescriptionJaFont, Color.BLACK));
    mDescriptionJa.setAlignment(Align.center, Align.center);
    descriptionTable.add(mDescriptionJa)
        .expandX()
        .fillX()
        .padBottom(padding);
    descriptionTable.row();

    mDescriptionEn = new Label("",
        new Label.LabelStyle(mDescriptionEnFont, Color.BLACK));
    mDescriptionEn.setAlignment(Align.center, Align.center);
    descriptionTable.add(mDescriptionEn)
        .expandX()
        .fillX()
        .padTop(padding);

    // Add description
    nestedSelector.add(descriptionTable).padLeft(modulePadding).padRight
        (modulePadding);

    // Register listeners
    descriptionTable.addListener(new MovieSelectionListener(mListener, this));
    // ALPHA_CYCLER is static, so every instance shares one action. Each cycle holds full alpha for
    // 4 s, fades out over 1 s, stays hidden for 1 s and fades in over 1 s, 7 s in all.
    descriptionTable.addAction(ALPHA_CYCLER);

    // Finally, insert selectors into root table
    add(nestedSelector);

    // Fills the still empty description labels, so every label must be created first.
    updateLabels();
  }

  /**
   * Dispose fonts of labels if necessary
   */
  public void destroyFonts() {
    // Nulling each font after disposal lets this run repeatedly without disposing a font twice.
    if (mDescriptionEnFont != null) {
      mDescriptionEnFont.dispose();
      mDescriptionEnFont = null;
    }

    if (mDescriptionJaFont != null) {
      mDescriptionJaFont.dispose();
      mDescriptionJaFont = null;
    }

    if (mIdLabelFont != null) {
      mIdLabelFont.dispose();
      mIdLabelFont = null;
    }
  }

  /**
   * Create fonts of labels if necessary
   */
  public void setupFonts() {
    // Old fonts are released first; labels keep pointing at them until their styles are reset, as
    // show() does.
    destroyFonts();

    FileHandle fontFile = Gdx.files.internal("fonts/Vera.ttf");
    FreeTypeFontGenerator generator = new FreeTypeFontGenerator(fontFile);
    // Truncated to a whole size: ratio 0.77 gives 15.4, so 15.
    int fontSize = (int) (20 * Utilities.getHeightRatio());
    mDescriptionEnFont = generator.generateFont(fontSize,
        Utilities.getCharactersEn(), false);
    generator.dispose();

    fontFile = Gdx.files.internal("fonts/MTLc3m.ttf");
    generator = new FreeTypeFontGenerator(fontFile);
    mDescriptionJaFont = generator.generateFont(fontSize,
        Utilities.getCharactersJa(), false);
    generator.dispose();

    // Sock ID
    fontFile = Gdx.files.internal("fonts/VeraBd.ttf");
    generator = new FreeTypeFontGenerator(fontFile);
    mIdLabelFont = generator.generateFont((int) (30 * Utilities.getHeightRatio()), Utilities.getCharactersEn(),
        false);
    generator.dispose();
  }

  /**
   * @return Currently unlocked movies
   */
  private IntArray getAvailableMovies() {
    // Ordered and sized for all movies; IDs follow pack order. When no pack is purchased the list
    // is empty.
    IntArray movies = new IntArray(true, MovieMetaData.getMovies().size());
    for (Pack pack : mProvider.getPacks()) {
      if(mPackManager.isPurchasePresent(pack.getId())) {
        for(int movie : pack.getMovies().toArray()) {
          Gdx.app.log(TAG, "" + movie);
          movies.add(movie);
        }
      }
    }

    return movies;
  }

  /**
   * Retrieves ID of the next movie
   * @return Movie ID
   */
  private int getNextMovie() {
    IntArray movies = getAvailableMovies();

    // indexOf gives -1 for an ID not in the list, so the first available movie is chosen.
    int index = movies.indexOf(mCurrentSockId) + 1;

    // Wrap around to the first movie
    if (index >= movies.size) {
      index = 0;
    }

    // At least one movie must be available; an empty list leaves no index to read.
    return movies.get(index);
  }

  /**
   * Retrieves ID of previous movie
   * @return Movie ID
   */
  private int getPreviousMovie() {
    IntArray movies = getAvailableMovies();
    int index = movies.indexOf(mCurrentSockId) - 1;
    // Index 0, or an ID not in the list, wraps to the last movie, e.g. [0, 1, 2] from 0 gives 2.
    // pop only shrinks this fresh copy.
    return index < 0 ? movies.pop() : movies.get(index);
  }

  /**
   * Selects the previous sock
   */
  public void previous() {
    mCurrentSockId = getPreviousMovie();
    updateLabels();
    mListener.previousMovieChosen(MovieMetaData.getMovie(mCurrentSockId));
  }

  /**
   * Selects the next sock
   */
  public void next() {
    mCurrentSockId = getNextMovie();
    updateLabels();
    mListener.nextMovieChosen(MovieMetaData.getMovie(mCurrentSockId));
  }

  public int getCurrentSockId() {
    return mCurrentSockId;
  }

  /**
   * Change sock ID to viewable range and update UI
   * @param sockId Sock ID
   */
  public void setCurrentSockId(int sockId) {
    // Wraps at the total movie count, not at the available ones: 7 with 5 movies gives 2. Java's %
    // keeps the sign, so negative IDs stay negative.
    mCurrentSockId = sockId % MovieMetaData.getMovies().size();
    updateLabels();
  }

  /**
   * Updates labels from the sock ID. Also restarts {@link #ALPHA_CYCLER}
   * action
   */
  private void updateLabels() {
    String resource = MovieMetaData.getMovie(mCurrentSockId).getResourceId();
    Localisation localisation = Localisation.getInstance();

    // English text is spaced out, Japanese is not
    mDescriptionEn.setText(widen(localisation.getString(Locale.ENGLISH, resource)));
    mDescriptionJa.setText(localisation.getString(Locale.JAPANESE, resource));
    // The number shown is one-based: ID 0 reads as 1.
    mSocksIdLabel.setText(widen(
        String.format(localisation.getString(Locale.ENGLISH,
          "menu_number"), mCurrentSockId + 1)));

    // Keep showing
    ALPHA_CYCLER.restart();
  }

  private static final String WIDENER = "  ";

  /**
   * Puts two spaces between characters and none at the end: "ab" becomes "a  b". Source must be
   * non-empty, since an empty one gives an end index of -2.
   */
  private String widen(String source) {
    StringBuffer widened = new StringBuffer();
    for (int index = 0; index < source.length(); ++index) {
      widened.append(source.charAt(index));
      widened.append(WIDENER);
    }

    return widened.substring(0, widened.length() - WIDENER.length());
  }

  /**
   * Recreates fonts of labels and applies them to the labels.
   */
  public void show() {
    Gdx.app.log(TAG, "show()");

    // Recreates the fonts and restyles every label, which still held the fonts that hide()
    // disposed.
    setupFonts();
    mSelectLabel.setStyle(new Label.LabelStyle(mDescriptionEnFont, Color.BLACK));
    mDescriptionJa.setStyle(new Label.LabelStyle(mDescriptionJaFont, Color.BLACK));
    mDescriptionEn.setStyle(new Label.LabelStyle(mDescriptionEnFont, Color.BLACK));
    mSocksIdLabel.setStyle(new Label.LabelStyle(mIdLabelFont, Color.GRAY));

    ALPHA_CYCLER.restart();
  }

  /**
   * Disposes the fonts of labels.
   */
  public void hide() {
    Gdx.app.log(TAG, "hide()");
    // After this the labels hold disposed fonts, so show() must run before they draw again.
    destroyFonts();
  }

  /**
   * @return Y position of the selectors
   */
  public float getSelectorsY() {
    // Don't forget to do this!
    validate();
    // validate() runs any pending layout first, so the label position read here is current.
    return getY() + mDescriptionEn.getTop() / 2.5f;
  }

  /**
   * @return Y position of the separator
   */
  public float getSeparatorY() {
    // Don't forget to do this!
    validate();
    // The cell's widget Y is within this table, so the table's own Y is added.
    return getY() + mSeparatorCell.getWidgetY();
  }
}
