/*
 * Holds one pack's data, read from a JSON object with the keys "thumbnail", "unlocked", "locked",
 * "movies" (an array of ints) and "id". The thumbnail sprite is made from the shared texture atlas
 * when the pack is built.
 */
package jp.valdavel.absolutesocks.screen.menu;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.JsonValue;

import jp.valdavel.absolutesocks.Utilities;

/**
 * Pack resource
 */
public class Pack {

  // Movies in pack
  private final IntArray mMovies = new IntArray(false, 3);

  // Resource ID of locked pack
  private final String mLockedResourceId;

  // Resource ID of unlocked pack
  private final String mUnlockedResourceId;

  // Thumbnail of the pack
  private final Sprite mThumbnail;

  // Pack ID
  private final String mId;

  public Pack(JsonValue data) {
    mThumbnail = Utilities.getTextureAtlas().createSprite(data.getString("thumbnail"));
    mUnlockedResourceId = data.getString("unlocked");
    mLockedResourceId = data.getString("locked");

    for (JsonValue movie : data.get("movies")) {
      mMovies.add(movie.asInt());
    }

    mId = data.getString("id");
  }

  /**
   * Returns the pack's own list, not a copy, so callers that change it change the pack.
   */
  public IntArray getMovies() {
    return mMovies;
  }

  public String getLockedId() {
    return mLockedResourceId;
  }

  public Sprite getThumbnail() {
    return mThumbnail;
  }

  public String getId() {
    return mId;
  }
}
