/*
 * Wraps the webview_fragment layout, a FrameLayout root holding a progress bar and a WebView. Both
 * inflate overloads build the tree and pass its root to bind. bind looks up the progress bar, then
 * the WebView, and builds the binding only if both exist. Otherwise it throws a
 * NullPointerException naming the first missing ID.
 */
package com.lorvirio.alarmmobile.android.tools.mobiletech.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvirio.alarmmobile.android.tools.mobiletech.R;

/**
 * A view binding object for the webview_fragment.xml file.
 */
public final class WebviewFragmentBinding implements ViewBinding {

    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ProgressBar mainProgressBar;

    @NonNull
    public final WebView mainWebview;

    /**
     * Private, so each instance has passed bind's checks for both views.
     */
    private WebviewFragmentBinding(
            @NonNull final FrameLayout rootView,
            @NonNull final ProgressBar mainProgressBar,
            @NonNull final WebView mainWebview) {
        this.rootView = rootView;
        this.mainProgressBar = mainProgressBar;
        this.mainWebview = mainWebview;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WebviewFragmentBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WebviewFragmentBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Passing false for attachToRoot keeps the returned view as this layout's root; addView
        // then attaches it only on request, and it needs a non-null parent.
        final View root = inflater.inflate(R.layout.webview_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WebviewFragmentBinding bind(@NonNull final View rootView) {
        // A missing view breaks out of the block so its ID can be reported.
        int id;
        missingId:
        {
            // The progress bar is checked before the WebView, so if both are missing the message
            // names main_progress_bar.
            id = R.id.main_progress_bar;
            final ProgressBar mainProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (mainProgressBar == null) {
                break missingId;
            }

            id = R.id.main_webview;
            final WebView mainWebview = ViewBindings.findChildViewById(rootView, id);
            if (mainWebview == null) {
                break missingId;
            }

            // The cast fails with ClassCastException if the root is not a FrameLayout.
            return new WebviewFragmentBinding(
                    (FrameLayout) rootView,
                    mainProgressBar,
                    mainWebview);
        }
        // id holds the ID whose lookup returned null, and the root's resources turn it into a
        // readable name.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
