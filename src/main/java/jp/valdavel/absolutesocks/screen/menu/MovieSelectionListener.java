/*
 * Click listener that passes the controls' current movie to movieSelected. The sock ID is read
 * from the controls when the click happens, not when the listener is built, so it follows later
 * next/previous changes.
 */
package jp.valdavel.absolutesocks.screen.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import jp.valdavel.absolutesocks.movie.MovieMetaData;

/**
 * Listener that tells {@link jp.valdavel.absolutesocks.screen.menu.ScreenControls.MenuControlsListener} that the
 * current movie has been selected
 */
public class MovieSelectionListener extends ClickListener {

  private final ScreenControls.MenuControlsListener mListener;
  private final ScreenControls mControls;

  public MovieSelectionListener(ScreenControls.MenuControlsListener listener, ScreenControls controls) {
    super();
    mListener = listener;
    mControls = controls;
  }

  @Override
  public void clicked(InputEvent event, float x, float y) {
    mListener.movieSelected(MovieMetaData.getMovie(mControls.getCurrentSockId()));
  }
}
