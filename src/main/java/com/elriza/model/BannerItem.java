/*
 * Immutable value for one banner, holding five Strings set once in the constructor: image, share
 * name, url, share image and subtitle, in that argument order.
 */
package com.elriza.model;

/**
 * One banner of index/getBannerPage.do (HomeFragment) or advert of WaitActivity.
 */
public class BannerItem {
    private String image;
    private String shareName;
    private String url;
    private String shareImg;
    private String subTitle;

    /**
     * All five arguments are Strings, so swapping two of them compiles without complaint; keep to
     * the field order above.
     */
    public BannerItem(String image, String shareName, String url, String shareImg, String subTitle) {
        this.image = image;
        this.shareName = shareName;
        this.url = url;
        this.shareImg = shareImg;
        this.subTitle = subTitle;
    }

    public String getImage() {
        return image;
    }

    public String getShareName() {
        return shareName;
    }

    public String getUrl() {
        return url;
    }

    public String getShareImg() {
        return shareImg;
    }

    public String getSubTitle() {
        return subTitle;
    }
}
