/*
 * Collects and submits a user's bank card binding. On open it asks the server for any card already
 * bound to the stored userId and prefills the form from it. The user then picks a bank and a
 * region, requests an SMS code and submits. Login state (userId, token) comes from the loginInfo
 * preferences. The "size" intent extra selects add mode (0) or modify mode (any other value),
 * which sets the labels, the validations and the endpoint. Every request goes through one shared
 * OkHttpClient, and the callbacks parse replies and update the form inside runOnUiThread. The
 * acmain and SMS replies are Base64-decoded and AES-decrypted before JSON parsing.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.gson.Gson;
import com.elriza.config.ApiConstants;
import com.elriza.model.City;
import com.elriza.model.ProvinceModel;
import com.elriza.model.RegionResponse;
import com.elriza.utils.AesUtils;
import com.elriza.utils.AreaXmlHandler;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.SignUtils;
import com.elriza.utils.StatusBarUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.utils.UrlBuilder;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in initViews as the click listener of six views: back, support, submit, bank row,
 * city row and SMS button. Every click therefore lands in onClick, which routes it by view id.
 */
public class AddBankActivity extends PermissionActivity implements View.OnClickListener {
    private RelativeLayout backLayout;//返回按钮
    private LinearLayout bankNameLayout, cityLayout;//银行名称和城市选择
    private LinearLayout contentLayout;//页面主要内容
    private Button submitButton;//提交按钮
    private TextView supportButton;   //联系客服
    private TextView bankNameText, cityText;//银行名称和城市文本
    private TextView titleText;//标题, 添加银行卡或者修改银行卡
    private TextView sendSmsButton;//发送短信
    private EditText nameEdit, idNumberEdit;   //姓名和证件号码
    private EditText branchEdit, subBranchEdit;//开户行和开户支行
    private EditText cardNumberEdit, phoneEdit;//银行卡和手机号
    private EditText smsCodeEdit;//短信验证码

    /**
     * Read once in onCreate. 0 selects the add flow, which also requires name and ID number and
     * posts to insertBankCard. Any other value selects the modify flow, which posts to
     * updateBankCard and then opens ChangeBankActivity.
     */
    private int editMode;//标识是添加银行卡还是修改银行卡
    private String userId;//用户ID
    /**
     * sign holds the most recently computed request signature, and each signed request overwrites
     * it. province and city start empty and are set either by the city picker or by loadBankCard
     * from the bound card. submitNewCard and updateCard send them as they are. bankNumber is the
     * bound card number from loadBankCard, or empty when no card is bound.
     */
    private String token, sign, city = "", province = "",bankNumber;//账户token,签名,城市名称
    /**
     * cityList is scratch: parseProvinceXml gives it a fresh list for each province and stores
     * that list in cityNames. provinceNames is index-aligned with cityNames, so the picker's
     * options1 indexes both.
     */
    private List<String> cityList, provinceNames = new ArrayList<>();//城市名称和省份名称
    private List<String> bankNames = new ArrayList<>();//银行名称
    private List<List<String>> cityNames = new ArrayList<>();//全部地级市名称
    /**
     * Only loadRegions fills this third level. The XML path leaves it empty and gives the picker
     * just two columns.
     */
    private List<List<List<String>>> areaNames = new ArrayList<>();//全部地区名称

