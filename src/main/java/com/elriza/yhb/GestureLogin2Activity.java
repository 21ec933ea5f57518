/*
 * Checks the user's current gesture pattern before letting them change it. onCreate binds the
 * views, sets the listener and the DEFAULT state, then loads the stored "lock" value, phone,
 * userId and token from "loginInfo". A drawn pattern that matches the stored value moves to
 * CORRECT, which opens CreateGestureActivity in "update" mode with those values and closes this
 * screen. A wrong pattern is shown in the error style and cleared after TIMEOUT_MS.
 */
package com.elriza.yhb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.star.lockpattern.util.LockPatternUtil;
import com.star.lockpattern.widget.LockPatternView;

import java.util.List;

public class GestureLogin2Activity extends PermissionActivity implements View.OnClickListener {

    /**
     * Delay in milliseconds before a wrong pattern is cleared from the view.
     */
    private final static long TIMEOUT_MS = 600;

    @Bind(R.id.lockPatternView)
    LockPatternView lockPatternView;
    @Bind(R.id.messageTv)
    TextView messageTv;

    @Bind(R.id.back)
    RelativeLayout back;

    private SharedPreferences prefs;
    private String lockPassword;
    private String phone;
    private String userId;
    private String token;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_login2);
        // Must run before initViews, which uses lockPatternView and messageTv.
        ButterKnife.bind(this);
        initViews();


        prefs = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        // Stored pattern value; it is empty when none was saved.
        lockPassword = prefs.getString("lock", "");
        userId = prefs.getString("userId", "");
        phone = prefs.getString("phone", "");
        token = prefs.getString("token", "");
        back.setOnClickListener(this);


    }


    private void initViews() {
        lockPatternView.setOnPatternListener(patternListener);
        setPatternState(PatternState.DEFAULT);
    }


    private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternStart() {
            // Cancels a delayed clear left over from an earlier wrong try, so the new pattern is
            // not wiped while it is being drawn.
            lockPatternView.cancelClearPattern();
        }

        @Override
        public void onPatternComplete(List<LockPatternView.Cell> pattern) {
            if (pattern != null) {
                // Joins the cell indexes in drawing order, e.g. cells 0, 4 and 8 give "048".
                StringBuilder sb = new StringBuilder();
                for (LockPatternView.Cell point : pattern) {
                    sb.append(point.getIndex());
                }


                String st = new String(LockPatternUtil.encodePattern(pattern));
                // The pattern is accepted if either the joined indexes or the encodePattern string
                // equals the stored value.
                if (sb.toString().equals(lockPassword) ||
                        st.toString().equals(lockPassword)) {
                    setPatternState(PatternState.CORRECT);
                } else {
                    setPatternState(PatternState.ERROR);
                }
            }
        }
    };

    private void setPatternState(PatternState state) {
        // Every state pairs a string resource with a color resource for the message line.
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

                openGestureUpdate();
                break;
        }
    }

    private void openGestureUpdate() {
        Intent intent = new Intent(GestureLogin2Activity.this, CreateGestureActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("userId", userId);
        intent.putExtra("token", token);
        intent.putExtra("type", "update");
        startActivity(intent);
        // Finishing this screen means going back from the update screen does not return to this
        // check.
        finish();
    }

    private enum PatternState {
        DEFAULT(R.string.gesture_default2, R.color.white),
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
     * Only the back layout uses this listener, so every click here means going back.
     */
    @Override
    public void onClick(View v) {
        onBackPressed();
    }
}
