/*
 * Calls DraradexLocationProviderApi.getInstance on a package broadcast, but only when the data
 * names this app's package and the boot receiver is explicitly enabled.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class DraradexLocationProviderApiPackageUpdatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(DraradexLocationProviderApiPackageUpdatedReceiver.class.getName(), "onReceive");

        String uri = null;

        if (intent != null) {

            uri = intent.getDataString();
        }

        String packageName = null;

        if (context != null) {

            packageName = context.getPackageName();
        }

        // A substring match, so any data string containing the package name passes. A null data
        // string skips everything.
        if (uri != null && uri.indexOf(packageName) != -1) {

            ComponentName bootCompletedReceiverComponentName = new ComponentName(context, DraradexLocationProviderApiBootCompletedReceiver.class);
            PackageManager packageManager = context.getPackageManager();
            int state = packageManager.getComponentEnabledSetting(bootCompletedReceiverComponentName);

            // COMPONENT_ENABLED_STATE_DEFAULT does not match, so only a component enabled at
            // runtime triggers the call.
            if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == state) {

                DraradexLocationProviderApi.getInstance(context);
            }
        }
    }
}
