/*
 * Builds the "more" tab. It links to information screens and offers logout, cache clearing, a
 * customer-service dialer and a server switcher. onCreateView inflates the layout and registers
 * each row with onClick, which either starts an activity or opens a ConfirmDialog or popup.
 * App.isLogin is read from the "loginInfo" preferences, and the logout button's visibility follows
 * it in onCreateView, onResume and onHiddenChanged. A successful logout clears those preferences
 * and resets the App flags. The server switcher rewrites the ApiConstants base URLs that later
 * requests use and saves the host under "ip_tag".
 */
package com.elriza.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.CacheUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.SkinUtils;
import com.elriza.utils.StatusBarUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.AboutUsActivity;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.HotActActivity;
import com.elriza.yhb.MessageBackActivity;
import com.elriza.yhb.MessageSettingActivity;
import com.elriza.yhb.NewActActivity;
import com.elriza.yhb.NewErActivity;
import com.elriza.yhb.OfficialWebActivity;
import com.elriza.yhb.R;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends CommonBase implements View.OnClickListener {
    private RelativeLayout aboutUsLayout;
    private LinearLayout newErLayout;
    private LinearLayout hotActLayout;
    /**
     * Loading dialog created once in initViews; it is shown while the logout request runs and
     * dismissed by its callbacks.
     */
    private Dialog logoutDialog;
    private Button logoutButton;
    /**
     * Replaced each time one of the three confirm dialogs opens; each listener dismisses whichever
     * instance the field holds at that moment.
     */
    private ConfirmDialog confirmDialog;
    private RelativeLayout cleanCacheLayout;
    private TextView cacheText;
    private RelativeLayout feedbackLayout;
    private SharedPreferences prefs;
    /**
     * Editor over the "loginInfo" file, used only by a successful logout to clear every key in it.
     */
    private SharedPreferences.Editor prefsEditor;
    private LinearLayout platformLayout;
    private RelativeLayout messageSettingLayout;
    private LinearLayout newActLayout;
    private RelativeLayout customerServiceLayout;
    private RelativeLayout serverSwitchLayout;
    /**
     * Kept so that a tap while the popup is still showing does not open a second one.
     */
    private PopupWindow serverPopup;

    /**
     * Creates the fragment with an empty arguments bundle; the fragment needs no parameters.
     */
    public static MoreFragment newInstance() {
        Bundle args = new Bundle();
        MoreFragment fragment = new MoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        initViews(view);
        prefs = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        if (prefs != null) {
            // A missing key reads as false, for example after a logout has cleared the file.
            App.isLogin = prefs.getBoolean("isLogin", false);
        }
        if (App.isLogin) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
        //显示缓存大小
        try {
            // Any exception from measuring the cache is only printed, and the label keeps its
            // layout text.
            cacheText.setText(CacheUtils
                    .getCacheSize(getActivity()));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return view;
    }

    private void initViews(View view) {

        // The top margin is set to the status bar height, which pushes the title bar below the
        // status bar; the cast assumes the parent is a LinearLayout.
        RelativeLayout statusBar = (RelativeLayout) view.findViewById(R.id.status_bar_fix);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBar.getLayoutParams();
        params.setMargins(0, StatusBarUtils.getStatusBarHeight(getActivity()), 0, 0);
        statusBar.setLayoutParams(params);
        ((TextView) view.findViewById(R.id.txt_title)).setText("更多");
        view.findViewById(R.id.back).setVisibility(View.GONE);
        // Each call gives a view a default resource and a skin resource; SkinUtils decides which
        // one is applied.
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.status_bar), R.color.colorPrimary, R.mipmap.skin_statusbar);//状态栏
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.img_xsqh), R.mipmap.xinshou, R.mipmap.skin_xinshou);//新手乾货
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.img_rmhd), R.mipmap.activity, R.mipmap.skin_activity);//热门活动
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.img_zxdt), R.mipmap.sporg, R.mipmap.skin_sporg);//最新动态
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.img_ptjs), R.mipmap.introduce, R.mipmap.skin_introduce);//平台介绍
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.about), R.mipmap.about, R.mipmap.skin_about);//关于我们
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.feedback), R.mipmap.feedback, R.mipmap.skin_feedback);//意见反馈。
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.messageSetting), R.mipmap.messagesetting, R.mipmap.skin_messagesetting);//推送消息
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.servicehotline), R.mipmap.servicehotline, R.mipmap.skin_servicehotline);//服务热线
        SkinUtils.setSkinBackground(getActivity(), view.findViewById(R.id.clearcache), R.mipmap.clearcache, R.mipmap.skin_clearcache);//清理缓存
        messageSettingLayout = (RelativeLayout) view.findViewById(R.id.MessageSetting);
        aboutUsLayout = (RelativeLayout) view.findViewById(R.id.aboutUs);
        newErLayout = (LinearLayout) view.findViewById(R.id.newEr);
        platformLayout = (LinearLayout) view.findViewById(R.id.pingtai);
        hotActLayout = (LinearLayout) view.findViewById(R.id.hotAct);
        newActLayout = (LinearLayout) view.findViewById(R.id.newAct);
        customerServiceLayout = (RelativeLayout) view.findViewById(R.id.kefu);
        logoutButton = (Button) view.findViewById(R.id.logout);
        cleanCacheLayout = (RelativeLayout) view.findViewById(R.id.clean);
        feedbackLayout = (RelativeLayout) view.findViewById(R.id.fankui);
        cacheText = (TextView) view.findViewById(R.id.cache);
        // The dialog is built once here and reused for every logout attempt.
        logoutDialog = DialogUtil.createLoadingDialog(getActivity(), "退出中");
        serverSwitchLayout = (RelativeLayout) view.findViewById(R.id.btn_fwq);
        //注册事件监听
        serverSwitchLayout.setOnClickListener(this);
        messageSettingLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        newErLayout.setOnClickListener(this);
        platformLayout.setOnClickListener(this);
        hotActLayout.setOnClickListener(this);
        newActLayout.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        customerServiceLayout.setOnClickListener(this);
        cleanCacheLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view id; ids with no case are ignored.
        switch (v.getId()) {
            case R.id.newEr://新手乾货
                Intent newer = new Intent(getActivity(), NewErActivity.class);
                // Opens NewErActivity with the extra num set to 1.
                newer.putExtra("num", 1);
                startActivity(newer);
                break;
            case R.id.hotAct://热门活动
                startActivity(new Intent(getActivity(),
                        HotActActivity.class));
                break;
            case R.id.newAct://最新动态
                startActivity(new Intent(getActivity(),
                        NewActActivity.class));
                break;
            case R.id.pingtai://平台介绍
                Intent toPingtai = new Intent(getActivity(), OfficialWebActivity.class);
                // The URL is built from defaultHostUrl at click time, so it follows any host
                // chosen in the server switcher.
                toPingtai.putExtra("type", 12);
                toPingtai.putExtra("url", ApiConstants.defaultHostUrl + "/m-web/m-platformintroduction.html");
                startActivity(toPingtai);
                break;
            case R.id.aboutUs://关于我们
                startActivity(new Intent(getActivity(),
                        AboutUsActivity.class));
                break;
            case R.id.fankui://意见反馈
                startActivity(new Intent(getActivity(),
                        MessageBackActivity.class));
                break;
            case R.id.MessageSetting://消息推送设置
                startActivity(new Intent(getActivity(), MessageSettingActivity.class));
                break;
            case R.id.kefu://客服热线
                showDialConfirm();
                break;
            case R.id.clean://清除缓存
                showClearCacheConfirm();
                break;
            case R.id.btn_fwq://服务器切换
                showServerSwitch();
                break;
            case R.id.logout://退出登录
                showLogoutConfirm();
                break;
        }
    }

    /**
     * 服务器切换
     */
    private void showServerSwitch() {
        // Builds a new popup only when none exists or the previous one is no longer showing.
        if (serverPopup == null || !serverPopup.isShowing()) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fwqselect_layout, null);
            RadioGroup radio = (RadioGroup) view.findViewById(R.id.radioGroup);
            final EditText editFwq = (EditText) view.findViewById(R.id.edit_fwq);
            TextView btnCancel = (TextView) view.findViewById(R.id.btn_cancel);
            TextView btnqiehuan = (TextView) view.findViewById(R.id.btn_qiehuan);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (serverPopup != null) {
                        serverPopup.dismiss();
                    }
                }
            });
            btnqiehuan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If no radio button is checked, no case matches and defaultHostUrl keeps its
                    // current value, but the lines below still run.
                    switch (radio.getCheckedRadioButtonId()) {
                        case R.id.radio_zs:
                            ApiConstants.defaultHostUrl = "http://www.app.example";
                            break;
                        case R.id.radio_cs:
                            ApiConstants.defaultHostUrl = "http://203.0.113.1:80";
                            break;
                        case R.id.radio_qt:
                            // The text typed in edit_fwq becomes the last part of a local-network
                            // host, inserted exactly as typed.
                            ApiConstants.defaultHostUrl = "http://192.168.1." + editFwq.getText().toString() + ":8080/p2p_app";
                            break;
                    }
                    // appBaseUrl is always derived from the host plus "/app2/", so both constants
                    // change together.
                    ApiConstants.appBaseUrl = ApiConstants.defaultHostUrl + "/app2/";
                    // Saved in its own "ip_tag" preferences file, so logout's clear of "loginInfo"
                    // does not erase the chosen host.
                    getActivity().getSharedPreferences("ip_tag", Context.MODE_PRIVATE).edit().putString("ip_tag", ApiConstants.defaultHostUrl).apply();
                    if (serverPopup != null) {
                        serverPopup.dismiss();
                    }
                }
            });
            // Full-screen and focusable, so the popup takes input until cancel or switch dismisses
            // it.
            serverPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_more, null);
            serverPopup.showAsDropDown(rootView);
        }

    }

    private void showLogoutConfirm() {
        confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setMessage("是否退出当前登陆的账号？");
        confirmDialog.setConfirmButton("退出登录", new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                if (logoutDialog != null) {
                    logoutDialog.show();
                }
                // Uses a separate client with two-second connect and read timeouts, so a slow
                // server fails quickly and the dialog closes.
                new OkHttpClient.Builder()
                        // 超时均为2秒
                        .connectTimeout(2, TimeUnit.SECONDS)
                        .readTimeout(2, TimeUnit.SECONDS)
                        .build()
                        .newCall(HttpUtils.getAsync(ApiConstants.appBaseUrl + "loginOut.do"))
                        .enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Skips UI work when the fragment is detached; the dialog then
                                // stays open.
                                if (MoreFragment.this.getActivity() != null) {
                                    MoreFragment.this.getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (logoutDialog != null) {
                                                logoutDialog.dismiss();
                                            }
                                            if (MoreFragment.this.getActivity() != null) {
                                                ToastUtils.showToast(MoreFragment.this.getActivity(), "连接失败");
                                            }

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                if (logoutDialog != null) {
                                    logoutDialog.dismiss();
                                }
                                if (response.isSuccessful()) {
                                    // The analytics event is recorded for any 2xx reply, before
                                    // the server's code is checked.
                                    MobclickAgent.onEvent(getActivity(), "Logout");
                                    final String responseBody = response.body().string();
                                    if (MoreFragment.this.getActivity() != null) {
                                        MoreFragment.this.getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                try {
                                                    // The reply is Base64 text of AES-encrypted JSON, so
                                                    // it is decoded and decrypted before parsing.
                                                    JSONObject object = new JSONObject(
                                                            AesUtils.decrypt(AesUtils
                                                                    .decodeBase64(responseBody)));
                                                    // getString throws when code or message is missing,
                                                    // which leads to the data-error toast.
                                                    String code = object
                                                            .getString("code");
                                                    String message = object.getString("message");

                                                    if (code.equals("0")) {
                                                        // Removes every key in "loginInfo" (token, userId,
                                                        // phone, isLogin) and writes the change
                                                        // synchronously with commit.
                                                        prefsEditor.clear();
                                                        prefsEditor.commit();
                                                        App.isLogin = false;
                                                        App.isLock = false;
                                                        App.needsRefresh = false;
                                                        logoutButton.setVisibility(View.GONE);
                                                        if (serverSwitchLayout != null) {
                                                            // Hides the switcher at once; onResume will also
                                                            // keep it hidden because the stored phone is now
                                                            // empty.
                                                            serverSwitchLayout.setVisibility(View.GONE);
                                                        }
                                                    } else {
                                                        if (MoreFragment.this.getActivity() != null) {
                                                            ToastUtils.showToast(MoreFragment.this.getActivity(), message);
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    if (MoreFragment.this.getActivity() != null) {
                                                        ToastUtils.showToast(MoreFragment.this.getActivity(), "服务器数据异常");
                                                    }
                                                }
                                            }
                                        });
                                    }

                                }

                            }
                        });

                // Closes the confirm dialog right after the request is queued, without waiting for
                // the reply.
                confirmDialog.dismiss();
            }
        });
        confirmDialog
                .setCancelButton("取消", new ConfirmDialog.CancelListener() {

                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }
                });
        confirmDialog.show();
    }

    // 清除缓存对话框
    private void showClearCacheConfirm() {
        confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setMessage("是否清除缓存？");
        confirmDialog.setConfirmButton("清除", new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                try {
                    // Clears the cache and then measures it again, so the label shows what is
                    // left.
                    CacheUtils.clearCache(getActivity());
                    cacheText.setText(CacheUtils
                            .getCacheSize(getActivity()));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                confirmDialog.dismiss();
            }
        });
        confirmDialog
                .setCancelButton("取消", new ConfirmDialog.CancelListener() {

                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }
                });
        confirmDialog.show();
    }

    /**
     * 拨打客服电话的对话框
     */
    private void showDialConfirm() {
        confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setMessage("是否拨打客服电话？");
        confirmDialog.setConfirmButton("前往拨打", new ConfirmDialog.ConfirmListener() {

            @Override
            public void onConfirm() {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:400-000-0000"));
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                confirmDialog.dismiss();
            }
        });
        confirmDialog
                .setCancelButton("取消", new ConfirmDialog.CancelListener() {

                    @Override
                    public void onCancel() {
                        confirmDialog.dismiss();
                    }
                });
        confirmDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switcher appears only when the stored phone matches one of four fixed numbers; an
        // empty phone after logout hides it.
        String phone = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("phone", "");
        if (phone.equals("13800000001") || phone.equals("13800000002") || phone.equals("13800000003") || phone.equals("13800000004")) {
            serverSwitchLayout.setVisibility(View.VISIBLE);
        } else {
            serverSwitchLayout.setVisibility(View.GONE);
        }
        // Checked again on every resume, so a login or logout done in another screen is shown when
        // the user returns.
        if (App.isLogin) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (App.isLogin) {
            logoutButton.setVisibility(View.VISIBLE);
        } else {
            logoutButton.setVisibility(View.GONE);
        }
    }

}
