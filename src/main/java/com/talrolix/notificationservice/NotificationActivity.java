/*
 * Starts and stops NotificationService and cancels posted notifications for a caller that supplies
 * a Context. createService hands the same data string and activity class name to the service and
 * to two receivers, so MyRebootReceiver stores them for use after a boot. removeNotification
 * cancels one posted notification and also drops its record from the stored string, so a later
 * restart does not schedule it again.
 */
package com.talrolix.notificationservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NotificationActivity {


    /**
     * Each constructor call replaces this, so instance() returns the most recently created object,
     * not necessarily the first one.
     */
    static NotificationActivity INSTANCE ;
    static NotificationParams nParam;
    Context context;
    private int id;

    public NotificationActivity(){
        INSTANCE = this;
    }

    public static NotificationActivity instance(){
        if(INSTANCE==null)
        {
            INSTANCE = new NotificationActivity();
        }
        return INSTANCE;
    }
    /**
     * data must follow the count-then-14-field format that NotificationService parses. className
     * is resolved there by reflection and is the activity opened when a notification is tapped.
     */
    public void createService(Context context,String data, String className)
    {
        this.context = context;

        Intent serviceIntent = new Intent(this.context, NotificationService.class).putExtra("data",data);
        serviceIntent.putExtra("className",className);
        this.context.startService(serviceIntent);

        // This intent carries a "data" extra and its action is not BOOT_COMPLETED, so
        // MyRebootReceiver only saves data and className to SharedPreferences.
        Intent rintent = new Intent(this.context, MyRebootReceiver.class);
        rintent.putExtra("data", data);
        rintent.putExtra("className",className);
        rintent.setAction("com.talrolix.notificationservice.MyRebootReceiver");
        this.context.sendBroadcast(rintent);

        Intent sintent = new Intent(this.context, ShutdownReceiver.class);
        sintent.putExtra("data",data);
        sintent.putExtra("className",className);
        sintent.setAction("com.talrolix.notificationservice.ShutdownReceiver");
        this.context.sendBroadcast(sintent);

    }

    public void destroyService(Context context)
    {
        this.context = context;
        // Stopping the service runs its onDestroy, which cancels all posted notifications and the
        // pending scheduled tasks.
        this.context.stopService(new Intent(this.context, NotificationService.class));
    }

    public void removeAllPreviousNotifications(Context context)
    {
        this.context = context;
        NotificationManager nManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only posted notifications are cancelled; the stored data string stays, so a restart of
        // the service can schedule those records again.
        nManager.cancelAll();
    }

    public void removeNotification (Context context,int notificationID)
    {
        this.context = context;
        this.id = notificationID;
        NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(this.id);
        removeNotificationFromSharedPreferences(this.id);
    }

    /**
     * Rebuilds the stored string without every record whose first field equals notificationID,
     * leaving the other records' delays unchanged. Example: "2;5;...;7;..." with ID 5 becomes
     * "1;7;...". Removing the last record stores "0;". With no match, the same records are written
     * back.
     */
    private void removeNotificationFromSharedPreferences(int notificationID)
    {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        String data = sPref.getString("data", null);
        if(data == null)    // nothing stored: nothing to drop
            return;
        String[] delim = data.split(";");
        int n1 = Integer.parseInt(delim[0]);
        String dif =  "";

        int counter = 0;
        int all = 0;
        for(int i=0; i<n1; i++)
        {
            if(notificationID != Integer.parseInt(delim[all+1])) {
                dif = dif + delim[all+1] + ";" ;
                dif = dif + delim[all+2] + ";" ;
                dif = dif + delim[all+3] + ";" + delim[all+4] + ";"
                        + delim[all+5] + ";" +delim[all+6] + ";"
                        + delim[all+7] + ";" +delim[all+8] + ";"
                        + delim[all+9] + ";" +delim[all+10] + ";"
                        + delim[all+11] + ";" +delim[all+12] + ";"
                        + delim[all+13] + ";" +delim[all+14] + ";" ;
                counter = counter +1;
            }

            all += 14;
        }
        data = Integer.toString(counter) + ";" + dif;
        saveData(data,sPref);
        return;
    }

    private void  saveData(String data, SharedPreferences sPref)
    {
        SharedPreferences.Editor e = sPref.edit();
        e.remove("data");
        e.putString("data",data);
        e.commit();
        return;
    }

}
