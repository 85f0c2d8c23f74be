/*
 * Hosts a web-based tool in one activity whose content area shows one WebViewFragment at a time,
 * with a bottom navigation bar for the URLs pinned beside the home page. The inner pager adapter
 * owns the ordered URL list. Position 0 is the home page, built at startup from the launch
 * intent's deep link or SSO token. Nav item ids, fragment tags and back-stack names all equal a
 * URL's position, and changeWebviewTab, refreshBottomNavigationView and removeTab rely on that.
 * Dialogs go through showFragmentDialog, which can hold one until onPostResume. Permission results
 * fan out to registered listeners and then to the active content fragment.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.lorvirio.alarmmobile.android.mobiletech.dialog.MobileTechDialogFragment;
import com.lorvirio.alarmmobile.android.tools.mobiletech.R;
import com.lorvirio.alarmmobile.android.tools.mobiletech.databinding.ActivityMainBinding;
import com.lorvirio.alarmmobile.android.tools.mobiletech.databinding.IncludeToolbarPlaceholderBinding;
import com.lorvirio.alarmmobile.core.AlarmLifeCycleHandler;
import com.lorvirio.alarmmobile.core.dialog.DialogListener;
import com.lorvirio.alarmmobile.core.util.BaseLogger;
import com.lorvirio.alarmmobile.core.util.StringUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dialogs built with this activity as their listener report back through onDialogFinished, keyed
 * by the request codes declared below.
 */
public class MainActivity extends BaseFragmentActivity implements DialogListener {

    /**
     * Assigned in onCreate only after the signature check passes, which is why several methods
     * test it for null before use.
     */
    private WebviewPagerAdapter mWebviewPagerAdapter;

    /**
     * Position of the home page in the adapter. It is also the tag and back-stack name of the home
     * fragment, and the menu group used when nav items are added.
     */
    public static final int MOBILE_TECH_TAB_INDEX = 0;
    /**
     * Query parameter whose non-empty presence in an SSO launch link decides whether the SSO
     * redirect path becomes the deep link.
     */
    public static final String LOGIN_TOKEN_KEY = "logintoken";

    private FileManager mFileManager;
    /**
     * Dialog that could not be shown yet, kept until onPostResume. Only one is held, so a later
     * queued dialog replaces an earlier one.
     */
    private DialogFragment mPendingDialog;

    private LocationPermissionManager mLocationPermissionManager;
    /**
     * Created in onCreate before the first listener registers, because addPermissionListener
     * ignores calls while this is null.
     */
    private List<PermissionListener> mPermissionListeners;
    /**
     * Request codes given to the dialog builders and matched again in onDialogFinished to tell the
     * two dialogs apart.
     */
    private static final int LOCATION_PERMISSIONS_REQUEST_CODE = 1001;
    /**
     * Shared by every dialog shown here, so showing a new one replaces the previous one and
     * dismissActiveDialog can find it.
     */
    private static final String DIALOG_TAG = "FRAGMENT_DIALOG";
    private static final int EXTERNAL_STORAGE_PERMISSION_DIALOG = 111;

    private AlarmSnackbarDelegate mSnackbarDelegate;
    private ActivityMainBinding mViewBinding;

