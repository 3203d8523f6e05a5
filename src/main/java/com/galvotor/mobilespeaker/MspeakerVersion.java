/*
 * Holds one version number and its download URL; JsonParse.getListVersion fills both from the
 * fetched JSON.
 */
package com.galvotor.mobilespeaker;

public final class MspeakerVersion {
    public int currentVersion;
    public String downloadUrl;

    public MspeakerVersion(int currentVersion, String downloadUrl) {
        this.currentVersion = currentVersion;
        this.downloadUrl = downloadUrl;
    }
}
