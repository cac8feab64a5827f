// Replacement for the image loader the app was built with: hands on to Glide, which loads an image (from a URL,
// a file, ...) into an ImageView.
package com.image.loader;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

public class ImageLoader {
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
