// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare), a share service that is not rebuilt
// here: show() opens a dialog with what would be shared and a WeChat Moments choice; choosing it sends
// nothing anywhere and reports the share complete to the callback, so the caller's follow-up runs.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.moments.WechatMoments;

public class OnekeyShare {

    private String title;
    private String text;
    private String url;
    private String imagePath;
    private String imageUrl;
    private PlatformActionListener callback;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setComment(String comment) {
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setSite(String site) {
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        StringBuilder message = new StringBuilder();
        for (String part : new String[]{text, url, imagePath != null ? imagePath : imageUrl}) {
            if (part != null && part.length() > 0) {
                message.append(message.length() > 0 ? "\n" : "").append(part);
            }
        }
        final Platform moments = new WechatMoments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title != null ? title : "分享")
                .setMessage(message.toString())
                .setPositiveButton("分享到朋友圈", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onComplete(moments, Platform.ACTION_SHARE, new HashMap<String, Object>());
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onCancel(moments, Platform.ACTION_SHARE);
                        }
                    }
                });
        // The app may call this from a worker thread; the dialog shows on the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }
}
