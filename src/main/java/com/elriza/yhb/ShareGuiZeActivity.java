/*
 * Shows the share-gold rules page; its back button, the only view given a listener, closes it
 * through onBackPressed.
 */
package com.elriza.yhb;

import android.os.Bundle;
import android.view.View;

/**
 * The share-gold rules, opened from ShareGoldActivity's rules button.
 */
public class ShareGuiZeActivity extends PermissionActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing here fills the layout in, so the rules shown are whatever it holds.
        setContentView(R.layout.activity_share_gui_ze);
        findViewById(R.id.back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other view id falls through the switch and does nothing.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }
}
