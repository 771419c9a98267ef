/*
 * On the broadcast it receives, calls DraradexLocationProviderApi.getInstance and discards the
 * result. The call is made only for what obtaining the instance does.
 */
package com.draradex.android.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DraradexLocationProviderApiBootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.v(DraradexLocationProviderApiBootCompletedReceiver.class.getName(), "onReceive");

        DraradexLocationProviderApi.getInstance(context);
    }
}
