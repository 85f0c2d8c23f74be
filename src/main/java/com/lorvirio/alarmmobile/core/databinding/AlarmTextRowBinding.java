/*
 * Binds the views of the alarm_text_row layout, a LinearLayout holding an arrow, top and bottom
 * dividers, a glyph and a text, so callers get typed references without repeated lookups. Both
 * inflate overloads end in bind, which finds each child by its resource ID and either builds the
 * binding or throws, naming the first absent view.
 */
package com.lorvirio.alarmmobile.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvirio.alarmmobile.core.R;
import com.lorvirio.alarmmobile.core.view.RtlImageView;

public final class AlarmTextRowBinding implements ViewBinding {
  /**
   * The inflated layout root, returned by getRoot for adding to the screen.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RtlImageView rowArrow;

  @NonNull
  public final View rowDividerBottom;

  @NonNull
  public final View rowDividerTop;

  @NonNull
  public final ImageView rowGlyph;

  @NonNull
  public final TextView rowText;

  private AlarmTextRowBinding(@NonNull LinearLayout rootView, @NonNull RtlImageView rowArrow,
      @NonNull View rowDividerBottom, @NonNull View rowDividerTop, @NonNull ImageView rowGlyph,
      @NonNull TextView rowText) {
    this.rootView = rootView;
    this.rowArrow = rowArrow;
    this.rowDividerBottom = rowDividerBottom;
    this.rowDividerTop = rowDividerTop;
    this.rowGlyph = rowGlyph;
    this.rowText = rowText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout parameters from XML are not applied until it is
   * added to a container.
   */
  @NonNull
  public static AlarmTextRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AlarmTextRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here because attaching would make inflate return the parent instead
    // of the row root, which bind needs; attaching is done by hand below, so parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.alarm_text_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AlarmTextRowBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.row_arrow;
      RtlImageView rowArrow = ViewBindings.findChildViewById(rootView, id);
      if (rowArrow == null) {
        break missingId;
      }

      id = R.id.row_divider_bottom;
      View rowDividerBottom = ViewBindings.findChildViewById(rootView, id);
      if (rowDividerBottom == null) {
        break missingId;
      }

      id = R.id.row_divider_top;
      View rowDividerTop = ViewBindings.findChildViewById(rootView, id);
      if (rowDividerTop == null) {
        break missingId;
      }

      id = R.id.row_glyph;
      ImageView rowGlyph = ViewBindings.findChildViewById(rootView, id);
      if (rowGlyph == null) {
        break missingId;
      }

      id = R.id.row_text;
      TextView rowText = ViewBindings.findChildViewById(rootView, id);
      if (rowText == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout, otherwise a ClassCastException is
      // thrown.
      return new AlarmTextRowBinding((LinearLayout) rootView, rowArrow, rowDividerBottom,
          rowDividerTop, rowGlyph, rowText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
