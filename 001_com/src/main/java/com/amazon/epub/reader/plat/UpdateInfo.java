/*
 * Immutable record of update data returned by PlatformBase.getPlatformUpdateInfo. It holds the
 * minimum and latest versions with their download URLs, an update message, and per-OS download
 * details. All fields are set once in the constructor.
 */
package com.amazon.epub.reader.plat;

public class UpdateInfo {

    private final double minUpdateVersion;
    private final double latestUpdateVersion;
    private final double currentVersion;
    private final String minUpdateUrl;
    private final String latestUpdateUrl;
    private final String releaseNotesUrl;
    private final String updateMessage;
    private final String osVersions;
    private final String osDownloadUrl;

    /**
     * Arguments arrive in this order: the min, latest and current versions; then the min, latest
     * and release-notes URLs; then the message, OS versions and OS download URL. The strings are
     * stored without checks, so they may be null.
     */
    public UpdateInfo (double min,double latest, double current, String minUrl,
            String latestUrl,String releaseNotesUrl, String updateMessage, String osVersions, String osDownloadUrl){
        minUpdateVersion = min;
        latestUpdateVersion = latest;
        currentVersion = current;
        minUpdateUrl = minUrl;
        latestUpdateUrl = latestUrl;
        this.releaseNotesUrl = releaseNotesUrl;
        this.updateMessage = updateMessage;
        this.osVersions = osVersions;
        this.osDownloadUrl = osDownloadUrl;
    }

    public double getMinUpdateVersion() {
        return minUpdateVersion;
    }

    public double getLatestUpdateVersion() {
        return latestUpdateVersion;
    }

    public String getMinUpdateUrl() {
        return minUpdateUrl;
    }

    public String getLatestUpdateUrl() {
        return latestUpdateUrl;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    /** The ';'-separated OS versions that get their own download URL. */
    public String getOsVersions() {
        return osVersions;
    }

    public String getOsDownloadUrl() {
        return osDownloadUrl;
    }
    @Override
    public String toString() {
        // Shows only the two versions and their two URLs, split over two lines. The other fields
        // are left out.
        return "minUdpateVersion=" + minUpdateVersion + " latestUpdateVersion=" + latestUpdateVersion + "\n" + "minUpdateUrl=" + minUpdateUrl + " latestUpdateUrl=" + latestUpdateUrl;        
    }
}
