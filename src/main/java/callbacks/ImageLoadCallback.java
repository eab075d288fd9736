package callbacks;

import com.squareup.picasso.Callback;

/**
 * Told whether a row image loaded.
 */
public abstract class ImageLoadCallback implements Callback {
}
