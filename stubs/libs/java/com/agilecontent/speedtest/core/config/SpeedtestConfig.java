// Stand-in for the speedtest library's SpeedtestConfig: test limits read from JSON, with defaults.
package com.agilecontent.speedtest.core.config;

import org.json.JSONObject;

public class SpeedtestConfig {
    private final int pingCount;
    private final int dlChunkMiB;
    private final int dlMaxMiB;
    private final int dlSeconds;
    private final int ulChunkKiB;
    private final int ulMaxMiB;
    private final int ulSeconds;
    private final int timeoutMs;

    public SpeedtestConfig(JSONObject json) {
        pingCount = json.optInt("count_ping", 5);
        dlChunkMiB = json.optInt("dl_ckSize", 4);
        dlMaxMiB = json.optInt("dl_max_mb", 64);
        dlSeconds = json.optInt("time_dl_max", 3);
        ulChunkKiB = json.optInt("ul_ckSize", 1024);
        ulMaxMiB = json.optInt("ul_max_mb", 32);
        ulSeconds = json.optInt("time_ul_max", 3);
        timeoutMs = json.optInt("timeout_ms", 10000);
    }

    public int getPingCount() {
        return pingCount;
    }

    public int getDlChunkMiB() {
        return dlChunkMiB;
    }

    public int getDlMaxMiB() {
        return dlMaxMiB;
    }

    public int getDlSeconds() {
        return dlSeconds;
    }

    public int getUlChunkKiB() {
        return ulChunkKiB;
    }

    public int getUlMaxMiB() {
        return ulMaxMiB;
    }

    public int getUlSeconds() {
        return ulSeconds;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }
}
