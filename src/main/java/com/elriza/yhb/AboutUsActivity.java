/*
 * Shows the about-us screen with the app's version name and four tappable items. Back returns to
 * the previous screen, and the official-site text opens OfficialWebActivity. Each of the two image
 * buttons copies a fixed text to the clipboard and then shows a ShareDialog. initViews must run
 * after setContentView, because findViewById looks up views in the inflated layout.
 */
package com.elriza.yhb;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elriza.utils.ShareDialog;

public class AboutUsActivity extends PermissionActivity
        implements View.OnClickListener{
    private ImageView backButton,investButton,serviceButton;
    private TextView officialButton,versionText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initViews();
        // Runs after initViews, so versionText is already bound.
        versionText.setText(getVersionName());
    }

    private void initViews() {
        backButton = (ImageView)findViewById(R.id.back);
        officialButton = (TextView)findViewById(R.id.guanFang);
        investButton = (ImageView)findViewById(R.id.invest);
        serviceButton = (ImageView)findViewById(R.id.service);
        versionText = (TextView)findViewById(R.id.version);
        backButton.setOnClickListener(this);
        officialButton.setOnClickListener(this);
        investButton.setOnClickListener(this);
        serviceButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.guanFang:
                // Passes the target address under "url" and the integer 1 under "type" as Intent
                // extras.
                Intent clause = new Intent(AboutUsActivity.this, OfficialWebActivity.class);
                clause.putExtra("type", 1);
                clause.putExtra("url", "http://www.company.example");
                startActivity(clause);
                break;
            case R.id.invest:
                // setText stores plain text, replacing whatever the clipboard held.
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setText("Example_invest");
                // The dialog is built with a custom style and layout and is shown right after the
                // text is copied.
                final ShareDialog investDialog = new ShareDialog(this, R.style.mystyle, R.layout.customdialog, R.id.invest);
                // 显示信息提示框
                investDialog.show();
                break;
            case R.id.service:
                // Follows the same steps as the invest button, but copies a different text.
                ClipboardManager cmv = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cmv.setText("Example_Service");
                final ShareDialog serviceDialog = new ShareDialog(this, R.style.mystyle, R.layout.customdialog, R.id.invest);
                // 显示信息提示框
                serviceDialog.show();
                break;
        }
    }

    /**
     * 获取软件版本
     */
    public String getVersionName() {
        // The version name is appended to this prefix. If the package lookup throws, the whole
        // text is replaced by an error message, so the screen still shows something.
        String result = "版本: v ";
        try {
            // Flags value 0 asks for basic package info, which already includes versionName.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
            result += info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            result  = "获取版本出错";
        }
        return result;
    }
}
