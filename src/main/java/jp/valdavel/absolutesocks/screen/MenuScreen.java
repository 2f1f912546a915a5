package jp.valdavel.absolutesocks.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import dagger.ObjectGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import jp.valdavel.absolutesocks.AsynchronousCompletionListener;
import jp.valdavel.absolutesocks.Clickable;
import jp.valdavel.absolutesocks.Localisation;
import jp.valdavel.absolutesocks.Utilities;
import jp.valdavel.absolutesocks.movie.MovieMetaData;
import jp.valdavel.absolutesocks.platform.AbstractPackManager;
import jp.valdavel.absolutesocks.screen.menu.MenuButton;
import jp.valdavel.absolutesocks.screen.menu.Pack;
import jp.valdavel.absolutesocks.screen.menu.ScreenControls;
import jp.valdavel.absolutesocks.screen.menu.ShowMovieAction;
import jp.valdavel.absolutesocks.screen.menu.TutorialTable;

class MenuScreen extends AbstractScreen implements AsynchronousCompletionListener, Clickable, ScreenControls.MenuControlsListener, ScreenControls.PackListProvider {

	private static final String TAG = MenuScreen.class.getSimpleName();

	private final AbstractPackManager	mPackManager;
	/**
	 * Keyed by movie id, not by pack, so several keys share one Pack instance; built once from
	 * data.json in getPacksMap.
	 */
	private final IntMap<Pack>			mPacks;

	private final ScreenControls		mControls;
	private final TutorialTable			mTutorialTable;

	// Scene2D.ui widgets
	private final Image		mLeftSelectorImage, mRightSelectorImage, mIAPShadow, mLock, mPackThumbnail;
	/**
	 * Start with the placeholder font; resize() swaps in fonts generated for the current screen
	 * height.
	 */
	private final Label		mPackJa, mPackEn;
	private final MenuButton mUnlockButton;
	private final Label		mLicence, mCopyright;
	private final Image 	mSeparator;

	// Scene2D.ui actors
	private final Actor		mLeftSelector	= new Actor(), mRightSelector = new Actor();

	/**
	 * Generated in setupFonts and disposed in destroyFonts before each regeneration.
	 */
	private BitmapFont		mPackEnFont, mPackJaFont, mUnlockButtonFont;
	private final BitmapFont	mTempFont;
	/**
	 * Becomes true only after the fade-in finishes, or at once when returning from a purchase;
	 * every handler checks it and most clear it when starting a transition.
	 */
	private boolean			mReady			= false;

	/**
	 * A key into mPacks, meaning a movie id whose pack is not owned, chosen at random by
	 * pickUnlockablePack.
	 */
	private int				mUnlockablePackId;
	/**
	 * Movie id saved by movieSelected and reused by clicked() to open the tutorial; stays 0 until
	 * a movie is first chosen.
	 */
	private int mLastTutorialIndex = 0;
	/**
	 * Set to false when a purchase starts so the next show() skips the fade and restores input
	 * immediately.
	 */
	private boolean mNeedFadeIn = true;

	// Purchase helpers
	private String mUnlockId = null;
	/**
	 * Pack id from a successful purchase, consumed once by show().
	 */
	private String mLastPurchasedPack = null;

