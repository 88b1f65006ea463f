/*
 * Schedules the notifications that the data property describes, lets Host start the service, waits
 * past the longest delay, and prints each notification the NotificationManager then holds, with
 * the settings it was built from.
 */
package com.talrolix.notificationservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start (see README): plays the app that calls the library, while Host plays Android's part.
// mvn -q test -Dtest=Example -Ddata='1;7;5;Ticker;Title;Text;true;;;false;false;0;0;0;0;' -DclassName=android.app.Activity
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws InterruptedException
    {
        // The default asks for one notification, ID 7, after 5 seconds, with empty icon names.
        String data = System.getProperty("data", "1;7;5;Ticker;Title;Text;true;;;false;false;0;0;0;0;");
        Host host = new Host();
        // className names the activity that tapping the notification opens.
        NotificationActivity.instance().createService(host.app, data, System.getProperty("className", "android.app.Activity"));
        host.deliver();

        // field[0] is the entry count and each entry takes 14 fields after it, so entry i's delay
        // sits at 14 * i + 2; for the default, field[2] is 5.
        String[] field = data.split(";");
        long longest = 0;
        for (int i = 0; i < Integer.parseInt(field[0]); i++)
            longest = Math.max(longest, Long.parseLong(field[14 * i + 2]));
        System.out.println("waiting " + longest + " s for the longest delay");
        // The extra half second is needed because the service shows notifications from its own
        // thread.
        Thread.sleep(longest * 1000 + 500);

        for (StatusBarNotification shown : host.nm.getActiveNotifications())
        {
            Notification n = shown.getNotification();
            // When the class name could not be found there is no content intent, and the line
            // prints nothing as the tap target.
            System.out.println("notification " + shown.getId()
                    + ": ticker=" + n.tickerText
                    + ", title=" + n.extras.getString(Notification.EXTRA_TITLE)
                    + ", text=" + n.extras.getString(Notification.EXTRA_TEXT)
                    + ", smallIcon=" + host.app.getResources().getResourceEntryName(n.getSmallIcon().getResId())
                    + ", flags=" + n.flags + ", defaults=" + n.defaults
                    + ", led=#" + Integer.toHexString(n.ledARGB) + " on " + n.ledOnMS + " ms off " + n.ledOffMS + " ms"
                    + ", color=#" + Integer.toHexString(n.color)
                    + ", largeIcon=" + (n.getLargeIcon() != null)
                    + ", tap opens " + (n.contentIntent == null ? "nothing" : shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName()));
        }
    }
}
