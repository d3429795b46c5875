package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Stand-in for PhotoView 2.x's attacher (package com.github.chrisbanes.photoview), which no
 * registry serves. The app only declares a field of this type; it keeps the ImageView it is
 * attached to.
 */
public class PhotoViewAttacher {

    private final ImageView mImageView;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
    }
}
