package jp.valdavel.absolutesocks.platform;

import com.badlogic.gdx.graphics.Pixmap;

/**
 * @brief Picture sharer.
 */
public interface PictureSharer
{
    /**
     * @brief Share a picture.
     */
    public void share(final Pixmap data);
}
