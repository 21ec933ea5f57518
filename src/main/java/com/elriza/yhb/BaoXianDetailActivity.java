/*
 * Shows one insurance policy's details with a signed, form-encoded POST and fetches its common
 * questions and claim-flow Q&A with a second POST. Both requests start from onCreate and share one
 * OkHttpClient. Each response body is read on OkHttp's callback thread, then Base64-decoded,
 * decrypted and parsed as JSON inside a runOnUiThread block, because only the main thread may
 * touch the views. A "code" of "0" means success. Tapping the question and flow headers toggles
 * their panels with two boolean flags. Tapping the clause or download rows opens
 * OfficialWebActivity with a URL.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.model.QaItem;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaoXianDetailActivity extends PermissionActivity implements
		View.OnClickListener {
	private TextView tvProName;
	private TextView tvOrder;
	private TextView tvBank;
	private TextView tvUserName;
	private TextView tvCount;
	private TextView tvEdu;
	private TextView tvFee;
	private TextView tvTerm;
	private TextView tvFlowQuestion1;
	private TextView tvFlowQuestion2;
	private TextView tvFlowQuestion3;
	private TextView tvCommonQuestion1;
	private TextView tvCommonQuestion2;
	private TextView tvCommonQuestion3;
	private TextView tvFlowAnswer1;
	private TextView tvFlowAnswer2;
	private TextView tvFlowAnswer3;
	private TextView tvCommonAnswer1;
	private TextView tvCommonAnswer2;
	private TextView tvCommonAnswer3;
	private TextView tvClause;
	private RelativeLayout backButton;
	private LinearLayout mainLayout;
	private RelativeLayout questionLayout;
	private RelativeLayout flowLayout;
	private LinearLayout flowFirstLayout;
	private LinearLayout questionFirstLayout;
	private LinearLayout downloadLayout;
	/**
	 * Created in initViews and shown only while the detail request runs; the question/flow request
	 * never shows or dismisses it.
	 */
	private Dialog loadingDialog;
	private String userId;
	private String token;
	/**
	 * One client is shared by loadInsuranceDetail and loadQuestionsAndFlow, so both calls are
	 * queued on the same client.
	 */
	private OkHttpClient okHttpClient = new OkHttpClient();
	/**
	 * Passed to SignUtils.signRequest by both requests; nothing in this class ever puts an entry
	 * into it.
	 */
	private Map<String, String> map = new TreeMap<String, String>();
	/**
	 * Tracks whether flowFirstLayout was last set VISIBLE by onClick. It starts false, so the
	 * first tap on the flow header shows the panel.
	 */
	private boolean flag1 = false;
	/**
	 * Same toggle state as flag1, but for questionFirstLayout and the question header.
	 */
	private boolean flag2 = false;
	/**
	 * Filled from the "commonQu" array. Entries are appended, never cleared, so a second load
	 * would add after the old ones.
	 */
	private List<QaItem> questionList = new ArrayList<QaItem>();
	/**
	 * Filled from the "compensateFlow" array in the same appending way as questionList.
	 */
	private List<QaItem> flowList = new ArrayList<QaItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews runs findViewById. initViews must run before the
		// two loads, because they use loadingDialog and their callbacks write into the views it
		// finds.
		setContentView(R.layout.activity_bao_xian_detail);
		//获取登录信息
		userId = getSharedPreferences("loginInfo", Activity.MODE_PRIVATE)
				.getString("userId", "");
		token = getSharedPreferences("loginInfo", Activity.MODE_PRIVATE)
				.getString("token", "");
		//初始化控件
		initViews();
		// 从网络获取数据
		loadInsuranceDetail();
		// 获取常见问题及理赔流程
		loadQuestionsAndFlow();
	}

	/**
	 * Posts userId, a signature and a Unix timestamp in seconds to insuranceDetail.do. On success
	 * it fills the policy summary views and reveals mainLayout.
	 */
	private void loadInsuranceDetail() {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
		// The signature is computed from the empty shared map plus the stored userId and token
		// read in onCreate.
		String sign = SignUtils.signRequest(map, userId, token);
		//创建表单
		FormBody formBody = new FormBody.Builder().add("userId", userId)
				.add("sign", sign)
				.add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
				.build();
		//创建请求
		Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "content/insuranceDetail.do").post(formBody).build();
		//发送请求
		okHttpClient.newCall(request).enqueue(new Callback() {

			// A network or IO failure hides the spinner and asks the user to reopen the page. No
			// retry is made.
			@Override
			public void onFailure(Call arg0, IOException arg1) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						ToastUtils.showToast(BaoXianDetailActivity.this, "连接失败，请重新打开该页面~");
					}
				});
			}

			@Override
			public void onResponse(Call arg0, Response response)
					throws IOException {
				// The dialog is dismissed for every response before the status check, so an HTTP
				// error leaves the spinner closed but shows no message.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				if (response.isSuccessful()) {
					// The body is read here on the callback thread, because the blocking read
					// cannot be done inside the UI runnable.
					final String body = response.body().string();
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								// Reverses the server encoding: Base64 text to bytes, then AES
								// decrypt, then JSON. getString throws JSONException on any
								// missing key, which lands in the catch.
								JSONObject jsonObject=new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
								String status = jsonObject.getString("code");
								String msg = jsonObject.getString("message");
								// Any other code shows the server's "message" text, and mainLayout
								// stays hidden.
								if (status.equals("0")) {
								    JSONObject json = jsonObject.getJSONObject("result");
								    JSONObject jsonObject2 = json.getJSONObject("data");
								    String trueName = jsonObject2.getString("trueName");
								    String money = jsonObject2.getString("money");
								    String createTime = jsonObject2.getString("createTime");
								    String insurer = jsonObject2.getString("insurer");
								    String name = jsonObject2.getString("name");
								    String orderNum = jsonObject2.getString("orderNum");
								    String endTime = jsonObject2.getString("endTime");
								    String buyMoney = jsonObject2.getString("buyMoney");
								    String frequency = jsonObject2.getString("frequency");
								    
                                    tvProName.setText(name);
                                    tvCount.setText(frequency + "次");
                                    tvUserName.setText(trueName);
                                    tvOrder.setText("NO." + orderNum);
                                    tvBank.setText("由" + insurer + "承保");
                                    // Cover amount is shown in units of ten thousand with the
                                    // fraction dropped. For example, "150000.00" splits to
                                    // "150000", and 150000/10000 gives "15万". With "25000.00",
                                    // integer division gives "2万".
                                    int yuan=Integer.valueOf(money.split("\\.")[0]);
                                    tvEdu.setText(yuan/10000+"万");
                                    // The fee keeps only the whole part. For example, "399.00"
                                    // becomes "399元".
                                    tvFee.setText(buyMoney.split("\\.")[0]+"元");
                                    tvTerm.setText(createTime+" 至 "+endTime);
                                    
                                    // The main content appears only after every field above was
                                    // set from a code-"0" response.
                                    mainLayout.setVisibility(View.VISIBLE);
								} else {
								    ToastUtils.showToast(BaoXianDetailActivity.this, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showToast(BaoXianDetailActivity.this, "服务器数据异常");
							}
						}
					});
				}

			}
		});

	}

	/**
	 * Posts the same signed form to insurancesQuestionAndFlow.do and fills three fixed
	 * common-question rows and three fixed claim-flow rows. Failures toast without a spinner.
	 */
	private void loadQuestionsAndFlow() {
		String sign = SignUtils.signRequest(map, userId, token);
		FormBody formBody = new FormBody.Builder().add("userId", userId)
				.add("sign", sign)
				.add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
				.build();
		Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "content/insurancesQuestionAndFlow.do").post(formBody).build();
		okHttpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call arg0, IOException arg1) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ToastUtils.showToast(BaoXianDetailActivity.this, "连接失败，请重新打开该页面~");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				// A non-2xx response is ignored, and no message is shown.
				if (response.isSuccessful()) {
					final String body = response.body().string();
					runOnUiThread(new Runnable() {
						public void run() {
							try {
								JSONObject jsonObject=new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
								String status = jsonObject.getString("code");
								String msg = jsonObject.getString("message");
								if (status.equals("0")) {
								    JSONObject json = jsonObject.getJSONObject("result");
								    JSONArray jsonArray1 = json.getJSONArray("commonQu");
								    JSONArray jsonArray2 = json.getJSONArray("compensateFlow");
								    // Each element must carry both "question" and "answer", or the
								    // JSONException aborts the whole update.
								    for (int j = 0; j < jsonArray1.length(); j++) {
									JSONObject jsonObject2 = jsonArray1.getJSONObject(j);
									String question = jsonObject2.getString("question");
									String answer = jsonObject2.getString("answer");
									QaItem qaItem = new QaItem(question, answer);
									questionList.add(qaItem);
								    }
								    for (int i = 0; i < jsonArray2.length(); i++) {
									JSONObject jsonObject2 = jsonArray2.getJSONObject(i);
									String question = jsonObject2.getString("question");
									String answer = jsonObject2.getString("answer");
									QaItem qaItem = new QaItem(question, answer);
									flowList.add(qaItem);
								    }
								    // A list is read at indices 0 to 2 only when it holds at
								    // least three entries for the three fixed rows. Entries
								    // after the third are not shown.
								    if (flowList.size() >= 3) {
								    	tvFlowQuestion1.setText(flowList.get(0)
											.getQuestion());
								    	tvFlowQuestion2.setText(flowList.get(1)
											.getQuestion());
								    	tvFlowQuestion3.setText(flowList.get(2)
											.getQuestion());
								    	tvFlowAnswer1
											.setText(flowList.get(0).getAnswer());
								    	tvFlowAnswer2
											.setText(flowList.get(1).getAnswer());
                                        tvFlowAnswer3
											.setText(flowList.get(2).getAnswer());
								    }
								    if (questionList.size() >= 3) {
								    	 tvCommonQuestion1.setText(questionList.get(0)
												.getQuestion());
								    	 tvCommonQuestion2.setText(questionList.get(1)
												.getQuestion());
								    	 tvCommonQuestion3.setText(questionList.get(2)
												.getQuestion());
								    	 tvCommonAnswer1.setText(questionList.get(0).getAnswer());
								    	 tvCommonAnswer2.setText(questionList.get(1).getAnswer());
								    	 tvCommonAnswer3.setText(questionList.get(2).getAnswer());
								    }
								} else {
								    ToastUtils.showToast(BaoXianDetailActivity.this, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showToast(BaoXianDetailActivity.this, "服务器数据异常");
							}
						}
					});
				}
			}
		});

	}

	/**
	 * Looks up every view, registers this activity as click listener for back, the two headers,
	 * the clause text and the download row, and builds the loading dialog.
	 */
	private void initViews() {
		backButton = (RelativeLayout) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
		tvProName = (TextView) findViewById(R.id.proName);
		tvOrder = (TextView) findViewById(R.id.order);
		tvBank = (TextView) findViewById(R.id.bank);
		tvUserName = (TextView) findViewById(R.id.userName);
		tvCount = (TextView) findViewById(R.id.cishu);
		tvEdu = (TextView) findViewById(R.id.edu);
		tvFee = (TextView) findViewById(R.id.feiyong);
		tvTerm = (TextView) findViewById(R.id.qixian);
		questionLayout = (RelativeLayout) findViewById(R.id.wenTi);
		questionLayout.setOnClickListener(this);
		flowLayout = (RelativeLayout) findViewById(R.id.liuCheng);
		flowLayout.setOnClickListener(this);
		questionFirstLayout = (LinearLayout) findViewById(R.id.changjian);
		flowFirstLayout = (LinearLayout) findViewById(R.id.lipei);
		tvClause = (TextView) findViewById(R.id.tiaokuan);
		tvClause.setOnClickListener(this);
		downloadLayout = (LinearLayout) findViewById(R.id.downLoad);
		downloadLayout.setOnClickListener(this);
		tvFlowQuestion1 = (TextView) findViewById(R.id.one);
		tvFlowQuestion2 = (TextView) findViewById(R.id.two);
		tvFlowQuestion3 = (TextView) findViewById(R.id.three);
		tvCommonQuestion1 = (TextView) findViewById(R.id.four);
		tvCommonQuestion2 = (TextView) findViewById(R.id.five);
		tvCommonQuestion3 = (TextView) findViewById(R.id.six);
		tvFlowAnswer1 = (TextView) findViewById(R.id.answer1);
		tvFlowAnswer2 = (TextView) findViewById(R.id.answer2);
		tvFlowAnswer3 = (TextView) findViewById(R.id.answer3);
		tvCommonAnswer1 = (TextView) findViewById(R.id.answer4);
		tvCommonAnswer2 = (TextView) findViewById(R.id.answer5);
		tvCommonAnswer3 = (TextView) findViewById(R.id.answer6);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
	}

	/**
	 * Routes all registered clicks by view id. Web targets go to OfficialWebActivity with a "type"
	 * code and a "url" extra.
	 */
	@Override
	public void onClick(View v) {
		// The intent is built for every click, but it is only started in the download and clause
		// branches.
		Intent intent = new Intent(this, OfficialWebActivity.class);
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.downLoad:
			intent.putExtra("type", 5);
			// The current userId is appended as a query parameter, so the page is per user.
			intent.putExtra("url", ApiConstants.defaultHostUrl + "/html/user-insurance.html?userId=" + userId);
			startActivity(intent);
			break;
		case R.id.tiaokuan:
			intent.putExtra("type", 4);
			intent.putExtra("url", ApiConstants.defaultHostUrl + "/html/m-insurance-info.html");
			startActivity(intent);
			break;
		case R.id.wenTi:
			// Flips questionFirstLayout between GONE and VISIBLE and keeps flag2 in step with the
			// visibility just set.
			if (flag2) {
				questionFirstLayout.setVisibility(View.GONE);
				flag2 = false;
			} else {
				questionFirstLayout.setVisibility(View.VISIBLE);
				flag2 = true;
			}
			break;
		case R.id.liuCheng:
			// Same toggle as the question header, applied to flowFirstLayout with flag1.
			if (flag1) {
				flowFirstLayout.setVisibility(View.GONE);
				flag1 = false;
			} else {
				flowFirstLayout.setVisibility(View.VISIBLE);
				flag1 = true;
			}
			break;
		default:
			break;

		}

	}

}
