/*
 * Registers outside broadcast receivers for three kinds of activity results and sends them a
 * broadcast each time a new set of detected activities arrives. The public add and remove methods
 * check the client and post it with a message type, and the matching case in onMessage saves it to
 * or removes it from the client store under one request type. onClientsUpdated turns each
 * non-empty set into a list of Bundles. It broadcasts that list to change receivers when the
 * dominant activity differs from the last one sent, to update receivers on every set, and to
 * holding receivers when a derived holding flag flips. The latest bundles, type and flag live in
 * fields, so new change and holding receivers can get an immediate copy, and onRelease clears
 * them.
 */
package com.draradex.locationengine.apklib.locationEngine.serviceControllers;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.locationEngine.support.LocationEngineDatabase;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.RequestType;
import com.draradex.locationengine.apklib.models.Status;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.ActivitySensorController;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreController;
import com.draradex.locationengine.lib.detectionLogic.sensorCore.SensorCoreFactory;
import com.draradex.locationengine.lib.locationEngine.LocationEngine;
import com.draradex.locationengine.lib.models.data.ActivityData;
import com.draradex.locationengine.lib.models.data.ActivityType;
import com.draradex.logging.ErrorLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * control activity service request
 */
public final class ActivityServiceController extends BaseServiceController
{

    /**
     * Bundles from the latest non-empty set, kept so a newly added change or holding receiver can
     * be sent them at once; null before the first set and after onRelease.
     */
    ArrayList    activityBundles;
    /**
     * Dominant activity last broadcast to change receivers; null means none yet, so the next set
     * counts as a change.
     */
    ActivityType lastActivityType;
    /**
     * Boxed so that null can mean no flag has been derived yet, which sends the first non-empty
     * set to holding receivers whatever its value.
     */
    Boolean      lastDeviceHolding;

    public ActivityServiceController (final LocationEngineService service, final LocationEngineDatabase database, final LocationEngine engine)
    {
        // The factory gives the base class an ActivitySensorController bound to the engine, and
        // the selector asks the database for clients of the three activity request types that this
        // controller serves.
        super("LocationEngineActivityServiceController", service, database, engine, new SensorCoreFactory()
        {
            @Override
            public SensorCoreController create (final LocationEngine engine)
            {
                return new ActivitySensorController(engine);
            }
        }, new ClientSelector()
        {
            @Override
            public List getClients (final LocationEngineDatabase database)
            {
                return database.queryClientsByType(new RequestType[] { RequestType.ActivityChange, RequestType.ActivityUpdate, RequestType.DeviceHolding });
            }
        });
    }

    /**
     * add activity change client, which receives update when activity changes
     *
     * @return status
     */
    public Status addActivityChangeReceiver (final Client client)
    {
        final LocationEngineService service = this.service;
        final Status status = new Status();

        // Without a service nothing is posted, and the caller gets code 500 with a fixed message.
        if (null != service)
        {
            try
            {
                // Both packageName and name are needed, because every broadcast targets a
                // ComponentName built from them; if either is missing, the result is code 500 with
                // a message naming the absent parameter.
                if (null == client || null == client.packageName)
                {
                    status.code = 500;
                    status.message = "Missing parameter: packageName";
                }
                else if (null == client || null == client.name)
                {
                    status.code = 500;
                    status.message = "Missing parameter: receiverClass";
                }
                else
                {
                    // The code is set before posting; if post throws, the catch replaces it with
                    // 500 and the exception message. Message type 0 is the onMessage case that
                    // saves a change receiver and may replay the last bundles.
                    status.code = 200;
                    post(0, client);
                }
            }
            catch (final Exception e)
            {
                status.code = 500;
                status.message = e.getMessage();
                e.printStackTrace();
                ErrorLogger.log("LocationEngineActivityServiceController", e);
            }
        }
        else
        {
            status.code = 500;
            status.message = "activity recognition not running";
        }

        return status;
    }

