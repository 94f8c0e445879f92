// Stand-in for ThinDownloadManager's retry policy type: timeout per attempt and whether another attempt is left.
package com.thin.downloadmanager;

public interface RetryPolicy {
    int getCurrentTimeout();

    /** Counts a failed attempt and grows the timeout; false when no retry is left. */
    boolean retry();
}