    /**
     * Repaints the decor view background with the gray color on each start, but only when
     * VersionUtils reports the newer version.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (VersionUtils.isVersionAtLeast15()) {
            int backgroundColor = ContextCompat.getColor(MainActivity.this, R.color.gray_20);
            getWindow().getDecorView().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * A failed signature check shows a toast and finishes before any manager or the adapter is
     * created. The order of the steps matters: the listener list exists before the location
     * manager registers, and the adapter exists before the home tab is added from the launch
     * intent. Any fragment already under the dialog tag, such as one restored with saved state, is
     * removed. The action bar is configured but left hidden.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSnackbarDelegate = new AlarmSnackbarDelegate();
        mViewBinding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(mViewBinding.getRoot());

        IncludeToolbarPlaceholderBinding toolbarBinding = IncludeToolbarPlaceholderBinding.bind(mViewBinding.getRoot());

        if (!SigningUtils.isSignatureValid(MainActivity.this)) {
            Toast.makeText(MainActivity.this, String.format(getString(R.string.unverified_signature), getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        mFileManager = new FileManager(this);

        mLocationPermissionManager = new LocationPermissionManager(this);

        mPermissionListeners = new ArrayList<>();
        addPermissionListener(mLocationPermissionManager);

        mWebviewPagerAdapter = new WebviewPagerAdapter(getSupportFragmentManager());
        initMobileTechTab(getDeepLink(getIntent()));
        setBottomNavigation();

        dismissActiveDialog();

        boolean isVersionAtLeast15 = VersionUtils.isVersionAtLeast15();
        if(isVersionAtLeast15){
            mViewBinding.getRoot().setFitsSystemWindows(true);
            setSupportActionBar(toolbarBinding.toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);  //Determines if title appears in toolbar
            actionBar.setDisplayHomeAsUpEnabled(true);   //Determines if up option back button appears
            if (isVersionAtLeast15) {                    //Elevation = Shadow
                actionBar.setElevation(getResources().getDimension(R.dimen.default_elevation));
            }
            actionBar.hide();
        }
    }

    /**
     * The bar's background color is set again after every configuration change this activity
     * receives itself.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mViewBinding.bottomNavigation.setBackgroundColor(ContextCompat.getColor(this, R.color.bottom_nav_gray));
    }


    public LocationPermissionManager getLocationPermissionManager() {
        return mLocationPermissionManager;
    }

    public FileManager getFileManager() {
        return mFileManager;
    }


    /**
     * Rebuilds the nav items on each resume so they match the adapter's current URLs.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshBottomNavigationView();
    }

    /**
     * A pending dialog takes priority and is passed with queue false. If it still cannot be shown,
     * the pending slot is left as it was, so the next resume tries again. Otherwise, when geo
     * services are on and location permissions are not recorded as granted, a notice is built
     * listing which permission is missing and shown without queueing.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mPendingDialog != null) {
            showFragmentDialog(mPendingDialog, false);
        } else if (getApplicationInstance().isGeoServicesEnabled() && !getApplicationInstance().hasGrantedLocationPermissions()) {
            boolean hasLocationPermissions = LocationRequestFragmentHelper.userHasGrantedLocationPermission(MainActivity.this);
            boolean hasActivityPermissions = LocationRequestFragmentHelper.userHasGrantedActivityPermission(MainActivity.this);
            // Example: with location granted but activity permission missing, the message is the
            // issues description, a blank line, then only the activity permission line.
            StringBuilder description = new StringBuilder(getString(R.string.location_permission_issues_description));
            description.append("\n\n");

            if (!hasLocationPermissions) {
                description.append(getString(R.string.location_permission)).append("\n");
            }
            if (!hasActivityPermissions) {
                description.append(getString(R.string.activity_permission));
            }

            DialogFragment locationPermissionNoticeDialog = new MobileTechDialogFragment.Builder(this, LOCATION_PERMISSIONS_REQUEST_CODE, this)
                    .title(getString(R.string.location_permissions_required))
                    .message(description.toString())
                    .positiveButton(getString(R.string.push_notifications_required_go_to_settings))
                    .negativeButton(getString(R.string.disable))
                    .build();

            showFragmentDialog(locationPermissionNoticeDialog, false);
        }
    }

    private void requestExternalStoragePermission () {
        if (!VersionUtils.isVersionAtLeast11()) {
            requestAndroidPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            if (!Environment.isExternalStorageManager()) {
                DialogFragment dialog = new MobileTechDialogFragment
                        .Builder(this, EXTERNAL_STORAGE_PERMISSION_DIALOG, this)
                        .message(R.string.request_storage_permission)
                        .positiveButton(R.string.permission_go_to_settings)
                        .cancelable(false)
                        .build();
                showFragmentDialog(dialog, true);
            }
        }
    }

    /**
     * The cast assumes the application object is a MobileTech instance.
     */
    protected MobileTech getApplicationInstance() {
        return (MobileTech) getApplication();
    }

    /**
     * Up always returns to the home tab and reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        refreshBottomNavigationView();
        goToHomePage();
        return true;
    }

    /**
     * On the home item, back does nothing here. From any other item it refreshes the bar and
     * returns to home.
     */
    public void handleOnBackPressed() {
        if (mViewBinding.bottomNavigation.getSelectedItemId() != R.id.action_bottom_item_0) {
            refreshBottomNavigationView();
            goToHomePage();
        }
    }

    @Override
    public int getFragmentContainerId() {
        return R.id.tab_container;
    }