    /**
     * add activity update client, which receives every activity update
     *
     * @return status
     */
    public Status addActivityUpdateReceiver (final Client client)
    {
        // Same checks and status codes as addActivityChangeReceiver; only the posted message type
        // differs.
        final LocationEngineService service = this.service;
        final Status status = new Status();

        if (null != service)
        {
            try
            {
                if (null == client || null == client.packageName)
                {
                    status.code = 500;
                    status.message = "Missing parameter: packageName";
                }
                else if (null == client || null == client.name)
                {
                    status.code = 500;
                    status.message = "Missing parameter: receiverClass";
                }
                else
                {
                    status.code = 200;
                    // Type 1 is the onMessage case that saves an update receiver without sending
                    // it any earlier data.
                    post(1, client);
                }
            }
            catch (final Exception e)
            {
                status.code = 500;
                status.message = e.getMessage();
                e.printStackTrace();
                ErrorLogger.log("LocationEngineActivityServiceController", e);
            }
        }
        else
        {
            status.code = 500;
            status.message = "activity recognition not running";
        }

        return status;
    }

    /**
     * add device holding client, which receives device holding status (holding, not holding) when change
     *
     * @return status
     */
    public Status addDeviceHoldingReceiver (final Client client)
    {
        // Same checks and status codes as addActivityChangeReceiver, posting type 2.
        final LocationEngineService service = this.service;
        final Status status = new Status();

        if (null != service)
        {
            try
            {
                if (null == client || null == client.packageName)
                {
                    status.code = 500;
                    status.message = "Missing parameter: packageName";
                }
                else if (null == client || null == client.name)
                {
                    status.code = 500;
                    status.message = "Missing parameter: receiverClass";
                }
                else
                {
                    status.code = 200;
                    // Type 2 is the onMessage case that saves a holding receiver and may replay
                    // the last holding flag.
                    post(2, client);
                }
            }
            catch (final Exception e)
            {
                status.code = 500;
                status.message = e.getMessage();
                e.printStackTrace();
                ErrorLogger.log("LocationEngineActivityServiceController", e);
            }
        }
        else
        {
            status.code = 500;
            status.message = "activity recognition not running";
        }

        return status;
    }

