/*
 * Plays movie frames through OpenGL ES 1.1 by having the native movie write each frame into one
 * RGB888 texture, then drawing that texture with the sprite batch over a background. setMovie (via
 * the base class) disposes any previous movie, sizes the texture to powers of two and calls
 * restart, which builds the texture and a region cropped to the real frame size. After
 * releaseTextures, loadFrame returns false and render draws nothing until restart builds the
 * texture again.
 */
package jp.valdavel.absolutesocks.renderer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

import java.io.IOException;

import jp.valdavel.absolutesocks.movie.Movie;

/**
 * @brief Movie renderer using OpenGL ES 1.1.
 */
public class GLES11MovieRenderer extends AbstractMovieRenderer
{
    private static final String TAG = GLES11MovieRenderer.class.getSimpleName();

    private TextureRegion mRegion;
    private Texture mTexture;
    private int mFrameWidth, mFrameHeight;

    public GLES11MovieRenderer()
    {
        Gdx.app.log(TAG, "Using OpenGL ES 1.1 renderer");
    }

    /** {@inheritDoc} */
    @Override
    public void setMovie(final Movie movie)
    {
        super.setMovie(movie);

        if (mMovie != null) {
            // Texture sides are rounded up to powers of two, e.g. a 320x240 movie gets a 512x256
            // texture.
            mFrameWidth = MathUtils.nextPowerOfTwo(mMovie.getHeader().getWidth());
            mFrameHeight = MathUtils.nextPowerOfTwo(mMovie.getHeader().getHeight());
            // Runs only when a movie is set, because restart reads the movie header.
            restart();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean loadFrame(int frame) throws IOException
    {
        if (mTexture != null && mMovie != null) {
            // Frame decoding is left to the native side, which writes into the handle of the
            // current texture.
            mMovie.loadFrameGL11(frame, mTexture.getTextureObjectHandle());
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void render(final SpriteBatch batch, final TextureRegion backgroundTexture, final int width, final int height)
    {
        if (mTexture != null) {
            batch.begin();
            batch.setColor(Color.WHITE);
            batch.draw(backgroundTexture, 0.0f, 0.0f, width, height);
            // The background is drawn opaque first, then the frame is blended over it at mAlpha.
            batch.setColor(1.0f, 1.0f, 1.0f, mAlpha);
            batch.draw(mRegion, 0.0f, 0.0f, width, height);
            batch.end();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void restart()
    {
        disposeTexture();

        mTexture = new Texture(mFrameWidth, mFrameHeight, Pixmap.Format.RGB888);
        mTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        mTexture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // The region covers only the movie's own width and height from the texture origin, so the
        // power-of-two padding (192x16 extra in the 320x240 case) is never drawn.
        mRegion = new TextureRegion(mTexture, mMovie.getHeader().getWidth(), mMovie.getHeader().getHeight());
    }

    private void disposeTexture()
    {
        if (mTexture != null) {
            mTexture.dispose();
            mTexture = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        // Passing null disposes the current movie and skips restart, so no new texture is built.
        setMovie(null);
        disposeTexture();
    }

    /** {@inheritDoc} */
    @Override
    public void releaseTextures()
    {
        Gdx.app.log(TAG, "releaseTextures()");
        disposeTexture();
    }
}
