/*
 * Hosts the app's four-tab main screen and runs the startup version check. onCreate registers the
 * activity with App and with CallbackRegistry, builds the tabs and their FragmentNavigator in
 * initViews, then fires an asynchronous version request whose UI work is pushed back to the main
 * thread. Tab clicks reset every tab's background and highlight only the chosen one, while
 * onResult reacts to two registry actions by posting red-packet popups. The registry listener and
 * the connectivity receiver taken at creation are both released in onDestroy, and the back key
 * needs two presses within two seconds to exit.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.aspsine.fragmentnavigator.FragmentNavigator;
import com.elriza.adapter.NavigatorAdapter;
import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.fragment.HomeFragment;
import com.elriza.fragment.MoreFragment;
import com.elriza.fragment.PersonalFragment;
import com.elriza.fragment.ProductListFragment;
import com.elriza.receiver.NetworkStateReceiver;
import com.elriza.utils.AppUpdater;
import com.elriza.utils.CallbackRegistry;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.RedPacketPopups;
import com.elriza.utils.ResultCallback;
import com.elriza.utils.SkinUtils;
import com.elriza.utils.StatusBarUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 包名：com.elriza.yhb
 * 描 述：APP主界面
 */
public class MainActivity extends PermissionActivity implements OnClickListener,ResultCallback {

    private TextView mainTab;
    private TextView licaiTab;
    private TextView personalTab;
    private TextView moreTab;

    private FragmentNavigator fragmentNavigator;
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * Request code passed to requestPermissionsWithRationale when an update dialog is shown.
     */
    public final static int REQUEST_STORAGE_PERMISSION = 0x1;
    private AppUpdater updateDialog;

    // 广播常量
    public static final String ACTION_HONGBAO = "com.yhb.recever.hongbao";
    /**
     * This and ACTION_HONGBAO above are the actions onResult dispatches on; the next constant is
     * sent as a broadcast from onPermissionGranted.
     */
    public static final String ACTION_ZHEZHAO = "com.yhb.recever.zhezhao";
    public static final String ACTION_PERMISSION_READ = "com.yhb.recever.permission.read";