    /**
     * Does nothing when the service is null or the set is null or empty, so the stored bundles,
     * type and flag keep their earlier values; any exception is logged and the broadcasts still
     * pending are skipped.
     */
    @Override
    protected void onClientsUpdated (final TreeSet activityDatas)
    {
        final LocationEngineService service = this.service;

        if (null != service)
        {
            try
            {
                final int activityDataCount = null != activityDatas ? activityDatas.size() : 0;

                if (activityDataCount > 0)
                {
                    ActivityData dominantActivityData = null;

                    final ArrayList bundles = new ArrayList(activityDataCount);
                    // A US English locale keeps the decimal separator a dot, so Double.valueOf can
                    // parse the formatted text back; under a locale that writes a comma the parse
                    // would throw.
                    final DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getNumberInstance(new Locale("en", "US"));
                    decimalFormat.applyPattern("0.00");

                    // Iteration follows the TreeSet's own order, and its first element becomes the
                    // dominant activity. Example for the rounding below: a confidence of 0.8765 is
                    // formatted as "0.88" and parsed back to 0.88.
                    for (final ActivityData activityData : (TreeSet<ActivityData>)activityDatas)
                    {
                        if (null == dominantActivityData)
                        {
                            dominantActivityData = activityData;
                        }

                        // normalize confidence to 2 decimal places
                        final double confidence = Double.valueOf(decimalFormat.format(activityData.confidence));
                        final Bundle bundle = new Bundle();

                        // Each bundle carries the activity's numeric code, the rounded confidence
                        // and the timestamp under fixed keys, in the same order as the set.
                        bundle.putInt("type", activityData.activity.code);
                        bundle.putDouble("confidence", confidence);
                        bundle.putLong("timestamp", activityData.timestamp);
                        bundles.add(bundle);
                    }

                    // Stored before any broadcast so that later replays in onMessage use the
                    // latest list; this one list object is also attached to every intent below.
                    activityBundles = bundles;

                    // The count check above ensures the loop ran at least once, so
                    // dominantActivityData is not null here.
                    final ActivityType activityType = dominantActivityData.activity;

                    // dispatch activity change after activity type is changed
                    if (null == lastActivityType || lastActivityType != activityType)
                    {
                        // Only ActivityChange receivers get this broadcast, and each gets the full
                        // bundle list, not just the dominant entry.
                        final Map clientMap = clientsOfType(RequestType.ActivityChange);

                        if (null != clientMap && clientMap.size() > 0)
                        {
                            final Iterator iterator = clientMap.values().iterator();

                            while (iterator.hasNext())
                            {
                                // Each send has its own try, so one failing receiver does not stop
                                // delivery to the others.
                                try
                                {
                                    final Client client = (Client)iterator.next();
                                    final String packageName = client.packageName;
                                    final String name = client.name;
                                    final Intent intent = new Intent();

                                    intent.setComponent(new ComponentName(packageName, name));
                                    intent.putParcelableArrayListExtra("detectedActivities", bundles);
                                    service.sendBroadcast(intent);
                                }
                                catch (final Exception e)
                                {
                                    e.printStackTrace();
                                    ErrorLogger.log("LocationEngineActivityServiceController", e);
                                }
                            }

                            // The new type is recorded only when at least one change receiver
                            // existed, so while none is registered every later set is still
                            // treated as a change.
                            lastActivityType = activityType;
                        }
                    }

                    // dispatch activity update after activity data is refreshed
                    // Update receivers get every non-empty update, whether or not the dominant
                    // type changed.
                    Map clientMap = clientsOfType(RequestType.ActivityUpdate);

                    // No change check applies here, so update receivers get every non-empty set.
                    if (null != clientMap && clientMap.size() > 0)
                    {
                        final Iterator iterator = clientMap.values().iterator();

                        while (iterator.hasNext())
                        {
                            try
                            {
                                final Client client = (Client)iterator.next();
                                final String packageName = client.packageName;
                                final String name = client.name;
                                final Intent intent = new Intent();

                                intent.setComponent(new ComponentName(packageName, name));
                                intent.putParcelableArrayListExtra("detectedActivities", bundles);
                                service.sendBroadcast(intent);
                            }
                            catch (final Exception e)
                            {
                                e.printStackTrace();
                                ErrorLogger.log("LocationEngineActivityServiceController", e);
                            }
                        }
                    }

                    // && binds tighter than ||, so the flag is true for IN_VEHICLE_HOLDING,
                    // HOLDING or TILTING, or for IN_VEHICLE whose first child is
                    // IN_VEHICLE_HOLDING. Example: dominant IN_VEHICLE with first child
                    // IN_VEHICLE_HOLDING gives true; IN_VEHICLE with null or empty children gives
                    // false, and so does any other type.
                    final boolean deviceHolding =
                            activityType == ActivityType.IN_VEHICLE_HOLDING
                                    ||
                                    activityType == ActivityType.IN_VEHICLE
                                            &&
                                            ((null != dominantActivityData.children ? dominantActivityData.children.size() : 0) > 0
                                                    &&
                                                    ((ActivityData)dominantActivityData.children.first()).activity == ActivityType.IN_VEHICLE_HOLDING)
                                    ||
                                    activityType == ActivityType.HOLDING
                                    ||
                                    activityType == ActivityType.TILTING;

                    // dispatch device holding after holding status is changed
                    if (null == lastDeviceHolding || lastDeviceHolding != deviceHolding)
                    {
                        // Holding receivers get the flag and the same bundle list in one intent.
                        clientMap = clientsOfType(RequestType.DeviceHolding);

                        if (null != clientMap && clientMap.size() > 0)
                        {
                            final Iterator iterator = clientMap.values().iterator();

                            while (iterator.hasNext())
                            {
                                try
                                {
                                    final Client client = (Client)iterator.next();
                                    final String packageName = client.packageName;
                                    final String name = client.name;
                                    final Intent intent = new Intent();

                                    intent.setComponent(new ComponentName(packageName, name));
                                    intent.putExtra("deviceHolding", deviceHolding);
                                    intent.putParcelableArrayListExtra("detectedActivities", bundles);

                                    service.sendBroadcast(intent);
                                }
                                catch (final Exception e)
                                {
                                    e.printStackTrace();
                                    ErrorLogger.log("LocationEngineActivityServiceController", e);
                                }
                            }
                        }

                        // Unlike lastActivityType, the flag is recorded even when no holding
                        // receiver is registered, so a receiver added later sees only later flips,
                        // plus the replay in onMessage.
                        lastDeviceHolding = deviceHolding;
                    }
                }
            }
            catch (final Exception e)
            {
                e.printStackTrace();
                ErrorLogger.log("LocationEngineActivityServiceController", e);
            }
        }
    }

