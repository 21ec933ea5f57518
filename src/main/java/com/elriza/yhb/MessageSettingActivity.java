/*
 * Shows a message settings screen with three switches and a back button; every switch is turned on
 * each time the screen is created, and their state is neither read nor saved here.
 */
package com.elriza.yhb;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

/**
 *消息设置
 */
public class MessageSettingActivity extends PermissionActivity implements View.OnClickListener{
    private ImageView backButton;
    private Switch switch1,switch2,switch3;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_setting);
        // Assigns the view fields; it must precede initSwitches, which uses them.
        initViews();
        initSwitches();
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.back:onBackPressed();
                break;
        }
    }

    /**
     * Wires the back button and turns all three switches on; it relies on initViews having
     * assigned these fields.
     */
    private void initSwitches() {
        backButton.setOnClickListener(this);
        switch1.setChecked(true);
        switch2.setChecked(true);
        switch3.setChecked(true);
    }

    private void initViews() {
        backButton=(ImageView)findViewById(R.id.back);
        switch1=(Switch)findViewById(R.id.switch1);
        switch2=(Switch)findViewById(R.id.switch2);
        switch3=(Switch)findViewById(R.id.switch3);
    }
}
