/*
 * Immutable request body that Jackson writes through its three getters as the JSON properties
 * platform, appId and version, with each value passed in unchanged and none checked.
 */
package com.velrovia.standby_vanilla.model;

/**
 * Body of the version check: {"platform","appId","version"}.
 */
public class AppVersionInfo {

    private String platform;
    private String appId;
    private String version;

    public AppVersionInfo(String platform, String appId, String version) {
        this.platform = platform;
        this.appId = appId;
        this.version = version;
    }

    public String getPlatform() {
        return platform;
    }

    public String getAppId() {
        return appId;
    }

    public String getVersion() {
        return version;
    }
}