    /**
     * Drops the stored bundles and resets the type and flag. After this no replay is sent, and the
     * next non-empty set is handled as a change for both change and holding receivers.
     */
    @Override
    public void onRelease ()
    {
        if (null != activityBundles)
        {
            activityBundles.clear();
            activityBundles = null;
        }

        lastDeviceHolding = null;
        lastActivityType = null;
    }

    /**
     * Does the work the public add and remove methods post, keyed by their message type: 0 to 2
     * save a receiver under its type, 3 to 5 remove one. Each case catches its own exceptions, and
     * because those methods have already returned 200, failures here appear only in the log.
     */
    @Override
    protected void onMessage (final int messageType, final Object messageContent)
    {
        switch (messageType)
        {
            // add activity change receiver
            case 0:
                {
                    // messageContent is the Client given to post; ClientTypeSetter changes its
                    // type in place before it is saved.
                    final Client client = (Client)messageContent;
                    final LocationEngineService service = this.service;

                    if (null != service)
                    {
                        try
                        {
                            // When started, the new change receiver is also sent the last bundles
                            // right away instead of waiting for the next change; when not started
                            // it is only saved.
                            if (started)
                            {
                                saveClient(ClientTypeSetter.withActivityChange(client));

                                final ArrayList bundles = activityBundles;
                                final int bundleCount = null != bundles ? bundles.size() : 0;

                                // send the last detected activities to the new client
                                if (bundleCount > 0)
                                {
                                    try
                                    {
                                        final String packageName = client.packageName;
                                        final String name = client.name;
                                        final Intent intent = new Intent();

                                        intent.setComponent(new ComponentName(packageName, name));
                                        intent.putParcelableArrayListExtra("detectedActivities", bundles);
                                        service.sendBroadcast(intent);
                                    }
                                    catch (final Exception e)
                                    {
                                        e.printStackTrace();
                                        ErrorLogger.log("LocationEngineActivityServiceController", e);
                                    }
                                }
                            }
                            else
                            {
                                saveClient(ClientTypeSetter.withActivityChange(client));
                            }
                        }
                        catch (final Exception e)
                        {
                            e.printStackTrace();
                            ErrorLogger.log("LocationEngineActivityServiceController", e);
                        }
                    }
                }
                break;
            // add activity update receiver
            case 1:
                {
                    // This case has no service check and no replay: the client is saved as an
                    // update receiver and nothing is sent.
                    final Client client = (Client)messageContent;

                    try
                    {
                        saveClient(ClientTypeSetter.withActivityUpdate(client));
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                        ErrorLogger.log("LocationEngineActivityServiceController", e);
                    }
                }
                break;
            // add device holding receiver
            case 2:
                {
                    final Client client = (Client)messageContent;
                    final LocationEngineService service = this.service;

                    if (null != service)
                    {
                        try
                        {
                            if (started)
                            {
                                // Saving comes before the replay, so the client is stored even if
                                // the broadcast below fails.
                                saveClient(ClientTypeSetter.withDeviceHolding(client));

                                // A replay needs both a derived flag and stored bundles; before
                                // the first non-empty set or after onRelease neither exists, so
                                // nothing is sent.
                                final Boolean deviceHolding = lastDeviceHolding;
                                final ArrayList bundles = activityBundles;
                                final int bundleCount = null != bundles ? bundles.size() : 0;

                                // send the last device holding status to the new client
                                if (null != deviceHolding && bundleCount > 0)
                                {
                                    try
                                    {
                                        final String packageName = client.packageName;
                                        final String name = client.name;
                                        final Intent intent = new Intent();

                                        intent.setComponent(new ComponentName(packageName, name));
                                        intent.putExtra("deviceHolding", deviceHolding);
                                        intent.putParcelableArrayListExtra("detectedActivities", bundles);
                                        service.sendBroadcast(intent);
                                    }
                                    catch (final Exception e)
                                    {
                                        e.printStackTrace();
                                        ErrorLogger.log("LocationEngineActivityServiceController", e);
                                    }
                                }
                            }
                            else
                            {
                                saveClient(ClientTypeSetter.withDeviceHolding(client));
                            }
                        }
                        catch (final Exception e)
                        {
                            e.printStackTrace();
                            ErrorLogger.log("LocationEngineActivityServiceController", e);
                        }
                    }
                }
                break;
            // remove activity change receiver
            case 3:
                {
                    // The type is set on the target before getKey is called, so the key comes from
                    // a client already marked as a change receiver.
                    final Client target = (Client)messageContent;

                    try
                    {
                        removeClient(ClientTypeSetter.withActivityChange(target).getKey());
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                        ErrorLogger.log("LocationEngineActivityServiceController", e);
                    }
                }
                break;
            // remove activity update receiver
            case 4:
                {
                    final Client target = (Client)messageContent;

                    try
                    {
                        // As in case 3, but the key comes from a client marked as an update
                        // receiver.
                        removeClient(ClientTypeSetter.withActivityUpdate(target).getKey());
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                        ErrorLogger.log("LocationEngineActivityServiceController", e);
                    }
                }
                break;
            // remove device holding receiver
            case 5:
                {
                    final Client target = (Client)messageContent;

                    try
                    {
                        // As in case 3, but the key comes from a client marked as a holding
                        // receiver.
                        removeClient(ClientTypeSetter.withDeviceHolding(target).getKey());
                    }
                    catch (final Exception e)
                    {
                        e.printStackTrace();
                        ErrorLogger.log("LocationEngineActivityServiceController", e);
                    }
                }
                break;
        }
    }

