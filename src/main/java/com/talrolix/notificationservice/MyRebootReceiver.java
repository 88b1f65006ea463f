/*
 * Keeps a copy of the scheduled-notification string in default SharedPreferences and restarts
 * NotificationService after the device boots. Any broadcast with a "data" extra overwrites the
 * stored "data" and "className". A BOOT_COMPLETED broadcast reads them back and shortens each
 * delay by the time passed since the stored "RebootTime". It then writes "TimePoint", so later
 * recounts in the service start from the boot. The string is a count followed by that many
 * 14-field records separated by ';', and each record's second field is its delay in seconds.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyRebootReceiver extends BroadcastReceiver
{
    /**
     * Set again by each onReceive; restartNotificationService reads it to build and start the
     * service intent.
     */
    public Context context;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this.context);

        if (ifReciverRealData(intent))     // receiver may receive many intents
            storeNotificationData(intent,sPref);

        if(ifDeviceReboot(intent))
            restartNotificationService(sPref);
    }


    private void restartNotificationService(SharedPreferences sPref)
    {
        if(!ifnewData(sPref.getString("data", null)))    // nothing stored: nothing to restart
            return;
        // Defaults to 0 when no RebootTime is stored, which makes the elapsed time the whole
        // current epoch time, so any realistic delay counts as already passed.
        long RebootTime = sPref.getLong("RebootTime",0);
        String data  = updateData(sPref.getString("data", ""),RebootTime);

        SharedPreferences.Editor e = sPref.edit();    // for create new TimePoint,running stopped when reboot devise
        e.remove("TimePoint");
        e.putLong("TimePoint",System.currentTimeMillis());
        // The stored copy keeps only records whose delay is still above zero. The service below
        // gets the full updated string, so it shows overdue notifications at once, but they are
        // not saved again.
        String CleanNotificationParams = saveWithoutZeroTimeNotifications(data);  // input updated parameters
        e.putString("data", CleanNotificationParams);
        e.commit();

        if(ifnewData(data))
        {
            Intent serviceIntent = new Intent(context,NotificationService.class);
            serviceIntent.putExtra("data",data);
            serviceIntent.putExtra("className",sPref.getString("className", ""));
            context.startService(serviceIntent);
        }
    }

    /**
     * Steps through the records 14 fields at a time and keeps those whose second field is greater
     * than zero, rebuilding the count prefix. Returns null when none remain, and putString treats
     * a null value as removing the key.
     */
    private String saveWithoutZeroTimeNotifications( String data)
    {
        String[] delim = data.split(";");

        int n1 = Integer.parseInt(delim[0]);
        int counter = 0;
        int all = 0;
        String dif =  "";
        for(int i=0;i<n1;i++)
        {
            if(Long.parseLong(delim[all+2])  > 0)
            {
                dif = dif + delim[all+1] + ";" + delim[all+2] + ";" + delim[all+3] + ";" + delim[all+4] + ";" + delim[all+5] + ";" +
                        delim[all+6] + ";" + delim[all+7] + ";" + delim[all+8] + ";" + delim[all+9] + ";" +
                        delim[all+10] + ";" + delim[all+11] + ";" + delim[all+12] +  ";" + delim[all+13] + ";" +
                        delim[all+14] + ";" ;
                counter++;
            }
            all += 14;
        }
        if(counter==0)
            return null;
        else
            return Integer.toString(counter) + ";" + dif;
    }


    private boolean ifDeviceReboot(Intent intent)
    {
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
            return true;
        else
            return false;
    }


    private void storeNotificationData(Intent intent, SharedPreferences sPref)
    {
        SharedPreferences.Editor e = sPref.edit();
        e.putString("data", intent.getStringExtra("data"));
        e.putString("className", intent.getStringExtra("className"));
        e.commit();
        return;
    }


    private boolean ifReciverRealData(Intent intent)
    {
        if(intent.getStringExtra("data") != null)
            return true;
        else
            return false;
    }

    /**
     * Rewrites each record's delay relative to RebootTime: overdue records get 0 and the rest lose
     * the whole seconds elapsed. Example: 90 s after RebootTime, delay 60 becomes 0 and delay 300
     * becomes 210. The output count always equals the input count.
     */
    private String updateData(String data,long RebootTime)
    {
        String[] delim = data.split(";");
        int n1 = Integer.parseInt(delim[0]);
        String dif =  "";
        int counter = 0;
        int all = 0;
        for(int i=0; i<n1; i++)
        {
            dif = dif + delim[all+1] + ";" ;
            if(ShouldBeShownAfterReboot(RebootTime,delim[all+2]))
            {
                dif = dif + Long.toString(0) + ";";
            }
            else
            {
                long d = System.currentTimeMillis() - RebootTime;
                dif = dif + Long.toString(Long.parseLong(delim[all+2]) - (d/1000)) + ";" ;
            }
            dif = dif + delim[all+3] + ";" +delim[all+4] + ";" +
                    delim[all+5] + ";" +delim[all+6] + ";" +
                    delim[all+7] + ";" +delim[all+8] + ";" +
                    delim[all+9] + ";" +delim[all+10] + ";" +
                    delim[all+11] + ";" +delim[all+12] + ";" +
                    delim[all+13] + ";" +delim[all+14] + ";" ;
            counter = counter +1;
            all += 14;
        }
        return Integer.toString(counter) + ";" + dif;
    }


    /**
     * True once more milliseconds have passed since RebootTime than the delay in seconds times
     * 1000. A delay reached exactly returns false, and the subtraction then turns it into 0
     * anyway.
     */
    private boolean ShouldBeShownAfterReboot(long RebootTime, String seconds)
    {
        return (System.currentTimeMillis() - RebootTime) > (Long.parseLong(seconds) * 1000);
    }


    private boolean ifnewData(String data)
    {
        if(data != null)
            return true;
        else
            return false;
    }
}
