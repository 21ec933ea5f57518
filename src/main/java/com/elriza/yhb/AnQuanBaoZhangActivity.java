/*
 * Shows a back button and a line reading 点击查看 followed by a coloured 《投资服务协议》 title; tapping that
 * line opens OfficialWebActivity with type 10 and the service agreement page under
 * ApiConstants.defaultHostUrl.
 */
package com.elriza.yhb;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;

public class AnQuanBaoZhangActivity extends PermissionActivity implements
        View.OnClickListener {
    private RelativeLayout backButton;

    private TextView agreementText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_an_quan_bao_zhang);

        initViews();
    }

    private void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);

        agreementText = (TextView) findViewById(R.id.txt_xieyi);

        // The font tag colours only the bracketed title; the click listener is on the whole
        // TextView, not that span.
        String url = "<font color=#07a4e8>《投资服务协议》</font>";
        agreementText.setText(Html.fromHtml("点击查看" + url));

        agreementText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.txt_xieyi:
                Intent intent = new Intent(AnQuanBaoZhangActivity.this,
                        OfficialWebActivity.class);

                intent.putExtra("type", 10);
                // The page path is appended to the configured host, so changing defaultHostUrl
                // moves this link too.
                String url = ApiConstants.defaultHostUrl + "/m-web/m-serviceagreement.html";
                intent.putExtra("url", url);
                startActivity(intent);
                break;
        }
    }
}
