// Replacement of the maker's image loader (lib.common.utils.image.ImageLoader; also serves
// moreapp.common.util.image.ImageLoader): loads an image URL into an ImageView through Glide.
package lib.common.utils.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public final class ImageLoader {
    private ImageLoader() { }

    public static void loadImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).into(imageView);
    }
}
