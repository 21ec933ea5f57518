package com.elriza.yhb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elriza.app.App;
import com.elriza.utils.ToastUtils;
import com.star.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * Sets the gesture that GestureLoginActivity checks: drawn once, then again to confirm. It is saved
 * in loginInfo under "lock" as the cell indexes joined as digits, with "isLock" set. In "Login"
 * mode (from LoginActivity) and "Regist" mode (from RegistTwoActivity) the userId, token and phone
 * handed over are saved with "isLogin" and the main page opens; in "update" mode (from
 * GestureLogin2Activity) only the gesture changes.
 */
public class CreateGestureActivity extends PermissionActivity implements View.OnClickListener {

    private final static long TIMEOUT_MS = 600;
    /**
     * A gesture must join at least this many cells.
     */
    private final static int MIN_CELLS = 4;

    private LockPatternView lockPatternView;
    private TextView messageTv;
    private TextView resetBtn;

    private String phone;
    private String userId;
    private String token;
    private String type;
    /**
     * The first drawing, waiting to be confirmed; null while none is drawn.
     */
    private String firstPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_gesture);

        phone = getIntent().getStringExtra("phone");
        userId = getIntent().getStringExtra("userId");
        token = getIntent().getStringExtra("token");
        type = getIntent().getStringExtra("type");

        findViewById(R.id.back).setOnClickListener(this);
        messageTv = (TextView) findViewById(R.id.messageTv);
        resetBtn = (TextView) findViewById(R.id.resetBtn);
        resetBtn.setOnClickListener(this);
        lockPatternView = (LockPatternView) findViewById(R.id.lockPatternView);
        lockPatternView.setOnPatternListener(patternListener);
        messageTv.setText("请绘制手势密码");
    }

    private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            lockPatternView.cancelClearPattern();
        }

        @Override
        public void onPatternComplete(List<LockPatternView.Cell> pattern) {
            if (pattern == null) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (LockPatternView.Cell point : pattern) {
                sb.append(point.getIndex());
            }
            if (firstPattern == null) {
                if (pattern.size() < MIN_CELLS) {
                    showError("至少连接" + MIN_CELLS + "个点，请重新绘制");
                } else {
                    firstPattern = sb.toString();
                    messageTv.setText("请再次绘制手势密码");
                    resetBtn.setVisibility(View.VISIBLE);
                    lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                    lockPatternView.clearPatternDelayed(TIMEOUT_MS);
                }
            } else if (firstPattern.equals(sb.toString())) {
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                saveGesture(firstPattern);
            } else {
                showError("与上次绘制不一致，请重新绘制");
            }
        }
    };

    private void showError(String message) {
        messageTv.setText(message);
        lockPatternView.setPattern(LockPatternView.DisplayMode.ERROR);
        lockPatternView.clearPatternDelayed(TIMEOUT_MS);
    }

    private void saveGesture(String lock) {
        SharedPreferences.Editor editor = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).edit();
        editor.putString("lock", lock);
        editor.putBoolean("isLock", true);
        if (!"update".equals(type)) {
            editor.putString("userId", userId);
            editor.putString("token", token);
            editor.putString("phone", phone);
            editor.putBoolean("isLogin", true);
        }
        // commit writes synchronously, so the main page reads the new values.
        editor.commit();
        App.isLock = true;
        if (!"update".equals(type)) {
            App.isLogin = true;
            App.needsRefresh = true;
            Intent intent = new Intent(CreateGestureActivity.this, MainActivity.class);
            // Returns to the main page already open instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            ToastUtils.showToast(this, "手势密码修改成功");
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.resetBtn:
                firstPattern = null;
                resetBtn.setVisibility(View.GONE);
                messageTv.setText("请绘制手势密码");
                lockPatternView.setPattern(LockPatternView.DisplayMode.DEFAULT);
                lockPatternView.clearPattern();
                break;
            default:
                break;
        }
    }
}
