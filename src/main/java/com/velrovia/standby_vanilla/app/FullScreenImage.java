/*
 * Loads the image URL from the intent into an ImageView that fills the activity. Only after
 * Picasso reports success does it attach a PhotoViewAttacher, which makes the loaded image
 * zoomable; on a load error the plain view stays as it is.
 */
package com.velrovia.standby_vanilla.app;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Shows the image at EXTRA_FULLSCREEN_IMAGE_URL full screen; it can be zoomed once loaded.
 */
public class FullScreenImage extends AppCompatActivity {

    public static final String EXTRA_FULLSCREEN_IMAGE_URL = "fullscreen_image_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ImageView image = new ImageView(this);
        setContentView(image);

        Picasso.with(this).load(getIntent().getStringExtra(EXTRA_FULLSCREEN_IMAGE_URL)).into(image, new Callback() {
            @Override
            public void onSuccess() {
                // Created in onSuccess, so the attacher wraps the view once its drawable is set.
                new PhotoViewAttacher(image);
            }

            @Override
            public void onError() {
            }
        });
    }
}
