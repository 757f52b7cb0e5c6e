/*
 * Immutable record of the minimum and latest update versions and their download URLs, as built by
 * getPlatformUpdateInfo. MacPlatform stores -1.0 for a missing or unparsable version, and the URLs
 * may be null.
 */
package com.amazon.epub.reader.plat;

public class UpdateInfo {
    private final double minVersion;
    private final double latestVersion;
    private final String minUrl;
    private final String latestUrl;

    public UpdateInfo(double minVersion, double latestVersion, String minUrl, String latestUrl) {
        this.minVersion = minVersion;
        this.latestVersion = latestVersion;
        this.minUrl = minUrl;
        this.latestUrl = latestUrl;
    }

    public double getMinVersion() {
        return this.minVersion;
    }

    public double getLatestVersion() {
        return this.latestVersion;
    }

    public String getMinUrl() {
        return this.minUrl;
    }

    public String getLatestUrl() {
        return this.latestUrl;
    }

    @Override
    public String toString() {
        // Produces two lines: the versions on the first and the URLs on the second.
        return "minUdpateVersion=" + this.minVersion + " latestUpdateVersion=" + this.latestVersion + "\nminUpdateUrl=" + this.minUrl + " latestUpdateUrl=" + this.latestUrl;
    }
}
