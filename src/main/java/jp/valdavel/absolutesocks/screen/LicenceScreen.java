/*
 * Shows the licence text in a scrolling label with English and Japanese return labels, fading in
 * on show and fading out before switching to the menu screen. The constructor builds every actor
 * with a default placeholder font. resize regenerates sized FreeType fonts only when width is at
 * least height, restyles and lays out the labels from the bottom-right corner, and only then makes
 * the group visible. hide disposes the generated fonts, so a later resize must rebuild them before
 * the group shows again. mReady is set when the fade-in ends and cleared on leaving, and it gates
 * the desktop Delete key.
 */
package jp.valdavel.absolutesocks.screen;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import dagger.ObjectGraph;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import jp.valdavel.absolutesocks.Localisation;
import jp.valdavel.absolutesocks.Utilities;

public class LicenceScreen extends AbstractScreen {
	
	private static final String TAG = LicenceScreen.class.getSimpleName();
	
	private BitmapFont mLicenceFont;
	private BitmapFont mLabelFontEn;
	private BitmapFont mLabelFontJa;
	/**
	 * Default font the labels use until resize supplies generated fonts; unlike those, it is
	 * disposed only in dispose.
	 */
	private final BitmapFont mFontPlaceholder;
	/**
	 * True once the fade-in has finished; only the desktop Delete key checks it, so Back and label
	 * clicks can leave during the fade.
	 */
	private boolean mReady = false;
	private final Image mBackgroundImage = new Image(mBackground);
	private final Label mLicenceText;
	private final ScrollPane mScrollPane;
	private final Label mReturnEn;
	private final Label mReturnJa;
	
	public LicenceScreen(final ObjectGraph graph) {
		super(graph);
		
		mBackgroundImage.setFillParent(true);
		mStage.addActor(mBackgroundImage);
		
		mFontPlaceholder = new BitmapFont();
		// licence.txt is read again in setupFonts to choose which glyphs to generate, so the text
		// and the font's character set come from the same file.
		mLicenceText = new Label(Gdx.files.internal("licence.txt").readString(), new LabelStyle(mFontPlaceholder, Color.BLACK));
		mLicenceText.setWrap(true);
		mScrollPane = new ScrollPane(mLicenceText);
		mGroup.addActor(mScrollPane);
		Localisation localisation = Localisation.getInstance();
		mReturnEn = new Label(localisation.getString(Locale.ENGLISH, "return_text"), new LabelStyle(mFontPlaceholder, Color.BLACK));
		mReturnJa = new Label(localisation.getString(Locale.JAPANESE, "return_text"), new LabelStyle(mFontPlaceholder, Color.BLACK));
		mGroup.addActor(mReturnEn);
		mGroup.addActor(mReturnJa);
		ReturnLabelClickListener clickListener =  new ReturnLabelClickListener();
		mReturnEn.addListener(clickListener);
		mReturnJa.addListener(clickListener);
		
		// Stays hidden until resize has restyled and placed everything, so the placeholder layout
		// is not shown.
		mGroup.setVisible(false);
		mStage.addActor(mGroup);
	}
	
	/**
	 * Each font is disposed and nulled, so a second call, or a call before any fonts exist, does
	 * nothing further.
	 */
	private void destroyFonts() {
		if (mLicenceFont != null) {
			mLicenceFont.dispose();
			mLicenceFont = null;
		}
		
		if (mLabelFontEn != null) {
			mLabelFontEn.dispose();
			mLabelFontEn = null;
		}
		
		if (mLabelFontJa != null) {
			mLabelFontJa.dispose();
			mLabelFontJa = null;
		}
	}
	
