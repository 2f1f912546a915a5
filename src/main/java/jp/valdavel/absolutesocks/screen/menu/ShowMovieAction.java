/*
 * One-shot scene2d action that asks ScreenManager to show the loading screen, passing the chosen
 * movie and the target game screen. act returns true, so the action finishes the first time it
 * runs.
 */
package jp.valdavel.absolutesocks.screen.menu;

import com.badlogic.gdx.scenes.scene2d.Action;

import dagger.ObjectGraph;

import jp.valdavel.absolutesocks.movie.MovieMetaData;
import jp.valdavel.absolutesocks.screen.GameScreen;
import jp.valdavel.absolutesocks.screen.ScreenManager;

/**
 * Removes current scene from stage and shows chosen game scene
 */
public class ShowMovieAction extends Action {

  private final ObjectGraph mGraph;
  private final MovieMetaData mMovie;
  private final GameScreen mScreen;

  public ShowMovieAction(ObjectGraph graph, MovieMetaData chosenMovie, GameScreen target) {
    super();
    mGraph = graph;
    mMovie = chosenMovie;
    mScreen = target;
  }

  @Override
  public boolean act(float delta) {
    ScreenManager.getInstance().show(mGraph, GameScreen.LOADING, mScreen, mMovie);
    return true;
  }
}
