package jp.valdavel.absolutesocks.renderer;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

import java.io.IOException;

import jp.valdavel.absolutesocks.movie.Movie;

/**
 * @brief Abstract movie renderer.
 */
public abstract class AbstractMovieRenderer implements Disposable
{
    protected Movie mMovie;
    protected float mAlpha;

    public AbstractMovieRenderer()
    {
        // Starts at 0. Subclasses use it as the opacity of the movie layer.
        mAlpha = 0.0f;
    }

    /**
     * @brief Movie to be rendered.
     * @param movie Movie to render; the previous movie is disposed.
     */
    public void setMovie(final Movie movie)
    {
        // The renderer owns its movie: the old one is disposed here, even when the same object is
        // passed again. Passing null disposes the current movie and leaves none.
        if (mMovie != null) {
            mMovie.dispose();
        }
        mMovie = movie;
    }

    /**
     * @brief Set renderer opacity.
     * @param alpha Opacity.
     */
    public void setAlpha(final float alpha)
    {
        mAlpha = alpha;
    }

    /**
     * @brief Load a frame.
     * @param frame Frame number.
     * @return True on success.
     */
    public abstract boolean loadFrame(int frame) throws IOException;

    /**
     * @brief Restart the movie.
     */
    public abstract void restart();

    /**
     * @brief Render current frame.
     * @param batch Sprite batch.
     * @param backgroundTexture Background texture to be blended with.
     * @param width Render width.
     * @param height Render height.
     */
    public abstract void render(SpriteBatch batch, TextureRegion backgroundTexture, int width, int height);

    /**
     * @brief Release the textures held by the renderer.
     */
    public abstract void releaseTextures();
}
