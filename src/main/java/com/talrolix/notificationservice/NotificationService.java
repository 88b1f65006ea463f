/*
 * Schedules the notifications described by an encoded string and rebuilds them when the service is
 * restarted. onStartCommand parses the count-prefixed list of 14-field records and replaces the
 * scheduler. It queues one task per record, which builds a notification with the old API or
 * Notification.Builder depending on SDK level. It then stores the start time as "TimePoint" in
 * default SharedPreferences. On a null-intent sticky restart or when the task is removed,
 * updateData recounts the stored string from TimePoint, and the result is saved and passed to a
 * fresh startService.
 */
package com.talrolix.notificationservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class NotificationService extends Service
{
    NotificationManager nm;
    /**
     * A single worker thread, so notifications due at the same moment are posted one after
     * another.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds only the future of the last scheduled task; earlier tasks are stopped through
     * scheduler.shutdownNow.
     */
    ScheduledFuture<?> thread;
    /**
     * Number of ';'-separated fields in each record; parse and updateData step through the split
     * array by this amount after the leading count.
     */
    private static int paramCount = 14;
    private String TAG_WARNING = "File not found";
    private String TAG_ERROR   = "Class not found";
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(nm != null)    // null while nothing was scheduled
            nm.cancelAll();
        scheduler.shutdownNow();
        if(thread != null)
            thread.cancel(true);
    }
    @Override
    public int onStartCommand(Intent intent, int flags,int startId)
    {
        super.onCreate();
        if(intent!=null)    // a null intent means the system restarted the service
        {
            final Context context = this.getApplicationContext();
            final Resources res = context.getResources();

            Class<?> ToLaunch = null;
            try
            {
                ToLaunch = Class.forName(intent.getStringExtra("className"));
            }
            catch (ClassNotFoundException | NullPointerException e)    // no className given
            {
                Log.e(TAG_ERROR, "Class " + intent.getStringExtra("className")+" not found");
                e.printStackTrace();
            }
            final Intent launchIntent = ToLaunch == null ? null : new Intent(context, ToLaunch);    // not found: the tap opens nothing
            // A start with no data extra skips this block, so tasks queued by an earlier start
            // keep running.
            String data = intent.getStringExtra("data");
            if(data != null)
            {
                final NotificationParams[] nParams = parse(data);

                nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                scheduler.shutdownNow();    // these replace what an earlier start left pending
                scheduler = Executors.newSingleThreadScheduledExecutor();

                // Each record's delay is counted in whole seconds from now. A delay of zero or
                // less is executed immediately by the scheduler.
                for(int i = 0;i < nParams.length;i++)
                {
                    // The index is copied to a final local because the anonymous Runnable can only
                    // capture final variables.
                    final int j = i;
                    thread = scheduler.schedule(new Runnable()
                    {
                        public void run()
                        {
                            long when = System.currentTimeMillis();
                            PendingIntent pIntent = launchIntent == null ? null : PendingIntent.getActivity(context, 0,launchIntent, 0);
                            Notification notification = ifBuildSdkVersionLowerThan16()?
                                    CreateNotificationForSdkVersionLowerThan16(context,nParams[j],pIntent,res,when) :
                                    CreateNotificationForSdkVersionHigherThan15(context,nParams[j],pIntent,res,when);
                            nm.notify(nParams[j].notificationID, setNotificationOptions(notification,nParams[j])); // show notification
                        }

                    }, nParams[i].delayInSeconds, TimeUnit.SECONDS);
                }

                // Written after scheduling so that updateData later measures elapsed time from
                // this start; each start with data overwrites it.
                setTimePoint();
                return START_STICKY; // save service mode
            }
        }
        else
        {
            AgainStartServiceAfterRebootIfIntentWasNull();
        }

        return START_STICKY; // save service mode
    }


    /**
     * Runs when START_STICKY brings the service back with a null intent. The stored delays are
     * recounted from TimePoint, saved, and sent to a new start. When every record has passed, data
     * is null: putString removes the key and the new start carries no data, so nothing is
     * scheduled.
     */
    private void AgainStartServiceAfterRebootIfIntentWasNull()
    {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);

        if(sPref.getString("data", null) != null)
        {
            String data = updateData(sPref.getString("data", ""), sPref.getLong("TimePoint", 0));
            sPref.edit().putString("data", data).commit();    // what is left, counted from the TimePoint that the start sets
            Intent sIntent = new Intent(this,NotificationService.class);
            sIntent.putExtra("data", data);
            sIntent.putExtra("className",sPref.getString("className",""));

            startService(sIntent);
        }

        return;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        if(sPref.getString("data", null) == null)    // nothing stored: nothing to restart
            return;
        long TimePoint = sPref.getLong("TimePoint",0);
        String data  = updateData(sPref.getString("data", ""), TimePoint) ;
        sPref.edit().putString("data", data).commit();    // what is left, counted from the TimePoint that the start sets

        if(data != null)
        {
            Intent serviceIntent = new Intent(this,NotificationService.class);
            serviceIntent.putExtra("data",data);
            serviceIntent.putExtra("className",sPref.getString("className",""));

            startService(serviceIntent);
        }
    }

    /**
     * commit writes synchronously, so TimePoint is saved before onStartCommand returns.
     */
    private void  setTimePoint()
    {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = sPref.edit();
        e.remove("TimePoint");
        e.putLong("TimePoint",System.currentTimeMillis());
        e.commit();
        return;
    }

    private boolean ifBuildSdkVersionLowerThan16()
    {
        // ICE_CREAM_SANDWICH_MR1 is API 15, so this is true below API 16, where
        // Notification.Builder.build() is unavailable.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            return true;
        else return
                false;
    }


    private Notification CreateNotificationForSdkVersionLowerThan16(Context context, NotificationParams nParam, PendingIntent pIntent, Resources res, long when)
    {
        // Uses the deprecated constructor and setLatestEventInfo; the large icon and color from
        // the record are not applied on this path.
        Notification notification = new Notification(setImage(context,nParam,res), nParam.tickerText, when);
        notification.setLatestEventInfo(this, nParam.contentTitle, nParam.contentText, pIntent);
        return notification;
    }

    private Notification CreateNotificationForSdkVersionHigherThan15(Context context, NotificationParams nParam, PendingIntent pIntent, Resources res, long when)

    {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(pIntent);
        builder.setContentTitle(nParam.contentTitle);
        builder.setContentText(nParam.contentText);
        builder.setWhen(when);
        builder.setSmallIcon(setImage(context,nParam,res));
        builder.setLargeIcon(setBitmap(context,nParam,res));
        // setColor exists only from API 21 on.
        if(ifBuildSdkVersionHigherThan20())
        {
            builder.setColor(nParam.color);
        }
        return builder.build();
    }

    private Notification setNotificationOptions(Notification notification,NotificationParams nParam)
    {
        // Clears default sound, lights and vibration so that only the options enabled in the
        // record apply.
        notification.defaults = 0;
        if(ifSetSound(nParam)) {
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        if(ifSetLights(nParam)) {
            setLights(notification,nParam);
        }
        if(ifSetVibration(nParam)) {
            notification.defaults|= Notification.DEFAULT_VIBRATE;
        }
        // The notification is removed when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;

    }

    private void setLights(Notification notification,NotificationParams nParam)
    {
        notification.flags|= Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = nParam.ledARGB;
        notification.ledOffMS = nParam.ledOffMS;
        notification.ledOnMS = nParam.ledOnMS;
        return;
    }

    @SuppressWarnings("deprecation")
    private boolean ifSetVibration(NotificationParams nParam)
    {
        return nParam.vibration;
    }

    @SuppressWarnings("deprecation")
    private boolean ifSetLights(NotificationParams nParam)
    {
        return nParam.lights;
    }

    @SuppressWarnings("deprecation")
    private boolean ifSetSound(NotificationParams nParam)
    {
        return nParam.sound;
    }

    /**
     * Resolves a drawable resource ID by name. On API 21 and later the name with suffix "_n" is
     * tried first, then the plain name, then app_icon. Example: smallIcon "bell" on API 23 looks
     * up "bell_n", then "bell". An empty smallIcon goes straight to app_icon.
     */
    @SuppressWarnings("deprecation")
    private int setImage(Context context,NotificationParams nParam, Resources res)
    {
        if(ifSmallIconSet(nParam))
        {
            int smallImage = 0;
            if(ifBuildSdkVersionHigherThan20())
            {
                smallImage = res.getIdentifier(nParam.smallIcon+"_n", "drawable", context.getPackageName());
            }
            if(!ifImageFileFound(smallImage))
                smallImage = res.getIdentifier(nParam.smallIcon, "drawable", context.getPackageName());
            if(!ifImageFileFound(smallImage))
            {
                if(ifBuildSdkVersionHigherThan20())
                Log.w(TAG_WARNING,"File "+nParam.smallIcon +"_n" +" for small icon not found , set default icon");
                else Log.w(TAG_WARNING,"File "+nParam.smallIcon +" for small icon not found , set default icon");
                return R.drawable.app_icon;
            }
            else return  smallImage;
        }
        else return R.drawable.app_icon;
    }

    private boolean ifBuildSdkVersionHigherThan20()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return true;
        else
            return false;
    }

    private boolean ifSmallIconSet(NotificationParams nParam)
    {
        if (nParam.smallIcon.length() > 0)
            return true;
        else
            return false;
    }

    /**
     * decodeResource returns null when the name is unknown or cannot be decoded; a null result
     * leaves the notification without a large icon.
     */
    private Bitmap setBitmap(Context context,NotificationParams nParam, Resources res)
    {
        if (ifLargeIconSet(nParam)) {
            final Bitmap bitmap = BitmapFactory.decodeResource(res, res.getIdentifier(nParam.largeIcon, "drawable", context.getPackageName()));
            if (ifBitmapFileFound(bitmap))
                return bitmap;
            else Log.w(TAG_WARNING, "File " + nParam.largeIcon + " for bitmap not found, no larege image will be set");
        }
        return null;
    }

    private boolean ifBitmapFileFound(Bitmap bitmap)
    {
        if (bitmap == null )
            return false;
        else return  true;
    }

    private boolean ifLargeIconSet(NotificationParams nParam)
    {
        if (nParam.largeIcon.length() > 0)
            return true;
        else
            return false;
    }

    /**
     * Boolean fields are true only for "true" in any letter case, and numeric fields throw
     * NumberFormatException on other text. Text fields cannot contain ';'. Example:
     * "1;7;30;Hi;Title;Body;true;bell;;false;false;0;0;0;0;" gives one record with ID 7, posted
     * after 30 s, vibrating, with small icon "bell" and no large icon. The empty field survives
     * because split drops only trailing empty strings.
     */
    private NotificationParams[] parse(String paramHash)// convert String paramHash to array of params !
    {
        String[] del = paramHash.split(";");

        int n = Integer.parseInt(del[0]);
        NotificationParams[] params = new NotificationParams[n];
        int next = 1;

        for(int i = 0;i < n;i++)
        {
            params[i] = new NotificationParams();
            params[i].notificationID = Integer.parseInt(del[paramCount*i+next]);
            params[i].delayInSeconds = Integer.parseInt(del[paramCount*i+next+1]);
            params[i].tickerText    = del[paramCount*i+next+2];
            params[i].contentTitle  = del[paramCount*i+next+3];
            params[i].contentText   = del[paramCount*i+next+4];
            params[i].vibration  = Boolean.valueOf(del[paramCount*i+next+5]);
            params[i].smallIcon  = del[paramCount*i+next+6];
            params[i].largeIcon  = del[paramCount*i+next+7];
            params[i].sound  = Boolean.valueOf(del[paramCount*i+next+8]);
            params[i].lights  = Boolean.valueOf(del[paramCount*i+next+9]);
            params[i].ledARGB  = Integer.parseInt(del[paramCount*i+next+10]);
            params[i].ledOffMS  = Integer.parseInt(del[paramCount*i+next+11]);
            params[i].ledOnMS  = Integer.parseInt(del[paramCount*i+next+12]);
            params[i].color = Integer.parseInt(del[paramCount*i+next+13]);
        }
        return params;
    }

    /**
     * Recounts the records from RebootTime: those already due are dropped, and the rest lose the
     * whole seconds elapsed, measured anew for each record. Example: 45 s after TimePoint, delays
     * 30 and 120 give "1;id;75;...". Returns null when no record is left.
     */
    static String updateData(String data,long RebootTime)
    {
        String[] delim = data.split(";");
        int n1 = Integer.parseInt(delim[0]);
        int counter = 0;
        int all = 0;
        String dif =  "";
        for(int i = 0;i<n1;i++)
        {
            long d = System.currentTimeMillis() - RebootTime;
            if(!(d < (Long.parseLong(delim[all+2]) * 1000))) // skip notifications whose delay has already passed
            {
                all += paramCount;
                continue;
            }

            dif = dif + delim[all+1] + ";" ;
            dif = dif + Long.toString(Long.parseLong(delim[all+2]) - (d/1000)) + ";" ;
            dif = dif + delim[all+3] + ";" +delim[all+4] + ";" +
                        delim[all+5] + ";" +delim[all+6] + ";" +
                        delim[all+7] + ";" +delim[all+8] + ";" +
                        delim[all+9] + ";" +delim[all+10] + ";" +
                        delim[all+11] + ";" +delim[all+12] + ";" +
                        delim[all+13] + ";" +delim[all+14] + ";" ;
            counter = counter +1;
            all += paramCount;
        }
        if(counter == 0)
            return null;
         else
            return Integer.toString(counter) + ";" + dif;
    }

    /**
     * getIdentifier gives 0 for a missing resource, so 0 means the drawable was not found.
     */
    private boolean ifImageFileFound(int smallIcon)
    {
        if (smallIcon == 0)
            return false;
        else return  true;
    }

}
