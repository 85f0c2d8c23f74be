/*
 * Application class that sets up app-wide services at launch and routes web service results to
 * screens. onCreate starts logging and creates a random installation UID on first run. It then
 * builds the request processor and creates the delegate list and response cache, so those members
 * exist only after onCreate has run, and finally starts geofencing. Results passed to onUpdate may
 * be cached under their class name and are forwarded to every delegate whose isUpdateRelevant
 * accepts the service tag; screens can later read or clear the cache by class. startGeoServices
 * and the geofence response callback start, restart or stop GeofenceManager, and
 * mGeoServicesInitialized tracks whether it is live.
 */
package com.lorvirio.alarmmobile.android.mobiletech;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import com.lorvirio.alarmmobile.android.mobiletech.feature.onmyway.webservice.request.MobileTechFenceCrossedRequest;
import com.lorvirio.alarmmobile.android.mobiletech.feature.onmyway.webservice.request.MobileTechGetAllFencesRequest;
import com.lorvirio.alarmmobile.android.mobiletech.feature.onmyway.webservice.response.MobileTechFencesResponse;
import com.lorvirio.alarmmobile.android.mobiletech.notifications.MtFirebaseMessagingService;
import com.lorvirio.alarmmobile.android.mobiletech.webservice.MobileTechDelegate;
import com.lorvirio.alarmmobile.android.mobiletech.webservice.OffSiteRequestProcessorImpl;
import com.lorvirio.alarmmobile.bluetooth.common.logging.AlarmBluetoothLogger;
import com.lorvirio.alarmmobile.core.AlarmLifeCycleHandler;
import com.lorvirio.alarmmobile.core.util.BuildConfigHelper;
import com.lorvirio.alarmmobile.core.webservice.client.IRequestProcessor;
import com.lorvirio.alarmmobile.core.webservice.client.LegacyRequestProcessor;
import com.lorvirio.alarmmobile.core.webservice.client.RequestProcessorClient;
import com.lorvirio.alarmmobile.core.webservice.request.BaseRequest;
import com.lorvirio.alarmmobile.geoservices.GeoServicesClient;
import com.lorvirio.alarmmobile.geoservices.GeofenceManager;
import com.lorvirio.alarmmobile.geoservices.database.GeoServicesAdapter;
import com.lorvirio.alarmmobile.geoservices.request.FenceCrossedRequestData;
import com.lorvirio.alarmmobile.geoservices.response.BaseGeoFenceResponse;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MobileTech extends Application implements RequestProcessorClient, GeoServicesClient {

    /**
     * Handles the app's web service calls; it is replaced through setRequestProcessor, and its
     * queue is cleared in onTerminate.
     */
    private IRequestProcessor mRequestProcessor;
    /**
     * onUpdate and onServerError loop over this ArrayList directly, so a delegate must not add or
     * remove delegates from inside handleUpdate or handleServerError.
     */
    private ArrayList<MobileTechDelegate> mDelegates;
    /**
     * Keyed by canonical class name, so it holds at most one object per class, and a newer cached
     * response replaces the older one.
     */
    private ConcurrentHashMap<String, Object> mResponseCache;
    private ApplicationPreferencesAdapter mApplicationPreferencesAdapter;
    /**
     * True only between a successful GeofenceManager.init and the next destroy or disable, so a
     * later startGeoServices knows to tear the old manager down first.
     */
    private boolean mGeoServicesInitialized = false;


    @Override
    public void onCreate() {
        super.onCreate();
        initStrictMode();
        MobileTechLogger.init();
        MobileTechLogger.i("---------------- Application com.lorvirio.alarmmobile.android.tools.mobiletech release ----------------");
        AlarmLoggerWrapper loggerWrapper = new AlarmLoggerWrapper();
        AlarmBluetoothLogger.INSTANCE.init(loggerWrapper);
        mApplicationPreferencesAdapter = new ApplicationPreferencesAdapter(this);

        // get existing installation UID. If we haven't been installed before it will be empty.
        if (mApplicationPreferencesAdapter.getInstallationUid().equals("")) {
            // new installation
            String installationUid = UUID.randomUUID().toString();
            // The UUID is generated only when the stored UID is empty, so the same value is kept
            // across launches and reused in every fence request.
            mApplicationPreferencesAdapter.setInstallationUid(installationUid);
            BackupManager backupManager = new BackupManager(this);
            // Asks Android's backup service to schedule a backup, so the newly stored installation
            // UID can be included in backed up data.
            backupManager.dataChanged();
        }

        // The processor sends requests to the production mobile web services URL that
        // MobileTechSettings builds.
        setRequestProcessor(new LegacyRequestProcessor(MobileTechSettings.getMobileWebServicesUrl(), this, new OffSiteRequestProcessorImpl()));

        mDelegates = new ArrayList<>();
        mResponseCache  = new ConcurrentHashMap<>();
        // Runs only after the request processor, delegates and cache exist; passing false means
        // GPS is not forced on.
        startGeoServices(false);

        registerActivityLifecycleCallbacks(new AlarmLifeCycleHandler());
        MtFirebaseMessagingService.setupFirebaseInstance();

        // Drop web session cookies left over from a previous run
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookies(null);
        // Writes the cookie store out right away, so the removal is not lost if the process ends
        // before the next automatic sync.
        cookieManager.flush();
    }

    @Override
    public void onTerminate() {
        // Queued requests are dropped rather than sent when the application terminates.
        mRequestProcessor.clearQueue();
        super.onTerminate();
    }

    @Override
    public IRequestProcessor getRequestProcessor() {
        return mRequestProcessor;
    }

    public void setRequestProcessor(IRequestProcessor requestProcessor) {
        mRequestProcessor = requestProcessor;
    }

    @Override
    public boolean getShouldDeferRequest() {
        // Requests are never deferred by this client.
        return false;
    }

    @Override
    public Context getContext() {
        return this.getApplicationContext();
    }

    @Override
    public BuildConfigHelper getBuildConfigHelper() {
        return MobileTechBuildConfigHelper.BUILD_CONFIG;
    }

    public ApplicationPreferencesAdapter getPreferencesAdapter() {
        return mApplicationPreferencesAdapter;
    }

    public void addDelegate(MobileTechDelegate delegate){
        mDelegates.add(delegate);
    }

    public void removeDelegate(MobileTechDelegate delegate){
        mDelegates.remove(delegate);
    }

    /**
     * Does nothing when updatedObject is null. For example, a response passed with cacheObject
     * true is stored under its runtime class name, and getCachedResponse with that same class
     * returns it until it is cleared or replaced.
     */
    public <T> void onUpdate(T updatedObject, String serviceTag, boolean cacheObject, Bundle extras){
        if (updatedObject != null)  {
            if (cacheObject  ){
                // The key comes from the runtime class, so an object cached as a subclass is not
                // found by a lookup with its superclass.
                mResponseCache.put(updatedObject.getClass().getCanonicalName(), updatedObject);
            }

            for(MobileTechDelegate delegate : mDelegates){
                if(delegate.isUpdateRelevant(serviceTag)){
                    delegate.handleUpdate(updatedObject, extras);
                }
            }
        }
    }

    /**
     * Unlike onUpdate, every delegate is told about the error, with no service tag filter.
     */
    public void onServerError(){
        for(MobileTechDelegate delegate : mDelegates){
            delegate.handleServerError();
        }
    }

    /**
     * Returns a cached response of the same type, if it exists
     *
     * @param clazz - a class object denoting the class of the object
     * @return the cached object, or null if not found
     */
    public <T> T getCachedResponse(Class<T> clazz){
        Object response = mResponseCache.get(clazz.getCanonicalName());

        if(response != null){
            try {
                MobileTechLogger.v("Returning cached " + clazz.getCanonicalName());
                // If the stored object is of another type, the ClassCastException is logged and
                // the method falls through to return null.
                return clazz.cast(response);
            } catch (ClassCastException cce) {
                MobileTechLogger.w(cce, "Invalid cached response");
            }
        }


        return null;
    }

    /**
     * Clears up a cached item in a type-safe fashion
     * @param clazz - Object type to clear
     * @param <T> The Object type to clear
     */
    public  <T> void clearCachedResponse(Class<T> clazz){
        // When nothing is cached for that class, the cache is left unchanged and nothing is
        // logged.
        if (mResponseCache.get(clazz.getCanonicalName()) != null){
            MobileTechLogger.v("Clearing cache for " + clazz.getCanonicalName());
            mResponseCache.remove(clazz.getCanonicalName());
        }
    }

    @Override
    public GeoServicesAdapter getGeoServicesAdapter() {
        // The preferences adapter also stores the geofence settings, so it serves as the geo
        // services adapter.
        return mApplicationPreferencesAdapter;
    }

    @Override
    public <T extends BaseGeoFenceResponse> BaseRequest<T> buildFenceCrossedRequest(FenceCrossedRequestData requestData) {
        // The cast through the raw BaseRequest returns the fence-crossed request as BaseRequest<T>
        // for whatever T the caller expects, with no check, so the caller must expect the response
        // type this request produces.
        return (BaseRequest<T>) (BaseRequest) new MobileTechFenceCrossedRequest(mApplicationPreferencesAdapter.getInstallationUid(), VersionUtils.getHaiku(),
                getGeoServicesAdapter().getGeoFencePassword(), requestData);
    }

    @Override
    public BaseRequest buildFenceSyncRequest() {
        // Sends the same installation UID, VersionUtils.getHaiku value and geofence password as
        // the fence-crossed request.
        return new MobileTechGetAllFencesRequest(mApplicationPreferencesAdapter.getInstallationUid(), VersionUtils.getHaiku(),
                getGeoServicesAdapter().getGeoFencePassword());
    }

    public boolean isGeoServicesEnabled() {
        // geo services need geofencing enabled, a geofence password and up to date Play services
        return getGeoServicesAdapter().getGeoFenceIsEnabled()
                && getGeoServicesAdapter().getGeoFencePassword() != null
                && VersionUtils.playServicesUpToDate(MobileTech.this);
    }

    public boolean hasGrantedLocationPermissions() {
        // Both location and activity permissions are required; either one missing keeps geo
        // services from starting.
        return LocationRequestFragmentHelper.userHasGrantedLocationPermission(getApplicationContext()) &&
                LocationRequestFragmentHelper.userHasGrantedActivityPermission(getApplicationContext());

    }

    /**
     * Returns true only when GeofenceManager was initialized in this call. For example, if
     * geofencing is enabled but a permission is missing, any running manager has already been
     * destroyed, so it stays off and false is returned.
     */
    public boolean startGeoServices(boolean forceEnableGps) {
        MobileTechLogger.i("MobileTech.startGeoServices called");
        if (mGeoServicesInitialized ) {
            MobileTechLogger.i("Geofence services already initialized, destroying GeofenceManager");

            // The existing manager is destroyed before the checks run, so a restart never leaves
            // an old manager running, and settings that are now off leave geofencing stopped.
            GeofenceManager.INSTANCE.destroy();
            mGeoServicesInitialized = false;
        }
        if (isGeoServicesEnabled()) {
            if (hasGrantedLocationPermissions()) {
                MobileTechLogger.i("Google Play services is available. Initializing GeoServices.");
                OffSiteRequestProcessorImpl offSiteProcessor = new OffSiteRequestProcessorImpl();
                // Geofencing gets its own processor instance rather than sharing
                // mRequestProcessor.
                LegacyRequestProcessor processor = new LegacyRequestProcessor(MobileTechSettings.getMobileWebServicesUrl(), this, offSiteProcessor);

                GeofenceManager.INSTANCE.init(this, processor, forceEnableGps);
                mGeoServicesInitialized = true;
                return true;
            }else{
                MobileTechLogger.i("Geo services is enabled but necessary permissions not granted");
            }
        }

        MobileTechLogger.i("Did not start location services");
        return false;
    }

    @Override
    public void onUpdate(BaseGeoFenceResponse anInstance, Bundle context) {
        // if we received geofence sync response with no geofences, disable geo services
        if (anInstance instanceof MobileTechFencesResponse) {
            MobileTechFencesResponse fencesResponse = (MobileTechFencesResponse)anInstance;
            if (fencesResponse.getGeoFencesList().isEmpty()) {
                GeofenceManager.INSTANCE.disable(false);
                mGeoServicesInitialized = false;
            }
        }
    }

    private void initStrictMode() {
    }
}