    /**
     * Created with the activity, registered for connectivity changes in initViews and unregistered
     * in onDestroy.
     */
    private NetworkStateReceiver connectivityReceiver = new NetworkStateReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.init(this);
        setContentView(R.layout.activity_main);
        App.registerActivity(this, "Main");
        // Lets onResult receive registry actions; the matching removeListener is in onDestroy.
        CallbackRegistry.getInstance().addListener(this);
        // Must follow setContentView, since initViews looks up the tab views and the fragment
        // container in that layout.
        initViews(savedInstanceState);
        checkAppUpdate();
    }

    /**
     * Fetches the latest app version and, when it is newer than the installed one, shows the
     * update dialog and asks for storage permission. A network failure waits three seconds and
     * calls this method again, repeating with no limit until a response arrives; a non-2xx status
     * or a JSON error simply ends the check.
     */
    private void checkAppUpdate() {
        OkHttpClient client = new OkHttpClient();

        client.newCall(HttpUtils.getAsync(ApiConstants.appBaseUrl + "/index/getAppVersion.do?type=1")).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败时等待3秒后重试
                try {
                    // This sleep runs on OkHttp's callback thread, not the main thread, so the UI
                    // keeps responding during the wait.
                    Thread.sleep(3000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                checkAppUpdate();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Only a successful status is parsed; any other status ends the check without the
                // retry used in onFailure.
                if (response.isSuccessful()) {
                    // The body is read on the callback thread and only the resulting string
                    // crosses to runOnUiThread, where the dialog is built.
                    final String result = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Success is signalled by a code field equal to the string "0";
                                // any other code, or a missing key that makes a getter throw,
                                // skips the update.
                                if (jsonObject.getString("code").equals("0")) {
                                    jsonObject = jsonObject.getJSONObject("result").getJSONObject("appVersion");
                                    String link = jsonObject.getString("updateUrl");
                                    String contentAppUsers = jsonObject.getString("updateContent");
                                    long date = jsonObject.getLong("updateTime");
                                    int sWCode = jsonObject.getInt("versionCode");
                                    String sWName = jsonObject.getString("versionName");
                                    boolean isForceUpdate = jsonObject.getBoolean("forced");
                                    // getVersionCode returns the installed versionCode.
                                    // The dialog appears only when the server's code is strictly
                                    // greater: server 12 against installed 11 shows it, while 11
                                    // against 11 does nothing.
                                    if (sWCode > getVersionCode()) {
                                        //跟新版本,弹窗提示
                                        updateDialog = new AppUpdater(MainActivity.this);
                                        updateDialog.setAutoShow(true);
                                        updateDialog.setDownloadUrl(link);
                                        updateDialog.setUpdateContent(contentAppUsers);
                                        updateDialog.setVersionName("最新版本 " + sWName + "是否更新？");
                                        if (isForceUpdate) {
                                            updateDialog.setForceUpdate(true);
                                        } else
                                            updateDialog.setForceUpdate(false);
                                        updateDialog.showUpdateDialogIfNeeded();
                                        // Storage permission is requested right after the dialog
                                        // is shown, with a rationale message;
                                        // REQUEST_STORAGE_PERMISSION identifies this request in
                                        // the grant callback.
                                        requestPermissionsWithRationale(new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                REQUEST_STORAGE_PERMISSION, "APP重要更新功能需要《写入存储卡权限》，请前往授予权限。");
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // The superclass sees every grant first; only request code 8 also sends
        // ACTION_PERMISSION_READ as a broadcast.
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            case 8:
                // 发送读取权限广播
                sendBroadcast(new Intent(ACTION_PERMISSION_READ));
                break;
        }
    }

    /**
     * Reads the installed package's versionCode from PackageManager with flags 0; checkAppUpdate
     * compares the server's versionCode against it.
     */
    public int getVersionCode() {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = packageInfo.versionName;
        int versionCode = packageInfo.versionCode;
        return versionCode;
    }

    /**
     * Adds the fragments in the order home, product list, personal, more, which fixes the indices
     * 0 to 3 that onClick passes to showFragment, then wires the tab buttons and starts listening
     * for connectivity changes.
     */
    private void initViews(Bundle savedInstanceState) {
        fragments.add(HomeFragment.newInstance());
        fragments.add(ProductListFragment.newInstance());
        fragments.add(PersonalFragment.newInstance());
        fragments.add(MoreFragment.newInstance());

        fragmentNavigator = new FragmentNavigator(getSupportFragmentManager(), new NavigatorAdapter(fragments), R.id.mian_Linear);
        // The navigator gets savedInstanceState, the same kind of Bundle that onSaveInstanceState
        // fills; showFragment(0) then selects the home tab regardless.
        fragmentNavigator.onCreate(savedInstanceState);
        fragmentNavigator.showFragment(0);

        mainTab = (TextView) findViewById(R.id.txt_main);
        mainTab.setOnClickListener(this);
        licaiTab = (TextView) findViewById(R.id.txt_licai);
        licaiTab.setOnClickListener(this);
        personalTab = (TextView) findViewById(R.id.txt_person);
        personalTab.setOnClickListener(this);
        moreTab = (TextView) findViewById(R.id.txt_more);
        moreTab.setOnClickListener(this);
        // Every tab first gets its unselected image pair, then the home tab gets its selected
        // pair, matching the fragment shown above.
        resetTabBackgrounds();
        SkinUtils.setSkinBackground(this, mainTab, R.mipmap.main_p, R.mipmap.skin_main_p);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        // Resets all four tabs before highlighting the clicked one and showing its fragment by
        // index, for example txt_licai shows index 1.
        resetTabBackgrounds();
        switch (v.getId()) {
            case R.id.txt_main:
                SkinUtils.setSkinBackground(this, mainTab, R.mipmap.main_p, R.mipmap.skin_main_p);
                if (fragmentNavigator != null) {
                    fragmentNavigator.showFragment(0);
                }
                break;
            case R.id.txt_licai:
                SkinUtils.setSkinBackground(this, licaiTab, R.mipmap.licai_p, R.mipmap.skin_licai_p);
                if (fragmentNavigator != null) {
                    fragmentNavigator.showFragment(1);
                }
                break;
            case R.id.txt_person:
                SkinUtils.setSkinBackground(this, personalTab, R.mipmap.personal_p, R.mipmap.skin_personal_p);
                if (fragmentNavigator != null) {
                    fragmentNavigator.showFragment(2);
                }
                // The personal fragment is shown first; when App.isLogin is false LoginActivity is
                // started on top, so returning from login lands on this tab.
                if (!App.isLogin) {
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.txt_more:
                SkinUtils.setSkinBackground(this, moreTab, R.mipmap.more_p, R.mipmap.skin_more_p);
                if (fragmentNavigator != null) {
                    fragmentNavigator.showFragment(3);
                }
                break;
        }
    }

    // 样式恢复到初始状态
    public void resetTabBackgrounds() {
        // Gives every tab its unselected image pair; onClick calls this first so only the clicked
        // tab ends up highlighted.
        SkinUtils.setSkinBackground(this, mainTab, R.mipmap.main_n, R.mipmap.skin_main_n);
        SkinUtils.setSkinBackground(this, licaiTab, R.mipmap.licai_n, R.mipmap.skin_licai_n);
        SkinUtils.setSkinBackground(this, personalTab, R.mipmap.personal_n, R.mipmap.skin_personal_n);
        SkinUtils.setSkinBackground(this, moreTab, R.mipmap.more_n, R.mipmap.skin_more_n);
    }

    /**
     * Time in milliseconds of the back press that showed the exit hint; starting at 0 means the
     * first press always shows the hint.
     */
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stays false for the back key, both when a popup is open and when the exit hint is shown;
        // only other keys return the superclass result.
        boolean isPopup = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While either the red-packet popup or the mask popup is showing, a back press neither
            // shows the hint nor exits.
            if ((RedPacketPopups.redPacketPopup != null && RedPacketPopups.redPacketPopup.isShowing()) || (RedPacketPopups.maskPopup != null && RedPacketPopups.maskPopup.isShowing())) {
                // do nothing
            } else {
                // Two presses count as an exit only within 2000 ms: a press at 10000 ms records
                // that time and shows the hint; another at 11500 (gap 1500) finishes and exits the
                // process, while one at 12500 (gap 2500) shows the hint again and records 12500.
                if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
                    lastBackPressTime = System.currentTimeMillis();
                    ToastUtils.showToast(this, "再按一次退出余惠宝");
                } else {
                    this.finish();
                    System.exit(0);
                }
            }
        } else {
            isPopup = super.onKeyDown(keyCode, event);
        }
        return isPopup;
    }

    @Override
    public void onResult(String action, int data) {
        switch (action) {
            case ACTION_HONGBAO:
                SharedPreferences loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
                final String userId = loginInfo.getString("userId", "");
                final String token = loginInfo.getString("token", "");
                this.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        RedPacketPopups.showRedPacket(MainActivity.this, token, userId);
                    }
                });
                break;
            case ACTION_ZHEZHAO:
                this.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        RedPacketPopups.showCountdownMask(MainActivity.this, data);
                    }
                });
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Forwards the outState Bundle to the navigator so its state is saved alongside the
        // activity's.
        super.onSaveInstanceState(outState, outPersistentState);
        fragmentNavigator.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate and initViews registered: the registry listener and the
        // connectivity receiver.
        super.onDestroy();
        CallbackRegistry.getInstance().removeListener(this);
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }
}
