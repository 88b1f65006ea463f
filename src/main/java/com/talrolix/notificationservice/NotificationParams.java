/*
 * Plain holder of public fields for one notification's settings: its ID, delay in seconds, texts,
 * icon names, sound, vibration, LED timing and colour.
 */
package com.talrolix.notificationservice;

public class NotificationParams
{
    public int notificationID;
    public int delayInSeconds;
    public String tickerText;
    public String contentTitle;
    public String contentText;
    public boolean vibration;
    public String smallIcon;
    public String largeIcon;
    public boolean sound;
    public boolean lights;
    public int ledARGB;
    public int ledOffMS;
    public int ledOnMS;
    public int color;
}
