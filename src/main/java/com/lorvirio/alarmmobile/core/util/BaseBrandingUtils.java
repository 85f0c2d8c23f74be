/*
 * Static helpers that paint a brand color onto image drawables, view backgrounds, the status bar
 * and an action bar, and judge whether a color is dark. The tint helpers use SRC_IN, so the color
 * replaces the drawable's pixels while keeping its alpha.
 */
package com.lorvirio.alarmmobile.core.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.ColorUtils;

public class BaseBrandingUtils {

    public static void setImageViewTint(ImageView imageview, int color) {
        Drawable drawable = imageview.getDrawable();
        if (drawable != null) {
            // mutate gives this drawable its own state, so the filter does not spread to other
            // views sharing the same resource.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public static void setColorFilter(ImageView imageview, int color, PorterDuff.Mode colorFilter) {
        imageview.setColorFilter(color, colorFilter);
    }

    public static void setBackgroundTint(View view, int color) {
        // There is no null check here, so the view must already have a background.
        view.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Deprecated(since = "Android 15 (API level 35)")
    public static void setStatusBarColor(Window window, int color) {
        // On Android 15 and later the call is skipped and the status bar color stays as it was.
        if (!BaseVersionUtils.isVersionAtLeast15()) {
            window.setStatusBarColor(color);
        }
    }

    public static void setToolbarColor(ActionBar toolbar, int color) {
        if(toolbar != null) {
            toolbar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    public static boolean isColorDark(int color) {
        // Luminance runs from 0 to 1, so anything below the 0.5 midpoint counts as dark.
        return ColorUtils.calculateLuminance(color) < 0.5;
    }

    /**
     * Darkens the color, keeping it fully opaque.
     * */
    public static int darkenHexColor(int hexColor){
        // Keep the top bit of each component and add the remaining bits shifted right by one
        return hexColor & 0x808080 | (0x7E7E7E & hexColor) >> 1 | 0xFF000000;
    }
}