    /**
     * remove activity change client
     *
     * @return status
     */
    public Status removeActivityChangeReceiver (final Client client)
    {
        final LocationEngineService service = this.service;
        final Status status = new Status();

        if (null != service)
        {
            try
            {
                // Only packageName is checked here, while the add methods also require name.
                if (null == client || null == client.packageName)
                {
                    status.code = 500;
                    status.message = "Missing parameter: packageName";
                }
                else
                {
                    status.code = 200;
                    // Type 3 is the onMessage case that removes the change receiver.
                    post(3, client);
                }
            }
            catch (final Exception e)
            {
                status.code = 500;
                status.message = e.getMessage();
                e.printStackTrace();
                ErrorLogger.log("LocationEngineActivityServiceController", e);
            }
        }
        else
        {
            status.code = 500;
            status.message = "activity recognition not running";
        }

        return status;
    }

    /**
     * remove activity update client
     *
     * @return status
     */
    public Status removeActivityUpdateReceiver (final Client client)
    {
        final LocationEngineService service = this.service;
        final Status status = new Status();

        if (null != service)
        {
            try
            {
                // Same checks and status codes as removeActivityChangeReceiver, posting type 4.
                if (null == client || null == client.packageName)
                {
                    status.code = 500;
                    status.message = "Missing parameter: packageName";
                }
                else
                {
                    status.code = 200;
                    post(4, client);
                }
            }
            catch (final Exception e)
            {
                status.code = 500;
                status.message = e.getMessage();
                e.printStackTrace();
                ErrorLogger.log("LocationEngineActivityServiceController", e);
            }
        }
        else
        {
            status.code = 500;
            status.message = "activity recognition not running";
        }

        return status;
    }

    /**
     * remove device holding client
     *
     * @return status
     */
    public Status removeDeviceHoldingReceiver (final Client client)
    {
        final LocationEngineService service = this.service;
        final Status status = new Status();

        if (null != service)
        {
            try
            {
                // Same checks and status codes as removeActivityChangeReceiver, posting type 5.
                if (null == client || null == client.packageName)
                {
                    status.code = 500;
                    status.message = "Missing parameter: packageName";
                }
                else
                {
                    status.code = 200;
                    post(5, client);
                }
            }
            catch (final Exception e)
            {
                status.code = 500;
                status.message = e.getMessage();
                e.printStackTrace();
                ErrorLogger.log("LocationEngineActivityServiceController", e);
            }
        }
        else
        {
            status.code = 500;
            status.message = "activity recognition not running";
        }

        return status;
    }
}
