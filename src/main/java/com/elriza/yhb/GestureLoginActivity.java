/*
 * Unlock screen for a gesture lock. onCreate hides the title bar, binds the views, sets the
 * DEFAULT state, reads the stored "lock" value and the "headImage" URL from "loginInfo", and loads
 * the avatar into the indicator. A matching pattern sets App.needsRefresh, opens MainActivity and
 * finishes; a wrong one is shown in the error style and then cleared. The forget button asks for
 * confirmation; confirming clears all "loginInfo" preferences, resets the App login flags and goes
 * to MainActivity.
 */
package com.elriza.yhb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elriza.app.App;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.ImageLoader;
import com.star.lockpattern.util.LockPatternUtil;
import com.star.lockpattern.widget.LockPatternView;

import java.util.List;

public class GestureLoginActivity extends PermissionActivity {

    private final static long TIMEOUT_MS = 600;
    private SharedPreferences prefs;

    private SharedPreferences.Editor editor;
    @Bind(R.id.lockPatterIndicator)
    ImageView lockPatternIndicator;
    @Bind(R.id.lockPatternView)
    LockPatternView lockPatternView;
    @Bind(R.id.messageTv)
    TextView messageTv;
    @Bind(R.id.forgetGestureBtn)
    Button forgetGestureBtn;
    private String lockPassword;

    private ConfirmDialog exitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gesture_login);
        ButterKnife.bind(this);
        initViews();

        prefs = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        lockPassword = prefs.getString("lock", "");
        // The editor is kept for the logout path, which wipes these preferences.
        editor = prefs.edit();
        String url = prefs.getString("headImage","");
        // The avatar is drawn into the same view that is bound as lockPatternIndicator.
        ImageLoader.loadAvatar(this,url,lockPatternIndicator);
    }


    private void initViews() {
        lockPatternView.setOnPatternListener(patternListener);
        setPatternState(PatternState.DEFAULT);
    }


    private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            lockPatternView.cancelClearPattern();
        }

        @Override
        public void onPatternComplete(List<LockPatternView.Cell> pattern) {
            if (pattern != null) {
                // Same check as in GestureLogin2Activity: joined cell indexes or the encodePattern
                // string must equal the stored "lock" value.
                StringBuilder sb = new StringBuilder();
                for (LockPatternView.Cell point : pattern) {
                    sb.append(point.getIndex());
                }

                String st = new String(LockPatternUtil.encodePattern(pattern));
                if (sb.toString().equals(lockPassword) ||
                        st.toString().equals(lockPassword)) {
                    setPatternState(PatternState.CORRECT);
                    //表示输入正确密码的话，那么进入MainActivity
                } else {
                    setPatternState(PatternState.ERROR);
                }
            }
        }
    };

    private void setPatternState(PatternState state) {
        messageTv.setText(state.textRes);
        messageTv.setTextColor(getResources().getColor(state.colorRes));

        switch (state) {
            case DEFAULT:
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                break;
            case ERROR:
                lockPatternView.setPattern(LockPatternView.DisplayMode.ERROR);
                lockPatternView.clearPatternDelayed(TIMEOUT_MS);
                break;
            case CORRECT:
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                // needsRefresh is set to true only on a successful unlock; logout sets it to
                // false.
                App.needsRefresh = true;
                Intent intent = new Intent(GestureLoginActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing this screen keeps it out of the back stack once MainActivity opens.
                finish();
                break;
        }
    }

    private enum PatternState {
        DEFAULT(R.string.gesture_default, R.color.white),
        ERROR(R.string.gesture_error, R.color.white),
        CORRECT(R.string.gesture_correct, R.color.white);

        private int textRes;
        private int colorRes;

        PatternState(int textRes, int colorRes) {
            this.textRes = textRes;
            this.colorRes = colorRes;
        }
    }

    /**
     * Called through the debouncing listener set up by the view binder.
     */
    @OnClick(R.id.forgetGestureBtn)
    void forgetGesturePasswrod() {
        showLogoutDialog();
    }

    private void showLogoutDialog() {
        exitDialog = new ConfirmDialog(GestureLoginActivity.this);
        exitDialog.setMessage("忘记手势密码需要退出当前账号哦~");
        exitDialog.setConfirmButton("退出账户", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // clear removes every key in "loginInfo" (the lock, token, userId, avatar URL and
                // so on). commit writes this before MainActivity starts.
                editor.clear();
                editor.commit();
                App.isLogin = false;
                App.isLock = false;
                App.needsRefresh = false;
                Intent intent = new Intent(GestureLoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
        exitDialog.dismiss();
        exitDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {

            @Override
            public void onCancel() {
                // Cancelling only closes the dialog; nothing is cleared.
                exitDialog.dismiss();
            }
        });
        exitDialog.show();
    }

}
