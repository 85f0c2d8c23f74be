/*
 * Wraps the activity_barcode_scan layout, a LinearLayout root with a parsing progress bar and
 * parsing text. The R used here is the barcode module's class, so the layout and both IDs resolve
 * through that module's resources. Inflating goes through bind, which finds the progress bar and
 * then the text. If either is absent, bind throws a NullPointerException naming the first missing
 * ID.
 */
package com.lorvirio.alarmmobile.barcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvirio.alarmmobile.barcode.R;

/**
 * A view binding object for the activity_barcode_scan.xml file.
 */
public final class ActivityBarcodeScanBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ProgressBar parsingProgressBar;

    @NonNull
    public final TextView parsingText;

    /**
     * Private, so bind is the only path to an instance and both views are always present in it.
     */
    private ActivityBarcodeScanBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final ProgressBar parsingProgressBar,
            @NonNull final TextView parsingText) {
        this.rootView = rootView;
        this.parsingProgressBar = parsingProgressBar;
        this.parsingText = parsingText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBarcodeScanBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityBarcodeScanBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Passing false for attachToRoot keeps root as this layout's own root for bind; when
        // attachToParent is true, addView attaches it and the parent must be non-null.
        final View root = inflater.inflate(R.layout.activity_barcode_scan, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityBarcodeScanBinding bind(@NonNull final View rootView) {
        // A missing view breaks out of the block so its ID can be reported.
        int id;
        missingId:
        {
            // If parsingProgressBar is missing, parsingText is never looked up and the message
            // reports parsingProgressBar.
            id = R.id.parsingProgressBar;
            final ProgressBar parsingProgressBar =
                    ViewBindings.findChildViewById(rootView, id);
            if (parsingProgressBar == null) {
                break missingId;
            }

            id = R.id.parsingText;
            final TextView parsingText = ViewBindings.findChildViewById(rootView, id);
            if (parsingText == null) {
                break missingId;
            }

            // Casting throws ClassCastException for a root that is not a LinearLayout.
            return new ActivityBarcodeScanBinding(
                    (LinearLayout) rootView,
                    parsingProgressBar,
                    parsingText);
        }
        // The root's resources turn the failed ID into a package:type/entry name for the message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
