package com.amazon.epub.reader.plat;

/**
 * The update offer that a platform reads from the release info: the primary (major) and secondary
 * (minor) update with their download URLs, the executable update, the message shown to the user,
 * and the ';'-separated OS versions that get their own download URL.
 */
public class PlatformUpdateInfo {

    private final double primaryVersion;
    private final double secondaryVersion;
    private final double exeVersion;
    private final String primaryDownloadUrl;
    private final String secondaryDownloadUrl;
    private final String exeDownloadUrl;
    private final String updateMessage;
    private final String osVersions;
    private final String osDownloadUrl;

    public PlatformUpdateInfo(double primaryVersion, double secondaryVersion, double exeVersion,
            String primaryDownloadUrl, String secondaryDownloadUrl, String exeDownloadUrl,
            String updateMessage, String osVersions, String osDownloadUrl) {
        this.primaryVersion = primaryVersion;
        this.secondaryVersion = secondaryVersion;
        this.exeVersion = exeVersion;
        this.primaryDownloadUrl = primaryDownloadUrl;
        this.secondaryDownloadUrl = secondaryDownloadUrl;
        this.exeDownloadUrl = exeDownloadUrl;
        this.updateMessage = updateMessage;
        this.osVersions = osVersions;
        this.osDownloadUrl = osDownloadUrl;
    }

    public double getPrimaryVersion() {
        return primaryVersion;
    }

    public double getSecondaryVersion() {
        return secondaryVersion;
    }

    public String getPrimaryDownloadUrl() {
        return primaryDownloadUrl;
    }

    public String getSecondaryDownloadUrl() {
        return secondaryDownloadUrl;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public String getOsVersions() {
        return osVersions;
    }

    public String getOsDownloadUrl() {
        return osDownloadUrl;
    }

    @Override
    public String toString() {
        return "primaryVersion=" + primaryVersion + " secondaryVersion=" + secondaryVersion + " exeVersion=" + exeVersion
                + "\nprimaryDownloadUrl=" + primaryDownloadUrl + " secondaryDownloadUrl=" + secondaryDownloadUrl
                + " exeDownloadUrl=" + exeDownloadUrl + "\nosVersions=" + osVersions + " osDownloadUrl=" + osDownloadUrl;
    }
}
