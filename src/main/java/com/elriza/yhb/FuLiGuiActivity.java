/*
 * Shows the welfare rules: an unsigned GET returns plain JSON whose title fills the header. Its
 * content is split on "。" into list rows, which RuleAdapter renders with the separator added back.
 */
package com.elriza.yhb;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.config.ApiConstants;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FuLiGuiActivity extends PermissionActivity implements View.OnClickListener{

	private RelativeLayout backView;
	private ListView listView;
	private OkHttpClient httpClient = new OkHttpClient();
	/**
	 * Written by loadRules and read by RuleAdapter, both on the UI thread.
	 */
	private List<String> ruleItems = new ArrayList<String>();
	private RuleAdapter adapter;
	
	private TextView titleView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fu_li_gui);


		initViews();
		// The adapter is attached before loading, so the later notifyDataSetChanged refreshes the
		// list.
		adapter = new RuleAdapter(FuLiGuiActivity.this);
		listView.setAdapter(adapter);
		
		loadRules();
	}

	 private void loadRules() {

		// Plain GET with no signature and no loading dialog.
		Request request = new Request.Builder()
				.url(ApiConstants.appBaseUrl + "index/getFuLiRole.do")
				.get()
				.build();
		httpClient.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ToastUtils.showToast(FuLiGuiActivity.this, "连接失败");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				if (response.isSuccessful()) {
					final String body = response.body().string();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							try {
								// Parsed directly, without the Base64 and AES step the withdrawal
								// screen uses.
								JSONObject json = new JSONObject(body);
								String code = json.getString("code");
								if (code.equals("0")) {
									JSONObject result = json.getJSONObject("result");

									String content = result.getString("content");
									String title = result.getString("title");
									titleView.setText(title);
									// String.split drops trailing empty pieces: "A。B。" gives
									// ["A","B"], and "A。B" gives the same.
									String[] conArr = content.split("。");
 									for(int i =0;i<conArr.length;i++){
 										
 										// Items are appended, not replaced; loadRules runs once
 										// from onCreate.
 										ruleItems.add(conArr[i]); 
 										
 									}

								}
								// Called even when code is not "0", which leaves the list
								// unchanged.
								adapter.notifyDataSetChanged();

							} catch (JSONException e) {
								ToastUtils.showToast(FuLiGuiActivity.this, "服务器数据异常");
							}
						}
					});	
				}
			}
		});
	}

	/**
	 * Inner class that reads the activity's ruleItems directly instead of holding its own copy.
	 */
	class RuleAdapter extends BaseAdapter{
		LayoutInflater inflater;
		public RuleAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return ruleItems.size(); 
		}

		@Override
		public Object getItem(int position) {
			return ruleItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and a new one is inflated only when none is offered.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_guize, parent, false);

			}
			TextView storyView = (TextView) convertView.findViewById(R.id.story);
			String rule = ruleItems.get(position);
			// Adds back the "。" removed by the split, so "A" shows as "A。".
			storyView.setText(rule+"。");

			return convertView;
		}

	}

	private void initViews() {
		
		backView = (RelativeLayout) findViewById(R.id.back);
		backView.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.lv);
		titleView = (TextView) findViewById(R.id.title);
	}
	
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			
			FuLiGuiActivity.this.onBackPressed();
			
			break;

		default:
			break;
		}
		
	}

}
