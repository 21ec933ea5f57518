/*
 * Shows a paged list of coupon earnings records that it fetches from the server for one account.
 * onCreateView reads the token and user id from the "loginInfo" preferences and the fpid from the
 * arguments, then wires the adapter and a pull-to-refresh list and loads the first page. Pull-down
 * resets pageNo to 1 and loads with loadType 0, which replaces the items; pull-up increments
 * pageNo and loads with loadType 1, which appends. Each callback decrypts the reply and fills the
 * shared items list on the UI thread. A failed, rejected or empty later page rolls pageNo back by
 * one.
 */
package com.elriza.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.PriceItem;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponIncomeFragment extends CommonBase {

	private static final String USER_ID_KEY = "userId";
	private static final String TOKEN_KEY = "token";
	private static final String FPID_KEY = "fpid";
	private Dialog loadingDialog;
	private String token;
	private PullRefreshListView2 listView;
	private IncomeAdapter adapter;
	private String userId;
	private String fpId;
	/**
	 * One-based page number of the next request; the refresh listeners change it before loadData,
	 * and callbacks step it back when a page is not used.
	 */
	private int pageNo = 1;
	private int pageSize = 20;
	/**
	 * Backing list for IncomeAdapter; it is changed only inside runnables posted to the UI thread,
	 * so the adapter never sees a half-filled list.
	 */
	private List<PriceItem> items = new ArrayList<>();
	/**
	 * Puts all three values into the arguments, but onCreateView reads only fpid from them; userId
	 * and token are taken from the "loginInfo" preferences.
	 */
	public static CouponIncomeFragment newInstance(String userId, String fpId,
												   String token) {
		Bundle args = new Bundle();
		args.putString(FPID_KEY, fpId);
		args.putString(USER_ID_KEY, userId);
		args.putString(TOKEN_KEY, token);
		CouponIncomeFragment fragment = new CouponIncomeFragment();
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_li_quan_shou_yi,
				container, false);
		initViews(view);
		// Missing preference keys give empty strings, which are then signed and posted as they
		// are.
		token = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
				.getString("token", "");
		userId = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
				.getString("userId", "");
		fpId = getArguments().getString(FPID_KEY, "");
		adapter = new IncomeAdapter(getActivity());
		listView.setAdapter(adapter);
		// BOTH turns on pull-down, which reloads page 1, and pull-up, which fetches the next page.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Example: after pages 1 to 3 are loaded, pull-down sets pageNo to 1, and loadType
				// 0 clears all three pages' rows before page 1's rows are added.
				pageNo = 1;
				loadData(0);
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				pageNo++;
				loadData(1);
			}
		});

		// First load; the loading dialog shown in initViews stays until this request's callback
		// dismisses it.
		loadData(0);
		return view;
	}
	private void initViews(View view) {
		listView = (PullRefreshListView2) view.findViewById(R.id.listView);

		// Not cancelable, so the spinner stays until a response or failure callback dismisses it.
		loadingDialog = DialogUtil.createLoadingDialog(getActivity(),"加载中");
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}
	/**
	 * loadType 0 replaces the list with the returned page and any other value appends to it. The
	 * request runs asynchronously, and its results are posted back to the UI thread.
	 */
	private void loadData(final int loadType){
		OkHttpClient client = new OkHttpClient();
		// A TreeMap iterates keys in sorted order (fPuid, pageNo, size, type), so the signed input
		// always has the same order.
		Map<String, String> map= new TreeMap<>();
		map.put("size", ""+pageSize);
		map.put("pageNo", ""+pageNo);
		map.put("fPuid", fpId);
		map.put("type","2");
		String sign = SignUtils.signRequest(map, userId, token);
		// The form repeats the signed fields with the same values and adds userId, sign and a Unix
		// timestamp in seconds; for example, 1700000000123 ms becomes 1700000000.
		FormBody formBody = new FormBody.Builder()
				.add("userId", userId)
				.add("size", pageSize+"")
				.add("pageNo",pageNo+"")
				.add("fPuid", fpId)
				.add("type","2")
				.add("sign", sign)
				.add("timestamp",(System.currentTimeMillis()/1000)+"")
				.build();
		Request request=new Request.Builder()
				.url(ApiConstants.appBaseUrl+"acmain/selectProbn.do")
				.post(formBody)
				.build();
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, final IOException exception) {
				// A null activity means the fragment is detached; nothing is done then, and the
				// dialog is not dismissed.
				if(CouponIncomeFragment.this.getActivity()!=null){
					CouponIncomeFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Undoes a pull-up's increment so the next pull-up asks for the same
							// page again; page 1 never drops below 1.
							if(pageNo > 1){
								pageNo--;
							}
							if(loadingDialog!=null){
								loadingDialog.dismiss();
							}
							if(listView!=null){
								listView.onRefreshComplete();
							}
							if(exception instanceof SocketTimeoutException){
								ToastUtils.showToast(CouponIncomeFragment.this.getActivity(), "网络连接超时");
							}else{
								ToastUtils.showToast(CouponIncomeFragment.this.getActivity(), "连接失败");
							}
						}
					});
				}

			}

			@Override
			public void onResponse(Call call, final Response response) throws IOException {
				// Dismissed before the status check, so the spinner also closes on non-2xx
				// replies.
				if(loadingDialog!=null){
					loadingDialog.dismiss();
				}
				if (response.isSuccessful()) {
					// The body is read here on the network thread, because string() does I/O and
					// can consume the body only once.
					final String responseBody = response.body().string();
					if(CouponIncomeFragment.this.getActivity()!=null){
						CouponIncomeFragment.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(listView!=null){
									listView.onRefreshComplete();
								}
								try {
									// The body is Base64 text of AES-encrypted JSON; it is
									// decoded, then decrypted, then parsed.
									JSONObject object = new JSONObject(AesUtils
											.decrypt(AesUtils
													.decodeBase64(responseBody)));

									String code = object.optString("code");
									String message = object.optString("message");
									if (code.equals("0")) {
										JSONObject result = object
												.optJSONObject("result");
										// A missing dataList throws JSONException, which goes to
										// the catch below and shows a data-error toast.
										JSONArray array = result.getJSONArray("dataList");
										// An empty page leaves items untouched, so a pull-down
										// that returns nothing keeps the old rows.
										if(array.length()>0){
											if (loadType == 0) {
												items.clear();
											}
											for (int i = 0; i < array.length(); i++) {
												JSONObject item=array.optJSONObject(i);
												// The adapter later reads the date through getUnit,
												// the amount through getPrice and the state code
												// through getQuantity.
												double earnings=item.optDouble("money");
												int type=item.optInt("state");
												String acquireDate=item.optString("date");
												PriceItem priceItem=new PriceItem(earnings,type,acquireDate);
												items.add(priceItem);
											}
											adapter.notifyDataSetChanged();
										}else{
											// On page 1, an empty result means there are no
											// records at all; on a later page it means the end was
											// reached, so the increment is undone.
											if(pageNo==1){
												if(CouponIncomeFragment.this.getActivity()!=null){
													ToastUtils.showToast(CouponIncomeFragment.this.getActivity(),"暂无礼券收益记录");
												}
											}else{
												pageNo--;
												if(CouponIncomeFragment.this.getActivity()!=null){
													ToastUtils.showToast(CouponIncomeFragment.this.getActivity(), "没有数据了");
												}
											}
										}
									}else{
										if(pageNo > 1){
											pageNo--;
										}
										if(CouponIncomeFragment.this.getActivity()!=null){
											ToastUtils.showToast(CouponIncomeFragment.this.getActivity(), message);
										}
									}
								} catch (JSONException e) {
									if(pageNo > 1){
										pageNo--;
									}
									if(CouponIncomeFragment.this.getActivity()!=null){
										ToastUtils.showToast(CouponIncomeFragment.this.getActivity(), "服务器数据异常");
									}
								}
							}
						});
					}

				} else {
					// Closes the non-2xx response so its connection is released, because its body
					// is never read.
					response.close();
					if(CouponIncomeFragment.this.getActivity()!=null){
						CouponIncomeFragment.this.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(pageNo > 1){
									pageNo--;
								}
								if(listView!=null){
									listView.onRefreshComplete();
								}
							}
						});
					}
				}
			}
		});
	}
	/**
	 * Renders the shared items list one row per record; getItemId uses the position as the id.
	 */
	class IncomeAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public IncomeAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView stateView;
			TextView moneyView;
			TextView dateView;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates and caches the three TextViews only for new rows; recycled rows get them
			// back from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.item_liquan_layout, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.stateView = (TextView) convertView
						.findViewById(R.id.state);
				viewHolder.moneyView = (TextView) convertView
						.findViewById(R.id.money);
				viewHolder.dateView = (TextView) convertView
						.findViewById(R.id.date);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Keeps only the text before the first space, so a date followed by a time shows just
			// the date; a value without a space is shown whole.
			viewHolder.dateView.setText(items.get(position).getUnit().split(" ")[0]);
			viewHolder.moneyView.setText(MoneyFormatter.formatTwoDecimals(items.get(position).getPrice(),1));
			// State codes 1 to 4 map to the labels share bonus, red packet, interest-rate coupon
			// and trial fund.
			switch (items.get(position).getQuantity()){
				case 1:
					viewHolder.stateView.setText("分享金");
					break;
				case 4:
					viewHolder.stateView.setText("红包");
					break;
				case 2:
					viewHolder.stateView.setText("加息券");
					break;
				case 3:
					viewHolder.stateView.setText("体验金");
					break;
			}

			return convertView;
		}
	}
}
