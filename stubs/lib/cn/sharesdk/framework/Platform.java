// Stand-in for ShareSDK's Platform (cn.sharesdk.framework): a place to share to, known by its name.
package cn.sharesdk.framework;

public abstract class Platform {

    public static final int ACTION_SHARE = 9;

    public abstract String getName();
}
