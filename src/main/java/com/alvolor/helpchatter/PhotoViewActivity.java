package com.alvolor.helpchatter;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.ImageView;

import app.util.ImageUtilities;

/**
 * Shows one chat photo full size. pendingPhoto is set by the chat just before it starts this
 * screen; a photo still held as a link is fetched first.
 */
public class PhotoViewActivity extends Activity {
    public static Message2 pendingPhoto;

    private ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        photoView = findViewById(R.id.image_view_photo);

        // Read once, so the callback below shows this same message even if pendingPhoto is
        // replaced while the image is fetched.
        final Message2 photo = pendingPhoto;
        // With no photo set there is nothing to show, so the screen closes at once.
        if (photo == null) {
            finish();
        } else if (URLUtil.isValidUrl(photo.getImageUrl())) {
            // showPhoto decodes getImageUrl() as base64, so a link is resolved first. The view is
            // only touched through runOnUiThread.
            photo.resolveImage(() -> runOnUiThread(() -> showPhoto(photo)));
        } else {
            showPhoto(photo);
        }
    }

    private void showPhoto(Message2 photo) {
        photoView.setImageBitmap(ImageUtilities.getInstance().base64ToBitmap(photo.getImageUrl()));
    }
}
