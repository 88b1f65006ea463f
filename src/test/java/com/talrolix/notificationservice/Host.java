package com.talrolix.notificationservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Android's part under Robolectric, for the tests and the Example: it delivers the broadcasts,
// starts NotificationService with each intent that was started and destroys it when it is stopped.
class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    ServiceController<NotificationService> service;

    void deliver()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            start(intent);
        if (shadowOf(app).getNextStoppedService() != null)
        {
            service.destroy();
            service = null;
        }
    }

    void start(Intent intent)
    {
        if (service == null)
            service = Robolectric.buildService(NotificationService.class, intent).create();
        service.withIntent(intent).startCommand(0, 0);
    }

    Notification awaitNotification(int id) throws InterruptedException    // the service shows them from its own thread
    {
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(id) == null; i++)
            Thread.sleep(20);
        return shadowOf(nm).getNotification(id);
    }
}