    /**
     * One client shared by every request this screen makes, so all calls use the same connection
     * pool and dispatcher.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private OptionsPickerView bankPicker, cityPicker;//银行选择器和省市区选择器
    private View statusBarView;
    private Dialog loadingDialog;
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Set to 60 in startCountdown and decremented once per tick on the UI thread. It ends at -1
     * after the countdown finishes.
     */
    private int countdownSeconds;//短信等待时间

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //透明状态栏
        StatusBarUtils.setTranslucent(this);
        setContentView(R.layout.activity_add_bank);//加载这个布局文件
        //读取登录信息和页面模式
        SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        // Missing keys read as empty strings, so the requests below still run with a blank userId
        // or token if the preferences were never written.
        userId = sharedPreferences.getString("userId", "");
        token = sharedPreferences.getString("token", "");
        // 0 means add a card. Any other value means modify the bound card. It must be read before
        // initViews, which picks the title and button text from it.
        editMode = getIntent().getIntExtra("size", 0);
        //初始化控件
        initViews();
        //页面打开加载已绑定的银行卡信息
        loadBankCard();
        // Picking a bank copies its name into bankNameText, replacing the placeholder text that
        // the submit checks look for. Only the first column is used.
        bankPicker = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                bankNameText.setText(bankNames.get(options1));
            }
        }).setTitleText("银行选择").setContentTextSize(20).build();

        //城市选择器
        cityPicker = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                // Only the first two columns are read. A district chosen from the third column
                // that loadRegions adds is neither stored nor sent. Example: options1=2,
                // options2=0 picks provinceNames[2] and the first city of that province, and
                // cityText shows the two names joined with no separator.
                province = provinceNames.get(options1);
                city = cityNames.get(options1).get(options2);
                cityText.setText(province + city);
            }
        }).setTitleText("城市选择").setContentTextSize(20).setSelectOptions(0, 0).setOutSideCancelable(false).setLabels("", "", "").build();

        //解析省市数据
        parseProvinceXml();
    }
    //解析省市区的数据xml
    protected void parseProvinceXml() {
        // Parses the bundled province_data.xml asset with AreaXmlHandler over SAX and flattens the
        // result into provinceNames plus one list of city names per province. If anything throws
        // before the loop, provinceNames stays empty, and tapping the city row then fetches
        // regions from the server instead.
        AssetManager am = getAssets();
        try {
            InputStream is = am.open("province_data.xml");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            AreaXmlHandler handler = new AreaXmlHandler();
            parser.parse(is, handler);//开始解析
            is.close();
            // Each ProvinceModel becomes one provinceNames entry and one cityNames entry at the
            // same index. Districts in the XML, if any, are not read.
            List<ProvinceModel> provinces = handler.getProvinceList();
            String[] provinceItems = new String[provinces.size()];
            for (int i = 0; i < provinces.size(); i++) {
                provinceItems[i] = provinces.get(i).getName();
                provinceNames.add(provinceItems[i]);
                cityList = new ArrayList<>();
                List<City> cities = provinces.get(i).getCityList();
                for (int j = 0; j < cities.size(); j++) {
                    cityList.add(cities.get(j).getName());
                }
                cityNames.add(cityList);
            }
            // Uses the two-column form because this path collects no area level.
            cityPicker.setPicker(provinceNames, cityNames);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //初始化控件
    private void initViews() {
        contentLayout = (LinearLayout) findViewById(R.id.mian_Linear);
        contentLayout.setVisibility(View.GONE); //先设置为不可见
        supportButton = (TextView) findViewById(R.id.btn_zhichi);
        supportButton.setOnClickListener(this);
        sendSmsButton = (TextView) findViewById(R.id.btn_sendSms);
        sendSmsButton.setText("获取验证码");
        sendSmsButton.setOnClickListener(this);
        smsCodeEdit = (EditText) findViewById(R.id.et_sms);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.userName);
        bankNameLayout = (LinearLayout) findViewById(R.id.bankName);
        bankNameText = (TextView) findViewById(R.id.bankName2);
        branchEdit = (EditText) findViewById(R.id.bankAddress1);
        subBranchEdit = (EditText) findViewById(R.id.bankAddress2);
        cardNumberEdit = (EditText) findViewById(R.id.num);
        phoneEdit = (EditText) findViewById(R.id.phone);
        idNumberEdit = (EditText) findViewById(R.id.cardNumber);
        submitButton = (Button) findViewById(R.id.add);
        submitButton.setOnClickListener(this);
        bankNameLayout.setOnClickListener(this);
        // The one dialog shared by every request. Each request shows it before enqueuing and
        // dismisses it in both callbacks. setCancelable(false) keeps the user from closing it
        // while a request runs.
        loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");   //加载中对话框
        loadingDialog.setCancelable(false);
        statusBarView = findViewById(R.id.status_bar_fix);
        // Sizes the placeholder view to the status-bar height so the layout starts below the
        // translucent status bar set in onCreate.
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StatusBarUtils.getStatusBarHeight(this)));

        //城市选择
        cityLayout = (LinearLayout) findViewById(R.id.city);
        cityLayout.setOnClickListener(this);
        cityText = (TextView) findViewById(R.id.city2);
        titleText = (TextView) findViewById(R.id.title);

        // Decided here from editMode, so the labels are correct before loadBankCard's reply
        // arrives.
        if (editMode == 0) {
            titleText.setText("添加银行卡");
            submitButton.setText("立即绑定");
        } else {
            titleText.setText("修改银行卡");
            submitButton.setText("下一步");
        }
    }
    //点击事件的处理
    @Override
    public void onClick(View v) {
        // Looked up on every click, but only the city and bank branches use it, to hide the
        // keyboard before a picker opens over the form.
        InputMethodManager imm= (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
            case R.id.back:
                //返回
                onBackPressed();
                break;
            case R.id.btn_zhichi:
                //联系客服
                Intent server = new Intent(this, ZhiChiActivity.class);
                startActivity(server);
                break;
            //添加银行卡
            case R.id.add:
                // The checks run in order. The first failure shows a toast and breaks out of the
                // switch, so each tap shows at most one message and nothing is sent. Length checks
                // are minimums on trimmed text: an 18-character ID, 11-character phone and
                // 5-character code all pass, with no check on digits or maximum length.
                if (editMode == 0) {
                    //姓名
                    if (nameEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入姓名");
                        break;
                    }
                    //身份证号码
                    if (idNumberEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入身份证号码");
                        break;
                    }
                    if (idNumberEdit.getText().toString().trim().length() < 18) {
                        ToastUtils.showToast(this, "身份证号码至少为18位");
                        break;
                    }
                    //银行名称
                    if (bankNameText.getText().toString().equals("点击选择")) {
                        ToastUtils.showToast(this, "请选择银行名称");
                        break;
                    }
                    //城市
                    if (cityText.getText().toString().equals("点击选择")) {
                        ToastUtils.showToast(this, "请选择省份城市");
                        break;
                    }
                    //开户分行
                    if (branchEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入开户分行");
                        break;
                    }
                    //开户支行
                    if (subBranchEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入开户支行");
                        break;
                    }
                    //银行卡号
                    if (cardNumberEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入银行卡号");
                        break;
                    }
                    //银行预留手机号码
                    if (phoneEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入银行预留手机号");
                        break;
                    }
                    if (phoneEdit.getText().toString().trim().length() < 11) {
                        ToastUtils.showToast(this, "银行预留手机号至少为11位数字");
                        break;
                    }
                    //银行预留手机号短信验证码
                    if (smsCodeEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入银行预留手机号验证码");
                        break;
                    }
                    if (smsCodeEdit.getText().toString().trim().length() < 5) {
                        ToastUtils.showToast(this, "银行预留手机号验证码至少为5位");
                        break;
                    }
                    //提交添加的银行卡
                    submitNewCard();
                }

                else {
                    //银行名称
                    if (bankNameText.getText().toString().equals("点击选择")) {
                        ToastUtils.showToast(this, "请选择银行名称");
                        break;
                    }
                    //城市
                    if (cityText.getText().toString().equals("点击选择")) {
                        ToastUtils.showToast(this, "请选择省份城市");
                        break;
                    }
                    //开户分行
                    if (branchEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入开户分行");
                        break;
                    }
                    //开户支行
                    if (subBranchEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入开户支行");
                        break;
                    }
                    //银行卡号
                    if (cardNumberEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入银行卡号");
                        break;
                    }
                    //银行预留手机号码
                    if (phoneEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入银行预留手机号");
                        break;
                    }
                    if (phoneEdit.getText().toString().trim().length() < 11) {
                        ToastUtils.showToast(this, "银行预留手机号至少为11位数字");
                        break;
                    }
                    //银行预留手机号短信验证码
                    if (smsCodeEdit.getText().toString().trim().length() == 0) {
                        ToastUtils.showToast(this, "请输入银行预留手机号验证码");
                        break;
                    }
                    if (smsCodeEdit.getText().toString().trim().length() < 5) {
                        ToastUtils.showToast(this, "银行预留手机号验证码至少为5位");
                        break;
                    }
                    //提交绑定银行卡的修改
                    updateCard();
                }
                break;
            case R.id.city:
                //选择城市时软键盘的隐藏
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                // Without the bundled regions, the server's (with districts) fill the picker.
                if (provinceNames.size() == 0) {
                    loadRegions();
                } else {
                    cityPicker.show();
                }
                break;
            case R.id.bankName:
                //选择银行卡时软键盘的隐藏
                imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                // An empty list means no fetch has yet returned code "0" with bank names. The tap
                // then fetches, and loadBankNames opens the picker itself once the list is filled.
                if (bankNames.size() == 0) {
                    //加载银行名称
                    loadBankNames();
                }
                else {
                    //显示银行选择器
                    bankPicker.show();
                }
                break;
            case R.id.btn_sendSms:
                // The untrimmed text is sent even though only its trimmed length is checked. For
                // example, " 13800000000 " passes and goes out with its spaces.
                String p_content = phoneEdit.getText().toString();
                if (p_content.trim().length() > 0) {
                    //发送短信
                    sendSmsCode(p_content);
                } else {
                    ToastUtils.showToast(this, "请输入银行卡预留手机号");
                }
                break;
            default:
                break;

        }
    }

    /**
     * Disables the SMS button and ticks once a second on a Timer thread, posting each tick to the
     * UI thread. The first tick runs at once and shows 60, and each later tick shows one less. On
     * the 61st tick, about 60 seconds in, the count is 0, so the button is re-enabled, its label
     * restored and the task cancelled. The Timer itself is cancelled only in onDestroy.
     */
    private void startCountdown() {
        sendSmsButton.setEnabled(false);
        countdownTimer = new Timer();
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (countdownSeconds <= 0) {
                            sendSmsButton.setEnabled(true);
                            sendSmsButton.setText("获取验证码");
                            // Cancelling the task stops further ticks. The Timer thread stays
                            // until onDestroy cancels it.
                            countdownTask.cancel();
                        } else {
                            sendSmsButton.setText(countdownSeconds + "秒后重试");
                        }
                        countdownSeconds--;
                    }
                });
            }
        };
        // Set before schedule because the first tick fires with zero delay and reads this value
        // immediately.
        countdownSeconds = 60;  //开始倒数
        countdownTimer.schedule(countdownTask, 0, 1000);
    }

    /**
     * Fetches provinces, cities and per-city areas from index/region.do as plain JSON. Unlike the
     * acmain replies, it is not decrypted. All three levels go into cityPicker, which is then
     * shown. onClick calls this only when the XML asset produced no provinces.
     */
    private void loadRegions() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        httpClient.newCall(HttpUtils.getAsync(ApiConstants.appBaseUrl + "index/region.do")).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(AddBankActivity.this, "银行开户行地区获取失败，请重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The dialog is closed before the status is checked. A non-2xx reply therefore
                // shows no toast and leaves the picker closed, the same as in the other requests
                // here.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // body().string() reads the whole body on the OkHttp thread. Only the
                    // resulting text is passed to the UI thread for parsing.
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                // The lists are cleared before the code is checked. A non-"0"
                                // reply therefore leaves provinceNames empty, and the next tap on
                                // the city row retries the request.
                                provinceNames.clear();
                                cityNames.clear();
                                areaNames.clear();
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.getJSONObject("result");
                                    Gson gson = new Gson();
                                    RegionResponse regionResponse = gson.fromJson(result.toString(), RegionResponse.class);
                                    // Builds index-aligned lists: provinceNames[i],
                                    // cityNames[i][j] and areaNames[i][j] all refer to province i
                                    // and its city j. That is the nested shape the three-column
                                    // setPicker expects.
                                    for (int index = 0; index < regionResponse.getProvinces().size(); index++) {
                                        provinceNames.add(regionResponse.getProvinces().get(index).getName());
                                        List<String> cities = new ArrayList<>();
                                        List<List<String>> areas = new ArrayList<>();
                                        for (int inner = 0; inner < regionResponse.getProvinces().get(index).getCities().size(); inner++) {
                                            cities.add(regionResponse.getProvinces().get(index).getCities().get(inner).getName());
                                            areas.add(regionResponse.getProvinces().get(index).getCities().get(inner).getAreas());
                                        }
                                        cityNames.add(cities);
                                        areaNames.add(areas);
                                    }
                                    cityPicker.setPicker(provinceNames, cityNames, areaNames);
                                    cityPicker.show();

                                } else {
                                    ToastUtils.showToast(AddBankActivity.this, message);
                                }
                            } catch (JSONException ex) {
                                ToastUtils.showToast(AddBankActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches bank names from index/bankCardList.do as plain JSON. It reads
     * result.dataList[*].bankName into bankNames for the single-column bank picker, then shows the
     * picker.
     */
    private void loadBankNames() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        httpClient.newCall(HttpUtils.getAsync(ApiConstants.appBaseUrl + "index/bankCardList.do")).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(AddBankActivity.this, "银行名称获取失败，请重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String responseBody = response.body().string();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                String code = jsonObject.optString("code");
                                String message = jsonObject.optString("message");
                                if (code.equals("0")) {
                                    JSONObject resultJson = jsonObject.optJSONObject("result");
                                    JSONArray dataJson = resultJson.getJSONArray("dataList");
                                    // Cleared only on a code "0" reply, so an error reply keeps
                                    // any list filled earlier.
                                    bankNames.clear();
                                    for (int index = 0; index < dataJson.length(); index++) {
                                        JSONObject temObj = dataJson.getJSONObject(index);
                                        bankNames.add(temObj.getString("bankName"));
                                    }
                                    bankPicker.setPicker(bankNames);
                                    bankPicker.show();
                                } else {
                                    ToastUtils.showToast(AddBankActivity.this, message);
                                }
                            } catch (JSONException ex) {
                                ToastUtils.showToast(AddBankActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks acmain/oneAddBank.do for the card bound to userId. The signature covers an empty
     * parameter map together with userId and token. The timestamp is sent but is not part of that
     * map. The reply's result.data prefills the form, and a code "0" reply makes the form visible.
     */
    private void loadBankCard() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        TreeMap<String, String> params = new TreeMap<>(); //Map集合用来存储数值
        sign = SignUtils.signRequest(params, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", SignUtils.signRequest(params, userId, token))
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/oneAddBank.do")
                .post(body)
                .build();
        //发送数据
        httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(AddBankActivity.this, "连接失败");
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                //回调数据的处理
                if (response.isSuccessful()) {
                    final String responses = response.body().string(); //获取字符串
                    runOnUiThread(new Runnable() {
                        public void run() {
                            //解密数据
                            String content = AesUtils.decrypt(AesUtils.decodeBase64(responses));
                            try {
                                JSONObject jsonObject = new JSONObject(content);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                if (code.equals("0")) {
                                    JSONObject result = jsonObject.getJSONObject("result");
                                    JSONObject data=result.getJSONObject("data");
                                    // Fields are read with optString, so a missing key yields an
                                    // empty string rather than an exception. The empty-string
                                    // checks below rely on that.
                                    bankNumber=data.optString("bankNumber");
                                    String bankAddress2=data.optString("bankAddress2");
                                    // province and city overwrite the fields directly. The modify
                                    // flow therefore sends the bound card's region unless the user
                                    // picks a new one.
                                    province=data.optString("province");
                                    String userPhone=data.optString("phone");
                                    city=data.optString("city");
                                    String cardId=data.optString("cardId");
                                    String bankNameText2=data.optString("bankName");
                                    String trueName=data.optString("userName");
                                    String bankAddress=data.optString("bankAddress");
                                    //如果绑定过卡了
                                    if (!cardId.equals("")&& !bankNumber.equals("")) {
                                        //个人信息都不允许更改
                                        //姓名
                                        nameEdit.setKeyListener(null);
                                        nameEdit.setText(trueName);
                                        nameEdit.setTextColor(getResources().getColor(R.color.color_gray2));

                                        //身份证号码
                                        StringBuilder str = new StringBuilder();
                                        // Masks the ID so only its first 6 and last 4 characters
                                        // show. The loop adds one star per hidden character.
                                        // Example: an 18-character ID shows as 6 characters, 8
                                        // stars and 4 characters.
                                        for (int index = 0; index < (cardId.length() - 10); index++) {
                                            str.append("*");
                                        }
                                        idNumberEdit.setKeyListener(null);
                                        String temStr = cardId.substring(0, 6) + str.toString()
                                                + cardId.substring(cardId.length() - 4, cardId.length());
                                        idNumberEdit.setText(temStr);
                                        idNumberEdit.setTextColor(getResources().getColor(R.color.color_gray2));
                                        //银行名称
                                        bankNameText.setText(bankNameText2);
                                        cityText.setText(province + city);
                                        branchEdit.setText(bankAddress);
                                        subBranchEdit.setText(bankAddress2);
                                        cardNumberEdit.setText(bankNumber);
                                        phoneEdit.setText(userPhone);
                                    }
                                    //有身份信息但没有卡号，只回填姓名和身份证号码
                                    else if(!cardId.equals("") && bankNumber.equals("")) {
                                        nameEdit.setText(trueName);
                                        idNumberEdit.setText(cardId);
                                    }
                                    // The main content is shown only after a code "0" reply. On
                                    // failure, a non-2xx status or bad JSON it stays hidden,
                                    // because initViews set it to GONE.
                                    contentLayout.setVisibility(View.VISIBLE);//主要页面显示
                                } else {
                                    ToastUtils.showToast(AddBankActivity.this, message);
                                }
                            } catch (JSONException ex) {
                                ToastUtils.showToast(AddBankActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests an SMS code for the given phone with a GET whose URL UrlBuilder builds from
     * userAccount and sendCheckCode.do. The reply is decrypted like the acmain replies. Only code
     * "0" starts the resend countdown, so a rejected request leaves the button enabled.
     */
    private void sendSmsCode(String phone) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("userAccount", phone);
        String url = UrlBuilder.buildUrl(params, "sendCheckCode.do");
        Request request = new Request.Builder().url(url)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(AddBankActivity.this, "连接失败");
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String responses = response.body().string();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                //解密
                                String content = AesUtils.decrypt(AesUtils.decodeBase64(responses));
                                JSONObject jsonObject = new JSONObject(content);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                if (code.equals("0")) {
                                    startCountdown();    //短信已发出，开始倒计时
                                    ToastUtils.showToast(AddBankActivity.this, "短信已成功发送");
                                } else {
                                    ToastUtils.showToast(AddBankActivity.this, message);
                                }
                            } catch (JSONException ex) {
                                ToastUtils.showToast(AddBankActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the add request. The same eleven fields go into a TreeMap, which keeps keys sorted
     * for SignUtils, and into the form body. The body also carries the resulting sign and a
     * timestamp in whole seconds, and the timestamp is not in the signed map here.
     */
    private void submitNewCard() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        Map<String, String> params = new TreeMap<>();
        params.put("userId", userId);
        params.put("trueName", nameEdit.getText().toString());
        params.put("cardId", idNumberEdit.getText().toString());
        params.put("province", province);
        params.put("city", city);
        params.put("bankAddress", branchEdit.getText().toString());
        params.put("bankAddress2", subBranchEdit.getText().toString());
        params.put("bankName", bankNameText.getText().toString());
        params.put("bankCardNumber", cardNumberEdit.getText().toString());
        params.put("userPhone", phoneEdit.getText().toString());
        params.put("phoneCode", smsCodeEdit.getText().toString());
        // Also stored in the sign field, then added to the body below.
        sign = SignUtils.signRequest(params, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("trueName", nameEdit.getText().toString())
                .add("cardId", idNumberEdit.getText().toString())
                .add("province", province)
                .add("city", city)
                .add("bankAddress", branchEdit.getText().toString())
                .add("bankAddress2", subBranchEdit.getText().toString())
                .add("bankName", bankNameText.getText().toString())
                .add("bankCardNumber", cardNumberEdit.getText().toString())
                .add("userPhone", phoneEdit.getText().toString())
                .add("phoneCode", smsCodeEdit.getText().toString())
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/insertBankCard.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(AddBankActivity.this, "连接失败");
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    // Recorded for every 2xx reply, before the body is decrypted or its code
                    // checked.
                    MobclickAgent.onEvent(AddBankActivity.this, "AddBank");//友盟统计数据
                    final String responses = response.body().string();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                String content = AesUtils.decrypt(AesUtils.decodeBase64(responses));
                                JSONObject jsonObject = new JSONObject(content);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");
                                // On success the server's message is shown and the screen closes.
                                // On an error code the message is shown and the form stays for
                                // another try.
                                if (code.equals("0")) {
                                    ToastUtils.showToast(AddBankActivity.this, message);
                                    finish();//添加银行卡成功后的结束
                                } else {
                                    ToastUtils.showToast(AddBankActivity.this, message);
                                }
                            } catch (JSONException ex) {
                                ToastUtils.showToast(AddBankActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the modify request. It is like submitNewCard but without name and ID number, and here
     * the timestamp is also put into the signed map. The endpoint is acmain/updateBankCard.do.
     */
    private void updateCard() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        Map<String, String> params = new TreeMap<>();
        params.put("userId", userId);
        params.put("bankName", bankNameText.getText().toString());
        params.put("bankAddress", branchEdit.getText().toString());
        params.put("bankAddress2", subBranchEdit.getText().toString());
        params.put("province", province);
        params.put("city", city);
        params.put("bankCardNumber", cardNumberEdit.getText().toString());
        params.put("userPhone", phoneEdit.getText().toString());
        params.put("phoneCode", smsCodeEdit.getText().toString());
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        sign = SignUtils.signRequest(params, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("bankName", bankNameText.getText().toString())
                .add("bankAddress", branchEdit.getText().toString())
                .add("bankAddress2", subBranchEdit.getText().toString())
                .add("province", province)
                .add("city", city)
                .add("bankCardNumber", cardNumberEdit.getText().toString())
                .add("userPhone", phoneEdit.getText().toString())
                .add("phoneCode", smsCodeEdit.getText().toString())
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "acmain/updateBankCard.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(AddBankActivity.this, "连接失败");
                    }
                });
            }

            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String responses = response.body().string();
                    // Read on the OkHttp thread along with the body. It is null when the reply
                    // sets no cookie.
                    final String cookie = response.header("Set-Cookie");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                String content = AesUtils.decrypt(AesUtils.decodeBase64(responses));
                                JSONObject jsonObject = new JSONObject(content);
                                String code = jsonObject.getString("code");
                                String message = jsonObject.getString("message");

                                // On success the screen hands off to ChangeBankActivity with
                                // userId and the cookie value. It then finishes, so Back does not
                                // return to this form.
                                if (code.equals("0")) {
                                    Intent intent = new Intent(AddBankActivity.this, ChangeBankActivity.class);
                                    intent.putExtra("userId", userId);
                                    // Passes only the cookie's leading name=value pair. Example:
                                    // "sid=abc; Path=/" gives "sid=abc". A header with no ';' is
                                    // passed whole, and a missing header gives an empty string.
                                    intent.putExtra("id", cookie == null ? "" : cookie.indexOf(";") < 0 ? cookie : cookie.substring(0,cookie.indexOf(";")));
                                    startActivity(intent);
                                    finish();
                                } else {
                                    ToastUtils.showToast(AddBankActivity.this, message);
                                }
                            } catch (JSONException ex) {
                                ToastUtils.showToast(AddBankActivity.this, "服务器数据异常");
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here only when bankPicker.isShowing() is true. Otherwise it falls through to
        // normal handling. cityPicker is not checked.
        if (keyCode == KeyEvent.KEYCODE_BACK && bankPicker.isShowing()) {
            bankPicker.dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown Timer thread, so no tick updates the SMS button after the activity
        // is destroyed. The timer is null when no SMS request ever returned code "0".
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }
}
