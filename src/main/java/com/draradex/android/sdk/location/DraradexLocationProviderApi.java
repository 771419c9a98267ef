/*
 * Provides a single shared entry point through which an app registers geofences and subscribes to
 * activity, device-holding and in-vehicle location updates with a bound LocationEngineService.
 * Construction reads the client id and API key from manifest meta-data and authorizes them with
 * AuthorizationChecker. It then starts and binds the service and enables the boot-completed
 * receiver. Each public call validates its arguments and re-checks authorization. It then calls
 * the service directly if one is held, or appends a deduplicated request to a shared queue and
 * binds again. When the binding arrives, setLocationEngineService replays the queue in order and
 * drops each request whose status is not 500. destroy, directly or through a queued shutdown
 * request, tears the engine down, clears every field and marks the instance destroyed, so the next
 * getInstance builds a new one.
 */
package com.draradex.android.sdk.location;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.draradex.android.sdk.DraradexSdkRuntimeException;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineServiceHeartbeatBroadcastReceiver;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.ActivityServiceController;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.GeofenceServiceController;
import com.draradex.locationengine.apklib.locationEngine.serviceControllers.InVehicleLocationServiceController;
import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineBinder;
import com.draradex.locationengine.apklib.locationEngine.support.SharedPreferencesStore;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.authapk.AuthorizationChecker;
import com.draradex.locationengine.authapk.AuthRequest;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Draradex Location Provider API
 *
 * Requires the following application metadata to be added to your AndroidManifest.xml file:
 * <p/>
 * <pre>
 * &lt;meta-data android:name="com.draradex.android.sdk.CLIENT_ID" android:value="your company's client id"/&gt;
 * &lt;meta-data android:name="com.draradex.android.sdk.API_KEY" android:value="your company's api key for your client id"/&gt;
 * </pre>
 */
public class DraradexLocationProviderApi {

    /**
     * Get instance.
     *
     * @param context
     *            Application context.
     */
    public static synchronized DraradexLocationProviderApi getInstance(Context context) {
        // The class lock makes concurrent first calls share one instance. sInstance is set back to
        // null only by shutdownLocationEngineService, so after a completed destroy the next call
        // builds a fresh instance, which reads the manifest and authorizes again.
        if (sInstance == null) {
            // Any context can be passed: the constructor keeps only its application context, so an
            // activity given here is not held beyond this call.
            sInstance = new DraradexLocationProviderApi(context);
        }
        return sInstance;
    }

