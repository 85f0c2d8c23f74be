/*
 * Wraps the barcode_toolbar_capture_activity layout: a LinearLayout root with a
 * DecoratedBarcodeView scanner, a cancel button, a flash toggle button and a toolbar. Both inflate
 * overloads create the tree and hand its root to bind. bind checks the four children in the order
 * scanner, cancel, flash, toolbar, and constructs the binding only after all four are found. The
 * first missing one stops the checks, and its ID goes into a NullPointerException message.
 */
package com.lorvirio.alarmmobile.barcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvirio.alarmmobile.barcode.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * A view binding object for the barcode_toolbar_capture_activity.xml file.
 */
public final class BarcodeToolbarCaptureActivityBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as DecoratedBarcodeView, so the view with this ID must be that class or a subclass;
     * the lookup's generic result is cast when bind assigns it, and a mismatch throws
     * ClassCastException there.
     */
    @NonNull
    public final DecoratedBarcodeView barcodeScanner;

    @NonNull
    public final ImageButton cancelButton;

    @NonNull
    public final ImageButton flashToggleButton;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Private, so only bind calls it, once every child lookup has returned a view.
     */
    private BarcodeToolbarCaptureActivityBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final DecoratedBarcodeView barcodeScanner,
            @NonNull final ImageButton cancelButton,
            @NonNull final ImageButton flashToggleButton,
            @NonNull final Toolbar toolbar) {
        this.rootView = rootView;
        this.barcodeScanner = barcodeScanner;
        this.cancelButton = cancelButton;
        this.flashToggleButton = flashToggleButton;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BarcodeToolbarCaptureActivityBinding inflate(@NonNull final LayoutInflater inflater) {
        // Delegates with a null parent and no attachment, so the root stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BarcodeToolbarCaptureActivityBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // attachToRoot is false so that inflate returns this layout's root, not the parent;
        // attaching then happens through addView, which needs a non-null parent when
        // attachToParent is true.
        final View root = inflater.inflate(R.layout.barcode_toolbar_capture_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BarcodeToolbarCaptureActivityBinding bind(@NonNull final View rootView) {
        // A missing view breaks out of the block so its ID can be reported.
        int id;
        missingId:
        {
            // If the scanner is absent, the buttons and toolbar are never looked up and the
            // message names barcode_scanner.
            id = R.id.barcode_scanner;
            final DecoratedBarcodeView barcodeScanner =
                    ViewBindings.findChildViewById(rootView, id);
            if (barcodeScanner == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            final ImageButton cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.flash_toggle_button;
            final ImageButton flashToggleButton = ViewBindings.findChildViewById(rootView, id);
            if (flashToggleButton == null) {
                break missingId;
            }

            // The ID comes from com.lorvirio.alarmmobile.barcode.R, so the layout's toolbar must
            // carry that module's toolbar ID.
            id = R.id.toolbar;
            final Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The cast fails with ClassCastException for a root that is not a LinearLayout.
            return new BarcodeToolbarCaptureActivityBinding(
                    (LinearLayout) rootView,
                    barcodeScanner,
                    cancelButton,
                    flashToggleButton,
                    toolbar);
        }
        // id still holds the last ID assigned before the break, which is the one whose lookup
        // returned null.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
