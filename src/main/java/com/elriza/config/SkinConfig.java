/*
 * Holds preference key names and flag values for skin settings; the flags are the strings "1" and
 * "0", and flagOff and flagDisabled share "0", so the two cannot be told apart by value.
 */
package com.elriza.config;

/**
 * @function 换肤相关的配置
 */
public class SkinConfig {
    public static final String skinTagKey = "skin_tag";
    public static final String skinTypeKey = "skin_type";
    public static final String skinBannerUrlKey = "skin_bannerUrl";
    public static final String skinBannerKey = "skin_banner";
    public static final String flagOn = "1";
    public static final String flagOff = "0";
    public static final String flagDisabled = "0";
    public static final String ipTagKey = "ip_tag";
    public static final String sharedXslbKey = "shared_xslb";
}
