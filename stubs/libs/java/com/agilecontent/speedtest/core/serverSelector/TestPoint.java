// Stand-in for the speedtest library's TestPoint: a speed-test server and its paths (a Gson target of res/raw/server.json).
package com.agilecontent.speedtest.core.serverSelector;

public class TestPoint {
    private String name;
    private String server;
    private String dlURL;
    private String ulURL;
    private String pingURL;
    private String getIpURL;

    public void setName(String name) {
        this.name = name;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public String getDlURL() {
        return dlURL;
    }

    public String getUlURL() {
        return ulURL;
    }

    public String getPingURL() {
        return pingURL;
    }

    public String getGetIpURL() {
        return getIpURL;
    }
}
