/*
 * Plays movie frames through OpenGL ES 2.0 by decoding each frame natively into a Y plane texture
 * and a combined U/V texture, then mixing them with a background in a custom shader. The
 * constructor compiles the shader and builds a fixed full-screen quad; setMovie disposes the old
 * movie through the base class and calls restart, which rebuilds both textures at the movie's
 * exact size. loadFrame fills those textures by handle, and render binds the background, Y and U/V
 * textures to units 0, 1 and 2 and draws the quad without the sprite batch. After releaseTextures
 * or dispose, loadFrame returns false and render does nothing until restart runs again.
 */
package jp.valdavel.absolutesocks.renderer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Vector2;

import java.io.IOException;

import jp.valdavel.absolutesocks.movie.Movie;

/**
 * @brief Movie renderer using OpenGL ES 2.0.
 */
public class GLES20MovieRenderer extends AbstractMovieRenderer
{
    private static final String TAG = GLES20MovieRenderer.class.getSimpleName();

    private final ShaderProgram mVideoShader;
    private final Mesh mMesh;
    private Texture mTextureY, mTextureUV;

    public GLES20MovieRenderer()
    {
        Gdx.app.log(TAG, "Using OpenGL ES 2.0 renderer");

        // Compile the shaders
        mVideoShader = new ShaderProgram(Gdx.files.internal("shaders/movie.vsh"), Gdx.files.internal("shaders/movie.fsh"));
        if (!mVideoShader.isCompiled()) {
            Gdx.app.error(TAG, String.format("Fatal GLSL Error:%n%s", mVideoShader.getLog()));
            // A failed compile stops construction, since the renderer cannot draw anything without
            // this shader.
            throw new RuntimeException("FATAL GLSL ERROR!");
        }

        // Create the quad
        mMesh = new Mesh(true, 4, 0,
            new VertexAttribute(Usage.Position, 3, "a_position"),
            new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord")
        );
        // Each vertex holds x, y, z and then u, v; the order top-left, bottom-left, top-right,
        // bottom-right forms a quad as a triangle strip, and the top-left clip corner (-1, 1)
        // takes texture coordinate (0, 0).
        mMesh.setVertices(new float[] {
             -1.0f,  1.0f, 0.0f, 0.0f, 0.0f,
             -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
              1.0f,  1.0f, 0.0f, 1.0f, 0.0f,
              1.0f, -1.0f, 0.0f, 1.0f, 1.0f
        });
    }

    /** {@inheritDoc} */
    @Override
    public void setMovie(final Movie movie)
    {
        super.setMovie(movie);
        if (mMovie != null) {
            // Runs only when a movie is set, because restart reads the movie header.
            restart();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean loadFrame(int frame) throws IOException
    {
        // Both textures must exist, since the native call writes into both handles.
        if (mMovie != null && mTextureY != null && mTextureUV != null) {
            mMovie.loadFrameGL20(frame, mTextureY.getTextureObjectHandle(), mTextureUV.getTextureObjectHandle());
            return true;
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void render(final SpriteBatch batch, final TextureRegion backgroundTexture, final int width, final int height)
    {
        if (mTextureY != null && mTextureUV != null) {
            // Bind the movie shader
            mVideoShader.begin();

            // Bind the background texture with its coordinates
            mVideoShader.setUniformf("backgroundUV", new Vector2(backgroundTexture.getU(), backgroundTexture.getV()));
            // The region's size in texture space, e.g. a region from u 0.25 to 0.75 and v 0 to 0.5
            // gives (0.5, 0.5).
            mVideoShader.setUniformf("backgroundRatio", new Vector2(backgroundTexture.getU2() - backgroundTexture.getU(), backgroundTexture.getV2() - backgroundTexture.getV()));
            mVideoShader.setUniformf("alpha", mAlpha);

            // Each texture unit bound here must match the integer given to its sampler uniform
            // just after it.
            backgroundTexture.getTexture().bind(0);
            mVideoShader.setUniformi("backgroundTexture", 0);

            // Bind the Y texture
            mTextureY.bind(1);
            mVideoShader.setUniformi("yTexture", 1);

            // Bind the U/V texture
            mTextureUV.bind(2);
            mVideoShader.setUniformi("uvTexture", 2);

            // Render the quad
            mMesh.render(mVideoShader, GL20.GL_TRIANGLE_STRIP);
            mVideoShader.end();
        }
    }

    private void disposeTextures()
    {
        Gdx.app.log(TAG, "disposeTextures()");

        // Dispose texture Y
        if (mTextureY != null) {
            Gdx.app.log(TAG, "Disposing mTextureY");
            mTextureY.dispose();
            mTextureY = null;
        }

        // Dispose texture UV
        if (mTextureUV != null) {
            Gdx.app.log(TAG, "Disposing mTextureUV");
            mTextureUV.dispose();
            mTextureUV = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void restart()
    {
        Gdx.app.log(TAG, "restart()");
        // Old textures are freed before new ones are made, so repeated restarts do not leak GL
        // textures; mMovie must be non-null here.
        disposeTextures();

        // Reassign new textures
        final int movieWidth = mMovie.getHeader().getWidth();
        final int movieHeight = mMovie.getHeader().getHeight();

        Gdx.app.log(TAG, "Reassigning textures");
        // Alpha format gives one byte per texel for the luma plane.
        mTextureY = new Texture(movieWidth, movieHeight, Pixmap.Format.Alpha);
        mTextureY.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        mTextureY.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Width is half the movie width rounded up, height is twice the half height rounded up; a
        // 321x241 movie gives 161x242.
        mTextureUV = new Texture((movieWidth + 1) >> 1, ((movieHeight + 1) >> 1) << 1, Pixmap.Format.Alpha);
        mTextureUV.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        mTextureUV.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

        Gdx.app.log(TAG, "New texture Y handle " + mTextureY.getTextureObjectHandle());
        Gdx.app.log(TAG, "New texture UV handle " + mTextureUV.getTextureObjectHandle());
    }
    
    /** {@inheritDoc} */
    @Override
    public void dispose()
    {
        // Disposes the movie, then textures, mesh and shader, so the renderer cannot be used
        // afterwards.
        setMovie(null);
        disposeTextures();
        mMesh.dispose();
        mVideoShader.dispose();
    }

    /** {@inheritDoc} */
    @Override
    public void releaseTextures()
    {
        Gdx.app.log(TAG, "releaseTextures()");
        // Unlike dispose, this keeps the movie, shader and mesh, so restart can rebuild the
        // textures later.
        disposeTextures();
    }
}
