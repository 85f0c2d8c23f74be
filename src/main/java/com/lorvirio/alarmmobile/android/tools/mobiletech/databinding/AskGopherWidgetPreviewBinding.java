/*
 * Wraps the ask_gopher_widget_preview layout in an object holding typed references to its image,
 * text, search box and search icon. Both inflate overloads create the view tree and pass its root
 * to bind. bind fetches the four children by ID in a fixed order and builds the binding only when
 * all of them are present. If any is absent, bind throws a NullPointerException naming the first
 * missing ID instead of returning a partly filled binding.
 */
package com.lorvirio.alarmmobile.android.tools.mobiletech.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvirio.alarmmobile.android.tools.mobiletech.R;

/**
 * A view binding object for the ask_gopher_widget_preview.xml file.
 */
public final class AskGopherWidgetPreviewBinding implements ViewBinding {

    /**
     * Holds the layout's root, which getRoot returns typed as LinearLayout rather than plain View.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView gopherImage;

    @NonNull
    public final TextView gopherText;

    @NonNull
    public final FrameLayout searchBox;

    @NonNull
    public final ImageView searchIcon;

    /**
     * Private, so only bind constructs instances, and only after every child lookup has succeeded.
     */
    private AskGopherWidgetPreviewBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final ImageView gopherImage,
            @NonNull final TextView gopherText,
            @NonNull final FrameLayout searchBox,
            @NonNull final ImageView searchIcon) {
        this.rootView = rootView;
        this.gopherImage = gopherImage;
        this.gopherText = gopherText;
        this.searchBox = searchBox;
        this.searchIcon = searchIcon;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AskGopherWidgetPreviewBinding inflate(@NonNull final LayoutInflater inflater) {
        // Same as inflating with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AskGopherWidgetPreviewBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // attachToRoot is always false so that inflate returns this layout's root and not the
        // parent; attaching, when asked for, goes through addView, which needs a non-null parent.
        final View root = inflater.inflate(R.layout.ask_gopher_widget_preview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AskGopherWidgetPreviewBinding bind(@NonNull final View rootView) {
        // A missing view breaks out of the block so its ID can be reported.
        int id;
        missingId:
        {
            // Each lookup assigns id first, so when a check breaks out, id names the missing view;
            // for example, if gopher_text is absent, search_box and search_icon are never looked
            // up and the message names gopher_text.
            id = R.id.gopher_image;
            final ImageView gopherImage = ViewBindings.findChildViewById(rootView, id);
            if (gopherImage == null) {
                break missingId;
            }

            id = R.id.gopher_text;
            final TextView gopherText = ViewBindings.findChildViewById(rootView, id);
            if (gopherText == null) {
                break missingId;
            }

            id = R.id.search_box;
            final FrameLayout searchBox = ViewBindings.findChildViewById(rootView, id);
            if (searchBox == null) {
                break missingId;
            }

            id = R.id.search_icon;
            final ImageView searchIcon = ViewBindings.findChildViewById(rootView, id);
            if (searchIcon == null) {
                break missingId;
            }

            // Reached only when all four lookups returned views; the cast fails with
            // ClassCastException for a root that is not a LinearLayout.
            return new AskGopherWidgetPreviewBinding(
                    (LinearLayout) rootView,
                    gopherImage,
                    gopherText,
                    searchBox,
                    searchIcon);
        }
        // getResourceName renders the integer ID as a package:type/entry string.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
