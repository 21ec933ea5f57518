/*
 * Lists the user's insurance history records in a pull-to-refresh list. onCreate reads login info
 * and an intent message, wires RecordAdapter to the shared records list, and loads records both on
 * start and on each pull. Each load posts a signed form, decodes a Base64 and AES response into
 * JSON, rebuilds records from "dataList" on the UI thread, then calls notifyDataSetChanged. Every
 * outcome, success or failure, calls onRefreshComplete so the pull indicator is released.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.elriza.config.ApiConstants;
import com.elriza.model.Loan;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.http.ResponseCallback;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DateUtils;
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

public class BaoXianJiLuActivity extends PermissionActivity implements
		View.OnClickListener {
	private RelativeLayout backButton;
	private PullRefreshListView2 listView;
	private RecordAdapter adapter;
	private Dialog loadingDialog;
	private String userId;
	private String token;
	/**
	 * Shows the "message" string passed in by the starting intent.
	 */
	private TextView resumeText;
	private String message;
	/**
	 * The only data source for RecordAdapter. It is replaced only by loadInsuranceRecords on the
	 * UI thread before notifyDataSetChanged.
	 */
	private List<Loan> records = new ArrayList<Loan>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bao_xian_ji_lu);
		// 初始化控件
		initViews();
		// 获取用户id及token
		userId = getSharedPreferences("loginInfo", Activity.MODE_PRIVATE)
				.getString("userId", "");
		token = getSharedPreferences("loginInfo", Activity.MODE_PRIVATE)
				.getString("token", "");
		// If the intent has no "message" extra, this is null and the text view is set with null.
		message = getIntent().getStringExtra("message");
		resumeText.setText(message);
		// Found after initViews, so listView is still null when the dialog is shown. The callbacks
		// null-check it for that reason.
		listView = (PullRefreshListView2) findViewById(R.id.lv);
		// 适配数据
		adapter = new RecordAdapter(this);
		listView.setAdapter(adapter);
		// Each pull starts a fresh request. A response arriving later replaces records again.
		listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadInsuranceRecords();
			}
		});
		// 从网络获取数据
		loadInsuranceRecords();
	}

	/**
	 * Builds a new client and an empty signing map on every call, so repeated pulls share no
	 * request state.
	 */
	private void loadInsuranceRecords() {
		OkHttpClient okHttpClient=new OkHttpClient();
		Map<String,String> map=new TreeMap<String,String>();
		String sign = SignUtils.signRequest(map, userId, token);
		FormBody formBody=new FormBody.Builder().add("userId", userId).add("sign", sign).add("timestamp", String.valueOf(System.currentTimeMillis()/1000)).build();
		Request request=new Request.Builder().url(ApiConstants.appBaseUrl+"content/ListHistoryrecords.do").post(formBody).build();
		// The anonymous class overrides both onFailure and onResponse of ResponseCallback.
		okHttpClient.newCall(request).enqueue(new ResponseCallback(){
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						if(listView!=null){
							listView.onRefreshComplete();
						}
						ToastUtils.showToast(BaoXianJiLuActivity.this, "连接失败");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				// The spinner closes for any response, whether or not it succeeded.
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				if (response.isSuccessful()) {
					final String json=response.body().string();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(listView!=null){
								listView.onRefreshComplete();
							}
							try {
								JSONObject jsonObject=new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(json)));
								// optString returns "" for a missing key, so a body without "code"
								// falls to the else branch and toasts the possibly empty message.
								String code=jsonObject.optString("code");
								String msg=jsonObject.optString("message");
								if(code.equals("0")){
									JSONObject jsonObject2=jsonObject.optJSONObject("result");
									JSONArray jsonArray=jsonObject2.optJSONArray("dataList");
									// records is cleared only when the new array has entries. An
									// empty result keeps the previously shown rows and shows a
									// toast instead.
									if (jsonArray.length() > 0) {
										records.clear();
										for (int i = 0; i < jsonArray.length(); i++) {
											JSONObject jsonObjectChild = jsonArray.optJSONObject(i);
											double guiMo = jsonObjectChild.optDouble("price");
											String name = jsonObjectChild.optString("name");
											String startTime = jsonObjectChild.optString("startTime");
											String endTime = jsonObjectChild.optString("endTime");
											String accountBankName = jsonObjectChild.optString("content");
											int term = jsonObjectChild.optInt("term");
											// Start and end dates are converted from "yyyy-MM-dd"
											// to the "yyyy年MM月dd日" display form before they are
											// stored in the Loan.
											Loan loan = new Loan(guiMo, name,
													DateUtils.formatDate(startTime, "yyyy-MM-dd", "yyyy年MM月dd日"), term,
													DateUtils.formatDate(endTime, "yyyy-MM-dd", "yyyy年MM月dd日"), accountBankName);
											records.add(loan);
										}
										adapter.notifyDataSetChanged();
									} else {
										ToastUtils.showToast(BaoXianJiLuActivity.this, "暂无账户保险记录");
									}
								}else{
									ToastUtils.showToast(BaoXianJiLuActivity.this, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showToast(BaoXianJiLuActivity.this, "服务器数据异常");
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(listView!=null){
								listView.onRefreshComplete();
							}
							ToastUtils.showToast(BaoXianJiLuActivity.this, "连接失败");
						}
					});
				}
			}});
	}

	private void initViews() {
		backButton = (RelativeLayout) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		resumeText = (TextView) findViewById(R.id.resume);
		loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
		// Shown immediately at startup and dismissed by the first load's callback.
		loadingDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	/**
	 * Binds each Loan in records to a list_item_baozhang2 row and reuses recycled row views
	 * through a ViewHolder kept in the view tag.
	 */
	class RecordAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public RecordAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int arg0) {
			return records.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		private class ViewHolder {
			TextView tvProName;
			TextView tvStory;
			TextView tvMoney;
			TextView tvTime;
			Button buyButton;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches child lookups only for new rows. Recycled rows reuse the holder
			// so findViewById is not repeated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_baozhang2,
						parent, false);
				holder = new ViewHolder();
				holder.tvProName = (TextView) convertView
						.findViewById(R.id.ProName);
				holder.tvStory = (TextView) convertView.findViewById(R.id.story);
				holder.tvMoney = (TextView) convertView.findViewById(R.id.money);
				holder.tvTime = (TextView) convertView.findViewById(R.id.time);
				holder.buyButton = (Button) convertView.findViewById(R.id.buy);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Loan loan = records.get(position);
			holder.tvProName.setText(loan.getName());
			holder.tvStory.setText(loan.getEndDate());
			holder.tvTime.setText(loan.getCount() + "年");
			// Shows only the whole part of the double price. For example, 1200.0 becomes "1200.0",
			// which splits to "1200元".
			holder.tvMoney
					.setText((String.valueOf(loan.getPrice())).split("\\.")[0]
							+ "元");
			holder.buyButton.setBackgroundResource(R.drawable.buy_baoxian_shape3);
			// The button is restyled as a period label whose text joins getCode and getStartDate
			// with " 至 " between them.
			holder.buyButton.setText("保障期限:  " + loan.getCode() + " 至 "
					+ loan.getStartDate());
			return convertView;
		}

	}
}
