/*
 * Lists the user's invite reward records in a pull-to-refresh list loaded page by page from the
 * server. Pulling down resets to page 1 and replaces the list; pulling up advances the page and
 * appends to it. Each failure or empty-page path that follows an advance steps pageNo back, so the
 * next pull asks for the same page again. Each load builds its own OkHttp client and posts the
 * page number, a page size of 20 and userId. The plain JSON reply is parsed on the UI thread into
 * ShareRecord objects, kept in the records list that the inner adapter reads.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.http.ResponseCallback;
import com.elriza.model.ShareRecord;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赚钱页面
 */
public class YaoQIngMoneyActivity extends PermissionActivity implements View.OnClickListener
{

	private PullRefreshListView2 listView;

	private RelativeLayout backLayout;

	private RecordAdapter adapter;

	/**
	 * Owned by the activity and read directly by RecordAdapter. It is changed only inside
	 * UI-thread runnables, each time followed by notifyDataSetChanged.
	 */
	private List<ShareRecord> records = new ArrayList<>();

	/**
	 * pageNo is the page most recently requested; pageSize is fixed at 20 and sent as "size".
	 */
	private int pageNo = 1, pageSize = 20;

	private String userId;

	private Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yao_qing_money);
		userId = getSharedPreferences("loginInfo", Context.MODE_PRIVATE).getString("userId", "");

		initViews();

		adapter = new RecordAdapter(this);
		listView.setAdapter(adapter);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pull-down restarts at page 1 with mode 0, which clears records only once a
				// non-empty page has arrived.
				pageNo = 1;
				loadRecords(0);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Pull-up advances pageNo before the request, so the callbacks undo it on failure.
				// For example, page 3 becomes 4, and an empty reply sets it back to 3.
				pageNo++;
				loadRecords(1);
			}
		});
		// First load. The loading dialog is already showing because initViews shows it.
		loadRecords(0);
	}

	/**
	 * 加载数据
	 */
	private void loadRecords(final int mode) {
	    // mode 0 replaces the list with the fetched page and mode 1 appends it. A new client is
	    // created for every call.
	    OkHttpClient client = new OkHttpClient();
        final FormBody requestBody = new FormBody.Builder().add(
                "pageNo", String.valueOf(pageNo)).add(
                "size", String.valueOf(pageSize)).add("userId", userId).build();
        final Request request = new Request.Builder().url(ApiConstants.appBaseUrl + "index/getNewUserSignShareList.do").post(requestBody).build();
        client.newCall(request).enqueue(new ResponseCallback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only an advanced page is rolled back; the check keeps page 1 from
                        // dropping to 0.
                        if (pageNo > 1) {
                            pageNo--;
                        }
                        if (null != loadingDialog) {
                            loadingDialog.dismiss();
                        }
                        if (null != listView) {
                            listView.onRefreshComplete();
                        }
                        // A timeout gets its own message, and every other I/O failure shares the
                        // generic connection-failure toast.
                        if (e instanceof SocketTimeoutException) {
                            ToastUtils.showToast(YaoQIngMoneyActivity.this, "网络连接超时");
                        } else {
                            ToastUtils.showToast(YaoQIngMoneyActivity.this, "连接失败");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (null != loadingDialog) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The refresh indicator is stopped before parsing, so it also ends
                            // when parsing fails.
                            if (null != listView) {
                                listView.onRefreshComplete();
                            }
                            try {
                                JSONObject obj = new JSONObject(body);
                                String code = obj.getString("code");
                                String message = obj.getString("message");
                                if (code.equals("0")) {
                                    JSONObject resultObj = obj.getJSONObject("result");
                                    JSONArray jsonArray = resultObj.getJSONArray("dataList");
                                    if (jsonArray.length() > 0) {
                                        List<ShareRecord> pageRecords = new ArrayList<>();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jo = jsonArray.getJSONObject(i);
                                            double shareMoney = jo.getDouble("shareMoney");
                                            String userPhone = jo.getString("userPhone");//用户电话
                                            String createTime = jo.getString("shareTime");//时间
                                            String type = jo.getString("type");
                                            String name = jo.getString("shareName");//名称
                                            ShareRecord shareRecord = new ShareRecord(shareMoney, userPhone, createTime, type, name);
                                            pageRecords.add(shareRecord);
                                        }
                                        // Records are cleared only after a non-empty page has been
                                        // parsed, so a failed or empty refresh keeps the rows
                                        // already shown.
                                        if (mode == 0) {
                                            records.clear();
                                        }
                                        records.addAll(pageRecords);
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty page 1 means the user has no records at all. An
                                        // empty later page means the end was reached, so the
                                        // counter is stepped back and the next pull-up asks for
                                        // that same page again.
                                        if (pageNo == 1) {
                                            ToastUtils.showToast(YaoQIngMoneyActivity.this, "您还没有成功邀请过好友哦~");
                                        } else {
                                            pageNo--;
                                            ToastUtils.showToast(YaoQIngMoneyActivity.this, "没有数据了");
                                        }
                                    }
                                } else {
                                    // A non-zero server code and malformed JSON undo the page
                                    // advance in the same way as a network failure.
                                    if (pageNo > 1) {
                                        pageNo--;
                                    }
                                    ToastUtils.showToast(YaoQIngMoneyActivity.this, message);
                                }
                            } catch (JSONException e) {
                                if (pageNo > 1) {
                                    pageNo--;
                                }
                                ToastUtils.showToast(YaoQIngMoneyActivity.this, "服务器数据异常");
                            }
                        }
                    });
                } else {
                    // A non-successful HTTP status is handled like a failure: the page advance is
                    // undone, the refresh ends and the connection-failure toast is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pageNo > 1) {
                                pageNo--;
                            }
                            if (null != listView) {
                                listView.onRefreshComplete();
                            }
                            ToastUtils.showToast(YaoQIngMoneyActivity.this, "连接失败");
                        }
                    });
                }
            }
        });
	}

	private void initViews()
	{
		backLayout = (RelativeLayout) findViewById(R.id.back);
		backLayout.setOnClickListener(this);
		listView = (PullRefreshListView2) findViewById(R.id.lv);
		loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
		// Shown at once; the first load's callback dismisses it whether the load succeeds or
		// fails.
		loadingDialog.show();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
				onBackPressed();
				break;

			default:
				break;
		}
	}

	/**
	 * Reads the activity's records list directly, so its count and rows follow that list after
	 * each notifyDataSetChanged.
	 */
	class RecordAdapter extends BaseAdapter
	{

		LayoutInflater inflater;

		public RecordAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return records.size();
		}

		@Override
		public Object getItem(int position)
		{
			return records.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			// Row views are inflated once and reused. The holder stored in the tag keeps the four
			// TextViews so recycled rows skip findViewById.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_yaoqingren_layout2, parent, false);
				holder = new ViewHolder();
				holder.phoneView = (TextView) convertView.findViewById(R.id.phone);

				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.typeView = (TextView) convertView.findViewById(R.id.type);
				holder.moneyView = (TextView) convertView.findViewById(R.id.money);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.phoneView.setText(records.get(position).getUserPhone());
			holder.timeView.setText(records.get(position).getShareTime());
			// The share money is formatted with formatTwoDecimals and second argument 0, and
			// typeView shows the record's share name.
			holder.moneyView.setText(MoneyFormatter.formatTwoDecimals(records.get(position).getShareMoney(), 0));
			holder.typeView.setText(records.get(position).getShareName());
			return convertView;
		}

		private class ViewHolder
		{
			TextView phoneView, timeView, moneyView, typeView;
		}
	}
}
