/*
 * Shows a term in days and a rate that the caller passes as intent extras, and closes when the
 * back area is tapped.
 */
package com.elriza.yhb;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.utils.MoneyFormatter;

public class ProResumeActivity extends PermissionActivity implements View.OnClickListener{

    private RelativeLayout backLayout;

    private TextView dayText;

    private TextView rateText;

    private double rate;

    private int day;

    private double maxDraw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_resume);

        backLayout = (RelativeLayout)findViewById(R.id.back);
        backLayout.setOnClickListener(this);

        // Read with a default of 0.0, but never displayed on this screen.
        maxDraw = getIntent().getDoubleExtra("maxDraw", 0.00);

        dayText = (TextView)findViewById(R.id.day);
        rateText = (TextView)findViewById(R.id.rate);
        day = getIntent().getIntExtra("day", 0);
        rate = getIntent().getDoubleExtra("rate", 0.00);

        // A day extra of 30 shows "30天"; a missing extra shows "0天".
        dayText.setText(String.valueOf(day) + "天");
        // Formatted by MoneyFormatter.formatTwoDecimals with argument 1, then "%" is appended.
        rateText.setText(MoneyFormatter.formatTwoDecimals(rate, 1) + "%");
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.back:

                onBackPressed();
                break;
        }
    }
}
