/*
 * Stand-in for uCrop's crop screen (see UCrop.java): with no screen to drive, it crops the largest
 * centred area of the requested ratio, scales it to fit the max result size, writes it as JPEG to
 * the destination and finishes with RESULT_OK, or RESULT_CANCELED when it can't.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    private static final int DEFAULT_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT);
        try (InputStream in = getContentResolver().openInputStream(intent.getParcelableExtra(UCrop.EXTRA_SOURCE))) {
            Bitmap image = BitmapFactory.decodeStream(in);
            if (image != null) {
                try (OutputStream out = getContentResolver().openOutputStream(output)) {
                    crop(image, intent).compress(Bitmap.CompressFormat.JPEG,
                            intent.getIntExtra(UCrop.EXTRA_QUALITY, DEFAULT_QUALITY), out);
                }
                setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT, output));
            }
        } catch (Exception e) {
            // An unreadable source or unwritable destination leaves the result at RESULT_CANCELED.
        }
        // uCrop reports failure with UCrop.RESULT_ERROR and an error extra, whereas here a failure
        // leaves RESULT_CANCELED with no data.
        finish();
    }

    private static Bitmap crop(Bitmap image, Intent intent) {
        int width = image.getWidth();
        int height = image.getHeight();
        float ratioX = intent.getFloatExtra(UCrop.EXTRA_RATIO_X, 0);
        float ratioY = intent.getFloatExtra(UCrop.EXTRA_RATIO_Y, 0);
        if (ratioX > 0 && ratioY > 0) {
            if (width * ratioY > height * ratioX) width = Math.round(height * ratioX / ratioY);
            else height = Math.round(width * ratioY / ratioX);
        }
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
                (image.getHeight() - height) / 2, width, height);
        int maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_WIDTH, 0);
        int maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_HEIGHT, 0);
        if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                    Math.max(1, Math.round(height * scale)), true);
        }
        return cropped;
    }
}
