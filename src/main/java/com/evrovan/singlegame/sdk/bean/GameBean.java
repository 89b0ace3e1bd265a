package com.evrovan.singlegame.sdk.bean;

/**
 * A game as the server lists it (recommend lists, spot ad, silent-download list). Field names are
 * the JSON keys. type 3 entries open url in the web view instead of being downloaded.
 */
public class GameBean {
    public String appId;
    public String name;
    public String packageName;
    public String icon;
    public String category;
    public String size;
    public String downloadUrl;
    public String downloadTimes;
    public int type;
    public String url;

    @Override
    public String toString() {
        return "GameBean [appId=" + appId + ", name=" + name + ", packageName=" + packageName
                + ", type=" + type + ", downloadUrl=" + downloadUrl + "]";
    }
}
