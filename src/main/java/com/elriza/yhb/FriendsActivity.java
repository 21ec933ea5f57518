/*
 * Shows the invite-friends screen. On creation it reads the saved login info, loads the avatar and
 * posts the user id to fetch reward amounts, the invited count and total earnings. Those values
 * are written into views, and the main layout is revealed only when the server code is "0". Taps
 * either open other screens, passing the distributor level from that response, or request share
 * content. That share response goes through AesUtils.decodeBase64 and decrypt before it is parsed,
 * and it opens a share panel whose link carries the user's phone. Network callbacks arrive off the
 * main thread, so view updates are posted with runOnUiThread.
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
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elriza.config.ApiConstants;
import com.elriza.http.ResponseCallback;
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

/**
 * Implements the click listener itself, so one onClick handles every registered view by its id.
 */
public class FriendsActivity extends PermissionActivity implements View.OnClickListener {
	private RelativeLayout backLayout;
	private LinearLayout peopleLayout;
	private LinearLayout sumMoneyLayout;
	private TextView shaiShouText;
	private TextView wechatText;
	private TextView inviteFriendsText;
	private ImageView headImageView;
	private TextView bankMoneyText;
	private TextView proMoneyText;
	private TextView countText;
	private LinearLayout mainLayout;
	private TextView moneyText;
	private Dialog loadingDialog;
	/**
	 * Read in onCreate and used only, with userId, to sign the share request.
	 */
	private String token;
	private String userId;
	private String headImage;
	private String phone;
	/**
	 * One client shared by both requests on this screen.
	 */
	private OkHttpClient httpClient = new OkHttpClient();
	/**
	 * Set from the share-info response; it stays 0 until that response succeeds, so an early tap
	 * on the "shaishouyi" view passes 0.
	 */
	private int distributorLevel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends);
		// initViews must run before loadShareInfo because it creates loadingDialog and the text
		// views the response writes into; the null checks only cover the dialog.
		initViews();
		// Missing keys fall back to "", so without saved login data the request sends an empty
		// userId and the share link ends in "parent=".
		SharedPreferences sharedPreferences = getSharedPreferences("loginInfo", MODE_PRIVATE);
		phone = sharedPreferences.getString("phone", "");
		userId = sharedPreferences.getString("userId", "");
		token = sharedPreferences.getString("token", "");
		headImage = sharedPreferences.getString("headImage", "");
		ImageLoader.loadAvatar(this, headImage, headImageView);
		loadShareInfo();
	}

	/**
	 * 加载用户的邀请分享信息
	 */
	private void loadShareInfo() {
		// The dialog is not cancelable (set in initViews), so it stays up until one of the
		// callbacks dismisses it.
		if (loadingDialog != null){
			loadingDialog.show();
		}
		FormBody formBody = new FormBody.Builder()
				.add("userId", userId)
				.build();
		Request request = new Request.Builder()
				.url(ApiConstants.appBaseUrl+"index/getAllUserShareInfo.do")
				.post(formBody)
				.build();
		httpClient.newCall(request)
				.enqueue(new ResponseCallback() {
					@Override
					public void onFailure(Call call, IOException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loadingDialog != null){
									loadingDialog.dismiss();
								}
								ToastUtils.showToast(FriendsActivity.this, "加载失败请重试");
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (loadingDialog != null){
							loadingDialog.dismiss();
						}
						// A non-success status only closes the dialog: no toast is shown and
						// mainLayout stays hidden.
						if (response.isSuccessful()){
							// The body is read on the callback thread, and only the resulting
							// string is handed to the UI thread.
							final String body = response.body().string();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										JSONObject jsonObject = new JSONObject(body);
										// getString throws JSONException when code or message is
										// missing, which lands in the catch below and shows the
										// data-error toast.
										String code = jsonObject.getString("code");
										String message = jsonObject.getString("message");
										if (code.equals("0")){
											JSONObject resultObject = jsonObject.optJSONObject("result");
											distributorLevel = resultObject.optInt("level");
											String countMoney = resultObject.optString("countMoney");
											double bankMoney = resultObject.optDouble("bankMoney");
											double proMoney = resultObject.optDouble("proMoney");
											int countUser = resultObject.optInt("countUser");
											// The doubles print through Java's default conversion,
											// so a reward of 5 shows as "5.0元奖励1人次".
											bankMoneyText.setText(bankMoney + "元奖励1人次");
											proMoneyText.setText("您可以获得" + proMoney + "元奖励1人次");
											countText.setText(String.valueOf(countUser));
											moneyText.setText(MoneyFormatter.formatTwoDecimals(countMoney,1));
											// The content stays hidden until this first successful
											// load, so the user never sees the empty layout.
											mainLayout.setVisibility(View.VISIBLE);
										}else {
											ToastUtils.showToast(FriendsActivity.this, message);
										}
									} catch (JSONException e) {
										ToastUtils.showToast(FriendsActivity.this, "服务器数据异常");
									}
								}
							});
						}
					}
				});
	}

	private void initViews() {
		backLayout = (RelativeLayout) findViewById(R.id.back);
		backLayout.setOnClickListener(this);
		headImageView = (ImageView) findViewById(R.id.headImage);
		shaiShouText = (TextView) findViewById(R.id.shaishouyi);
		shaiShouText.setOnClickListener(this);
		wechatText = (TextView) findViewById(R.id.wechat);
		wechatText.setOnClickListener(this);
		peopleLayout = (LinearLayout) findViewById(R.id.renshu);
		sumMoneyLayout = (LinearLayout) findViewById(R.id.sumMoney);
		inviteFriendsText = (TextView) findViewById(R.id.yaoqinghaoyou);
		inviteFriendsText.setOnClickListener(this);
		// Created before any request runs and reused by both requests.
		loadingDialog = DialogUtil.createDialog(this, "加载中");
		loadingDialog.setCancelable(false);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

		peopleLayout.setOnClickListener(this);
		sumMoneyLayout.setOnClickListener(this);
		bankMoneyText = (TextView) findViewById(R.id.bankMoney);
		proMoneyText = (TextView) findViewById(R.id.proMoney);
		countText = (TextView) findViewById(R.id.count);
		moneyText = (TextView) findViewById(R.id.money);
	}

	@Override
	public void onClick(View v) {

		// One Intent is built up front; the back and share cases leave it unused.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.back:
				onBackPressed();
				break;
			case R.id.sumMoney:
				intent.setClass(this, YaoQIngMoneyActivity.class);
				startActivity(intent);
				break;
			case R.id.renshu:
				intent.setClass(this, YaoQIngRenActivity.class);
				startActivity(intent);
				break;
			case R.id.shaishouyi:
				intent.setClass(this, ShaiShouActivity.class);
				// Carries the level from the last successful loadShareInfo response.
				intent.putExtra("distributorLvl", distributorLevel);
				startActivity(intent);
				break;
			case R.id.yaoqinghaoyou:
				loadShareMessage();
				break;
			case R.id.wechat:
				intent.setClass(this, NewErActivity.class);
				intent.putExtra("num", 4);
				startActivity(intent);
				break;

		}
	}
	private void loadShareMessage() {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
		// TreeMap keeps the signed parameters in ascending key order. Only "type" is in the map,
		// while userId and token go to SignUtils as separate arguments.
		Map<String,String> map = new TreeMap<>();
		map.put("type","3");
		String sign = SignUtils.signRequest(map,userId,token);
		// Sends type "3" both signed and in plain form, plus a timestamp in whole seconds that is
		// not part of the signed map.
		FormBody formBody = new FormBody.Builder()
				.add("userId", userId)
				.add("type", "3")
				.add("sign", sign)
				.add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
				.build();
		Request request = new Request.Builder()
				.url(ApiConstants.appBaseUrl+"acmain/urlMessage.do")
				.post(formBody)
				.build();
		httpClient.newCall(request)
				.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (loadingDialog != null){
									loadingDialog.dismiss();
								}
								ToastUtils.showToast(FriendsActivity.this, "连接失败");
							}
						});
					}

					@Override
					public void onResponse(Call call, Response response) throws IOException {
						if (loadingDialog != null){
							loadingDialog.dismiss();
						}
						if (response.isSuccessful()){
							final String body = response.body().string();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// 响应内容为加密数据，需先解密再解析
										JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
										// Unlike loadShareInfo, optString yields "" for a missing
										// code, so a missing code leads to the message toast
										// rather than the data-error toast.
										String code = jsonObject.optString("code");
										String message = jsonObject.optString("message");
										if (code.equals("0")) {
											JSONObject resultObject = jsonObject.optJSONObject("result");
											String url = resultObject.optString("image");
											String subTitle = resultObject.optString("subTitle");
											String title = resultObject.optString("title");
											String site = resultObject.optString("url");
											// The field names cross over: "image" becomes the
											// image URL and "url" becomes the link that showShare
											// tags with the phone.
											showShare(title, subTitle, site, url);

										} else {
											ToastUtils.showToast(FriendsActivity.this, message);
										}
									} catch (JSONException e) {
										ToastUtils.showToast(FriendsActivity.this, "服务器数据异常");
									}
								}
							});

						}

					}
				});
	}
	/**
	 * Builds and shows the share panel; the same tagged link is used as the url, the title url and
	 * the site url.
	 */
	private void showShare(String title, String subTitle,String siteUrl,String imageUrl) {
		final OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();

		// title标题
		oks.setTitle(title);
		// text是分享文本
		oks.setText(subTitle);
		// comment是对这条分享的评论
		oks.setComment(title);
		// Comes from the response's "image" field, not from the link.
		oks.setImageUrl(imageUrl);
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));

		// 链接后附加当前用户手机号作为邀请人参数parent
		if (siteUrl.contains("?")) {
			// Uses "&" when the link already has a query. For example, "share?id=5" becomes
			// "share?id=5&parent=" followed by the phone, while "share" becomes "share?parent="
			// followed by the phone.
			oks.setUrl(siteUrl + "&parent=" + phone);
			oks.setTitleUrl(siteUrl + "&parent=" + phone);
			oks.setSiteUrl(siteUrl + "&parent=" + phone);
		} else {
			oks.setUrl(siteUrl + "?parent=" + phone);
			oks.setTitleUrl(siteUrl + "?parent=" + phone);
			oks.setSiteUrl(siteUrl + "?parent=" + phone);
		}
		// 启动分享GUI
		oks.show(this);
	}
}
