/*
 * Immutable value for one activity entry: eight Strings covering image, start time, state, title,
 * link, share image, share name and subtitle, set once by the constructor.
 */
package com.elriza.model;

/**
 * One activity of index/getActivities.do.
 */
public class HotActInfo {
    private String img;
    private String startTime;
    /**
     * The state is text, not a number, so comparisons against it must be string comparisons.
     */
    private String state;
    private String title;
    private String url;
    private String shareImg;
    private String shareName;
    private String subTitle;

    /**
     * All eight parameters are Strings, so their order is checked only by position; a swap still
     * compiles.
     */
    public HotActInfo(String img, String startTime, String state, String title, String url, String shareImg, String shareName, String subTitle) {
        this.img = img;
        this.startTime = startTime;
        this.state = state;
        this.title = title;
        this.url = url;
        this.shareImg = shareImg;
        this.shareName = shareName;
        this.subTitle = subTitle;
    }

    public String getImg() {
        return img;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getShareImg() {
        return shareImg;
    }

    public String getShareName() {
        return shareName;
    }

    public String getSubTitle() {
        return subTitle;
    }
}