	public MenuScreen(final ObjectGraph objectGraph) {
		super(objectGraph);

		mPackManager = mGraph.get(AbstractPackManager.class);
		// Registers this screen so purchase results arrive in asynchronousOperationCompleted.
		mPackManager.setListener(this);
		mPacks = getPacksMap();

		// Choose one product for purchase and only unlock that
		pickUnlockablePack();

		// During initial creation widgets need to get created even if they aren't going to be visible at that time.
		mTempFont = new BitmapFont();

		mControls = new ScreenControls(this, this, mPackManager);

		// Tutorial table
		mTutorialTable = new TutorialTable(this);

		// Selectors
		mLeftSelectorImage = new Image(mTextureAtlas.createSprite("arrows_left"));
		mRightSelectorImage = new Image(mTextureAtlas.createSprite("arrows_right"));

		// Selector effects
		mIAPShadow = new Image(mTextureAtlas.createSprite("iap_shadow"));
		mLock = new Image(mTextureAtlas.createSprite("lock"));
		mPackThumbnail = new Image();
		final Localisation localisation = Localisation.getInstance();
		mPackJa = new Label("", new Label.LabelStyle(mTempFont, Color.WHITE));
		mPackEn = new Label("", new Label.LabelStyle(mTempFont, Color.WHITE));
		mUnlockButton = new MenuButton(localisation.getString(Locale.ENGLISH, "menu_unlock"), mTempFont);
		// Sizes the button to its text so the minimum-size check below can compare against it.
		mUnlockButton.resizeForString();

		// Listeners
		mUnlockButton.addListener(new ClickListener() {

			// Takes the stage out of the input multiplexer so nothing else reacts while the
			// purchase flow is open; show() puts it back.
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				Gdx.app.log(TAG, "mUnlockButton.clicked");
				Gdx.graphics.requestRendering();
				if (mReady) {
					// Remove input processor
					mInputMultiplexer.removeProcessor(mStage);

					Gdx.app.log(TAG, "Show purchase information");
					mNeedFadeIn = false;
					mReady = false;
					mPackManager.purchaseItem(mUnlockId);
				}
			}

		});

