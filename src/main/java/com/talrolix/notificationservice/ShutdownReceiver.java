/*
 * On a shutdown broadcast, stores the current time under RebootTime. If data is stored, it also
 * rewrites that data through NotificationService.updateData, counting from the stored TimePoint,
 * so that it keeps only what remains of each pending delay. For example, with delays of 100, 30
 * and 5 s and 10 s gone, the data keeps 90 and 20. Both writes go through one editor and are saved
 * together.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ShutdownReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (ifDeviceShutdown(intent))
            storeRebootTime(PreferenceManager.getDefaultSharedPreferences(context));
    }

    private void storeRebootTime(SharedPreferences sPref)    // MyRebootReceiver counts the time off from here
    {
        SharedPreferences.Editor e = sPref.edit();
        e.putLong("RebootTime", System.currentTimeMillis());
        if (ifDataStored(sPref))    // what is left of each delay, those already shown left out
            e.putString("data", NotificationService.updateData(sPref.getString("data", ""), sPref.getLong("TimePoint", 0)));
        // commit writes synchronously, so both values are on disk before onReceive returns and the
        // device powers off.
        e.commit();
    }

    private boolean ifDeviceShutdown(Intent intent)
    {
        return "android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction());
    }

    private boolean ifDataStored(SharedPreferences sPref)
    {
        // An absent key and an empty string both count as nothing stored, so updateData is not
        // called here without data.
        return sPref.getString("data", "").length() > 0;
    }
}