    /**
     * A non-empty deep link is appended to the deep-link base URL; otherwise the plain home URL is
     * used. The result becomes position 0 only when the adapter list is empty, and addTab drops it
     * if the bar is full. Example: the deep link "/SSOLoginRedirect.aspx?logintoken=x" yields the
     * deep-link base followed by that path.
     */
    private void initMobileTechTab(String deepLink) {
        String mobileTechUrl = MobileTechSettings.getMobileTechUrl();

        if (!deepLink.isEmpty()) {
            mobileTechUrl = MobileTechSettings.getMobileTechUrlDeepLink() + deepLink;
        }

        mWebviewPagerAdapter.addTab(mobileTechUrl);
        MobileTechLogger.i("initMobileTechTab: " + mobileTechUrl);
        goToHomePage();
    }

    private void initMobileTechTab() {
        initMobileTechTab("");
    }

    /**
     * Notification intents and matching widget intents pass their whole data string. Any other
     * intent is checked as an SSO launch link. An empty result means no deep link.
     */
    private String getDeepLink(Intent intent) {
        String deepLink = "";

        if (shouldHandleIntentLink(intent)) {
            deepLink = getIntentLink(intent);
        } else {
            deepLink = getMobileTechSSOLink(intent);
        }

        return deepLink;
    }


    private boolean shouldHandleIntentLink(Intent intent) {
        return intent.getBooleanExtra("IS_NOTIFICATION_INTENT_EXTRA", false)
                || isGopherWidgetIntent(intent);
    }

    /**
     * Counts as a widget intent only when the extra is set and the data string equals the help
     * path exactly.
     */
    private boolean isGopherWidgetIntent(Intent intent) {
        return intent.getBooleanExtra("IS_WIDGET_INTENT_EXTRA", false)
                && (getIntentLink(intent).equals("/spark/help?src=gopher_widget_android"));
    }

    private String getIntentLink(Intent intent) {
        String link = "";

        // Missing data gives an empty string rather than null, which the isEmpty check in
        // initMobileTechTab depends on.
        if (intent.getData() != null) {
            link = intent.getDataString();
        }
        return link;
    }

    /**
     * The launch URL is matched as a case-insensitive prefix by upper-casing both sides. When the
     * login token parameter is non-empty, the parsed parameter map is passed to build a query on
     * the SSO redirect path. Without a token, a warning is logged and an empty string is returned,
     * so the plain home URL is used.
     */
    private String getMobileTechSSOLink(Intent intent) {
        String deepLink = "";
        Map<String, String> intentParameters;
        String logintoken;
        String urlPath = "https://admin.example/mobile/launchMobileTech";
        String pdUrlLaunch = urlPath.toUpperCase();

        if (intent != null &&
                intent.getData() != null &&
                intent.getDataString().toUpperCase().startsWith(pdUrlLaunch)) {
            MobileTechLogger.i("application launched by intent-filter for app link url: " + intent.getDataString());

            intentParameters = StringUtils.splitQueryParameters(intent.getData().toString());
            logintoken = intentParameters.get(LOGIN_TOKEN_KEY);

            if (!StringUtils.isNullOrEmpty(logintoken)) {
                deepLink =  MobileTechStringUtils.addQueryStringToUrlString("/SSOLoginRedirect.aspx", intentParameters);
            } else {
                MobileTechLogger.w("Launching MobileTech without login token");
            }
        }

        return deepLink;
    }

    /**
     * Returns the new tab's position, or -1 when the adapter is missing or the bar is full. A URL
     * wrapped in the embedded document viewer prefix is unwrapped first, so the bare PDF URL is
     * both pinned and found by indexOf. Fullness is read before addTab, because a successful add
     * can itself fill the bar.
     */
    public int appendTab(String url) {
        int index = -1;
        if (mWebviewPagerAdapter != null) {
            if (WebViewUtils.isPDFFile(url)) {
                url = url.replace("https://docs.google.com/gview?embedded=true&url=", "");
            }
            boolean isFull = !canPinNewTabs();
            mWebviewPagerAdapter.addTab(url);
            // addTab ignores the URL once the bar is full. Then index stays -1, even for a URL
            // pinned before, and the limit message is shown. lastIndexOf picks the copy just
            // appended.
            index = isFull ? -1 : mWebviewPagerAdapter.indexOf(url);
            // Rebuilding the menu first makes sure an item exists at the new position before it is
            // checked.
            if (index >= 0) {
                refreshBottomNavigationView();
                mViewBinding.bottomNavigation.getMenu().getItem(index).setChecked(true);
                showCompatSnackBar(R.string.tab_added_to_navigation, Snackbar.LENGTH_SHORT);
            } else {
                showCompatSnackBar(R.string.reached_max_link_amount, Snackbar.LENGTH_SHORT);
            }
        }
        return index;
    }

