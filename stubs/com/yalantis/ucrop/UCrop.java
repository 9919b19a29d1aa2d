/*
 * Stand-in for uCrop (com.yalantis.ucrop), which Maven Central serves only for the pre-AndroidX
 * support library: just the members that MFragment calls. UCropActivity does the cropping.
 */
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;

public class UCrop {
    /**
     * uCrop's own REQUEST_CROP is 69, while this stub uses a different value.
     */
    public static final int REQUEST_CROP = 4884;

    static final String EXTRA_SOURCE = "com.yalantis.ucrop.source";
    static final String EXTRA_OUTPUT = "com.yalantis.ucrop.output";
    static final String EXTRA_QUALITY = "com.yalantis.ucrop.quality";
    static final String EXTRA_RATIO_X = "com.yalantis.ucrop.ratio_x";
    static final String EXTRA_RATIO_Y = "com.yalantis.ucrop.ratio_y";
    static final String EXTRA_MAX_WIDTH = "com.yalantis.ucrop.max_width";
    static final String EXTRA_MAX_HEIGHT = "com.yalantis.ucrop.max_height";
    public static final String EXTRA_TOOLBAR_COLOR = "com.yalantis.ucrop.toolbar_color";
    public static final String EXTRA_ACTIVE_WIDGET_COLOR = "com.yalantis.ucrop.active_widget_color";
    public static final String EXTRA_STATUS_BAR_COLOR = "com.yalantis.ucrop.status_bar_color";

    private final Intent intent = new Intent();

    private UCrop(Uri source, Uri destination) {
        intent.putExtra(EXTRA_SOURCE, source).putExtra(EXTRA_OUTPUT, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        intent.putExtras(options.extras);
        return this;
    }

    /** Opens UCropActivity for a result that comes back to the fragment. */
    public void start(Context context, Fragment fragment, int requestCode) {
        fragment.startActivityForResult(intent.setClass(context, UCropActivity.class), requestCode);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT);
    }

    public static class Options {
        final Bundle extras = new Bundle();

        public void setCompressionQuality(int quality) {
            extras.putInt(EXTRA_QUALITY, quality);
        }

        public void withAspectRatio(float x, float y) {
            extras.putFloat(EXTRA_RATIO_X, x);
            extras.putFloat(EXTRA_RATIO_Y, y);
        }

        public void withMaxResultSize(int width, int height) {
            extras.putInt(EXTRA_MAX_WIDTH, width);
            extras.putInt(EXTRA_MAX_HEIGHT, height);
        }

        public void setToolbarColor(int color) {
            extras.putInt(EXTRA_TOOLBAR_COLOR, color);
        }

        public void setActiveWidgetColor(int color) {
            extras.putInt(EXTRA_ACTIVE_WIDGET_COLOR, color);
        }

        public void setStatusBarColor(int color) {
            extras.putInt(EXTRA_STATUS_BAR_COLOR, color);
        }
    }
}
