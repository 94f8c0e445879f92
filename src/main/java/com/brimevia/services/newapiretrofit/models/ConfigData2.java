/*
 * Reply of both the configs and configs/release endpoints: a DataSync paired with ReleaseData,
 * each null when the reply omits it.
 */
package com.brimevia.services.newapiretrofit.models;

public class ConfigData2 {
    private DataSync dataSync;
    private ReleaseData releaseData;

    public DataSync getDataSync() {
        return dataSync;
    }

    public void setDataSync(DataSync dataSync) {
        this.dataSync = dataSync;
    }

    public ReleaseData getReleaseData() {
        return releaseData;
    }

    public void setReleaseData(ReleaseData releaseData) {
        this.releaseData = releaseData;
    }
}
