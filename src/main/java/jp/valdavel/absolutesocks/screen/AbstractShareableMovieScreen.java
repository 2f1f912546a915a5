package jp.valdavel.absolutesocks.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import dagger.ObjectGraph;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.valdavel.absolutesocks.platform.PictureSharer;

/**
 * Class that adds picture sharing functionality for the currently loaded movie frame
 */
public abstract class AbstractShareableMovieScreen extends AbstractMovieScreen {
    private static final String TAG = AbstractShareableMovieScreen.class.getSimpleName();
    /**
     * Share button image sprite
     */
    private final Sprite mSprite = mTextureAtlas.createSprite("exclamation_mark");
    /**
     * Share current frame to user button actor
     */
    protected final Image mShareButton = new Image(mSprite);
    /**
     * Region containing the watermark drawn over shared pictures
     */
    private final TextureRegion mWatermarkRegion = mTextureAtlas.findRegion("watermark");
    /**
     * Picture sharer functionality
     */
    protected PictureSharer mSharer;

    /**
     * Field initializers use mTextureAtlas, which is available because they run after the
     * superclass constructor.
     */
    public AbstractShareableMovieScreen(ObjectGraph objectGraph) {
        super(objectGraph);

        // Setup share button
        mShareButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                share();
            }
        });
        mShareButton.setTouchable(Touchable.enabled);

        // Get picture sharer to perform share operation
        mSharer = mGraph.get(PictureSharer.class);
        // Enable share button
        canShare(true);
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);

        // Place share button
        final float shareXPosition = (mStage.getWidth() - mSprite.getWidth()) / 2f;
        final float shareYPosition = mStage.getHeight() - mSprite.getHeight() - 10f;

        // The button is centred horizontally, 10 px below the top edge of the stage, whose y axis
        // points up.
        mShareButton.setPosition(shareXPosition, shareYPosition);

        // Re-add group to the stage
        mStage.addActor(mGroup);
    }

    @Override
    public void show() {
        super.show();
        // Add share button to the current stage
        mGroup.addActor(mShareButton);
    }

    /**
     * Enable or disable share button
     *
     * @param enable If set to TRUE, sharing is enabled, disabled otherwise
     */
    public void canShare(boolean enable) {
        // Only dims the button to 30% alpha. The click listener stays attached, so share() still
        // runs.
        mShareButton.setColor(1f, 1f, 1f, enable ? 1f : 0.3f);
    }

    /**
     * Share a picture of currently displayed movie's frame, scaled to the screen size.
     */
    protected void share() {
        // The bilinear filter is set globally before the scaled drawPixmap below.
        Pixmap.setFilter(Pixmap.Filter.BiLinear);

        int width = mMovie.getHeader().getWidth();
        int height = mMovie.getHeader().getHeight();
        // RGB888 uses 3 bytes per pixel with rows width * 3 bytes long. For example, 640x360 needs
        // 691,200 bytes.
        ByteBuffer imageBuffer = ByteBuffer.allocateDirect(width * height * 3);
        try {
            mMovie.getFrameData(mCurrentFrame, imageBuffer, width * 3);
        } catch (IOException ex) {
            Gdx.app.error(TAG, "Unable to get movie frame", ex);
            return;
        }

        // put() advances the pixel buffer's position, so it is rewound to leave the Pixmap reading
        // from the start.
        Pixmap frame = new Pixmap(width, height, Pixmap.Format.RGB888);
        ((Buffer) frame.getPixels().put(imageBuffer)).rewind();

        // Scale the frame to the screen size
        Pixmap resampled = new Pixmap(Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), Pixmap.Format.RGB888);
        // The frame is stretched to the full screen size, and its aspect ratio is not kept.
        resampled.drawPixmap(frame,
                0, 0, width, height,
                0, 0, resampled.getWidth(), resampled.getHeight()
        );

        // +++ Draw watermark texture in the right-bottom corner +++
        // First, obtain the texture data directly from the region
        TextureData textureData = mWatermarkRegion.getTexture().getTextureData();
        // Texture data must be prepared before consumePixmap can be called.
        if (!textureData.isPrepared()) {
            textureData.prepare();
        }
        // Consume texture data into the Pixmap and draw its part over the frame
        Pixmap watermarkPixmap = textureData.consumePixmap();
        // Pixmap y points down, so this puts the watermark region 20 px in from the right and
        // bottom edges.
        resampled.drawPixmap(
                watermarkPixmap,
                resampled.getWidth() - mWatermarkRegion.getRegionWidth() - 20,
                resampled.getHeight() - mWatermarkRegion.getRegionHeight() - 20,
                mWatermarkRegion.getRegionX(),
                mWatermarkRegion.getRegionY(),
                mWatermarkRegion.getRegionWidth(),
                mWatermarkRegion.getRegionHeight()
        );
        // --- Draw watermark texture in the right-bottom corner ---

        // Share the image
        mSharer.share(resampled);

        // Dispose source objects
        frame.dispose();
        // The resampled pixmap is disposed as soon as share returns, so the sharer has to finish
        // with it before returning.
        resampled.dispose();
        watermarkPixmap.dispose();
    }
}
