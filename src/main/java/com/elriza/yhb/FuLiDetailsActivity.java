/*
 * Runs the withdrawal form: it reads the login userId and token from the "loginInfo" preferences,
 * and takes the balance and bank card details from intent extras. On creation it fetches the form
 * settings with a signed POST of type "2", decodes and decrypts the reply, and stores the minimum
 * amount and notice text that later steps need. Pressing next checks the typed amount against
 * those settings and the balance, then shows the notice in a confirm dialog. Confirming sends a
 * signed POST of type "1" with the amount. On code "0" it opens the result screen and closes this
 * one.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FuLiDetailsActivity extends PermissionActivity implements View.OnClickListener{

	private RelativeLayout backView;
	private TextView detailsView,bankNameView ,bankNumView,dateView;
	private Button nextButton;
	private EditText moneyInput;
	/**
	 * One client serves both the settings request and the withdrawal request.
	 */
	private OkHttpClient httpClient = new OkHttpClient();
	private Dialog loadingDialog;
	private String userId;
	private String token;
	/**
	 * minAmount and notice stay null until loadWithdrawInfo succeeds, and the next-button guard
	 * relies on that to block early submits.
	 */
	private String minAmount;
	/**
	 * Balance is kept as the raw "money" extra string and parsed with Double on every check.
	 */
	private String balance;
	private String notice;
	private String bankNumber;
	private String logoUrl;
	private ImageView logoView;
	private ConfirmDialog withdrawDialog;
	private LinearLayout bankCardLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fu_li_details);


		initViews();
		// Both values fall back to an empty string when the preference is missing, and they are
		// sent and signed as they are.
		userId = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("userId", "");
		token = getSharedPreferences("loginInfo", MODE_PRIVATE).getString("token", "");
		
		balance = getIntent().getStringExtra("money");
		bankNameView.setText(getIntent().getStringExtra("bankName"));
		bankNumber = getIntent().getStringExtra("bankNumber");
		logoUrl = getIntent().getStringExtra("logo");
		// 只显示卡号后四位
		String bankStr = bankNumber.substring(0, bankNumber.length() - 4);
		// For example, "6222021234567890" gives bankStr "622202123456" and shows "**** **** ****
		// 7890".
		bankNumView.setText(bankNumber.replace(bankStr, "**** **** **** "));
		
		ImageLoader.loadAvatar(this, logoUrl, logoView);


		// Started after the views and extras are set, because its callbacks write into both.
		loadWithdrawInfo();
	}

	private void initViews() {

		backView = (RelativeLayout) findViewById(R.id.back);
		backView.setOnClickListener(this);
		
		detailsView = (TextView) findViewById(R.id.details);
		detailsView.setOnClickListener(this);
		
		moneyInput = (EditText) findViewById(R.id.inputMoney);
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(this);

		bankNameView = (TextView) findViewById(R.id.bankName);
		bankNumView= (TextView) findViewById(R.id.bankNum);
		loadingDialog = DialogUtil.createLoadingDialog(FuLiDetailsActivity.this, "请稍候");
		// Not cancelable, so the form stays blocked while a request is in flight.
		loadingDialog.setCancelable(false);
		logoView = (ImageView) findViewById(R.id.ivTag);

		dateView = (TextView) findViewById(R.id.date);

		bankCardLayout = (LinearLayout) findViewById(R.id.btn_yhk);
		bankCardLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back:
			
			FuLiDetailsActivity.this.onBackPressed();
			
			break;
		case R.id.next:
			
			// Both settings values come only from a successful settings reply, so either being
			// empty means the form cannot be checked.
			if(minAmount == null||minAmount.trim().length()<=0||notice==null||notice.trim().length()<=0){
				ToastUtils.showToast(FuLiDetailsActivity.this, "页面数据未加载成功，请重新打开该页面再试");
				return;
			}

			if(moneyInput.getText().toString().trim().length()==0){
				ToastUtils.showToast(FuLiDetailsActivity.this, "请先输入提现金额");
				return;
			}

			double inputAmount;
			try {
				inputAmount = Double.parseDouble(moneyInput.getText().toString());
			} catch (NumberFormatException e) {
				ToastUtils.showToast(FuLiDetailsActivity.this, "请输入正确的提现金额");
				return;
			}
			
			// The checks run in this order: balance below the minimum, then input below the
			// minimum, then input above the balance. With minAmount "100" and balance "80", the
			// first message shows for any input. With balance "500", an input of 50 hits the
			// second and 600 hits the third.
			if(Double.valueOf(balance)<Double.parseDouble(minAmount)){
				ToastUtils.showToast(FuLiDetailsActivity.this, "您的可提现金额低于"+minAmount+"元");
				return;
				
			}else if(inputAmount<Double.valueOf(minAmount)){
				ToastUtils.showToast(FuLiDetailsActivity.this, "提现金额不能低于"+minAmount+"元");
				return;
				
			}else if(inputAmount>Double.valueOf(balance)){
				ToastUtils.showToast(FuLiDetailsActivity.this, "可提现金额不足");
				return;
				
			}
			
			// Reached only when every check above has passed; the request itself is sent from the
			// dialog.
			showConfirmDialog();
			break;
		case R.id.details:
			intent = new Intent(FuLiDetailsActivity.this, FuLiTiXianActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_yhk:
			intent = new Intent(FuLiDetailsActivity.this, BankCardActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}

	}
	/**
	 * 获取提现页面配置
	 *
	 */
	private void loadWithdrawInfo() {
		if (loadingDialog != null) {
			loadingDialog.show();

		}
		
		// TreeMap keeps the keys sorted for SignUtils. userId and token go to the signer
		// separately, and the timestamp is sent but not signed.
		Map<String, String> signParams = new TreeMap<String, String>();
		signParams.put("type", "2");
		String signStr = SignUtils.signRequest(signParams, userId, token);
		
		// Type "2" requests the form settings; submitWithdraw uses "1" on a different path.
		FormBody body = new FormBody.Builder().
				add("userId", userId)
				.add("type", "2")
				.add("sign", signStr)
				.add("timestamp", String.valueOf(System.currentTimeMillis()/1000))
				.build();
		
		Request request = new Request.Builder()
				.url(ApiConstants.appBaseUrl + "acmain/insertDealCheckCommon.do")
				.post(body)
				.build();
		
		// OkHttp runs the callbacks on a background thread, so every UI change is posted with
		// runOnUiThread.
		httpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (loadingDialog != null) {
							loadingDialog.dismiss();

						}
						ToastUtils.showToast(FuLiDetailsActivity.this, "连接失败");

					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				// Any HTTP response closes the dialog; for a non-successful status nothing else is
				// done.
				if(loadingDialog != null){ 
					loadingDialog.dismiss(); 
				}
				
				if (response.isSuccessful()) {
					// The body is read here, off the UI thread, because string() reads from the
					// network and consumes the body.
					final String body = response.body().string();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							try {
								// The body is Base64 text that is decoded and then AES-decrypted
								// into JSON.
								JSONObject json = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
								String code = json.optString("code");
								String message = json.optString("message");
								// optString returns "" for a missing key, so this comparison
								// cannot throw.
								if (code.equals("0")) {

									JSONObject reusultObject = json.optJSONObject("result");
									reusultObject.optString("001");
									reusultObject.optString("002");
									// Keys "003" and "004" fill the fields that the next-button
									// guard checks.
									minAmount = reusultObject.optString("003");
									notice = reusultObject.optString("004");
									String receivedDate = reusultObject.optString("receivedDate");
									dateView.setText(""+receivedDate);

									// The hint combines the minimum with the balance passed
									// through MoneyFormatter.
									moneyInput.setHint(minAmount+"元起，您余额为"+ MoneyFormatter.formatTwoDecimals(balance,0)+"元");
						

								}
								else {
									ToastUtils.showToast(FuLiDetailsActivity.this, message);

								}
							} catch (JSONException e) {
								ToastUtils.showToast(FuLiDetailsActivity.this, "服务器数据异常");
							}

						}
					});	

				}
			}
		});
	}

	private void showConfirmDialog(){

		// A new dialog is built on each press, with the server notice as its message.
		withdrawDialog = new ConfirmDialog(FuLiDetailsActivity.this);
		withdrawDialog.setMessage(notice);
		withdrawDialog.setConfirmButton("继续提现", new ConfirmDialog.ConfirmListener() {

			@Override
			public void onConfirm() {
				// submitWithdraw shows the loading dialog before this confirm dialog closes.
				submitWithdraw();
				withdrawDialog.dismiss();

			}
		});


		withdrawDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {

			@Override
			public void onCancel() {
				withdrawDialog.dismiss();

			}
		});
		withdrawDialog.show();
	}

	private void submitWithdraw() {

		if (loadingDialog != null) {
			loadingDialog.show();

		}
		Map<String, String> signParams = new TreeMap<String, String>();
		// The amount is read again from the input at submit time and is both signed and posted.
		signParams.put("money", moneyInput.getText().toString());
		signParams.put("type", "1");
		String signStr = SignUtils.signRequest(signParams, userId, token);
		
		FormBody body = new FormBody.Builder()
		.add("userId", userId)
		.add("money", moneyInput.getText().toString())
		.add("type", "1")
		.add("sign", signStr)
		.add("timestamp", String.valueOf(System.currentTimeMillis()/1000))
		.build();
		Request request = new Request.Builder()
		.url(ApiConstants.appBaseUrl + "acmain/welFareDealCheck.do")
		.post(body)
		.build();

		httpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (loadingDialog != null) {
							loadingDialog.dismiss();

						}
						ToastUtils.showToast(FuLiDetailsActivity.this, "连接失败");

					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				if(loadingDialog != null){ 
					loadingDialog.dismiss(); 
				}
				
				if (response.isSuccessful()) {
					final String body = response.body().string();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							try {
								JSONObject json = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
								// getString throws on a missing key, which lands in the catch
								// below with the data-error toast.
								String code = json.getString("code");
								String message = json.getString("message");
								if (code.equals("0")) {
									// The result screen gets tag 4, and finish() keeps back
									// navigation from returning to the spent form.
									Intent intent = new Intent(FuLiDetailsActivity.this, ZhiFuResultActivity.class);
									intent.putExtra("tag", 4);
									startActivity(intent);

									ToastUtils.showToast(FuLiDetailsActivity.this, "提现申请已提交");
									FuLiDetailsActivity.this.finish();

								}
								else {
									ToastUtils.showToast(FuLiDetailsActivity.this, message );

								}
							} catch (JSONException e) {
								ToastUtils.showToast(FuLiDetailsActivity.this, "服务器数据异常");

							}

						}
					});	

				}
			}
		});
	}

}
