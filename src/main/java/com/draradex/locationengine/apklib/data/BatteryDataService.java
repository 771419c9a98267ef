/*
 * Tracks whether the device is charging, for the engine's battery data service on Android.
 * isCharging reads the sticky battery-changed broadcast each time it is asked. onStart registers
 * two PowerStateReceiver instances, one for power-connected and one for power-disconnected, and
 * each pushes a fixed true or false into setCharging as events arrive. onStop unregisters both
 * receivers and detaches them from this service. onRelease does the same and then drops the
 * context, so afterwards isCharging returns false and onStart and onStop do nothing.
 */
package com.draradex.locationengine.apklib.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.draradex.locationengine.apklib.util.LocationEngineUtil;

import java.util.Map;

public final class BatteryDataService extends com.draradex.locationengine.lib.data.BatteryDataService
{
    Context context;
    BatteryManager batteryManager;

    /**
     * Each receiver field is non-null only between onStart and the next onStop or onRelease; null
     * means nothing is registered, which is what both teardown paths test before unregistering.
     */
    PowerStateReceiver connectReceiver;
    PowerStateReceiver disconnectReceiver;

    public BatteryDataService(final Context context)
    {
        this.context = context;
        this.batteryManager = (BatteryManager)(context.getSystemService(Context.BATTERY_SERVICE));
    }

    @Override
    protected final boolean isCharging()
    {
        Context context = this.context;
        if (context != null)
        {
            // A null receiver registers nothing and just returns the last sticky
            // ACTION_BATTERY_CHANGED intent, so the current state is read without leaving a
            // registration behind.
            final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A missing status extra yields -1, which matches neither accepted state and so
            // reports false.
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging: status FULL returns true, while DISCHARGING or
            // NOT_CHARGING return false.
            if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        // After onRelease the context is null and the answer is always false.
        return false;
    }
    
    @Override
    protected final void onRelease()
    {
        this.batteryManager = null;
        
        // Each receiver is unregistered and its back-reference cleared before the field is
        // dropped, so a broadcast already in flight finds a null service and does nothing.
        PowerStateReceiver disconnectReceiver = this.disconnectReceiver;
        if (disconnectReceiver != null)
        {
            Context context = this.context;
            if (context != null)
            {
                context.unregisterReceiver(disconnectReceiver);
            }
            disconnectReceiver.service = null;
            this.disconnectReceiver = null;
        }
        
        PowerStateReceiver connectReceiver = this.connectReceiver;
        if (connectReceiver != null)
        {
            Context context = this.context;
            if (context != null)
            {
                context.unregisterReceiver(connectReceiver);
            }
            connectReceiver.service = null;
            this.connectReceiver = null;
        }
        
        // The context is cleared last because both unregister steps above still need it.
        this.context = null;
    }

    @Override
    protected final void onStart(final Map params)
    {
        Context context = this.context;
        if (context != null)
        {
            // The flag given here is what the receiver reports; nothing is read from the intent.
            // Power-connected maps to true and power-disconnected to false.
            connectReceiver = new PowerStateReceiver(this, true);
            context.registerReceiver(connectReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));

            disconnectReceiver = new PowerStateReceiver(this, false);
            context.registerReceiver(disconnectReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    @Override
    protected final void onStop(final Map params)
    {
        // Without a context nothing is unregistered and both receiver fields are left unchanged.
        Context context = this.context;
        if (context != null)
        {
            if (connectReceiver != null)
            {
                LocationEngineUtil.unregisterSafely("DefaultBatteryDataService", context, connectReceiver);
                connectReceiver.service = null;
                connectReceiver = null;
            }
            if (disconnectReceiver != null)
            {
                LocationEngineUtil.unregisterSafely("DefaultBatteryDataService", context, disconnectReceiver);
                disconnectReceiver.service = null;
                disconnectReceiver = null;
            }
        }
    }

    /**
     * Handles one kind of power event and forwards its fixed connected flag to the owning
     * service's setCharging.
     */
    static final class PowerStateReceiver extends BroadcastReceiver
    {
        BatteryDataService service;
        boolean connected;

        PowerStateReceiver(final BatteryDataService service, final boolean connected)
        {
            this.service = service;
            this.connected = connected;
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            final BatteryDataService service = this.service;
            // service is null once onStop or onRelease has detached this receiver, so late events
            // are dropped.
            if (service != null)
            {
                service.setCharging(connected);
            }
        }
    }
}
