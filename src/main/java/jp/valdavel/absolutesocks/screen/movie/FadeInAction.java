/*
 * Fades an actor and a movie renderer in together: a linear two-second alpha action toward 1,
 * where each update also passes the elapsed fraction (0 to 1) to the renderer as its alpha.
 */
package jp.valdavel.absolutesocks.screen.movie;

import com.badlogic.gdx.scenes.scene2d.actions.AlphaAction;

import jp.valdavel.absolutesocks.renderer.AbstractMovieRenderer;

public class FadeInAction extends AlphaAction {

    private final AbstractMovieRenderer mRenderer;

    public FadeInAction(final AbstractMovieRenderer renderer) {
        super();
        mRenderer = renderer;
        setAlpha(1.0f);
        setDuration(2.0f);
        setInterpolation(null);
    }

    @Override
    protected void update(final float percent) {
        super.update(percent);
        mRenderer.setAlpha(percent);
    }

}