		mPackThumbnail.addListener(new ClickListener() {

			// Tapping the thumbnail starts the same purchase as the unlock button.
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				Gdx.app.log(TAG, "mPackThumbnail.clicked");
				Gdx.graphics.requestRendering();
				if (mReady) {
					// Remove input processor
					mInputMultiplexer.removeProcessor(mStage);

					Gdx.app.log(TAG, "Show purchase information");
					mNeedFadeIn = false;
					mReady = false;
					mPackManager.purchaseItem(mUnlockId);
				}
			}

		});

		// Prevent buttons from becoming too small on some density screens
		float w = 100.0f * Utilities.getWidthRatio();
		float h = 45.0f * Utilities.getHeightRatio();
		// The scaled 100 x 45 size is a floor only: a button whose text needs more space keeps its
		// larger size.
		w = Math.max(w, mUnlockButton.getWidth());
		h = Math.max(h, mUnlockButton.getHeight());
		mUnlockButton.setSize(w, h);

		final Label.LabelStyle labelStyle = new Label.LabelStyle(mTempFont, Color.BLACK);
		mLicence = new Label(localisation.getString(Locale.ENGLISH, "menu_licence"), labelStyle);
		mCopyright = new Label(localisation.getString(Locale.ENGLISH, "menu_copyright"), labelStyle);
		mSeparator = new Image(mTextureAtlas.findRegion("menu_separator"));

		// Add actors
		for (final Actor actor : new Actor[] { mControls, mTutorialTable, mLeftSelectorImage, mRightSelectorImage, mLeftSelector, mRightSelector, mSeparator,
				mIAPShadow, mPackThumbnail, mLock, mPackJa, mPackEn, mUnlockButton, mLicence, mCopyright }) {
			// Widgets go into mGroup rather than the stage, so one alpha action on the group fades
			// the whole menu.
			mGroup.addActor(actor);
		}

		// These two bare actors have no drawing and only serve as enlarged tap areas around the
		// arrow images.
		mLeftSelector.addListener(new ClickListener() {

			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				mControls.previous();
			}
		});

		mRightSelector.addListener(new ClickListener() {

			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				mControls.next();
			}
		});

		mLicence.addListener(new ClickListener() {

			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				if (mReady) {
					// Waits out a one-second fade before switching to the licence screen; mReady
					// is not cleared, so repeated taps can queue more sequences.
					mGroup.addAction(Actions.sequence(Actions.fadeOut(1.0f), new Action() {

						@Override
						public boolean act(final float delta) {
							ScreenManager.getInstance().show(mGraph, GameScreen.LICENCE);
							return true;
						}
					}));
				}
			}
		});

		// Kept hidden until resize() has positioned everything in a landscape size.
		mGroup.setVisible(false);
	}

	@Override
	public void show() {
		Gdx.app.log(TAG, "show()");
		super.show();

		// When packs remain, a new random unowned pack is advertised on every show, and its id
		// becomes the purchase target.
		if (!areAllPacksUnlocked()) {
			// Recalculate unlockable pack
			pickUnlockablePack();

			// Set up the screen according to which pack can be unlocked
			updatePackData(mUnlockablePackId);
			mUnlockId = mPacks.get(mUnlockablePackId).getId();
		} else {
			mLock.setVisible(false);
			mUnlockButton.setVisible(false);
			setAllPacksUnlockedLabels();
		}

		// The purchased id is cleared after it is used, so the jump to that pack's first movie
		// happens on only one show() after a purchase, and only when the pack is owned.
		if(null != mLastPurchasedPack) {
			// The jump happens only if the purchased id appears in the manager's current purchase
			// list; the pack's first movie id becomes the carousel position.
			final int actualIndex = mPackManager.queryPurchases().indexOf(mLastPurchasedPack);
			for (final Pack pack : getPacks()) {
				if((-1 != actualIndex) && pack.getId().equals(mLastPurchasedPack)) {
					mControls.setCurrentSockId(pack.getMovies().items[0]);
				}
			}
			mLastPurchasedPack = null;
		}

		Gdx.graphics.requestRendering();

		mReady = false;
		// Drops any leftover fade or transition from before the screen was hidden.
		mGroup.clearActions();

		ScreenManager manager = ScreenManager.getInstance();
		AbstractScreen screen = manager.getScreen(GameScreen.MOVIE);
		// The movie and tutorial screens are purged whenever the menu returns, so they are rebuilt
		// the next time they open.
		if (null != screen) {
			screen.purge();
		}

		screen = manager.getScreen(GameScreen.TUTORIAL);
		if (null != screen) {
			screen.purge();
		}

		// The stage is rebuilt from scratch each time: background first, so it draws beneath the
		// menu group.
		mStage.clear();

		// Add background
		final Image background = new Image(mBackground);
		background.setFillParent(true);
		mStage.addActor(background);

		// Add actors
		mStage.addActor(mGroup);

		if (mNeedFadeIn) {
			// Fade this screen in
			mGroup.addAction(Actions.sequence(Actions.alpha(0.0f), Actions.fadeIn(2.0f), new Action() {

				@Override
				public boolean act(float delta) {
					mReady = true;
					return true;
				}
			}));
		}

		mLeftSelectorImage.clearActions();
		final float offset = 15.0f * Utilities.getWidthRatio();
		// Each arrow bobs outward by offset and back, one second per bob, three times, then pauses
		// one second, giving a four-second loop; the right arrow moves the mirrored way.
		mLeftSelectorImage.addAction(Actions.forever(Actions.sequence(
				Actions.repeat(3, Actions.sequence(Actions.moveBy(-offset, 0, 0.5f, Interpolation.sineIn), Actions.moveBy(offset, 0, 0.5f, Interpolation.sineOut))),
				Actions.delay(1.0f))));

		mRightSelectorImage.clearActions();
		mRightSelectorImage.addAction(Actions.forever(Actions.sequence(
				Actions.repeat(3, Actions.sequence(Actions.moveBy(offset, 0, 0.5f, Interpolation.sineIn), Actions.moveBy(-offset, 0, 0.5f, Interpolation.sineOut))),
				Actions.delay(1.0f))));

		// Moves the invisible tap areas above the arrow images and other group children so they
		// receive the touches first.
		mLeftSelector.toFront();
		mRightSelector.toFront();

		// Return path after a purchase: input is re-enabled at once and the flag reset so later
		// shows fade in again.
		if (!mNeedFadeIn) {
			mReady = true;
			mNeedFadeIn = true;

			// Add input processor
			if (!mInputMultiplexer.getProcessors().contains(mStage, true)) {
				mInputMultiplexer.addProcessor(mStage);
			}
		}
	}

	/**
	 * Collects every key from 0 up to the map size whose pack is unowned and picks one at random.
	 */
	private void pickUnlockablePack() {
		final IntArray available = new IntArray();
		for (int i = 0; i < mPacks.size; ++i) {
			if (!mPackManager.isPurchasePresent(mPacks.get(i).getId())) {
				available.add(i);
			}
		}
		mUnlockablePackId = available.random();
	}

	/**
	 * Each font is nulled after disposal so a second call cannot dispose it twice.
	 */
	private void destroyFonts() {
		if (mPackEnFont != null) {
			mPackEnFont.dispose();
			mPackEnFont = null;
		}

		if (mPackJaFont != null) {
			mPackJaFont.dispose();
			mPackJaFont = null;
		}

		if (mUnlockButtonFont != null) {
			mUnlockButtonFont.dispose();
			mUnlockButtonFont = null;
		}
	}

	/**
	 * Each font holds only the glyphs of the strings it must draw, including the advertised pack's
	 * locked text; English and Japanese use separate TTF files at 23 units scaled by height, and
	 * the button font at 22.
	 */
	private void setupFonts() {
		destroyFonts();

		FileHandle file = Gdx.files.internal("fonts/Vera.ttf");
		final int descriptionFontHeight = (int) (23.0f * Utilities.getHeightRatio());

		FreeTypeFontGenerator generator = new FreeTypeFontGenerator(file);
		mPackEnFont = generator.generateFont(descriptionFontHeight, Utilities.getUniqueCharactersForLanguage(Locale.ENGLISH, "menu_licence", "menu_copyright", "menu_all_socks", mPacks.get(mUnlockablePackId).getLockedId()), false);
		mUnlockButtonFont = generator.generateFont((int) (22.0f * Utilities.getHeightRatio()), Utilities.getUniqueCharactersForLanguage(Locale.ENGLISH, "menu_unlock"), false);
		// The generator is released once its fonts exist; the fonts stay valid on their own.
		generator.dispose();

		file = Gdx.files.internal("fonts/MTLc3m.ttf");
		generator = new FreeTypeFontGenerator(file);
		mPackJaFont = generator.generateFont(descriptionFontHeight, Utilities.getUniqueCharactersForLanguage(Locale.JAPANESE, "menu_licence", "menu_copyright", "menu_all_socks", mPacks.get(mUnlockablePackId).getLockedId()), false);
		generator.dispose();
	}

	@Override
	public void dispose() {
		super.dispose();
		mTempFont.dispose();
	}

	@Override
	public void hide() {
		Gdx.app.log(TAG, "hide()");
		super.hide();

		// Hide tutorial button and sock selector controls
		mControls.hide();
		mTutorialTable.hide();
	}

	@Override
	public void resize(final int width, final int height) {
		Gdx.app.log(TAG, String.format("resize(width = %d, height = %d)", width, height));
		super.resize(width, height);

		// Portrait sizes are ignored, so the group stays hidden until a size with width at least
		// height arrives.
		if (width >= height) {
			// Initialize fonts
			setupFonts();

			mUnlockButton.setFont(mUnlockButtonFont);
			mControls.show();
			mTutorialTable.show();

			mLicence.setStyle(new Label.LabelStyle(mPackEnFont, Color.BLACK));
			mCopyright.setStyle(new Label.LabelStyle(mPackEnFont, Color.BLACK));
			mPackEn.setStyle(new Label.LabelStyle(mPackEnFont, Color.WHITE));
			mPackJa.setStyle(new Label.LabelStyle(mPackJaFont, Color.WHITE));

			Gdx.app.log(TAG, String.format("Stage dimensions: %f x %f", mStage.getWidth(), mStage.getHeight()));
			
			// Position the sock selector controls
			final float menuTableY = mStage.getHeight() - mControls.getMinHeight() - 50.0f * Utilities.getHeightRatio();
			// Centred horizontally: a stage 800 wide and controls 301 wide give x = ceil(249.5) =
			// 250; the top edge sits 50 scaled units below the stage top.
			mControls.setBounds((float) Math.ceil((mStage.getWidth() - mControls.getMinWidth()) / 2.0f), menuTableY, mControls.getMinWidth(), mControls.getMinHeight());

			// Position the tutorial button
			Gdx.app.log(TAG, String.format("Calculated tutorial position: %f, %f",
					mStage.getWidth() - mTutorialTable.getWidth() - 6.0f * Utilities.getWidthRatio(),
					6.0f * Utilities.getHeightRatio()));
			mTutorialTable.setPosition(mStage.getWidth() - mTutorialTable.getWidth() - 6.0f * Utilities.getWidthRatio(), 6.0f * Utilities.getHeightRatio());

			// Position the selectors and set their activation bounds
			final float offset = 15.0f * Utilities.getWidthRatio();
			final float y = mControls.getSelectorsY();
			mLeftSelectorImage.setPosition(mControls.getX() - mLeftSelectorImage.getWidth(), y);
			mRightSelectorImage.setPosition(mControls.getRight(), y);
			// Tap areas are wider than the arrows by five offsets and twice as tall, centred
			// vertically on the image; with ratio 1, a 40-wide arrow gives a 115-wide area
			// overlapping the controls by 15.
			final float selectorWidth = mLeftSelectorImage.getWidth() + 5.0f * offset;
			final float selectorHeight = mLeftSelectorImage.getHeight() * 2.0f;
			mLeftSelector.setBounds(mControls.getX() + offset - selectorWidth, mLeftSelectorImage.getY() - mLeftSelectorImage.getHeight() / 2.0f, selectorWidth, selectorHeight);
			mRightSelector.setBounds(mControls.getRight() - offset, mRightSelectorImage.getY() - mRightSelectorImage.getHeight() / 2.0f, selectorWidth, selectorHeight);

			// Position the pack icon
			mIAPShadow.setPosition(0.0f, 100.0f * Utilities.getHeightRatio());
			mIAPShadow.setWidth(mStage.getWidth());
			// Centres the thumbnail vertically on the shadow band, so a thumbnail taller than the
			// band extends equally above and below it.
			mPackThumbnail.setPosition(40.0f * Utilities.getWidthRatio(), mIAPShadow.getY() - (mPackThumbnail.getHeight() - mIAPShadow.getHeight()) / 2.0f);

			// The thumbnail starts 40 units in, so text begins 10 scaled units past its right
			// edge.
			final float textStartX = 50.0f * Utilities.getWidthRatio() + mPackThumbnail.getWidth();

			final float enTextStartY = (float) (mIAPShadow.getY() + Math.ceil(14.5f * Utilities.getHeightRatio()));
			final float jaTextStartY = (float) (mIAPShadow.getTop() - Math.ceil(16.5f * Utilities.getHeightRatio()));

			mPackEn.setPosition(textStartX, enTextStartY);
			mPackJa.setPosition(textStartX, jaTextStartY);

			// Re-centres the all-unlocked text, since the positions above assume a thumbnail
			// beside it.
			if (areAllPacksUnlocked()) {
				setAllPacksUnlockedLabels();
			}

			// Position the overlay lock
			mLock.setPosition(mPackThumbnail.getX() - mLock.getWidth() / 2.0f, mIAPShadow.getY());

			// Position the unlock button
			mUnlockButton.setPosition((float) Math.ceil(mPackThumbnail.getRight() - mUnlockButton.getWidth() / 2.0f),
					(float) Math.ceil(mPackThumbnail.getY() - mUnlockButton.getHeight() / 2.0f));

			if (areAllPacksUnlocked()) {
				mLock.setVisible(false);
				mUnlockButton.setVisible(false);
			}

			final float margin = 5.0f * Utilities.getHeightRatio();
			mLicence.setPosition(5.0f * Utilities.getWidthRatio(), margin);
			// Centred using the resize width argument, not the stage width.
			mCopyright.setPosition((float) Math.ceil((width - mCopyright.getTextBounds().width) / 2.0f), margin);

			// Spans from one offset left of the left arrow to one offset right of the right arrow,
			// at the height the controls report.
			mSeparator.setBounds(mLeftSelectorImage.getX() - offset,
					mControls.getSeparatorY(),
					mRightSelectorImage.getRight() - mLeftSelectorImage.getX() + 2.0f * offset,
					mSeparator.getHeight());

			mGroup.setVisible(true);
		}
	}

	@Override
	public boolean keyUp(final int keycode) {
		boolean consume = false;
		switch (keycode) {
		case Keys.BACK:
		case Keys.DEL:
			// Back or delete fades the whole stage out over half a second and then exits the
			// application, regardless of mReady.
			mStage.getRoot().clearActions();
			mStage.addAction(Actions.sequence(Actions.fadeOut(0.5f), new Action() {

				@Override
				public boolean act(final float delta) {
					Gdx.app.exit();
					return true;
				}
			}));
			consume = true;
			break;

		case Keys.DPAD_UP:
		case Keys.DPAD_CENTER:
			if (mReady) {
				movieSelected(MovieMetaData.getMovie(mControls.getCurrentSockId()));
				consume = true;
			}
			break;

		case Keys.DPAD_LEFT:
			if (mReady) {
				mControls.previous();
				consume = true;
			}
			break;

		case Keys.DPAD_RIGHT:
			if (mReady) {
				mControls.next();
				consume = true;
			}
			break;

		case Keys.DPAD_DOWN:
			if (mReady) {
				// Down behaves like the tutorial click, opening the tutorial for the saved movie.
				clicked(new InputEvent(), 0.0f, 0.0f);
				consume = true;
			}
			break;

		default:
			consume = false;
			break;
		}

		// Keys not handled here, or ignored because the menu is not ready, go to the base screen.
		return consume || super.keyUp(keycode);
	}

	@Override
	public void nextMovieChosen(final MovieMetaData chosenMovie) {}

	@Override
	public void previousMovieChosen(final MovieMetaData chosenMovie) {}

	/**
	 * Both labels are sized to their measured text and centred across the stage width.
	 */
	private void setAllPacksUnlockedLabels() {
		final Localisation localisation = Localisation.getInstance();
		mPackEn.setAlignment(Align.center, Align.center);
		mPackJa.setAlignment(Align.center, Align.center);
		mPackEn.setText(localisation.getString(Locale.ENGLISH, "menu_all_socks"));
		mPackJa.setText(localisation.getString(Locale.JAPANESE, "menu_all_socks"));
		final float widthEn = Utilities.getMaximumStringListWidth(mPackEn.getStyle().font, mPackEn.getText().toString());
		final float widthJa = Utilities.getMaximumStringListWidth(mPackJa.getStyle().font, mPackJa.getText().toString());
		mPackEn.setWidth(widthEn);
		mPackJa.setWidth(widthJa);
		mPackEn.setX((mStage.getWidth() - widthEn) / 2.0f);
		mPackJa.setX((mStage.getWidth() - widthJa) / 2.0f);
	}

	/**
	 * The argument is a key into mPacks; show() passes mUnlockablePackId. An owned pack shows only
	 * its thumbnail, while an unowned one shows the lock, the button and its localised locked
	 * text.
	 */
	private void updatePackData(final int movieId) {
		if (areAllPacksUnlocked()) {
			mPackThumbnail.setVisible(false);
			mLock.setVisible(false);
			mUnlockButton.setVisible(false);
			setAllPacksUnlockedLabels();
		} else {
			final Pack currentSockPack = mPacks.get(movieId);

			final boolean isAvailable = mPackManager.isPurchasePresent(currentSockPack.getId());
			final Sprite sprite = currentSockPack.getThumbnail();

			mPackThumbnail.setVisible(true);
			mPackThumbnail.setDrawable(new SpriteDrawable(sprite));
			mPackThumbnail.setSize(sprite.getWidth(), sprite.getHeight());

			if (isAvailable) {
				mLock.setVisible(false);
				mUnlockButton.setVisible(false);
				mPackEn.setText("");
				mPackJa.setText("");
			} else {
				mLock.setVisible(true);
				mUnlockButton.setVisible(true);
				final Localisation localisation = Localisation.getInstance();
				mPackEn.setText(localisation.getString(Locale.ENGLISH, currentSockPack.getLockedId()));
				mPackJa.setText(localisation.getString(Locale.JAPANESE, currentSockPack.getLockedId()));
			}
		}
	}

	@Override
	public void movieSelected(final MovieMetaData chosenMovie) {
		if (mReady) {
			// The movie id finds its pack; unowned packs ignore the selection.
			final Pack currentSockPack = mPacks.get(chosenMovie.getId());

			if (mPackManager.isPurchasePresent(currentSockPack.getId())) {
				final Preferences prefs = Gdx.app.getPreferences("AbsoluteSocks");
				// The tutorial plays instead of the movie until the TutorialShown preference is
				// set.
				final GameScreen chosenScreen = prefs.getBoolean("TutorialShown", false) ? GameScreen.MOVIE : GameScreen.TUTORIAL;
				mGroup.addAction(Actions.sequence(Actions.fadeOut(1.0f), new ShowMovieAction(mGraph, chosenMovie, chosenScreen)));
				
				// Save current index
				mLastTutorialIndex = mControls.getCurrentSockId();
				
				mReady = false;
			}
		}
	}

	@Override
	public void saveState(final ObjectOutputStream stream) throws IOException {
		Gdx.app.log(TAG, "saveState(stream)");
		// Only the carousel position is persisted, as a single int.
		stream.writeInt(mControls.getCurrentSockId());
	}

	@Override
	public void restoreState(final ObjectInputStream stream) throws IOException {
		Gdx.app.log(TAG, "restoreState(stream)");
		final int movieId = stream.readInt();
		// Rejects negative ids and ids above the movie count before they reach the controls.
		if ((movieId < 0) || (movieId > MovieMetaData.getMovies().size())) {
			throw new IOException("Corrupted state");
		}
		mControls.setCurrentSockId(movieId);
	}

	/*
	 * @see jp.valdavel.absolutesocks.Clickable#clicked(com.badlogic.gdx.scenes.scene2d.InputEvent, float, float)
	 */
	@Override
	public void clicked(final InputEvent event, final float x, final float y) {
		if (mReady) {
			// Opens the tutorial only if the currently shown movie's pack is owned, but plays it
			// with the movie saved in mLastTutorialIndex.
			final Pack currentSockPack = mPacks.get(mControls.getCurrentSockId());

			if (mPackManager.isPurchasePresent(currentSockPack.getId())) {
				mGroup.addAction(Actions.sequence(Actions.fadeOut(1.0f), new ShowMovieAction(mGraph, MovieMetaData.getMovie(mLastTutorialIndex), GameScreen.TUTORIAL)));
				mReady = false;
			}
		}
	}

	@Override
	public Object asynchronousOperationCompleted(final Operation operation, final Object... args) {
		if (operation == Operation.PACK_PURCHASE) {
			// Expects args[0] as the pack id and args[1] as a Boolean success flag; cancelled or
			// failed purchases still re-show the menu.
			final boolean purchased = (Boolean) args[1];
			if (purchased) {
				final String id = (String) args[0];
				mLastPurchasedPack = id;
			}
			// Re-showing the menu runs show() again, which applies mLastPurchasedPack and restores
			// input.
			ScreenManager.getInstance().show(mGraph, GameScreen.MENU);
		}
		return null;
	}

	private IntMap<Pack> getPacksMap() {
		final JsonReader jsonReader = new JsonReader();
		final IntMap<Pack> result = new IntMap<Pack>();

		for (final JsonValue element : jsonReader.parse(Gdx.files.internal("data.json"))) {
			final Pack packEntry = new Pack(element);

			// Every movie id of a pack maps to the same Pack; if an id appears in two packs,
			// IntMap.put keeps the later one.
			for (final int value : packEntry.getMovies().toArray()) {
				result.put(value, packEntry);
			}
		}

		return result;
	}

	@Override
	public Array<Pack> getPacks() {
		// Deduplicates by identity, since each pack appears once per movie it holds; the size
		// argument is only an initial capacity.
		final Array<Pack> result = new Array<Pack>(true, MovieMetaData.getMovies().size() / 3);
		for (final Pack entry : mPacks.values()) {
			if (!result.contains(entry, true)) {
				result.add(entry);
			}
		}
		return result;
	}
	
	/**
	 * Checks packs once per movie key; an empty map counts as all unlocked.
	 */
	private boolean areAllPacksUnlocked() {
		for(final Pack entry : mPacks.values()) {
			if(!mPackManager.isPurchasePresent(entry.getId())) {
				return false;
			}
		}
		return true;
	}
}
