/*
 * Shows a static picture page whose title and images depend on the num extra. num 1 shows one
 * local image, 4 loads eleven images through Glide with center-crop, and 5 shows one image chosen
 * by the level extra. Any other num leaves the title and images as the layout defines them. Views
 * are bound first, then the back listener is attached.
 */
package com.elriza.yhb;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

public class NewErActivity extends PermissionActivity implements View.OnClickListener {

    private TextView titleText;
    private ImageView backButton,image1,image2,image3,image4,image5,image6,image7,image8,image9,image10;
    private ImageView image11;
    private int level;
    private  int num;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_er);

        // Must run before setListeners, which sets a listener on the backButton bound
        // here.
        initViews();
        image1 = (ImageView) findViewById(R.id.image);
        image2 = (ImageView) findViewById(R.id.image2);
        image3 = (ImageView) findViewById(R.id.image3);
        image4 = (ImageView) findViewById(R.id.image4);
        image5 = (ImageView) findViewById(R.id.image5);
        image6 = (ImageView) findViewById(R.id.image6);
        image7 = (ImageView) findViewById(R.id.image7);
        image8 = (ImageView) findViewById(R.id.image8);
        image9 = (ImageView) findViewById(R.id.image9);
        image10 = (ImageView) findViewById(R.id.image10);
        image11 = (ImageView) findViewById(R.id.image11);
        setListeners();
        //动态赋值
        num=getIntent().getIntExtra("num",0);
        switch (num) {
            case 1:
                titleText.setText(R.string.newer);
                // Set directly, unlike the Glide loads in the other cases.
                image1.setImageResource(R.mipmap.more_newer);
                break;
            case 4:
                titleText.setText(R.string.wechatqunfa);
                // Glide loads each resource asynchronously, tied to this activity's lifecycle, and
                // crops it to fill its ImageView.
                Glide.with(this).load(R.mipmap.qunfa1).centerCrop().into(image1);
                Glide.with(this).load(R.mipmap.qunfa2).centerCrop().into(image2);
                Glide.with(this).load(R.mipmap.qunfa3).centerCrop().into(image3);
                Glide.with(this).load(R.mipmap.qunfa4).centerCrop().into(image4);
                Glide.with(this).load(R.mipmap.qunfa5).centerCrop().into(image5);
                Glide.with(this).load(R.mipmap.qunfa6).centerCrop().into(image6);
                Glide.with(this).load(R.mipmap.qunfa7).centerCrop().into(image7);
                Glide.with(this).load(R.mipmap.qunfa8).centerCrop().into(image8);
                Glide.with(this).load(R.mipmap.qunfa9).centerCrop().into(image9);
                Glide.with(this).load(R.mipmap.qunfa10).centerCrop().into(image10);
                Glide.with(this).load(R.mipmap.qunfa11).centerCrop().into(image11);
                break;
            case 5:
                titleText.setText(R.string.tuiguanguize);
                // Only levels 1, 2 and 3 have an image. The default 0 or any other value leaves
                // image1 unchanged.
                level=getIntent().getIntExtra("level",0);
                if(level==1){
                    Glide.with(this).load(R.mipmap.level1).centerCrop().into(image1);
                }else if(level==2){
                    Glide.with(this).load(R.mipmap.level2).centerCrop().into(image1);
                }else if(level==3){
                    Glide.with(this).load(R.mipmap.level3).centerCrop().into(image1);
                }
                break;
        }

    }
    /**
     * 设置点击监听
     */
    private void setListeners() {
        backButton.setOnClickListener(this);
    }

    /**
     * 初始化
     */
    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        titleText = (TextView) findViewById(R.id.title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back leaves through the activity's normal back handling.
                onBackPressed();
                break;
        }
    }
}
