/*
 * Runs the red-packet popups: a countdown mask, the packet with its spinning open button, and the
 * result card. The two static fields hold whichever popup is currently up, and each dismiss
 * listener sets its field back to null, so a non-null field means that popup exists. showRedPacket
 * and showCountdownMask check redPacketPopup before building anything. Opening the packet sends a
 * signed GET through OkHttp, Base64-decodes and decrypts the body with AesUtils, and then, on the
 * UI thread, swaps the packet for the card from showOpenResult.
 */
package com.elriza.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elriza.http.ResponseCallback;
import com.elriza.yhb.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RedPacketPopups {

    /**
     * Shared by the packet and the result card: showRedPacket and showOpenResult both assign it,
     * and the close buttons and the response handler dismiss whatever it holds at that moment.
     */
    public static PopupWindow redPacketPopup;
    /**
     * Holds the countdown mask while it is up; its dismiss listener clears it.
     */
    public static PopupWindow maskPopup;

    /**
     * 显示红包弹窗
     */
    public static void showRedPacket(Activity activity, String activityId, String uid) {
        // The mask is dismissed first so the packet never sits under the countdown; the mask's own
        // listener then cancels its timer and clears maskPopup.
        if (maskPopup != null && maskPopup.isShowing()) {
            maskPopup.dismiss();
        }

        // Only one packet can exist at a time: while redPacketPopup is non-null, this call does
        // nothing.
        if (redPacketPopup == null) {
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.pop_hongbao_layout, null);

            LinearLayout bg = (LinearLayout) view.findViewById(R.id.bg);

            final ImageView openButton = (ImageView) view.findViewById(R.id.btn_khb);
            // Flips the button about its vertical axis from 0 to 360 degrees over 2 seconds. A
            // repeat count of -1 repeats forever, and REVERSE plays every other cycle backward. It
            // spins only after openRedPacket starts it and stops when a callback cancels it.
            final ObjectAnimator animator = ObjectAnimator.ofFloat(openButton, "rotationY", 0, 180, 360);
            animator.setDuration(2000);
            animator.setRepeatCount(-1);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openRedPacket(activity, activityId, uid, openButton, animator);
                }
            });

            ImageView close = (ImageView) view.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (redPacketPopup != null) {
                        redPacketPopup.dismiss();
                    }
                }
            });

            // Fills the window and is not focusable (last argument false).
            redPacketPopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
            redPacketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing the field here is what lets a later showRedPacket or
                    // showCountdownMask build again; the close button and the response handler
                    // both end up here.
                    if (redPacketPopup != null) {
                        redPacketPopup.dismiss();
                        redPacketPopup = null;
                    }
                }
            });
            View rootview = LayoutInflater.from(activity).inflate(R.layout.activity_main,null);
            redPacketPopup.showAtLocation(rootview, Gravity.CENTER, 0, 0);

            // The entry animation on the background runs once, after the popup is shown.
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_kaihongbao);
            bg.startAnimation(anim);
        }
    }

    /**
     * 打开红包
     */
    private static void openRedPacket(final Activity activity, String activityId, String uid, final ImageView openButton, final ObjectAnimator rotate) {
        // Spinning starts and the button is disabled before the request, so extra taps cannot send
        // a second request until a callback enables the button again.
        rotate.start();
        openButton.setEnabled(false);

        TreeMap<String, String> commonTreeMap = new TreeMap<>();
        HashMap<String, String> map = new HashMap<>();
        // The TreeMap is passed empty; SignUtils computes the signature from it together with uid
        // and activityId.
        String sign = SignUtils.signRequest(commonTreeMap, uid, activityId);

        final okhttp3.OkHttpClient okHttpClient = new okhttp3.OkHttpClient();
        map.put("userId", uid);
        map.put("sign", sign);
        // The timestamp is in whole seconds since the epoch.
        long tt = System.currentTimeMillis() / 1000;
        map.put("timestamp", String.valueOf(tt));

        String url = UrlBuilder.buildUrl(map, "activity/redWars.do");
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).get().build();
        // OkHttp runs these callbacks off the main thread, so every change to views or toasts is
        // posted through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new ResponseCallback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            rotate.start();
                            rotate.cancel();
                            openButton.setEnabled(true);

                            // A failed connection, a timeout and any other I/O error each get
                            // their own toast; the button is already enabled again so the user can
                            // retry.
                            if (e instanceof ConnectException) {
                                ToastUtils.showToast(activity, "网络异常，请检查网络");
                            } else if (e instanceof SocketTimeoutException) {
                                ToastUtils.showToast(activity, "哎呀失手了，再次点击“开”红包~");
                            } else {
                                ToastUtils.showToast(activity, "连接失败");
                            }
                        }
                    });
                }

            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                // Only successful responses are decoded; reading the whole body with string() also
                // closes it, and the other branch closes the response itself.
                if (response.isSuccessful()) {
                    byte [] bytes = AesUtils.decodeBase64(response.body().string());
                    // The body is Base64 text of AES ciphertext. If decoding or decryption fails,
                    // the result is an empty string, which JSONObject rejects, so the catch below
                    // shows the empty-packet card.
                    final String result = AesUtils.decrypt(bytes);
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rotate.cancel();
                                openButton.setEnabled(true);
                                if (redPacketPopup != null) {
                                    // Dismissing first runs the packet's dismiss listener, which
                                    // nulls redPacketPopup before showOpenResult assigns the
                                    // result card to it.
                                    redPacketPopup.dismiss();
                                }

                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    String code = jsonObject.optString("code");
                                    String message = jsonObject.optString("message");
                                    // Code "0" means success and carries the amount under
                                    // result.money. Any other code counts as failure, and so does
                                    // a missing code, since optString then gives "".
                                    if (code.equals("0")) {
                                        String money = jsonObject.optJSONObject("result").optString("money");
                                        showOpenResult(activity, 0, money);
                                    } else {
                                        showOpenResult(activity, 1, "");
                                    }
                                } catch (JSONException e) {
                                    showOpenResult(activity, 1, "");
                                }
                            }
                        });
                    }
                } else {
                    // A failed response never reads its body, so it is closed here to release the
                    // connection.
                    response.close();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rotate.cancel();
                                openButton.setEnabled(true);
                                ToastUtils.showToast(activity, "连接失败");
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 展示红包打开结果
     * @param type 0-成功 1-失败
     * @param result 红包金额
     */
    private static void showOpenResult(Context context, int type, String result) {
        // Type 0 shows the amount with sound, vibration and animation; any other type shows the
        // empty background with bg2 hidden. The new popup replaces redPacketPopup, so the caller
        // must dismiss the packet first.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.pop_hongbao2_layout, null);

        LinearLayout bg = (LinearLayout) view.findViewById(R.id.bg);
        LinearLayout bg2 = (LinearLayout) view.findViewById(R.id.bg2);

        TextView money = (TextView) view.findViewById(R.id.money);
        money.setText(result);

        ImageView close = (ImageView) view.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At click time redPacketPopup refers to this card, because the card is assigned
                // to the field below before it is shown.
                if (redPacketPopup != null) {
                    redPacketPopup.dismiss();
                }
            }
        });

        if (type == 0) {
            bg.setBackgroundResource(R.mipmap.open_hongbao_bg);
            bg2.setVisibility(View.VISIBLE);

            // 播放声音
            SoundPlayer.getInstance().playRawResource(context, R.raw.full_bag);

            // 设置手机震动
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 100 ms and then vibrates for 400 ms; a repeat index of -1 plays it
            // once.
            long[] pattern = {100, 400};
            vibrator.vibrate(pattern, -1);

            // 红包动画
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim_hongbao_ok);
            bg.startAnimation(anim);
        } else {
            bg.setBackgroundResource(R.mipmap.empty_hongbao_bg);
            bg2.setVisibility(View.GONE);
        }

        // Unlike the packet, this card is focusable (last argument true).
        redPacketPopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        redPacketPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                redPacketPopup = null;
            }
        });
        View rootview = LayoutInflater.from(context).inflate(R.layout.activity_main,null);
        redPacketPopup.showAtLocation(rootview, Gravity.CENTER, 0, 0);
    }

    /**
     * 展示红包活动倒计时遮罩
     * @param countdown 倒计时时间，单位秒
     */
    public static void showCountdownMask(final Context context, final int countdown) {
        // A mask that is already showing is replaced; its dismiss listener cancels its timer.
        if (maskPopup != null && maskPopup.isShowing()) {
            maskPopup.dismiss();
            maskPopup = null;
        }

        // No mask is shown while a packet or result card is up.
        if (redPacketPopup == null) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.pop_zhezhao_layout, null);
            maskPopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);

            ImageView hongbao = (ImageView) view.findViewById(R.id.img_hongbao);
            com.bumptech.glide.Glide.with(context)
                    .load(Integer.valueOf(R.mipmap.img_hongbaoyu))
                    .centerCrop()
                    .into(hongbao);

            final TextView countdownText = (TextView) view.findViewById(R.id.txt_djs);
            final Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_text);

        /*
                计时器：
            第一个参数：总计时时间(包括间隔时间),
            第二个参数：每隔多少毫秒回调一次
         */
            final CountDownTimer timer = new CountDownTimer(countdown * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    //millisUntilFinished:剩余毫秒数
                    countdownText.setText((millisUntilFinished / 1000) + "");
                    // The number shown is millisUntilFinished / 1000, truncated, so 9999 ms
                    // remaining reads 9. Resetting the animation lets it replay on every tick.
                    animation.reset();
                    countdownText.startAnimation(animation);
                }

                @Override
                public void onFinish() {
                    // When the countdown ends it dismisses the mask, and the listener below then
                    // clears maskPopup.
                    if (maskPopup != null && maskPopup.isShowing()) {
                        maskPopup.dismiss();
                    }
                }
            };

            maskPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Cancelling stops the ticks after an early dismiss, such as when
                    // showRedPacket removes the mask.
                    if (timer != null) {
                        timer.cancel();
                    }
                    if (maskPopup != null) {
                        maskPopup = null;
                    }
                }
            });

            maskPopup.setContentView(view);
            View rootview = LayoutInflater.from(context).inflate(R.layout.activity_main,null);
            maskPopup.showAtLocation(rootview, Gravity.CENTER, 0, 0);
            // The timer starts only after the popup is shown, so the first tick updates a view
            // that is already visible.
            timer.start();
        }
    }
}
