/*
 * Binds the views of the location_issues_fragment layout: four AlarmRowView rows, a description
 * text and a top divider under a LinearLayout root. Callers inflate or bind once and then reach
 * each view through a public final field. Both inflate overloads hand the inflated root to bind,
 * which looks up the six children in a fixed order and throws a NullPointerException naming the
 * first one that is absent.
 */
package com.lorvirio.alarmmobile.core.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvirio.alarmmobile.core.R;
import com.lorvirio.alarmmobile.core.view.AlarmRowView;

public final class LocationIssuesFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * One row per location issue: battery, app-specific battery, location services and Wi-Fi off;
   * each is required and none may be null.
   */
  @NonNull
  public final AlarmRowView locationIssueBattery;

  @NonNull
  public final AlarmRowView locationIssueBatteryAppSpecific;

  @NonNull
  public final AlarmRowView locationIssueLocationServices;

  @NonNull
  public final AlarmRowView locationIssueWifiOff;

  @NonNull
  public final TextView locationIssuesDescription;

  /**
   * Divider above the rows, bound as a plain View rather than a subclass.
   */
  @NonNull
  public final View locationIssuesRowDividerTop;

  private LocationIssuesFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull AlarmRowView locationIssueBattery,
      @NonNull AlarmRowView locationIssueBatteryAppSpecific,
      @NonNull AlarmRowView locationIssueLocationServices,
      @NonNull AlarmRowView locationIssueWifiOff, @NonNull TextView locationIssuesDescription,
      @NonNull View locationIssuesRowDividerTop) {
    this.rootView = rootView;
    this.locationIssueBattery = locationIssueBattery;
    this.locationIssueBatteryAppSpecific = locationIssueBatteryAppSpecific;
    this.locationIssueLocationServices = locationIssueLocationServices;
    this.locationIssueWifiOff = locationIssueWifiOff;
    this.locationIssuesDescription = locationIssuesDescription;
    this.locationIssuesRowDividerTop = locationIssuesRowDividerTop;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and no attaching, so the returned binding's root is detached and must be
   * added to a container by the caller.
   */
  @NonNull
  public static LocationIssuesFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationIssuesFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent false is passed to inflate so that it returns the fragment root rather than
    // parent; the root is then added by hand, which needs a non-null parent in that case.
    View root = inflater.inflate(R.layout.location_issues_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationIssuesFragmentBinding bind(@NonNull View rootView) {
    // Looks up each required view; the first one missing is reported by its ID.
    int id;
    // Leaving this block through break skips the constructor and falls to the error path with id
    // still holding the view not found; for example, if only the description is absent, id is
    // location_issues_description when the block exits.
    missingId: {
      id = R.id.location_issue_battery;
      AlarmRowView locationIssueBattery = ViewBindings.findChildViewById(rootView, id);
      if (locationIssueBattery == null) {
        break missingId;
      }

      id = R.id.location_issue_battery_app_specific;
      AlarmRowView locationIssueBatteryAppSpecific = ViewBindings.findChildViewById(rootView, id);
      if (locationIssueBatteryAppSpecific == null) {
        break missingId;
      }

      id = R.id.location_issue_location_services;
      AlarmRowView locationIssueLocationServices = ViewBindings.findChildViewById(rootView, id);
      if (locationIssueLocationServices == null) {
        break missingId;
      }

      id = R.id.location_issue_wifi_off;
      AlarmRowView locationIssueWifiOff = ViewBindings.findChildViewById(rootView, id);
      if (locationIssueWifiOff == null) {
        break missingId;
      }

      id = R.id.location_issues_description;
      TextView locationIssuesDescription = ViewBindings.findChildViewById(rootView, id);
      if (locationIssuesDescription == null) {
        break missingId;
      }

      id = R.id.location_issues_row_divider_top;
      View locationIssuesRowDividerTop = ViewBindings.findChildViewById(rootView, id);
      if (locationIssuesRowDividerTop == null) {
        break missingId;
      }

      return new LocationIssuesFragmentBinding((LinearLayout) rootView, locationIssueBattery,
          locationIssueBatteryAppSpecific, locationIssueLocationServices, locationIssueWifiOff,
          locationIssuesDescription, locationIssuesRowDividerTop);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
