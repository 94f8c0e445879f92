// Stand-in for the speedtest library's TelemetryConfig (a Gson target of res/raw/telemetry_config.json).
package com.agilecontent.speedtest.core.config;

/** Held by Speedtest; this stand-in sends no telemetry (the app's config has it "disabled"). */
public class TelemetryConfig {
    private String telemetryLevel;
}
