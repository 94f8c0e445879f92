// Stand-in for ThinDownloadManager's DefaultRetryPolicy: maxRetries retries, each timeout grown by the multiplier.
package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {
    private final int maxRetries;
    private final float backoffMultiplier;
    private int currentTimeoutMs;
    private int retries;

    public DefaultRetryPolicy(int timeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeoutMs = timeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public boolean retry() {
        if (retries >= maxRetries) {
            return false;
        }
        retries++;
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        return true;
    }
}
