/*
 * Wraps the activity_main layout in an object holding typed references to its bottom navigation
 * bar, its included toolbar section and its tab container. Either inflate overload builds the view
 * tree and hands its root to bind. bind looks up each child by ID, wraps the included section in
 * its own IncludeToolbarPlaceholderBinding, and calls the private constructor only when every
 * lookup succeeds. A binding only holds the views it was given, so it stays meaningful for as long
 * as that view tree is in use.
 */
package com.lorvirio.alarmmobile.android.tools.mobiletech.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvirio.alarmmobile.android.tools.mobiletech.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * A view binding object for the activity_main.xml file.
 */
public final class ActivityMainBinding implements ViewBinding {

    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final BottomNavigationView bottomNavigation;

    @NonNull
    public final IncludeToolbarPlaceholderBinding includeToolbars;

    @NonNull
    public final CoordinatorLayout tabContainer;

    /**
     * Private, so every instance comes out of bind with all three child views already found.
     */
    private ActivityMainBinding(
            @NonNull final RelativeLayout rootView,
            @NonNull final BottomNavigationView bottomNavigation,
            @NonNull final IncludeToolbarPlaceholderBinding includeToolbars,
            @NonNull final CoordinatorLayout tabContainer) {
        this.rootView = rootView;
        this.bottomNavigation = bottomNavigation;
        this.includeToolbars = includeToolbars;
        this.tabContainer = tabContainer;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull final LayoutInflater inflater) {
        // With a null parent the root is inflated without a container and is never attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // Passing false for attachToRoot makes inflate return the layout's own root rather than
        // the parent, and bind needs that root; the parent still supplies layout parameters, and
        // attaching is done by hand below. With attachToParent true the parent must not be null,
        // or addView throws a NullPointerException.
        final View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull final View rootView) {
        // A missing view breaks out of the block so its ID can be reported.
        int id;
        missingId:
        {
            id = R.id.bottom_navigation;
            final BottomNavigationView bottomNavigation =
                    ViewBindings.findChildViewById(rootView, id);
            if (bottomNavigation == null) {
                break missingId;
            }

            // The included layout's root is found as a plain View and passed to the nested
            // binding, which casts it to RelativeLayout and looks up its toolbar.
            id = R.id.include_toolbars;
            final View includeToolbarsView =
                    ViewBindings.findChildViewById(rootView, id);
            if (includeToolbarsView == null) {
                break missingId;
            }
            final IncludeToolbarPlaceholderBinding includeToolbars =
                    IncludeToolbarPlaceholderBinding.bind(includeToolbarsView);

            id = R.id.tab_container;
            final CoordinatorLayout tabContainer =
                    ViewBindings.findChildViewById(rootView, id);
            if (tabContainer == null) {
                break missingId;
            }

            // The cast throws ClassCastException if bind is given a root that is not a
            // RelativeLayout.
            return new ActivityMainBinding(
                    (RelativeLayout) rootView,
                    bottomNavigation,
                    includeToolbars,
                    tabContainer);
        }
        // id still holds the last ID tried, which is the first one missing; getResourceName turns
        // it into a package:type/entry name for the message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