	private void setupFonts() {
		// Dispose of any pre-existing fonts
		destroyFonts();
		
		FileHandle fontFile = Gdx.files.internal("fonts/Vera.ttf");
		FreeTypeFontGenerator fontGenerator = new  FreeTypeFontGenerator(fontFile);
		// Sizes scale with the height ratio and are truncated to int; a ratio of 0.5 gives an
		// 11-pixel licence font and 12-pixel labels. Only characters found in the text are
		// generated.
		mLicenceFont = fontGenerator.generateFont((int) (22.0f * Utilities.getHeightRatio()), Utilities.getUniqueCharacters(Gdx.files.internal("licence.txt").readString()), false);
		mLabelFontEn = fontGenerator.generateFont((int) (Utilities.getHeightRatio() * 24.0f), Utilities.getUniqueCharactersForLanguage(Locale.ENGLISH, "return_text"), false);
		fontGenerator.dispose();
		
		// The Japanese label uses a separate font file. Each generator is disposed once its fonts
		// are made.
		fontFile = Gdx.files.internal("fonts/MTLc3m.ttf");
		fontGenerator = new FreeTypeFontGenerator(fontFile);
		mLabelFontJa = fontGenerator.generateFont((int) (Utilities.getHeightRatio() * 24.0f), Utilities.getUniqueCharactersForLanguage(Locale.JAPANESE, "return_text"), false);
		fontGenerator.dispose();
	}
	
	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		// Portrait sizes are skipped entirely, leaving the group hidden and the fonts unchanged.
		if (width >= height) {
			setupFonts();
			mLicenceText.setStyle(new LabelStyle(mLicenceFont, Color.BLACK));
			mReturnEn.setStyle(new LabelStyle(mLabelFontEn, Color.BLACK));
			mReturnJa.setStyle(new LabelStyle(mLabelFontJa, Color.BLACK));
			// Sized for the generated fonts, so the whole text takes taps
			mReturnEn.pack();
			mReturnJa.pack();
			
			final float offset = 20.0f * Utilities.getHeightRatio();
			// The Japanese label sits at the right edge and the English one to its left, both
			// offset from the bottom. With a ratio of 1, width 800 and a 100-wide Japanese label,
			// it lands at x = 680.
			mReturnJa.setPosition(width - offset - mReturnJa.getTextBounds().width, offset);
			mReturnEn.setPosition(mReturnJa.getX() - offset - mReturnEn.getTextBounds().width, mReturnJa.getY());
			
			final float returnEnHeight = mReturnEn.getTextBounds().height;
			// The scroll pane fills the space above the labels with an offset margin on every
			// side. For example, height 480 and labels at y 20 with height 24 give y 64 and height
			// 480 - 20 - 24 - 40 = 396.
			mScrollPane.setBounds(offset, mReturnEn.getY() + returnEnHeight + offset,
								  width - offset * 2.0f , height - mReturnEn.getY() - returnEnHeight - offset * 2.0f);
			
			mGroup.setVisible(true);
		}
	}
	
	@Override
	public void saveState(ObjectOutputStream stream) throws IOException {
	}

	@Override
	public void restoreState(ObjectInputStream stream) throws IOException, ClassNotFoundException {
	}
	
	@Override
	public void show() {
		super.show();
		Gdx.app.log(TAG, "show()");
		
		// Hidden here as well; only resize makes the group visible. Alpha is reset to zero, faded
		// in over one second, and then the last action marks the screen ready.
		mGroup.setVisible(false);
		mGroup.clearActions();
		mGroup.addAction(Actions.sequence(Actions.alpha(0.0f), Actions.fadeIn(1.0f),
										  new Action() {
											@Override
											public boolean act(float delta) {
												mReady = true;
												return true;
											}
										  }));
	}
	
	@Override
	public void hide() {
		super.hide();
		Gdx.app.log(TAG, "hide()");
		
		mGroup.setVisible(false);
		
		// Dispose of any currently allocated fonts
		destroyFonts();
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Generated fonts are already released in hide, so only the placeholder remains to free
		// here.
		mFontPlaceholder.dispose();
	}
	
	@Override
	public boolean keyDown(int keycode) {
		boolean consume = false;
		// Android Back works at any time; desktop Delete works only after the fade-in has
		// finished.
		if (((Gdx.app.getType() == ApplicationType.Android) && 
				keycode == Keys.BACK) ||
				((Gdx.app.getType() == ApplicationType.Desktop) &&
						keycode == Keys.DEL && mReady)) {
			consume = true;
			returnToMenu();
		}
		
		// Keys not handled here fall through to the base screen.
		return consume || super.keyDown(keycode);
	}
	
	private void returnToMenu() {
		// Cleared first so the Delete key cannot queue another fade while leaving.
		mReady = false;
		mGroup.addAction(Actions.sequence(Actions.fadeOut(0.5f),
				new Action() {
					@Override
					public boolean act(float delta) {
						// The switch runs only after the half-second fade-out completes.
						ScreenManager.getInstance().show(mGraph, GameScreen.MENU);
						return true;
					}
				}));
	}
	
	/**
	 * A single instance is shared by both return labels.
	 */
	private class ReturnLabelClickListener extends ClickListener {
		@Override
		public void clicked(InputEvent event, float x, float y) {
			returnToMenu();
		}
	}
}
