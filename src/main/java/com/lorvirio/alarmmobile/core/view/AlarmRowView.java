/*
 * Builds a reusable list row from an inflated row layout: text, optional arrow, top and bottom
 * dividers, and a tinted glyph. Every constructor runs init, which inflates the layout into this
 * view. It then maps each styled XML attribute onto the public setters, so XML and code configure
 * the row the same way. The binding must exist before any setter runs, which is why inflation
 * comes first in init.
 */
package com.lorvirio.alarmmobile.core.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.lorvirio.alarmmobile.core.R;
import com.lorvirio.alarmmobile.core.databinding.AlarmTextRowBinding;
import com.lorvirio.alarmmobile.core.util.BaseBrandingUtils;

public class AlarmRowView extends LinearLayout {

    private AlarmTextRowBinding binding;

    public AlarmRowView(Context context) {
        super(context);
        init(context, null);
    }

    public AlarmRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AlarmRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing true attaches the inflated children directly to this LinearLayout.
        binding = AlarmTextRowBinding.inflate(inflater, this, true);
        if (attrs != null) {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.AlarmRowView);
            // getIndexCount covers only attributes actually set in XML. An attribute left out
            // keeps the layout's own default, and the defaults given to getBoolean apply only if a
            // value cannot be read.
            int count = attributes.getIndexCount();
            for (int i = 0; i < count; i++) { //Iterate through the attributes and apply them to the view
                int attr = attributes.getIndex(i);
                if (attr == R.styleable.AlarmRowView_rowText) {
                    this.setText(attributes.getString(attr));
                } else if (attr == R.styleable.AlarmRowView_showArrow) {
                    this.showArrow(attributes.getBoolean(attr, true));
                } else if (attr == R.styleable.AlarmRowView_showTopDivider) {
                    this.showTopDivider(attributes.getBoolean(attr, false));
                } else if (attr == R.styleable.AlarmRowView_showBottomDivider) {
                    this.showBottomDivider(attributes.getBoolean(attr, true));
                } else if (attr == R.styleable.AlarmRowView_rowGlyph) {
                    this.setGlyph(attributes.getDrawable(attr));
                } else if (attr == R.styleable.AlarmRowView_rowGlyphTint) {
                    // Falls back to the black_40 colour when the attribute cannot be read as a
                    // colour.
                    this.setGlyphTint(attributes.getColor(attr, ContextCompat.getColor(getContext(), R.color.black_40)));
                }
            }
            // The TypedArray is a shared, pooled object and must be recycled once every value has
            // been read.
            attributes.recycle();
        }
    }

    public void setText(String text) {
        binding.rowText.setText(text);
    }
    public void showArrow(boolean show) {
        binding.rowArrow.setVisibility(show ? VISIBLE : GONE);
    }
    public void showTopDivider(boolean show) {
        binding.rowDividerTop.setVisibility(show ? VISIBLE : GONE);
    }
    public void showBottomDivider(boolean show) {
        binding.rowDividerBottom.setVisibility(show ? VISIBLE : GONE);
    }
    /**
     * Setting any glyph, even null, makes the glyph view visible.
     */
    public void setGlyph(Drawable icon) {
        ImageView rowGlyph = binding.rowGlyph;
        rowGlyph.setVisibility(VISIBLE);
        rowGlyph.setImageDrawable(icon);
    }

    public void setGlyphTint(final int color) {
        BaseBrandingUtils.setImageViewTint(binding.rowGlyph, color);
    }
}
