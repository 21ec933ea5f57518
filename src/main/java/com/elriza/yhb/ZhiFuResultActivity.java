/*
 * Shows a success screen whose title depends on the integer tag extra; for tag 9 it also shows a
 * hint holding the money extra. When tag is 7, each window focus change tries to show a
 * full-screen share popup stating the money amount, whose share button opens ShareGoldActivity
 * with the stored userId and closes this screen. The back and fanhui views both act as the back
 * key, and onDestroy dismisses the popup if it was created.
 */
package com.elriza.yhb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ZhiFuResultActivity extends PermissionActivity implements View.OnClickListener{

    private RelativeLayout backButton;
    private String userId;
    /**
     * Taken from the tag extra, defaulting to 0; picks the title and, when it is 7, turns on the
     * share popup.
     */
    private int tag;
    /**
     * Amount string from the money extra; used only in the tag 9 hint and the share popup, where
     * it is parsed as a double.
     */
    private String money;
    private TextView titleText;
    private TextView fanhuiButton;
    /**
     * Created lazily by showShareGoldPopup and null until then.
     */
    private PopupWindow sharePopup;
    private TextView hintText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhi_fu_result);

        // initViews runs first because the switch below writes into titleText and hintText.
        initViews();

        SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", MODE_PRIVATE);
        userId = sharedPreferences.getString("userId", "");

        Intent intent = getIntent();
        tag = intent.getIntExtra("tag", 0);
        money = intent.getStringExtra("money");
        // Tags not listed keep the layout's default title; tags 1, 6 and 7 all set the same title.
        switch (tag){
            case 0://转入
                titleText.setText("恭喜您，转入成功！");
                break;
            case 1://购买
                titleText.setText("恭喜您，购买成功！");
                break;
            case 2://转出
                titleText.setText("恭喜您，转出成功！");
                break;
            case 3://充值
                titleText.setText("恭喜您，充值成功！");
                break;
            case 4://提现
                titleText.setText("恭喜您，提现申请成功！");
                break;
            case 5:
                titleText.setText("恭喜您，申请提交成功！");
                break;
            case 6:
                titleText.setText("恭喜您，购买成功！");
                break;
            case 7:
                titleText.setText("恭喜您，购买成功！");
                break;
            case 8://添加子商户
                titleText.setText("恭喜您，子商户添加成功！");
                break;
            case 9://转出
                titleText.setText("转出成功！");
                // e.g. money "100" gives the hint 成功转出100元至账户余额。
                hintText.setText("成功转出"+money+"元至账户余额。");
                hintText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus changes fire more than once, on gain and on loss; showShareGoldPopup skips if its
        // popup is already showing.
        if (tag==7){
            showShareGoldPopup();
        }
    }

    /**
     * After close dismisses the popup, a later focus change builds and shows a new one.
     */
    private void showShareGoldPopup() {
        if (sharePopup==null||!sharePopup.isShowing()){
            View popView = LayoutInflater.from(this).inflate(R.layout.sharegoldview,null);
            ImageView share = (ImageView) popView.findViewById(R.id.share);
            ImageView close = (ImageView) popView.findViewById(R.id.close);
            TextView story = (TextView) popView.findViewById(R.id.story);

            // Amounts of 500000 or more show fixed text instead of the raw value; e.g. "600000"
            // gives the fixed text, while "2000" is shown as 2000.
            if (Double.valueOf(money)>=500000){
                story.setText("您有50万的分享金可分享给好友");
            }else{
                story.setText("您有"+money+"的分享金可分享给好友");
            }

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the stored userId to ShareGoldActivity, then dismisses the popup and
                    // finishes this screen.
                    Intent intent = new Intent(ZhiFuResultActivity.this,ShareGoldActivity.class);
                    intent.putExtra("userId",userId);
                    startActivity(intent);
                    sharePopup.dismiss();
                    finish();
                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sharePopup.dismiss();
                }
            });
            // Full-screen, non-focusable popup, anchored to a freshly inflated copy of the
            // activity layout.
            sharePopup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,false);
            View rootView =  LayoutInflater.from(this).inflate(R.layout.activity_zhi_fu_result,null);
            sharePopup.showAsDropDown(rootView);
        }
    }

    /**
     * Registers this activity as the click listener for the back and fanhui views and stores the
     * title and hint text views.
     */
    private void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        fanhuiButton = (TextView) findViewById(R.id.fanhui);
        fanhuiButton.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title);
        hintText = (TextView) findViewById(R.id.txt_hint);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a popup that is still showing so it does not stay attached after the activity
        // is gone.
        if(sharePopup!=null){
            sharePopup.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Both registered views do the same thing: behave like the back key.
        switch (v.getId()){
            case R.id.back:
                this.onBackPressed();
                break;
            case R.id.fanhui:
                this.onBackPressed();
                break;
        }
    }
}
