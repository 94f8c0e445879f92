/*
 * Runs a sleep timer: an exact alarm starts this IntentService, which asks the device to turn off.
 * set and cancel keep three things in step: the alarm, the sys.sleepTimer system property holding
 * the wall-clock sleep time, and SLEEP_TIMER broadcasts restricted to holders of the PRIVATE
 * permission.
 */
package com.android.devicecontrol.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.android.devicecontrol.utils.Log;

public class SleepTimerService extends IntentService {
    private static final String TAG = "SleepTimerService";
    private static final String PROP_SLEEP_TIMER_TIMESTAMP = "sys.sleepTimer";

    /**
     * Each call builds the same component intent with request code 0, so set, cancel and the
     * existence check all refer to the same PendingIntent.
     */
    private static Intent newIntent(Context context) {
        return new Intent(context, SleepTimerService.class);
    }

    private static void setServiceAlarm(Context context, long millisTillSleep) {
        PendingIntent intent = PendingIntent.getService(context, 0, newIntent(context), 0);
        AlarmManager alarmManager =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and ignores wall-clock changes; as a non-wakeup type,
        // it fires once the device is awake.
        if (millisTillSleep > 0) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + millisTillSleep,
                    intent);
        } else {
            alarmManager.cancel(intent);
            // Cancelling the PendingIntent itself, not only the alarm, is what makes
            // isServiceAlarmOn return false afterwards.
            intent.cancel();
        }
    }

    private static boolean isServiceAlarmOn(Context context) {
        Intent checkIntent = newIntent(context);
        // FLAG_NO_CREATE returns null instead of creating the token, so this only checks whether
        // an alarm was set.
        PendingIntent pending = PendingIntent.getService(context, 0, checkIntent,
                PendingIntent.FLAG_NO_CREATE);

        return pending != null;
    }

    public static void set(Context context, long millisTillSleep) {
        // Clearing first replaces any running timer, so its CANCELED broadcast goes out before the
        // new SET.
        cancel(context);
        setServiceAlarm(context, millisTillSleep);

        // Uses the wall clock, unlike the alarm. For example, 1,800,000 ms stores now plus 30
        // minutes. A value of zero or less schedules no alarm, but the property and the SET
        // broadcast are still written.
        long sleepAtMillis = System.currentTimeMillis() + millisTillSleep;
        SystemProperties.set(PROP_SLEEP_TIMER_TIMESTAMP, String.valueOf(sleepAtMillis));

        Intent intent = new Intent("com.android.devicecontrol.action.SLEEP_TIMER_SET");
        context.sendBroadcast(intent, "com.android.devicecontrol.PRIVATE");

        Log.v(TAG, "Sleep timer set to " + sleepAtMillis);
    }

    public static void cancel(Context context) {
        // Does nothing when no PendingIntent exists, so no CANCELED broadcast is sent.
        if (isServiceAlarmOn(context)) {
            Log.v(TAG, "Cancelling sleep timer");

            setServiceAlarm(context, 0);
            SystemProperties.set(PROP_SLEEP_TIMER_TIMESTAMP, null);

            Intent intent = new Intent("com.android.devicecontrol.action.SLEEP_TIMER_CANCELED");
            context.sendBroadcast(intent, "com.android.devicecontrol.PRIVATE");
        }
    }

    public SleepTimerService() {
        super("SleepTimerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(TAG, "Sending the device to sleep");
        SystemProperties.set(PROP_SLEEP_TIMER_TIMESTAMP, null);
        sendBroadcast(new Intent("com.android.devicecontrol.action.TURN_OFF_TV"), "com.android.devicecontrol.PRIVATE");
    }
}
