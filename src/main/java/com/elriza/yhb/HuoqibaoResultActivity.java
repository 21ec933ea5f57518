/*
 * Shows a confirmation for an amount moved in, taken from the "money" extra, along with tomorrow's
 * date and weekday name in two text fields. The date is computed once in initViews, and the back
 * button finishes the screen.
 */
package com.elriza.yhb;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HuoqibaoResultActivity extends PermissionActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView moneyText, interestTimeText, arrivalTimeText;
    private SimpleDateFormat simpledate;
    private Calendar calendar, weekCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_huoqibao);
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        moneyText = (TextView) findViewById(R.id.txt_money);
        moneyText.setText("成功转入" + getIntent().getStringExtra("money") + "元");
        interestTimeText = (TextView) findViewById(R.id.txt_shouyiTime);
        arrivalTimeText = (TextView) findViewById(R.id.txt_daozhangTime);
        String week = "";
        // "MM-dd" gives two-digit month and day; for example, the fifth day of the third month
        // prints as "03-05".
        simpledate = new SimpleDateFormat("MM-dd");
        calendar = Calendar.getInstance();
        // Adding to DAY_OF_YEAR rolls over month and year boundaries, so the last day of a year
        // becomes the first day of the next.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        weekCalendar = Calendar.getInstance();
        // Copying YEAR, MONTH and DATE into a fresh calendar keeps MONTH's zero-based value
        // consistent, since it is read and written the same way.
        weekCalendar.set(Calendar.YEAR, year);
        weekCalendar.set(Calendar.MONTH, month);
        weekCalendar.set(Calendar.DATE, day);

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each case maps one value to
        // its Chinese weekday name.
        switch (weekCalendar.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                week = "星期天";
                break;
            case 2:
                week = "星期一";
                break;
            case 3:
                week = "星期二";
                break;
            case 4:
                week = "星期三";
                break;
            case 5:
                week = "星期四";
                break;
            case 6:
                week = "星期五";
                break;
            case 7:
                week = "星期六";
                break;
            default:
                break;
        }
        // Both fields show the same next-day date and weekday, separated by a full-width space.
        interestTimeText.setText(simpledate.format(calendar.getTime()) + "　" + week);
        arrivalTimeText.setText(simpledate.format(calendar.getTime()) + "　" + week);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;

            default:
                break;
        }
    }
}