    /**
     * Example: with a bar maximum of 5 and five URLs (home plus four pinned), 5 < 5 fails and this
     * returns false.
     */
    public boolean canPinNewTabs() {
        return (mWebviewPagerAdapter != null) &&
                (mWebviewPagerAdapter.getCount() < mViewBinding.bottomNavigation.getMaxItemCount());
    }

    /**
     * Shows a URL without pinning it. The fragment gets position -1 and no tag, and its back-stack
     * entry has no name. Every nav item is unchecked and the bar is hidden until
     * refreshBottomNavigationView shows it again.
     */
    public void openTab(String url) {
        Fragment fragment = WebViewFragment.newInstance(-1, url);
        getSupportFragmentManager().beginTransaction()
                .replace(getFragmentContainerId(), fragment)
                .addToBackStack(null)
                .commit();
        for (int i = 0; i < mViewBinding.bottomNavigation.getMenu().size(); i++) {
            mViewBinding.bottomNavigation.getMenu().getItem(i).setChecked(false);
        }
        mViewBinding.bottomNavigation.setVisibility(View.GONE);
    }

    public void removeTab(int index) {
        if (mWebviewPagerAdapter != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // Fragments are tagged by position, which shifts after a removal, so the stack is popped
            // back to the home entry, which is kept. A negative index is the unpinned page from
            // openTab, so only home is shown again.
            fragmentManager.popBackStackImmediate(Integer.toString(MOBILE_TECH_TAB_INDEX), 0);
            if (index < 0) {
                refreshBottomNavigationView();
                goToHomePage();
            } else {
                // The adapter ignores index 0 and out-of-range indices, yet the menu is still
                // refreshed and the last tab selected.
                mWebviewPagerAdapter.removeTab(index);
                refreshBottomNavigationView();
                goToLastTab();
            }
        }
    }

    /**
     * A fragment already tagged with this position is reached by popping the stack down to its
     * named entry, which keeps it and drops the entries pushed after it. Otherwise a fresh
     * fragment from the adapter replaces the container and is pushed under the same name. The cast
     * assumes every tagged fragment is a WebViewFragment.
     */
    private void changeWebviewTab(int index) {
        WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(Integer.toString(index));

        if (fragment == null) {
            fragment = (WebViewFragment) mWebviewPagerAdapter.getItem(index);
            getSupportFragmentManager().beginTransaction()
                    .replace(getFragmentContainerId(), fragment, Integer.toString(index))
                    .addToBackStack(Integer.toString(index))
                    .commit();
        } else {
            getSupportFragmentManager().popBackStack(Integer.toString(index), 0);
        }
    }

    /**
     * Checks the home item first, then shows or returns to the home fragment.
     */
    public void goToHomePage() {
        mViewBinding.bottomNavigation.setSelectedItemId(R.id.action_bottom_item_0);
        changeWebviewTab(MOBILE_TECH_TAB_INDEX);
    }

    /**
     * Selects the highest position, which after a removal is the last remaining pinned tab. An
     * empty adapter falls back to home.
     */
    private void goToLastTab() {
        if (mWebviewPagerAdapter != null && mWebviewPagerAdapter.getCount() > 0) {
            int position = mWebviewPagerAdapter.getCount() - 1;
            mViewBinding.bottomNavigation.getMenu().getItem(position).setChecked(true);
            changeWebviewTab(position);
        } else {
            goToHomePage();
        }
    }

    /**
     * The active content fragment sees every result first. The superclass is called only when the
     * file manager reports it did not handle the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = getActiveContentFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        if (!mFileManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Every entry is 0, the value of PackageManager.PERMISSION_GRANTED, because these results are
     * only built when all permissions are already held.
     */
    private int[] buildGrantResults(String[] permissions) {
        int[] grantResults = new int[permissions.length];
        for(int i = 0; i < permissions.length; i++) {
            grantResults[i] = 0;
        }
        return grantResults;
    }

