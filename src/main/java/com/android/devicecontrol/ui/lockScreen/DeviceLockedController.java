package com.android.devicecontrol.ui.lockScreen;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;

import java.util.List;

/**
 * Controller of DeviceLockedFragment. Responsible of restart DeviceLockedActivity once destroyed
 */
public final class DeviceLockedController {

    private static final String TAG = "DeviceLockedController";
    /**
     * Milliseconds between two looks at a screen that the lock screen opened; the first restart
     * delay comes from getTimeDelay().
     */
    private static final int RESTART_ACTIVITY_DELAY = 2000;
    private DeviceLockedFragment mFragment;
    /**
     * Bound to the looper of the thread that constructs the controller, which is the one creating
     * the fragment.
     */
    private final Handler mHandler = new Handler();

    /**
     * Fragment attached to the controller. Check if the device is locked, if it is, stop the
     * screen saver, if not, finish the activity
     */
    public void onAttach(DeviceLockedFragment fragment) {
        Log.d(TAG, "[onAttach] Attached to UI");
        // A missing preference reads as false, so an absent flag counts as unlocked and the
        // activity is closed.
        if (Preferences.getBooleanPreference("sys.deviceLocked",
                false)) {
            mFragment = fragment;
            // The lock screen shows again, so no screen that it opened is in front any more.
            Preferences.saveBooleanPreference("PREF_IS_NETWORK_SHOWING", false);
            // hide the screen saver
            fragment.getActivity().sendBroadcast(new Intent(
                        "com.android.devicecontrol.action.STOP_DREAMING"),
                    "com.android.devicecontrol.PRIVATE");
            return;
        }
        // finish the activity in case the device is no longer locked
        fragment.getActivity().finish();
    }

    //In case it is destroyed restart the activity
    public void onDetach() {
        Log.d(TAG, "[onDetach] Detached from UI");
        // onDetach runs on every onPause, not only on destroy. A screen that the lock screen
        // opened itself (PREF_IS_NETWORK_SHOWING: Wi-Fi settings, device info) opens in its task:
        // the lock screen comes back once that task is no longer in front.
        if (Preferences.getBooleanPreference("sys.deviceLocked",
                false)) {
            final int taskId = mFragment != null ? mFragment.getActivity().getTaskId() : -1;
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (Preferences.getBooleanPreference("PREF_IS_NETWORK_SHOWING", false)
                            && isInFront(taskId)) {
                        mHandler.postDelayed(this, RESTART_ACTIVITY_DELAY);
                        return;
                    }
                    if (DeviceLockedFragment.isShowing()) {
                        // Shown again meanwhile, e.g. by a new lock.
                        return;
                    }
                    Log.d(TAG, "[onDetach] Restarting the activity");
                    // The fragment is already detached, so the application instance is used. This
                    // only works because newIntent adds FLAG_ACTIVITY_NEW_TASK.
                    Context context = DeviceControl.getInstance();
                    context.startActivity(DeviceLockedActivity.newIntent(context));
                }
            }, getTimeDelay());
        }
        mFragment = null;
    }

    private static boolean isInFront(int taskId) {
        ActivityManager manager = (ActivityManager) DeviceControl.getInstance()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        return !tasks.isEmpty() && tasks.get(0).taskId == taskId;
    }

    /**
     * A delay of 0 ms still posts the restart to run on a later pass of the message loop.
     */
    private int getTimeDelay() {
        return 0;
    }

}
