/*
 * Runs the daily check-in screen: it loads past check-ins from acmain/getPast.do, marks them on a
 * month calendar, and lets the user check in through acmain/insertPast.do. onCreate reads userId,
 * phone and token from the saved login info and calls loadSignHistory right away. That method's
 * callback sets the shared fields points, signDays, nowDate and signedDates, and signIn reads all
 * four, so its on-screen updates depend on an earlier successful history load. Both requests are
 * signed with SignUtils and sent on one OkHttpClient, and their replies are Base64-decoded and
 * decrypted with AesUtils before JSON parsing.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.signcalender.CalendarController;
import com.elriza.signcalender.DatePicker;
import com.elriza.signcalender.DayDecor;
import com.elriza.signcalender.DisplayMode;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignActivity extends PermissionActivity implements View.OnClickListener {

    private TextView signButton, pointsText, continuousText, dayText, dateText, weekText;
    private RelativeLayout backLayout;
    /**
     * signedDates holds check-in days as "y-m-d" text without leading zeros; it is the list handed
     * to the CalendarController.
     */
    private List<String> signedDates;
    private String token, userId, phone;
    private DatePicker datePicker;
    private CalendarController calendarController;
    /**
     * These are set from the last history reply; signIn displays signDays + 1 and points + 10 but
     * does not write either value back.
     */
    private int signDays = 0;
    private String nowDate;
    private String points = "";
    private ConfirmDialog loadingView;
    private LinearLayout contentLayout;
    private Dialog loadingDialog;
    private OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        initViews();
        userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");
        phone = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("phone", "");
        token = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("token", "");
        loadSignHistory();
    }

    private void initViews() {
        signedDates = new ArrayList<>();
        // Each update below clears the controller's dates and then sets the whole list again,
        // rather than adding single dates.
        calendarController = CalendarController.getInstance();
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        signButton = (TextView) findViewById(R.id.btn_qiandao);
        signButton.setOnClickListener(this);
        pointsText = (TextView) findViewById(R.id.txt_jifen);
        continuousText = (TextView) findViewById(R.id.txt_lianxu);
        dayText = (TextView) findViewById(R.id.txt_day);
        dateText = (TextView) findViewById(R.id.txt_date);
        weekText = (TextView) findViewById(R.id.txt_weeb);
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
        contentLayout = (LinearLayout) findViewById(R.id.mainLayout);
        // The main content stays hidden until loadSignHistory receives a "成功" reply, so a failed
        // load never shows it.
        contentLayout.setVisibility(View.GONE);
    }

    private void drawCalendar(List<String> signedDates, int year, int month) {
        // Resets the controller's dates, switches off the picker's festival, today, holiday and
        // deferred displays and scrolling, and shows the given month; month is 1-based here, as in
        // the server date.
        calendarController.clearDates();
        calendarController.setDates(signedDates);
        datePicker.setMode(DisplayMode.NONE);
        datePicker.setFestivalDisplay(false);
        datePicker.setTodayDisplay(false);
        datePicker.setHolidayDisplay(false);
        datePicker.setDeferredDisplay(false);
        datePicker.setIsScroll(false);
        datePicker.setDecorColor(true, getResources().getColor(R.color.white));
        datePicker.setDate(year, month);
        datePicker.setMiddleTitle(year + "年" + month + "月");
        // signed days are marked with a filled circle
        datePicker.setDPDecor(new DayDecor() {
            @Override
            public void draw(Canvas canvas, Rect rect, Paint paint) {
                paint.setColor(getResources().getColor(R.color.colorPrimary));
                // The radius is a third of the cell width, so a 90px-wide day cell gets a dot of
                // radius 30px.
                canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 3.0f, paint);
            }
        });
    }

    private void loadSignHistory() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        Map<String, String> requestMap = new TreeMap<>();
        // The signed map is empty, so only userId and token go into the signature; the timestamp
        // is added to the form afterwards.
        String signStr = SignUtils.signRequest(requestMap, userId, token);
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", signStr)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/getPast.do").post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(SignActivity.this, "请求失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every HTTP response dismisses the dialog; a non-successful status then does
                // nothing further.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String msg = jsonObject.getString("message");
                                // Success is decided by comparing the message text, not a code
                                // field; any other message is shown as a toast.
                                if (msg.equals("成功")) {
                                    JSONObject result = jsonObject.optJSONObject("result");
                                    points = result.optString("userIntegral");
                                    pointsText.setText(points);
                                    signDays = result.optInt("count");
                                    continuousText.setText("已签到" + signDays + "天");
                                    nowDate = result.optString("nowDate");
                                    // nowDate is split on "-" into year, month and day and parsed
                                    // as ints, so a month of "03" becomes 3.
                                    String[] nowDateArray = nowDate.split("-");
                                    int nYear = Integer.parseInt(nowDateArray[0]);
                                    int nMonth = Integer.parseInt(nowDateArray[1]);
                                    int nDay = Integer.parseInt(nowDateArray[2]);
                                    // The calendar is drawn with whatever signedDates holds at
                                    // this point; the list is refreshed further down, and the
                                    // controller is then set a second time.
                                    drawCalendar(signedDates, nYear, nMonth);
                                    // Day and month are shown two digits wide: day 7 becomes "07",
                                    // while day 12 stays "12".
                                    dayText.setText(nDay <= 9 ? ("0" + nDay) : ("" + nDay));
                                    dateText.setText(nYear + "-" + (nMonth <= 9 ? ("0" + nMonth) : nMonth));
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(Calendar.YEAR, nYear);
                                    // Calendar.MONTH is 0-based, so server month 3 is set as 2;
                                    // the resulting DAY_OF_WEEK feeds weekdayName.
                                    calendar.set(Calendar.MONTH, nMonth - 1);
                                    calendar.set(Calendar.DATE, nDay);
                                    weekText.setText(weekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
                                    JSONArray dataList = result.optJSONArray("dataList");
                                    // With no past check-ins the button is enabled, and
                                    // signedDates is left unchanged.
                                    if (dataList.length() == 0) {
                                        signButton.setText("签到");
                                        signButton.setTextColor(getResources().getColor(R.color.white));
                                        signButton.setEnabled(true);
                                        signButton.setBackground(getResources().getDrawable(R.drawable.regist_button_selector));
                                    } else {
                                        // Only the last entry is compared with nowDate, as raw
                                        // strings, so the server's order and date format decide
                                        // whether today counts as done.
                                        String lastDateStr = dataList.optJSONObject(dataList.length() - 1).optString("pastTime");
                                        if (nowDate.equals(lastDateStr)) {
                                            signButton.setText("已签到");
                                            signButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                            signButton.setEnabled(false);
                                            signButton.setBackground(getResources().getDrawable(R.drawable.current_button_selector));
                                        } else {
                                            signButton.setText("签到");
                                            signButton.setTextColor(getResources().getColor(R.color.white));
                                            signButton.setEnabled(true);
                                            signButton.setBackground(getResources().getDrawable(R.drawable.regist_button_selector));
                                        }
                                        signedDates.clear();
                                        for (int i = 0; i < dataList.length(); i++) {
                                            // Each pastTime is split and parsed again so leading
                                            // zeros drop: month "03" and day "07" become 3 and 7,
                                            // the same form signIn adds for today.
                                            String[] dateStr = dataList.optJSONObject(i).optString("pastTime").split("-");
                                            int year = Integer.parseInt(dateStr[0]);
                                            int month = Integer.parseInt(dateStr[1]);
                                            int day = Integer.parseInt(dateStr[2]);
                                            signedDates.add(year + "-" + month + "-" + day);
                                        }
                                        calendarController.clearDates();
                                        calendarController.setDates(signedDates);
                                        // invalidate makes the picker redraw now that its dates
                                        // have been replaced.
                                        datePicker.invalidate();
                                    }
                                    contentLayout.setVisibility(View.VISIBLE);
                                } else {
                                    ToastUtils.showToast(SignActivity.this, msg);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(SignActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps Calendar.DAY_OF_WEEK values, 1 for Sunday through 7 for Saturday, to weekday names; any
     * other value returns an empty string.
     */
    private String weekdayName(int weekday) {
        String name = "";
        switch (weekday) {
            case 1:
                name = "星期天";
                break;
            case 2:
                name = "星期一";
                break;
            case 3:
                name = "星期二";
                break;
            case 4:
                name = "星期三";
                break;
            case 5:
                name = "星期四";
                break;
            case 6:
                name = "星期五";
                break;
            case 7:
                name = "星期六";
                break;
        }
        return name;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_qiandao:
                signIn();
                break;
            default:
                break;
        }
    }

    private void signIn() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        // The signed fields are userName (the saved phone) and state "1"; userId goes into the
        // form and to signRequest, and the timestamp is added after signing.
        Map<String, String> requestMap = new TreeMap<>();
        requestMap.put("userName", phone);
        requestMap.put("state", "1");
        String signStr = SignUtils.signRequest(requestMap, userId, token);
        FormBody formBody = new FormBody.Builder()
                .add("userName", phone)
                .add("userId", userId)
                .add("state", "1")
                .add("sign", signStr)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/insertPast.do").post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(SignActivity.this, "请求失败");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // The analytics event is recorded for every successful HTTP response, before
                    // the reply's code is checked.
                    MobclickAgent.onEvent(SignActivity.this, "Sign");
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(responseBody)));
                                String code = jsonObject.getString("code");
                                // Code "0" updates the screen locally instead of reloading the
                                // history: the button is disabled, the points and day count are
                                // bumped, and today's date is appended to signedDates.
                                if (code.equals("0")) {
                                    signButton.setText("已签到");
                                    signButton.setEnabled(false);
                                    signButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                                    signButton.setBackground(getResources().getDrawable(R.drawable.current_button_selector));
                                    // Integer.valueOf needs points to hold a whole number from a
                                    // successful history load; for example, "120" is shown as 130.
                                    int p = Integer.valueOf(points);
                                    pointsText.setText(String.valueOf(p + 10));
                                    continuousText.setText("已签到" + (signDays + 1) + "天");
                                    // nowDate is rebuilt in the same no-leading-zero form as the
                                    // loaded dates before it is added, so it matches them on the
                                    // calendar.
                                    String[] dateStr = nowDate.split("-");
                                    int year = Integer.parseInt(dateStr[0]);
                                    int month = Integer.parseInt(dateStr[1]);
                                    int day = Integer.parseInt(dateStr[2]);
                                    signedDates.add(year + "-" + month + "-" + day);
                                    calendarController.clearDates();
                                    calendarController.setDates(signedDates);
                                    datePicker.invalidate();
                                    ToastUtils.showToast(SignActivity.this, "签到成功");
                                } else {
                                    ToastUtils.showToast(SignActivity.this, "签到失败");
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(SignActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }
}