    public boolean hasSystemPermission(String permission) {
        return hasSystemPermissions(new String[] {permission});
    }

    /**
     * Stops at the first permission that is not granted. An empty array counts as granted.
     */
    public boolean hasSystemPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses request code 0 when the caller gives none.
     */
    public void requestAndroidPermissions(String permission) {
        requestAndroidPermissions(0, permission);
    }

    public void requestAndroidPermissions(int requestCode, String permission) {
        requestAndroidPermissions(requestCode, new String[] {permission});
    }

    /**
     * When all permissions are already held, the result callback is called directly with
     * all-granted results instead of asking the system. Listeners therefore get the same callback
     * either way.
     */
    public void requestAndroidPermissions(int requestCode, String[] permissions) {
        if (hasSystemPermissions(permissions)) {
            onRequestPermissionsResult(requestCode, permissions, buildGrantResults(permissions));
        } else {
            requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Listeners are kept in a plain list. Adding the same one twice notifies it twice, and each
     * removal drops one occurrence.
     */
    public void addPermissionListener(PermissionListener permissionListener) {
        if (mPermissionListeners != null) {
            mPermissionListeners.add(permissionListener);
        }
    }

    public void removePermissionListener(PermissionListener permissionListener) {
        if (mPermissionListeners != null) {
            mPermissionListeners.remove(permissionListener);
        }
    }

    /**
     * Registered listeners are notified before the active content fragment receives the same
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A copy is iterated, so a listener may add or remove listeners from inside this callback.
        for (PermissionListener listener : new ArrayList<>(mPermissionListeners)) {
            listener.onPermissionResult(requestCode, permissions, grantResults);
        }

        Fragment fragment = getActiveContentFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reselecting the current item does nothing. The home item is matched by resource id. Pinned
     * items carry ids 1 to 4, equal to their adapter positions as assigned in
     * refreshBottomNavigationView, so the id goes straight to changeWebviewTab. Returning true in
     * every case lets the bar mark the tapped item as selected.
     */
    private void setBottomNavigation() {
        mViewBinding.bottomNavigation.setOnNavigationItemSelectedListener(
                item -> {
                    if (mViewBinding.bottomNavigation.getSelectedItemId() == item.getItemId()) {
                        return true;
                    }

                    if (item.getItemId() == R.id.action_bottom_item_0) {
                        changeWebviewTab(MOBILE_TECH_TAB_INDEX);
                    } else if (item.getItemId() == 1 || item.getItemId() == 2 || item.getItemId() == 3 || item.getItemId() == 4) {
                        changeWebviewTab(item.getItemId());
                    } else {
                        BaseLogger.w("onNavigationItemSelected called for MenuItem with unexpected item id");
                    }

                    return true;
                });
    }

    private void hideBottomNavItems() {
        mViewBinding.bottomNavigation.setVisibility(View.GONE);
    }

    public void clearBottomNavTabs(boolean hideOnUiThread) {
        // This does nothing when the bar is already hidden. Otherwise only the default home tab
        // remains. Callers off the main thread pass true so the whole change is posted to the UI
        // thread.
        if (mViewBinding.bottomNavigation.getVisibility() == View.VISIBLE) {
            if (hideOnUiThread) {
                runOnUiThread(() -> clearBottomNavTabs(false));
            } else {
                // Emptying the list and re-adding the home URL leaves position 0 as the only tab
                // before the bar is hidden.
                mWebviewPagerAdapter.setTabs(new ArrayList<>());
                initMobileTechTab();
                hideBottomNavItems();
            }
        }
    }

    /**
     * The bar is shown only when at least one URL besides home exists. Positions 1 up to the
     * visible count get an item, created if missing, whose title and icon come from its URL. Later
     * positions are removed until the first one already absent. Example: with a maximum of 5 and
     * three URLs, items 1 and 2 are updated, item 3 is removed if present, and the loop stops at
     * the first missing item. Any exception hides the bar and is logged instead of thrown.
     */
    private void refreshBottomNavigationView() {
        if (mWebviewPagerAdapter != null && mWebviewPagerAdapter.getCount() > 1) {
            int bottomNavViewLimit = mViewBinding.bottomNavigation.getMaxItemCount();
            int numToShow = mWebviewPagerAdapter.getCount();
            if (numToShow > bottomNavViewLimit) {
                numToShow = bottomNavViewLimit;
            }

            mViewBinding.bottomNavigation.setVisibility(View.VISIBLE);
            try {
                for (int i = MOBILE_TECH_TAB_INDEX; i < mViewBinding.bottomNavigation.getMaxItemCount(); i++) {
                    Menu navMenu = mViewBinding.bottomNavigation.getMenu();
                    if (i == MOBILE_TECH_TAB_INDEX) {
                        continue;
                    }

                    // Looked up by id, which stays equal to the position while removals shift
                    // the items after it.
                    MenuItem item = navMenu.findItem(i);
                    // if its a valid index, overwrite item
                    if (i < numToShow) {
                        if(item == null) {
                            // Added to group 0 with id and order both equal to the position, so
                            // ids stay aligned with adapter positions.
                            item = navMenu.add(MOBILE_TECH_TAB_INDEX, i, i, "");
                        }
                        String title = mWebviewPagerAdapter.getPageTitle(i).toString();
                        String url = mWebviewPagerAdapter.getPageUrl(i);
                        item.setTitle(getBottomNavItemTitle(title, url));
                        item.setIcon(getBottomNavItemIconId(url));
                    } else {
                        // otherwise remove the previous item
                        if(item != null) {
                            navMenu.removeItem(i);
                        } else {
                            // break if there are no items to remove
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                mViewBinding.bottomNavigation.setVisibility(View.GONE);
                MobileTechLogger.e("refreshBottomNavigationView", ex);
            }
        } else {
            mViewBinding.bottomNavigation.setVisibility(View.GONE);
        }
    }

    /**
     * Knowledge base URLs whose page title contains a colon or matches the knowledge base domain
     * get the fixed knowledge base name. Every other title is kept as given.
     */
    private String getBottomNavItemTitle(String pageTitle, String url) {
        String bottomNavItemTitle = pageTitle;

        if (WebViewUtils.isKnowledgeBaseUrl(url) && (pageTitle.contains(":") || WebViewUtils.matchesKnowledgeBaseDomain(pageTitle))) {
            bottomNavItemTitle = getResources().getString(R.string.knowledge_base_name);
        }

        return bottomNavItemTitle;
    }

    /**
     * Only knowledge base URLs get their own icon; every other pinned URL shows the document icon.
     */
    private int getBottomNavItemIconId(String url) {
        if(WebViewUtils.isKnowledgeBaseUrl(url)) {
            return R.drawable.icn_knowledge_base;
        }

        return R.drawable.icn_document;
    }

    /**
     * Fragment transactions are skipped once state is saved or the manager is destroyed, because
     * committing then would throw.
     */
    protected boolean shouldAttemptFragmentTransaction() {
        return !(getSupportFragmentManager().isStateSaved() || getSupportFragmentManager().isDestroyed());
    }

    /**
     * When a dialog can be shown, the pending slot is cleared. Any dialog under the shared tag is
     * removed in the same transaction that shows the new one. When it cannot be shown, queue true
     * stores it as pending, while queue false leaves the pending slot untouched and the dialog is
     * not shown. A null dialog with queue true clears the pending slot.
     */
    public void showFragmentDialog(DialogFragment dialog, boolean queue) {
        if (dialog != null && shouldShowDialog()) {
            mPendingDialog = null;

            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
            if (prev != null) {
                fragTransaction.remove(prev);
            }

            dialog.show(fragTransaction, DIALOG_TAG);

        } else if (queue){
            mPendingDialog = dialog;
        }
    }

    /**
     * Requires a usable fragment manager, an activity that is not finishing and an application
     * that is visible or in the foreground.
     */
    protected boolean shouldShowDialog() {
        return shouldAttemptFragmentTransaction()
                && !isFinishing()
                && AlarmLifeCycleHandler.isApplicationVisibleOrInForeground();
    }

    /**
     * Committing with allowed state loss keeps this from throwing after state is saved. It does
     * nothing while the activity is finishing.
     */
    public void dismissActiveDialog() {
        if (!isFinishing()) {
            Fragment prev = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
            if (prev != null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(prev);
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * On older versions a long toast is shown instead, and the requested duration is ignored.
     */
    public void showCompatSnackBar(int messageId, int duration) {
        if(VersionUtils.isVersionAtLeast12()) {
            showQueuedAlarmSnackBar(getString(messageId), duration);
        } else {
            showToast(messageId, Toast.LENGTH_LONG);
        }
    }

    /**
     * Posted to the UI thread so callers on any thread can use it. The delegate is given the tab
     * container layout to show the bar in.
     */
    private void showQueuedAlarmSnackBar(String message, int duration) {
        runOnUiThread(() -> {
            CoordinatorLayout coordinatorLayout = mViewBinding.tabContainer;
            mSnackbarDelegate.showQueuedAlarmSnackBar(message, duration, coordinatorLayout);
        });
    }

    public void showSnackBar(String message, int duration) {
        showQueuedAlarmSnackBar(message, duration);
    }

    public void showToast(final int textResId, final int duration) {
        Toast.makeText(this, textResId, duration).show();
    }

    /**
     * For the location notice, result 1 opens this app's system details page and result 0 runs the
     * geofencing shutdown path; other results do nothing. For the storage request code, result 1
     * opens storage settings only when VersionUtils reports version 11 or later.
     */
    @Override
    public void onDialogFinished(int requestCode, int resultCode, Intent extras) {
        if (requestCode == LOCATION_PERMISSIONS_REQUEST_CODE) {
            if(resultCode == 1) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI naming this app makes the settings screen open on its details
                // page.
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else if(resultCode == 0){
                disableGeofencingWithoutManager();
            }
        } else if ( requestCode == EXTERNAL_STORAGE_PERMISSION_DIALOG ) {
            if (resultCode == 1 && VersionUtils.isVersionAtLeast11()) {
                goToStorageSettings();
            }
        }
    }

    /**
     * Builds a client helper for the application with fixed options and connects it. The helper is
     * not kept in a field afterward.
     */
    private void disableGeofencingWithoutManager() {
        GoogleApiClientHelper.Options options = new GoogleApiClientHelper.Options(false, false, true);
        GoogleApiClientHelper googleApiClientHelper = new GoogleApiClientHelper(getApplicationInstance(), options);
        googleApiClientHelper.connect();
    }

    private void goToStorageSettings() {
        // API 30 or newer
        try {
            // The app-specific storage settings intent is tried first. If starting it throws, the
            // general storage settings screen is opened instead.
            startActivity(IntentUtils.createOpenAppStorageSettingsIntent(this));
        } catch (Exception e) {
            startActivity(IntentUtils.createOpenStorageSettingsIntent());
        }
    }

    /**
     * The canonical class name identifies this activity as a dialog listener.
     */
    @Override
    public String getListenerTag() {
       return getClass().getCanonicalName();
    }

    // adapter holding the URLs of the bottom navigation tabs
    private class WebviewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Position 0 is home. The list order gives each URL's nav item id, fragment tag and
         * back-stack name.
         */
        private ArrayList<String> mUrls = new ArrayList<>();

        public WebviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Stores the given list itself in place of the current one. A null list makes getCount
         * return 0.
         */
        public void setTabs(ArrayList<String> urls) {
            mUrls = urls;
            notifyDataSetChanged();
        }

        /**
         * Silently ignores the URL when the bar is already full, which appendTab reports as -1.
         */
        public void addTab(String url) {
            if (getCount() < mViewBinding.bottomNavigation.getMaxItemCount()) {
                mUrls.add(url);
                notifyDataSetChanged();
            }
        }

        /**
         * Refuses position 0 so home cannot be removed, and ignores positions past the end.
         */
        public void removeTab(int index) {
            if (index > MOBILE_TECH_TAB_INDEX && index < getCount()) {
                mUrls.remove(index);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns -1 when the URL is not pinned.
         */
        public int indexOf(String url) {
            return mUrls.lastIndexOf(url);
        }

        /**
         * Builds a new fragment on every call. changeWebviewTab calls this only when no fragment
         * with that position's tag exists.
         */
        @Override
        public Fragment getItem(int index) {
            return WebViewFragment.newInstance(index, mUrls.get(index));
        }

        @Override
        public int getCount() {
            if (mUrls == null) {
                return 0;
            }
            return mUrls.size();
        }

        public String getPageUrl(int position) {
            return mUrls.get(position);
        }

        /**
         * The visible name is derived from the URL and its position by WebViewUtils, using the
         * application context.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return WebViewUtils.getPageName(mUrls.get(position), position, getApplicationContext());
        }
    }

}
