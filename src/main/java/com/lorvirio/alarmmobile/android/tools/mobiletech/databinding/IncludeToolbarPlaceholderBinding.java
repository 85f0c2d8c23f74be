/*
 * Wraps the include_toolbar_placeholder layout, whose RelativeLayout root holds a toolbar. Unlike
 * the other bindings, bind checks none of its lookups: it casts the root and looks up the toolbar.
 * It therefore never throws the missing-ID exception and stores whatever the lookup returns.
 * ActivityMainBinding reaches this class through bind, passing the included section's root.
 */
package com.lorvirio.alarmmobile.android.tools.mobiletech.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvirio.alarmmobile.android.tools.mobiletech.R;

/**
 * A view binding object for the include_toolbar_placeholder.xml file.
 */
public final class IncludeToolbarPlaceholderBinding implements ViewBinding {

    @NonNull
    private final RelativeLayout rootView;

    /**
     * Refers to the same view as rootView, because bind assigns the root to both.
     */
    @NonNull
    public final RelativeLayout includeToolbars;

    @NonNull
    public final Toolbar toolbar;

    private IncludeToolbarPlaceholderBinding(
            @NonNull final RelativeLayout rootView,
            @NonNull final RelativeLayout includeToolbars,
            @NonNull final Toolbar toolbar) {
        this.rootView = rootView;
        this.includeToolbars = includeToolbars;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IncludeToolbarPlaceholderBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IncludeToolbarPlaceholderBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        final View root = inflater.inflate(R.layout.include_toolbar_placeholder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static IncludeToolbarPlaceholderBinding bind(@NonNull final View rootView) {
        // A root that is not a RelativeLayout fails here with ClassCastException.
        final RelativeLayout includeToolbars = (RelativeLayout) rootView;
        // findChildViewById searches below the root, so the toolbar must be a descendant and not
        // the root itself.
        final Toolbar toolbar = ViewBindings.findChildViewById(rootView, R.id.toolbar);

        return new IncludeToolbarPlaceholderBinding(
                (RelativeLayout) rootView,
                includeToolbars,
                toolbar);
    }
}