    /**
     * Constructor.
     */
    private DraradexLocationProviderApi(Context context) {
        // An exception in any step below goes to throwDraradexSdkRuntimeException, so getInstance
        // throws DraradexSdkRuntimeException. The missing meta-data and failed authorization paths
        // return quietly instead. They leave mAppAuthenticator or mConnectivityManager null, which
        // makes authenticate() return false, so every later public call returns without doing
        // anything.
        try {
            // Assigned before any check that can return early, so mContext is non-null on every
            // path past this line. The public methods therefore reach authenticate(), which is
            // where a half-built instance is turned away.
            mContext = context.getApplicationContext();

            PackageManager pm = mContext.getPackageManager();
            String packageName = mContext.getPackageName();
            // Flags 0 is enough for the package info because only versionName and versionCode are
            // read from it.
            PackageInfo packageInfo = pm != null ? pm.getPackageInfo(packageName, 0) : null;
            // GET_META_DATA is what makes applicationInfo.metaData filled in; without it the
            // bundle is null and both keys below read as missing.
            ApplicationInfo applicationInfo = pm != null ? pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA) : null;
            Bundle metaData = applicationInfo != null ? applicationInfo.metaData : null;
            String clientId = metaData != null ? metaData
                    .getString("com.draradex.android.sdk.CLIENT_ID") : null;

            // A value of only spaces counts as missing: "  " trims to length 0, so construction
            // stops here with only a log line and no exception.
            if ((clientId == null) || (clientId.trim().length() == 0)) {
                Log.e(
                        TAG,
                        "Authentication error: meta-data [com.draradex.android.sdk.CLIENT_ID] not set in AndroidManifest.xml");

                return;
            }

            // Read from the same bundle as the client id and rejected the same way when null or
            // blank.
            String apiKey = metaData != null ? metaData.getString("com.draradex.android.sdk.API_KEY") : null;

            if ((apiKey == null) || (apiKey.trim().length() == 0)) {
                Log.e(
                        TAG,
                        "Authentication error: meta-data [com.draradex.android.sdk.API_KEY] not set in AndroidManifest.xml");

                return;
            }

            // The request bundles the credentials with app and device details, and is the single
            // argument later given to AuthorizationChecker.initialize.
            AuthRequest authRequest = new AuthRequest();

            // A client id that fails isValidClientId is not stored, so the field keeps whatever
            // AuthRequest sets by default. Construction still goes on to the authorization step
            // rather than stopping here; the API key check below behaves the same way.
            if (AuthRequest.isValidClientId(clientId)) {
                authRequest.clientId = clientId;
            }

            if (AuthRequest.isValidApiKey(apiKey)) {
                authRequest.apiKey = apiKey;
            }

            // The package name is sent as the app id, so the authorization is tied to this
            // application package.
            authRequest.appId = packageName;

            try {
                // labelRes is a resource id. When it does not resolve, getString throws
                // Resources.NotFoundException, which is swallowed so appName stays unset instead
                // of failing construction.
                authRequest.appName = applicationInfo != null ? mContext.getString(applicationInfo.labelRes) : null;
            } catch (Resources.NotFoundException e) {
                // ignore
            }

            authRequest.appVersion = packageInfo != null ? packageInfo.versionName : null;
            // versionCode is an int and is sent as its decimal text, e.g. versionCode 42 becomes
            // "42".
            authRequest.appVersionCode = packageInfo != null ? String
                    .valueOf(packageInfo.versionCode) : null;
            // Settings.Secure.ANDROID_ID supplies the device identifier sent with the request.
            authRequest.deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Build constants describe the device: DEVICE is sent as family, ID as build, and
            // SDK_INT as its decimal text, e.g. API level 29 becomes "29".
            authRequest.family = Build.DEVICE;
            authRequest.manufacturer = Build.MANUFACTURER;
            authRequest.model = Build.MODEL;
            authRequest.build = Build.ID;
            authRequest.level = String.valueOf(Build.VERSION.SDK_INT);

            authRequest.osName = "ANDROID";
            authRequest.osVersion = Build.VERSION.RELEASE;

            authRequest.serial = Build.SERIAL;

            List<String> requestFeatures = Arrays.asList(
                    "Geofence",
                    "Activity Recognition",
                    "In-Vehicle Location");

            // Clearing first replaces rather than extends the list, so the request names exactly
            // these three features whatever AuthRequest starts with.
            authRequest.features.clear();
            authRequest.features.addAll(requestFeatures);

            // A fixed SDK version string is sent with every authorization request.
            authRequest.sdkVersion = "2.2.1.0";

            // getDir creates the private app directory "auth" if it does not exist yet; its
            // absolute path is the only argument AuthorizationChecker receives.
            File path = mContext.getDir("auth", Context.MODE_PRIVATE);

            mAppAuthenticator = new AuthorizationChecker(path.getAbsolutePath());

            // Because of short-circuit &&, checkAuthorized runs only after initialize succeeds. It
            // gets false here, whereas authenticate() later passes the live network state. On
            // failure mConnectivityManager stays null, so every later authenticate() fails at its
            // first check.
            if (!(mAppAuthenticator.initialize(authRequest) && mAppAuthenticator.checkAuthorized(false))) {
                Log.e(TAG, "Authentication error: invalid clientId and/or apiKey");

                return;
            }

            // Checked once per instance: without the INTERNET permission, authenticate() never
            // calls checkAuthorized and lets every call through.
            mInternetPermission = mContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;

            mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Starting the service as well as binding it means unbinding alone does not end it.
            // shutdownLocationEngineService ends it explicitly with stopSelf.
            mContext.startService(new Intent(mContext, LocationEngineService.class));

            // The binding completes asynchronously. Until onServiceConnected runs,
            // mLocationEngineService is null and every public call goes to the request queue.
            bind();

            // The boot receiver is enabled here and disabled again in
            // shutdownLocationEngineService. DONT_KILL_APP keeps the running process alive across
            // the component state change.
            pm.setComponentEnabledSetting(
                    new ComponentName(mContext, DraradexLocationProviderApiBootCompletedReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            // Both argument and runtime failures during construction leave getInstance as
            // DraradexSdkRuntimeException.
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Add geofence.
     *
     * @param id
     *            Region id.
     * @param latitude
     *            Latitude of region.
     * @param longitude
     *            Longitude of region.
     * @param radius
     *            Radius of region.
     * @param receiverClass
     *            Class that derives from {@link android.content.BroadcastReceiver}.
     */
    public void addGeofence(
            String id, double latitude, double longitude, int radius,
            Class receiverClass) {
        // Every public method except destroy starts with this check, so calling into an instance
        // after it has been shut down throws rather than doing nothing. mDestroyed changes from 0
        // to 1 only at the end of shutdownLocationEngineService.
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        // Fields are read once into locals because shutdownLocationEngineService can null them
        // from another thread. A shutdown that has cleared them but not yet set mDestroyed makes
        // the call a quiet no-op here.
        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            // Authorization is checked again on every call with the current network state. On
            // failure the call returns without an exception and nothing is sent or queued.
            if (!authenticate()) {
                return;
            }

            // Argument checks throw inside the try, and the catch passes them through
            // throwDraradexSdkRuntimeException unchanged, so the caller sees code 500 with exactly
            // these messages.
            if ((id == null) || (id.trim().length() == 0)) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
            }

            // Both latitude and longitude bounds are inclusive: latitude 90.0 passes while 90.5
            // throws, and longitude -180.0 passes while -180.5 throws.
            if ((latitude < -90d) || (latitude > 90d)) {
                throw new DraradexSdkRuntimeException(500, "Invalid parameter: latitude");
            }

            if ((longitude < -180d) || (longitude > 180d)) {
                throw new DraradexSdkRuntimeException(500, "Invalid parameter: longitude");
            }

            // 50 m is the smallest radius accepted: 49 throws and 50 passes. There is no upper
            // limit.
            if (radius < 50) {
                throw new DraradexSdkRuntimeException(500, "radius cannot be less than 50m");
            }

            if (receiverClass == null) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
            }

            // With a service held, the geofence is added immediately and nothing is queued.
            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();
                // The receiver is passed to the engine by its fully qualified name from getName(),
                // together with this app's package name.
                client.name = receiverClass.getName();

                Status status = service.addGeofence(id, latitude, longitude, radius, client);
                // A null status is read as code 0, so only an explicit 500 is turned into an
                // exception. Any other code, 200 or not, returns normally.
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            // Locking the queue makes the duplicate scan and the add one step against other
            // callers. It also blocks the replay in setLocationEngineService, which holds the same
            // lock while it sends requests.
            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                // The scan does not stop at the first match, so found reflects only the adds
                // queued after the last relevant removal. Example: [add A(10,20,100,R),
                // removeGeofence A] ends with found false and a new add is queued.
                // [removeGeofences, add A(10,20,100,R)] ends with found true and nothing is added.
                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    // A removal queued after an equal add undoes it, so that add no longer counts.
                    if ((request.type == API_TYPE_REMOVE_GEOFENCES) ||
                            ((request.type == API_TYPE_REMOVE_GEOFENCE) && id.equals(request.id))) {
                        found = false;

                        continue;
                    }

                    if (request.type != API_TYPE_ADD_GEOFENCE) {
                        continue;
                    }

                    if (!id.equals(request.id)) {
                        continue;
                    }

                    // Coordinates are compared with exact double equality, so 10.0 and 10.0000001
                    // count as different requests and both are queued.
                    if (latitude != request.latitude) {
                        continue;
                    }

                    if (longitude != request.longitude) {
                        continue;
                    }

                    if (radius != request.radius) {
                        continue;
                    }

                    // Class equality is required too: the same id, position and radius with
                    // another receiver class is queued as a separate add.
                    if (!receiverClass.equals(request.receiverClass)) {
                        continue;
                    }

                    found = true;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_ADD_GEOFENCE;
                request.id = id;
                request.latitude = latitude;
                request.longitude = longitude;
                request.radius = radius;
                request.receiverClass = receiverClass;

                // The request goes to the tail, so the replay runs it after everything queued
                // earlier, including any removal for the same id.
                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            // Anything thrown above, including a 500 status from the service, leaves the method as
            // DraradexSdkRuntimeException.
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Returns false, and logs it, when construction stopped before both the connectivity manager
     * and the authorizer were set. Each public method then returns silently on a false result.
     */
    boolean authenticate() {
        ConnectivityManager connectivityManager = mConnectivityManager;
        AuthorizationChecker appAuthenticator = mAppAuthenticator;

        if ((connectivityManager == null) || (appAuthenticator == null)) {
            Log.e(TAG, "Authentication error: authenticator not initialized");

            return false;
        }

        boolean connected = false;

        // Without the INTERNET permission, no authorization check runs and the method returns
        // true.
        if (mInternetPermission) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            // isConnectedOrConnecting also counts a network that is still coming up. With no
            // active network the flag is false.
            connected = (activeNetworkInfo != null) && activeNetworkInfo.isConnectedOrConnecting();

            // The current connectivity flag is handed to checkAuthorized. A negative answer is
            // logged, and the caller's request is dropped without an exception.
            if (!appAuthenticator.checkAuthorized(connected)) {
                Log.e(TAG, "Authentication error: invalid clientId and/or apiKey");

                return false;
            }
        }

        return true;
    }

    /**
     * Bind to the location engine service.
     */
    synchronized void bind() {
        // Binds only while no service is held. This method shares the instance lock with
        // setLocationEngineService, so a bind cannot run in the middle of a replay.
        if ((mContext != null) && (mLocationEngineService == null)) {
            if (mServiceConnection == null) {
                // Created once and reused by every later bind. Its back reference mApi is cleared
                // in shutdownLocationEngineService, which turns any late callback into a no-op.
                mServiceConnection = new InternalServiceConnection(this);
            }

            // BIND_AUTO_CREATE creates the service if it is not running. The result arrives later
            // through onServiceConnected, which triggers the replay of the queue.
            mContext.bindService(
                    new Intent(mContext, LocationEngineService.class),
                    mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else if (mLocationEngineService != null) {
            // The replay ran after the caller queued its request: replay again so it runs.
            setLocationEngineService(mLocationEngineService);
        }
    }

    /**
     * Destroy instance and remove all resources.
     */
    public void destroy() {
        // Unlike the other public methods, calling destroy again after shutdown returns quietly
        // instead of throwing, and no authorization check runs.
        Queue requests = mLocationProviderApiRequests;

        if ((mDestroyed.get() == 1) || (requests == null)) {
            return;
        }

        try {
            // With a service held, teardown happens now. Otherwise a single shutdown request is
            // queued and runs once the binding arrives.
            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                shutdownLocationEngineService(service);

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    // Only one shutdown request is kept: an existing one anywhere in the queue
                    // makes this call return without adding another.
                    if (request.type != API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                // The replay clears the whole queue when it reaches this request, so anything
                // queued after it is dropped without being sent.
                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Query the monitoring state of a geofence.
     *
     * @param id
     *            Region id.
     * @param callback
     *            {@link com.draradex.android.sdk.location.DraradexMonitoringGeofenceCallback}
     */
    public void monitoringGeofence(String id, DraradexMonitoringGeofenceCallback callback) {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            // Like the other subscription methods, a failed authorization returns before the
            // arguments are checked, so a missing id is not reported in that case.
            if (!authenticate()) {
                return;
            }

            if ((id == null) || (id.trim().length() == 0)) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
            }

            if (callback == null) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: callback");
            }

            LocationEngineService service = mLocationEngineService;

            // With a service held, the answer comes back synchronously: the callback runs on the
            // caller's thread before this method returns.
            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();

                Status status = service.monitoringGeofence(id, client);
                int statusCode = status != null ? status.code : 0;

                // Status 200 carries the monitoring state in status.extra, cast to Boolean. Other
                // codes except 500 return without calling the callback.
                if (statusCode == 200) {
                    callback.onMonitoringGeofenceCallback(id, (Boolean) status.extra);

                } else if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                // Unlike addGeofence, the first match ends the scan, and removal requests do not
                // affect it.
                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    if (request.type != API_TYPE_MONITORING_GEOFENCE) {
                        continue;
                    }

                    if (!id.equals(request.id)) {
                        continue;
                    }

                    // Callbacks are compared by reference, so two different callback objects for
                    // the same id are both queued and both called on replay.
                    if (callback != request.monitoringGeofenceCallback) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_MONITORING_GEOFENCE;
                request.id = id;
                request.monitoringGeofenceCallback = callback;

                // The queued request keeps a strong reference to the callback until the replay
                // removes the request or shutdown clears the queue.
                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Unsubscribe activity changes.
     */
    public void removeActivityChanges() {
        // Takes no arguments, so after the destroyed and authorization checks it goes straight to
        // the service, or to the queue if none is held.
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();

                // Calls removeActivityChanges on the engine. The queued replay of
                // API_TYPE_REMOVE_ACTIVITY_CHANGES calls the same method, so change both together.
                Status status = service.removeActivityChanges(client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    // One pending removal is enough because it carries no parameters. An earlier
                    // queued requestActivityChanges is left in place, so the replay runs that
                    // request and then this removal, in order.
                    if (request.type != API_TYPE_REMOVE_ACTIVITY_CHANGES) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REMOVE_ACTIVITY_CHANGES;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Unsubscribe activity updates.
     */
    public void removeActivityUpdates() {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();

                // Calls removeActivityUpdates; the queued replay of API_TYPE_REMOVE_ACTIVITY_UPDATES must
                // stay in step.
                Status status = service.removeActivityUpdates(client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    // A single pending removal is kept, as it has no parameters. Earlier queued
                    // requestActivityUpdates calls stay in the queue and are replayed before it.
                    if (request.type != API_TYPE_REMOVE_ACTIVITY_UPDATES) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REMOVE_ACTIVITY_UPDATES;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Unsubscribe device holding updates.
     */
    public void removeDeviceHolding() {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();

                // Calls removeDeviceHolding; the queued replay of API_TYPE_REMOVE_DEVICE_HOLDING must stay
                // in step.
                Status status = service.removeDeviceHolding(client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    // A single pending removal is kept. Any requestDeviceHolding queued before it
                    // is still replayed first, so the final state after replay is removed.
                    if (request.type != API_TYPE_REMOVE_DEVICE_HOLDING) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REMOVE_DEVICE_HOLDING;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Remove geofence.
     *
     * @param id
     *            Region id.
     */
    public void removeGeofence(String id) {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            // A blank id throws only after authorization succeeded; with authorization failing,
            // the call returns before reaching this check.
            if ((id == null) || (id.trim().length() == 0)) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: id");
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();

                // Calls removeGeofence; the queued replay of API_TYPE_REMOVE_GEOFENCE must
                // stay in step.
                Status status = service.removeGeofence(id, client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    // Deduplicated per id. A queued add for the same id stays and is replayed
                    // before this removal. addGeofence treats this request as cancelling earlier
                    // equal adds when it scans for duplicates.
                    if (request.type != API_TYPE_REMOVE_GEOFENCE) {
                        continue;
                    }

                    if (!id.equals(request.id)) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REMOVE_GEOFENCE;
                request.id = id;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Remove geofences.
     */
    public void removeGeofences() {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();

                // Calls removeGeofences; the queued replay of API_TYPE_REMOVE_GEOFENCES must stay
                // in step.
                Status status = service.removeGeofences(client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    // A single pending removeGeofences is kept. addGeofence's duplicate scan also
                    // treats it as cancelling every earlier add, whatever its id.
                    if (request.type != API_TYPE_REMOVE_GEOFENCES) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REMOVE_GEOFENCES;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Unsubscribe in-vehicle location updates.
     */
    public void removeInVehicleLocationUpdates() {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();

                // Calls removeInVehicleLocationUpdates; the queued replay of
                // API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES must stay in step.
                Status status = service.removeInVehicleLocationUpdates(client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    // A single pending removal is kept, whatever maxLatency or receiver the
                    // earlier in-vehicle requests used.
                    if (request.type != API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Subscribe for activity changes.
     *
     * @param receiverClass
     *            Class that derives from {@link android.content.BroadcastReceiver}.
     */
    public void requestActivityChanges(Class receiverClass) {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            if (receiverClass == null) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();
                client.name = receiverClass.getName();

                // Calls requestActivityChanges; the queued replay of API_TYPE_REQUEST_ACTIVITY_CHANGES must
                // stay in step.
                Status status = service.requestActivityChanges(client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    if (request.type != API_TYPE_REQUEST_ACTIVITY_CHANGES) {
                        continue;
                    }

                    // Keyed by receiver class, so two different receivers each get a queued
                    // request. An earlier queued removal does not block a new request, and the
                    // replay sends both in order.
                    if (!receiverClass.equals(request.receiverClass)) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REQUEST_ACTIVITY_CHANGES;
                request.receiverClass = receiverClass;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Subscribe for activity updates.
     *
     * @param receiverClass
     *            Class that derives from {@link android.content.BroadcastReceiver}.
     */
    public void requestActivityUpdates(Class receiverClass) {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            if (receiverClass == null) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();
                client.name = receiverClass.getName();

                // Calls requestActivityUpdates; the queued replay of API_TYPE_REQUEST_ACTIVITY_UPDATES must
                // stay in step.
                Status status = service.requestActivityUpdates(client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    if (request.type != API_TYPE_REQUEST_ACTIVITY_UPDATES) {
                        continue;
                    }

                    // Same key as requestActivityChanges: one queued request per receiver class. A
                    // queued removal ahead of it is replayed first.
                    if (!receiverClass.equals(request.receiverClass)) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REQUEST_ACTIVITY_UPDATES;
                request.receiverClass = receiverClass;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Subscribe for device holding updates.
     *
     * @param receiverClass
     *            Class that derives from {@link android.content.BroadcastReceiver}.
     */
    public void requestDeviceHolding(Class receiverClass) {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            if (receiverClass == null) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();
                client.name = receiverClass.getName();

                // Calls requestDeviceHolding; the queued replay of API_TYPE_REQUEST_DEVICE_HOLDING must
                // stay in step.
                Status status = service.requestDeviceHolding(client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    if (request.type != API_TYPE_REQUEST_DEVICE_HOLDING) {
                        continue;
                    }

                    // One queued request per receiver class. Earlier queued removals do not count
                    // as duplicates.
                    if (!receiverClass.equals(request.receiverClass)) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REQUEST_DEVICE_HOLDING;
                request.receiverClass = receiverClass;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Subscribe for in-vehicle location updates.
     *
     * @param receiverClass
     *            Class that derives from {@link android.content.BroadcastReceiver}.
     */
    public void requestInVehicleLocationUpdates(
            Class receiverClass) {
        // The short form uses a maxLatency of 0, the low end of the range accepted below.
        requestInVehicleLocationUpdates(0, receiverClass);
    }

    /**
     * Subscribe for in-vehicle location updates.
     *
     * @param maxLatency
     *            Maximum latency in seconds, between 0 and 300.
     * @param receiverClass
     *            Class that derives from {@link android.content.BroadcastReceiver}.
     */
    public void requestInVehicleLocationUpdates(
            int maxLatency, Class receiverClass) {
        if (mDestroyed.get() == 1) {
            throw new DraradexSdkRuntimeException(500, "instance destroyed");
        }

        Context context = mContext;
        Queue requests = mLocationProviderApiRequests;

        if ((context == null) || (requests == null)) {
            return;
        }

        try {
            if (!authenticate()) {
                return;
            }

            // Inclusive range: 0 and 300 pass, while -1 or 301 throw.
            if ((maxLatency < 0) || (maxLatency > 300)) {
                throw new DraradexSdkRuntimeException(500, "maxLatency must be between 0 and 300 s");
            }

            if (receiverClass == null) {
                throw new DraradexSdkRuntimeException(500, "Missing parameter: receiverClass");
            }

            LocationEngineService service = mLocationEngineService;

            if (service != null) {
                Client client = new Client();

                client.packageName = context.getPackageName();
                client.name = receiverClass.getName();

                // Calls requestInVehicleLocationUpdates; the queued replay of
                // API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES must stay in step.
                Status status = service.requestInVehicleLocationUpdates(maxLatency, client);
                int statusCode = status != null ? status.code : 0;

                if (statusCode == 500) {
                    throw new DraradexSdkRuntimeException(statusCode, status.message);
                }

                return;
            }

            synchronized (requests) {
                // if an equivalent request was not found IN THE QUEUE
                // add new request to queue
                boolean found = false;

                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                            .next();

                    if (request.type != API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES) {
                        continue;
                    }

                    // The duplicate key is maxLatency plus receiver. Requesting the same receiver
                    // with 0 and then 60 queues both, and the replay sends 0 first, then 60.
                    if (maxLatency != request.maxLatency) {
                        continue;
                    }

                    if (!receiverClass.equals(request.receiverClass)) {
                        continue;
                    }

                    found = true;

                    break;
                }

                if (found) {
                    return;
                }

                InternalLocationProviderApiRequest request = new InternalLocationProviderApiRequest();

                request.type = API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES;
                request.maxLatency = maxLatency;
                request.receiverClass = receiverClass;

                requests.add(request);
            }

            // connect again if necessary
            bind();
        } catch (Exception e) {
            throwDraradexSdkRuntimeException(e);
        }
    }

    /**
     * Set the location engine service and run the queued requests against it.
     */
    synchronized void setLocationEngineService(LocationEngineService locationEngineService) {
        // Called with the bound service from onServiceConnected, with null from
        // onServiceDisconnected, and with the held service from bind. A null argument skips the
        // replay and only clears mLocationEngineService, so later calls queue again.
        Queue requests = mLocationProviderApiRequests;
        Context context = mContext;

        if ((requests == null) || (context == null)) {
            return;
        }

        try {
            if (locationEngineService != null) {
                // Holding both the instance lock and the queue lock keeps public callers from
                // scanning or appending while requests are being sent.
                synchronized (requests) {
                    // remove successful requests
                    Iterator it = requests.iterator();

                    while (it.hasNext()) {
                        InternalLocationProviderApiRequest request = (InternalLocationProviderApiRequest) it
                                .next();

                        // status stays null for a request skipped because a field is missing. That
                        // reads as code 0 below, so such a request is removed without being sent.
                        Status status = null;

                        switch (request.type) {
                            case API_TYPE_ADD_GEOFENCE: {
                                String id = request.id;
                                Class receiverClass = request.receiverClass;

                                if ((id == null) || (receiverClass == null)) {
                                    break;
                                }

                                Client client = new Client();

                                client.packageName = context.getPackageName();
                                client.name = receiverClass.getName();

                                // A replayed add uses the values stored when it was queued, not
                                // any later arguments.
                                status = locationEngineService.addGeofence(
                                        id, request.latitude, request.longitude, request.radius,
                                        client);

                                break;
                            }

                            case API_TYPE_REMOVE_GEOFENCE: {
                                String id = request.id;

                                if (id == null) {
                                    break;
                                }

                                Client client = new Client();

                                client.packageName = context.getPackageName();

                                status = locationEngineService.removeGeofence(id, client);

                                break;
                            }

                            case API_TYPE_REMOVE_GEOFENCES:
                                // This Client is declared in switch scope without braces. The
                                // later cases reuse the variable by assigning it, so giving this
                                // case its own block would need a declaration in each of them.
                                Client client = new Client();

                                client.packageName = context.getPackageName();

                                status = locationEngineService.removeGeofences(client);

                                break;

                            case API_TYPE_MONITORING_GEOFENCE: {
                                String id = request.id;
                                DraradexMonitoringGeofenceCallback callback =
                                        request.monitoringGeofenceCallback;

                                if ((id == null) || (callback == null)) {
                                    break;
                                }

                                client = new Client();

                                client.packageName = context.getPackageName();

                                // The callback fires on whichever thread runs the replay, and only
                                // after the binding arrives, not during the original call.
                                status = locationEngineService.monitoringGeofence(id, client);

                                int statusCode = status != null ? status.code : 0;

                                if (statusCode == 200) {
                                    callback.onMonitoringGeofenceCallback(
                                            id, (Boolean) status.extra);
                                }

                                break;
                            }

                            case API_TYPE_REQUEST_ACTIVITY_CHANGES: {
                                Class receiverClass =
                                        request.receiverClass;

                                if (receiverClass == null) {
                                    break;
                                }

                                client = new Client();

                                client.packageName = context.getPackageName();
                                client.name = receiverClass.getName();

                                status = locationEngineService.requestActivityChanges(client);

                                break;
                            }

                            case API_TYPE_REQUEST_ACTIVITY_UPDATES: {
                                Class receiverClass =
                                        request.receiverClass;

                                if (receiverClass == null) {
                                    break;
                                }

                                client = new Client();

                                client.packageName = context.getPackageName();
                                client.name = receiverClass.getName();

                                status = locationEngineService.requestActivityUpdates(client);

                                break;
                            }

                            case API_TYPE_REQUEST_DEVICE_HOLDING: {
                                Class receiverClass =
                                        request.receiverClass;

                                if (receiverClass == null) {
                                    break;
                                }

                                client = new Client();

                                client.packageName = context.getPackageName();
                                client.name = receiverClass.getName();

                                status = locationEngineService.requestDeviceHolding(client);

                                break;
                            }

                            case API_TYPE_REMOVE_ACTIVITY_CHANGES:
                                client = new Client();

                                client.packageName = context.getPackageName();

                                status = locationEngineService.removeActivityChanges(client);

                                break;

                            case API_TYPE_REMOVE_ACTIVITY_UPDATES:
                                client = new Client();

                                client.packageName = context.getPackageName();

                                status = locationEngineService.removeActivityUpdates(client);

                                break;

                            case API_TYPE_REMOVE_DEVICE_HOLDING:
                                client = new Client();

                                client.packageName = context.getPackageName();

                                status = locationEngineService.removeDeviceHolding(client);

                                break;

                            case API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES: {
                                Class receiverClass =
                                        request.receiverClass;

                                if (receiverClass == null) {
                                    break;
                                }

                                client = new Client();

                                client.packageName = context.getPackageName();
                                client.name = receiverClass.getName();

                                status = locationEngineService.requestInVehicleLocationUpdates(
                                        request.maxLatency, client);

                                break;
                            }

                            case API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES:
                                client = new Client();

                                client.packageName = context.getPackageName();

                                status = locationEngineService.removeInVehicleLocationUpdates(client);

                                break;

                            case API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE:
                                // Shutdown empties the whole queue, including requests after this
                                // one. The return skips the assignment of mLocationEngineService,
                                // which stays null.
                                shutdownLocationEngineService(locationEngineService);

                                return;
                        }

                        // Only status 500 stops the replay. The throw skips it.remove(), so the
                        // failing request and all after it stay queued, and the service field is
                        // not set. Example: for [add A, add B] where B returns 500, A is removed
                        // and B stays.
                        int statusCode = (status != null) ? status.code : 0;

                        if (statusCode == 500) {
                            throw new DraradexSdkRuntimeException(statusCode, status.message);
                        }

                        // The ConcurrentLinkedQueue iterator supports remove, which drops each
                        // request once it has been sent.
                        it.remove();
                    }
                }
            }

            // Set only after the whole queue has run, so calls made meanwhile still queue. Their
            // own bind() call waits on this method's lock, then sees the service set and replays
            // once more.
            mLocationEngineService = locationEngineService;
        } catch (Exception e) {
            // Called from the connection callback, where a throw would end the app: the error is
            // logged and what is left stays queued for the next connection.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shutdown and cleanup the location engine service.
     *
     * @param locationEngineService
     *            Location engine service.
     */
    void shutdownLocationEngineService(LocationEngineService locationEngineService) {
        // Runs either from destroy while a service is held, or from the replay of a queued
        // shutdown request under the instance and queue locks. It takes no lock of its own.
        Context context = mContext;
        InternalServiceConnection connection = mServiceConnection;

        if ((context == null) || (connection == null)) {
            return;
        }

        // If context or connection is already null, the method returns before this point and does
        // not set the destroyed flag. Otherwise unbinding comes first, before the engine is torn
        // down.
        context.unbindService(connection);

        // stop controllers
        // free resources
        ActivityServiceController activityController = locationEngineService.activityController;
        GeofenceServiceController geofenceController = locationEngineService.geofenceController;
        InVehicleLocationServiceController inVehicleController =
                locationEngineService.inVehicleController;

        // Engine teardown runs only when all three controllers exist. Otherwise only the boot
        // receiver is disabled and this instance's state is cleared, and the service is not
        // stopped here.
        if ((activityController != null) && (geofenceController != null) &&
                (inVehicleController != null)) {
            // The same one-entry map, with shutdown set to "1", is passed to each controller's
            // stop.
            HashMap extra = new HashMap(1);

            extra.put("shutdown", "1");

            activityController.stop(extra);
            geofenceController.stop(extra);
            inVehicleController.stop(extra);

            SharedPreferencesStore storage = locationEngineService.storage;

            if (storage != null) {
                // Stored engine data is cleared, and the field is set to null so the service no
                // longer refers to the store.
                storage.clear();
                locationEngineService.storage = null;
            }

            LocationEngine dispatcher = locationEngineService.dispatcher;

            if (dispatcher != null) {
                // The dispatcher is reset and then detached from the service.
                dispatcher.reset();
                locationEngineService.dispatcher = null;
            }

            if (activityController != null) {
                activityController.onRelease();
                locationEngineService.activityController = null;
            }

            if (geofenceController != null) {
                geofenceController.onRelease();
                locationEngineService.geofenceController = null;
            }

            if (inVehicleController != null) {
                inVehicleController.onRelease();
                locationEngineService.inVehicleController = null;
            }

            // The heartbeat receiver is disabled before the service leaves foreground mode and
            // stops itself. stopForeground(true) also removes the foreground notification.
            ComponentName serviceHeartbeatBroadcastReceiver = new ComponentName(
                    locationEngineService,
                    LocationEngineServiceHeartbeatBroadcastReceiver.class);

            locationEngineService.getPackageManager().setComponentEnabledSetting(
                    serviceHeartbeatBroadcastReceiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);

            locationEngineService.stopForeground(true);
            locationEngineService.stopSelf();
        }

        // Reverses the enable done in the constructor.
        ComponentName bootCompletedBroadcastReceiver = new ComponentName(
                context, DraradexLocationProviderApiBootCompletedReceiver.class);

        context.getPackageManager().setComponentEnabledSetting(
                bootCompletedBroadcastReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        // With these null, the context checks in the public methods and the first check in
        // authenticate() return early.
        mContext = null;
        mAppAuthenticator = null;
        mConnectivityManager = null;

        // Any later onServiceConnected or onServiceDisconnected on this connection object then
        // does nothing.
        connection.mApi = null;

        mServiceConnection = null;
        mLocationEngineService = null;

        Queue requests = mLocationProviderApiRequests;

        if (requests != null) {
            synchronized (requests) {
                Iterator it = requests.iterator();

                while (it.hasNext()) {
                    InternalLocationProviderApiRequest request =
                            (InternalLocationProviderApiRequest) it.next();

                    // References to app classes and callbacks are cleared from each request before
                    // it is dropped.
                    request.receiverClass = null;
                    request.monitoringGeofenceCallback = null;

                    it.remove();
                }
            }

            // With the queue null, a further destroy returns at its first check.
            mLocationProviderApiRequests = null;
        }

        // Set last; from here on every public method except destroy throws "instance destroyed".
        mDestroyed.set(1);
        sInstance = null;
    }

    /**
     * Throw DraradexSdkRuntimeException.
     */
    void throwDraradexSdkRuntimeException(Exception e) {
        // Always throws. A DraradexSdkRuntimeException is rethrown as is, keeping its code; any
        // other exception is wrapped.
        e.printStackTrace();

        // The error is both printed and logged before being thrown, so it shows in logcat even if
        // the caller catches it.
        Log.e(TAG, e.getMessage(), e);

        throw (e instanceof DraradexSdkRuntimeException) ?
                (DraradexSdkRuntimeException) e : new DraradexSdkRuntimeException(e);
    }

    /**
     * The shared instance. It is written by getInstance under the class lock and cleared by
     * shutdownLocationEngineService.
     */
    static DraradexLocationProviderApi sInstance;

    /**
     * Values of InternalLocationProviderApiRequest.type, each naming the call a queued request
     * replays. A new request starts with type 0, an add, until set, so every enqueue assigns the
     * type before adding.
     */
    static final int API_TYPE_ADD_GEOFENCE = 0;
    static final int API_TYPE_REMOVE_GEOFENCE = 1;
    static final int API_TYPE_REMOVE_GEOFENCES = 2;
    static final int API_TYPE_MONITORING_GEOFENCE = 3;
    static final int API_TYPE_REQUEST_ACTIVITY_CHANGES = 4;
    static final int API_TYPE_REMOVE_ACTIVITY_CHANGES = 5;
    static final int API_TYPE_REQUEST_ACTIVITY_UPDATES = 6;
    static final int API_TYPE_REMOVE_ACTIVITY_UPDATES = 7;
    static final int API_TYPE_REQUEST_DEVICE_HOLDING = 8;
    static final int API_TYPE_REMOVE_DEVICE_HOLDING = 9;
    static final int API_TYPE_REQUEST_IN_VEHICLE_LOCATION_UPDATES = 10;
    static final int API_TYPE_REMOVE_IN_VEHICLE_LOCATION_UPDATES = 11;
    static final int API_TYPE_SHUTDOWN_LOCATION_ENGINE_SERVICE = 12;

    static final String TAG = DraradexLocationProviderApi.class.getName();

    /**
     * Application context for service binding and package lookups; null after shutdown.
     */
    Context mContext;
    /**
     * Decides whether authenticate() consults the authorizer at all.
     */
    boolean mInternetPermission;
    AuthorizationChecker mAppAuthenticator;

    /**
     * 0 while the instance is usable and 1 once it has been shut down. Being atomic, a value set
     * on one thread is seen by the check at the start of each public method on another.
     */
    final AtomicInteger mDestroyed = new AtomicInteger(0);

    ConnectivityManager mConnectivityManager;

    /**
     * Created on the first bind and reused for later binds; null after shutdown.
     */
    InternalServiceConnection mServiceConnection;
    /**
     * Non-null once a binding has been replayed; public calls then go straight to the service
     * instead of the queue.
     */
    LocationEngineService mLocationEngineService;

    /**
     * Pending calls made while no service is held, kept in call order. The explicit synchronized
     * blocks on it make each duplicate scan and add a single step.
     */
    Queue mLocationProviderApiRequests = new ConcurrentLinkedQueue();

    /**
     * A static nested class, so it refers to the API only through mApi, which shutdown clears.
     */
    static class InternalServiceConnection implements ServiceConnection {

        InternalServiceConnection(DraradexLocationProviderApi api) {
            mApi = api;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DraradexLocationProviderApi api = mApi;

            // Ignored while a service is already held, so one binding does not replay the queue
            // twice. The binder is cast to LocationEngineBinder to reach the service object
            // directly.
            if ((api != null) && (api.mLocationEngineService == null)) {
                api.setLocationEngineService(((LocationEngineBinder) service).service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            DraradexLocationProviderApi api = mApi;

            if (api != null) {
                // Passing null clears mLocationEngineService without a replay. Calls made after
                // the disconnect are then queued, and their bind() call binds again.
                api.setLocationEngineService(null);
            }
        }

        DraradexLocationProviderApi mApi;
    }

    /**
     * Container for the parameters of a queued API call.
     */
    static class InternalLocationProviderApiRequest {

        /**
         * Type of request.
         */
        int type;

        /**
         * Region id.
         */
        String id;

        /**
         * Latitude of region.
         */
        double latitude;

        /**
         * Longitude of region.
         */
        double longitude;

        /**
         * Radius of region.
         */
        int radius;

        /**
         * In-Vehicle Location maximum latency.
         */
        int maxLatency;

        /**
         * Class that derives from {@link android.content.BroadcastReceiver}.
         */
        Class receiverClass;

        /**
         * {@link com.draradex.android.sdk.location.DraradexMonitoringGeofenceCallback}
         */
        DraradexMonitoringGeofenceCallback monitoringGeofenceCallback;
    }
}
