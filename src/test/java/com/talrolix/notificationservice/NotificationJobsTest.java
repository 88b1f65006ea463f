/*
 * Robolectric tests that schedule notifications through NotificationActivity and let Host run
 * NotificationService. They then check what the NotificationManager shows and what the default
 * SharedPreferences keep under data, className, TimePoint and RebootTime. Time that would pass
 * before a shutdown, while the device is off or before a restart is faked with rewind instead of
 * being waited out; only delays of about a second are waited in real time.
 */
package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest
{
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh Host; sPref is the same
     * default preferences file that the receivers write.
     */
    private final Host host = new Host();
    private final SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * One 14-field entry with every option on. The trailing semicolon lets entries be joined after
     * a count prefix, e.g. "2;" + entry(1, 0) + entry(2, 0).
     */
    private static String entry(int id, int delay)
    {
        return id + ";" + delay + ";Ticker;Title " + id + ";Text;true;app_icon;app_icon;true;true;-16711936;300;200;-16776961;";
    }

    private void schedule(String data) throws Exception
    {
        NotificationActivity.instance().createService(host.app, data, "android.app.Activity");
        // This runs the started service's onStartCommand; without it the intent only waits in the
        // started-services queue.
        host.deliver();
    }

    private void broadcast(String action)
    {
        host.app.sendBroadcast(new Intent(action));
        // Idling the main looper runs the receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void rewind(String key, long millis)    // as if that time had passed since the key was stored
    {
        sPref.edit().putLong(key, System.currentTimeMillis() - millis).commit();
    }

    @Test
    public void schedulesAndShowsWithEveryOptionAsked() throws Exception
    {
        // A delay of 0 makes it show at once; the data is then stored exactly as passed.
        String data = "1;" + entry(7, 0);
        schedule(data);

        Notification n = host.awaitNotification(7);
        assertEquals("Title 7", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        assertNotNull(n.sound);
        // Vibration is the only default flag set; sound is given as a URI instead.
        assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
        // Lights add FLAG_SHOW_LIGHTS next to auto-cancel.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS, n.flags);
        assertEquals(-16711936, n.ledARGB);
        assertEquals(300, n.ledOffMS);
        assertEquals(200, n.ledOnMS);
        assertEquals(-16776961, n.color);
        assertEquals("android.app.Activity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(data, sPref.getString("data", null));
        assertEquals("android.app.Activity", sPref.getString("className", null));
    }

    @Test
    public void aSecondCallReplacesWhatIsStillPending() throws Exception
    {
        schedule("1;" + entry(1, 1));
        // Both wait one second, so the second call arrives while ID 1 is still pending.
        schedule("1;" + entry(2, 1));

        assertNotNull(host.awaitNotification(2));
        assertNull(shadowOf(host.nm).getNotification(1));    // due before 2, so it would show by now
    }

    @Test
    public void missingIconsFallBackAndOptionsLeftOffStayOff() throws Exception
    {
        // Icon names that match no drawable, with vibration, sound and lights off.
        schedule("1;1;0;T;T;T;false;no_such_icon;no_such_icon;false;false;0;0;0;0;");

        Notification n = host.awaitNotification(1);
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertNull(n.getLargeIcon());
        assertNull(n.sound);
        assertEquals(0, n.defaults);
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
    }

    @Test
    public void removesOneAndDropsItFromTheStoredData() throws Exception
    {
        NotificationActivity.instance().removeNotification(host.app, 1);    // nothing stored yet
        // Removing with nothing stored must not create the data key.
        assertNull(sPref.getString("data", null));

        schedule("2;" + entry(1, 0) + entry(2, 0));
        host.awaitNotification(1);
        host.awaitNotification(2);

        NotificationActivity.instance().removeNotification(host.app, 1);

        assertNull(shadowOf(host.nm).getNotification(1));
        assertNotNull(shadowOf(host.nm).getNotification(2));
        // The count drops from 2 to 1 and only entry 2 stays, unchanged.
        assertEquals("1;" + entry(2, 0), sPref.getString("data", null));
    }

    @Test
    public void clearsThoseShown() throws Exception
    {
        schedule("1;" + entry(1, 0));
        host.awaitNotification(1);

        NotificationActivity.instance().removeAllPreviousNotifications(host.app);

        assertEquals(0, shadowOf(host.nm).size());
    }

    @Test
    public void stopCancelsShownAndPending() throws Exception
    {
        schedule("0;");    // nothing to schedule
        // Stopping a service that never scheduled anything must not fail.
        NotificationActivity.instance().destroyService(host.app);
        host.deliver();

        schedule("2;" + entry(1, 0) + entry(2, 1));
        host.awaitNotification(1);

        NotificationActivity.instance().destroyService(host.app);
        host.deliver();
        // This sleeps past ID 2's one-second delay, so a count of zero shows it was cancelled and
        // not merely not yet due.
        Thread.sleep(1500);

        assertEquals(0, shadowOf(host.nm).size());
    }

    @Test
    public void survivesRebootWithWhatRemains() throws Exception
    {
        schedule("3;" + entry(1, 100) + entry(2, 30) + entry(3, 5));
        // Ten seconds pass before shutdown: 100, 30 and 5 become 90 and 20, and ID 3, already due,
        // drops out.
        rewind("TimePoint", 10_000);

        broadcast("android.intent.action.ACTION_SHUTDOWN");
        assertEquals("2;" + entry(1, 90) + entry(2, 20), sPref.getString("data", null));

        // Thirty seconds off: 90 - 30 leaves 60 for ID 1, while ID 2's 20 runs out, so it leaves
        // the data.
        rewind("RebootTime", 30_000);
        broadcast("android.intent.action.BOOT_COMPLETED");
        assertEquals("1;" + entry(1, 60), sPref.getString("data", null));

        // A new Host picks up the service start that the boot broadcast queued.
        Host booted = new Host();
        booted.deliver();
        assertNotNull(booted.awaitNotification(2));    // due while the device was off: shown at once
        assertNull(shadowOf(booted.nm).getNotification(1));
    }

    @Test
    public void restartsWithNothingStoredStartNothing()
    {
        broadcast("android.intent.action.ACTION_SHUTDOWN");
        broadcast("android.intent.action.BOOT_COMPLETED");
        Robolectric.buildService(NotificationService.class).create().get().onStartCommand(null, 0, 0);

        // Neither broadcast nor a null-intent restart stores data or starts a service when nothing
        // was stored.
        assertNull(sPref.getString("data", null));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void taskRemovedRestartsWithWhatRemains() throws Exception
    {
        schedule("2;" + entry(1, 0) + entry(2, 100));
        host.awaitNotification(1);
        rewind("TimePoint", 10_000);

        // ID 1 is shown and 10 s have passed, so only ID 2 remains, at 100 - 10 = 90.
        host.service.get().onTaskRemoved(null);

        Intent restart = shadowOf(host.app).getNextStartedService();
        assertEquals("1;" + entry(2, 90), restart.getStringExtra("data"));
        assertEquals("1;" + entry(2, 90), sPref.getString("data", null));    // counted from the TimePoint that the restart sets
        assertEquals("android.app.Activity", restart.getStringExtra("className"));

        sPref.edit().remove("data").commit();    // as after a boot at which all were due
        host.service.get().onTaskRemoved(null);
        // With no data left, removing the task starts nothing.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void systemRestartStartsFromTheStoredData() throws Exception
    {
        schedule("2;" + entry(1, 0) + entry(2, 11));
        host.awaitNotification(1);
        // Eleven minus ten leaves one second for ID 2, within the roughly two seconds (100 polls
        // of 20 ms) that awaitNotification waits.
        rewind("TimePoint", 10_000);

        Host restarted = new Host();    // the process died, and the system restarts the sticky service
        restarted.service = Robolectric.buildService(NotificationService.class).create();
        restarted.service.get().onStartCommand(null, 0, 0);
        restarted.deliver();

        assertEquals("1;" + entry(2, 1), sPref.getString("data", null));
        assertNotNull(restarted.awaitNotification(2));    // after what was left of its delay
    }

    @Test
    public void classNameNotFoundStillShowsAndTapOpensNothing() throws Exception
    {
        // A class name that cannot be found must not stop the notification; it only leaves the
        // notification with no tap action.
        NotificationActivity.instance().createService(host.app, "1;" + entry(1, 0), "no.such.Activity");
        host.deliver();

        Notification n = host.awaitNotification(1);
        assertNotNull(n);
        assertNull(n.contentIntent);
    }
}
