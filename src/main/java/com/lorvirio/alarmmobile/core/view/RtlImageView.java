/*
 * Rotates the image around its vertical axis by an angle read from an integer resource. This lets
 * resource qualifiers choose a different rotation per configuration, such as layout direction. The
 * rotation is set once, in each constructor.
 */
package com.lorvirio.alarmmobile.core.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lorvirio.alarmmobile.core.R;

public class RtlImageView extends AppCompatImageView {
    public RtlImageView(Context context) {
        super(context);
        init(context);
    }

    public RtlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RtlImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        super.setRotationY(context.getResources().getInteger(R.integer.rtl_angle_rotation_y));
    }
}
