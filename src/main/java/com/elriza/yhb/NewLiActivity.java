/*
 * Shows a pull-to-refresh list of gifts whose rows act on each gift's state. onResume picks an
 * adapter and a load method from App.isLogin. Each load runs an OkHttp call in the background,
 * then on the UI thread rebuilds the shared giftList and notifies its adapter. The logged-in load
 * signs its request, Base64-decodes and AES-decrypts the reply, and also fills the header with
 * level, name and avatar. In the logged-in list a row button opens a use or detail screen with the
 * row's fields as extras, or calls fetchShareContent, which loads share text and then opens
 * showShareDialog. initViews runs from onCreate, so the header, adapters and loading dialog exist
 * before onResume uses them.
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.model.ProductOrder;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing gifts in one of two modes. With App.isLogin set it loads the signed, encrypted
 * user list into SingleGiftAdapter. Otherwise it loads the no-login list into MultiGiftAdapter.
 * Both adapters read the same giftList.
 */
public class NewLiActivity extends PermissionActivity implements View.OnClickListener {
	
	/**
	 * One client serves all four requests made here: the two list loads, the share-content fetch
	 * and the share report after a WechatMoments share.
	 */
	private OkHttpClient httpClient = new OkHttpClient();
	/**
	 * Read only in onCreate; nothing here writes to it.
	 */
	private SharedPreferences prefs;
	/**
	 * Shared by both adapters, which index it by position. It is cleared and refilled only inside
	 * runOnUiThread blocks, so the list and the notify calls stay on the UI thread.
	 */
	private List<ProductOrder> giftList = new ArrayList<>();
	/**
	 * userId, phone and token come from the "loginInfo" preferences with "" as the default. They
	 * are read once in onCreate, and onResume does not reread them. userId and token feed
	 * SignUtils.signRequest, and phone is sent as userName and appended as the share link's parent
	 * value.
	 */
	private String userId;
	private String phone;
	private String token;
	/**
	 * Set from "isNew" on each successful logged-in load, with 0 when the key is missing. When it
	 * is 1, a share button passes status and type to fetchShareContent. Otherwise it passes empty
	 * strings, which makes showShareDialog skip the server report.
	 */
	private int newUserFlag;
	/**
	 * shareTitle, shareImage and shareUrl are written by fetchShareContent just before it calls
	 * showShareDialog, which reads them.
	 */
	private String shareTitle;
	private String shareImage;
	private String shareUrl;
	private LayoutInflater inflater;
	/**
	 * The header view holding login, avatar, name and level is added to the inner ListView, not to
	 * this wrapper.
	 */
	private PullRefreshListView2 refreshListView;
	private LinearLayout mainLayout;
	/**
	 * Created and shown, not cancelable, in initViews, so the first load callback is what
	 * dismisses it. fetchShareContent shows it again for the duration of its request.
	 */
	private Dialog loadingDialog;
	private RelativeLayout backLayout;
	private Button loginButton;
	private TextView registText;
	private LinearLayout infoLayout;
	private ImageView headImage;
	private TextView nameText;
	private TextView levelText;
	/**
	 * Both adapters are built once in initViews. onResume attaches one of them each time the
	 * screen resumes, according to App.isLogin.
	 */
	private SingleGiftAdapter singleAdapter;
	private MultiGiftAdapter multiAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The credentials are read before initViews so they are set before the first load that
		// onResume starts.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_li);
		prefs = getSharedPreferences("loginInfo", MODE_PRIVATE);
		userId = prefs.getString("userId", "");
		phone = prefs.getString("phone", "");
		token = prefs.getString("token", "");
		initViews();
	}

	/**
	 * Binds every gift row to one layout. The row's look and its button action are chosen by the
	 * pair (status, quantity), and each button tap uses values captured when the row was bound.
	 */
	class SingleGiftAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public SingleGiftAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// ListView wraps this adapter when a header is present, so positions here index
			// giftList directly and skip the header row.
			return giftList.size();
		}


		@Override
		public Object getItem(int position) {
			return giftList.get(position);
		}


		@Override
		public long getItemId(int position) {
			// The id is simply the position, with no stable id behind it.
			return position;
		}

		/**
		 * Caches a row's views in its tag. Here money points at R.id.date and shows the validity
		 * text, while money2 points at R.id.money and shows the amount.
		 */
		class GiftViewHolder {
			TextView money;
			TextView cycle;
			TextView type;
			TextView money2;
			Button shareButton;
			ImageView image;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GiftViewHolder viewHolder;
			// A null convertView means a fresh row is inflated and its holder stored as a tag. A
			// non-null one is a recycled row whose holder is read back.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_libao_layout1, parent, false);
				viewHolder = new GiftViewHolder();
				viewHolder.money = (TextView) convertView.findViewById(R.id.date);
				viewHolder.type = (TextView) convertView.findViewById(R.id.type);
				viewHolder.money2 = (TextView) convertView.findViewById(R.id.money);
				viewHolder.cycle = (TextView) convertView.findViewById(R.id.zhouqi);
				viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
				viewHolder.shareButton = (Button) convertView.findViewById(R.id.share);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GiftViewHolder) convertView.getTag();
			}
			// An empty unit shows "有效期: 无". Otherwise only the text before the first space is
			// shown, so "x y" shows "x". A unit with no space is shown whole.
			if (giftList.get(position).getUnit().equals("")) {
				viewHolder.money.setText("有效期: 无");
			} else {
				viewHolder.money.setText("有效期: " + giftList.get(position).getUnit().split(" ")[0]);
			}
			// An empty orderId leaves the cycle line blank. Otherwise "30" becomes "周期:30天".
			if (giftList.get(position).getOrderId().equals("")) {
				viewHolder.cycle.setText("");
			} else {
				viewHolder.cycle.setText("周期:" + giftList.get(position).getOrderId() + "天");
			}
			viewHolder.type.setText(giftList.get(position).getProductName());
			// These values are copied into finals so the click listeners below keep the row's data
			// as it was when the row was bound.
			final String cycle = giftList.get(position).getOrderId();
			final int quantity = giftList.get(position).getQuantity();
			final int status = giftList.get(position).getStatus();
			final double price = giftList.get(position).getPrice();
			final String remark = giftList.get(position).getRemark();
			final int type = giftList.get(position).getType();
			final String startTime = giftList.get(position).getStartTime();
			final String unit = giftList.get(position).getUnit();
			final String endTime = giftList.get(position).getEndTime();
			final double amount = giftList.get(position).getAmount();
			final String channel = giftList.get(position).getChannel();
			final String productName = giftList.get(position).getProductName();
			final String note = giftList.get(position).getNote();
			// Status sets the icon, the colours and the amount text. Status 1 and any status other
			// than 1 or 2 show formatTwoDecimals(price, 0) plus "元". Status 2 shows price times
			// 100 with mode 1 plus "%", so a price of 0.05 is formatted as 5.0.
			if (status == 1) {
				viewHolder.image.setImageResource(R.mipmap.hbstate);
				viewHolder.money2.setTextColor(getResources().getColor(R.color.colorPrimary));
				viewHolder.type.setTextColor(getResources().getColor(R.color.colorPrimary));
				viewHolder.money2.setText(MoneyFormatter.formatTwoDecimals(price, 0) + "元");
			} else if (status == 2) {
				viewHolder.image.setImageResource(R.mipmap.jxqstate);
				viewHolder.type.setTextColor(getResources().getColor(R.color.earningscolor));
				viewHolder.money2.setTextColor(getResources().getColor(R.color.earningscolor));
				viewHolder.money2.setText(MoneyFormatter.formatTwoDecimals(price * 100, 1) + "%");
			} else {
				viewHolder.money2.setTextColor(getResources().getColor(R.color.colorPrimary));
				viewHolder.money2.setText(MoneyFormatter.formatTwoDecimals(price, 0) + "元");
				viewHolder.image.setImageResource(R.mipmap.tyjstate);
				viewHolder.type.setTextColor(getResources().getColor(R.color.colorPrimary));
			}
			// Rows are recycled, so the enabled flag and the listener are reset first. Without
			// this, a reused row could keep a disabled button or another gift's click action.
			viewHolder.shareButton.setEnabled(true);
			viewHolder.shareButton.setOnClickListener(null);
			// For status 1 to 3, quantity 1 shares and 2 opens LiQuanShiYongActivity. For status
			// 1, quantity 3 and 4 show "已使用" and "已过期" with no action. For status 2 and 3,
			// quantity 3 opens LQSYActivity and 4 is expired and disabled. Any pair not listed
			// falls to the last else.
			if (status == 1 && quantity == 1) {
				viewHolder.shareButton.setText("立即分享");
				viewHolder.shareButton.setEnabled(true);
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passing empty strings here is what stops the server share report later
						// in showShareDialog.
						if (newUserFlag == 1) {
							fetchShareContent(String.valueOf(status), String.valueOf(type));
						} else {
							fetchShareContent("", "");
						}
					}
				});
			} else if (status == 1 && quantity == 2) {//使用
				viewHolder.shareButton.setText("立即使用");
				viewHolder.shareButton.setEnabled(true);
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The status-1 use screen gets type as its id, day 0, an empty time, rule
						// from amount truncated to int, and type 1. startTime must be a decimal
						// integer string for Integer.valueOf to succeed.
						Intent intent1 = new Intent(NewLiActivity.this, LiQuanShiYongActivity.class);
						intent1.putExtra("id", type + "");
						intent1.putExtra("userId", userId);
						intent1.putExtra("day", 0);
						intent1.putExtra("actMon", price);
						intent1.putExtra("time", "");
						intent1.putExtra("actName", productName);
						intent1.putExtra("sendId", Integer.valueOf(startTime));
						intent1.putExtra("rule", Integer.valueOf((int) amount));
						intent1.putExtra("type", 1);
						intent1.putExtra("source", note);
						startActivity(intent1);
					}
				});
			} else if (status == 1 && quantity == 3) {
				// This row has no listener, because it was cleared above.
				viewHolder.shareButton.setText("已使用");
				viewHolder.shareButton.setBackgroundResource(R.color.gray);
			} else if (status == 1 && quantity == 4) {
				// The button stays enabled, but with its listener cleared above a tap does
				// nothing.
				viewHolder.shareButton.setText("已过期");
				viewHolder.money2.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.type.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.shareButton.setBackgroundResource(R.color.gray);
				viewHolder.image.setImageResource(R.mipmap.gqstate);
			} else if (status == 2 && quantity == 1) {
				viewHolder.shareButton.setText("立即分享");
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (newUserFlag == 1) {
							fetchShareContent(String.valueOf(status), String.valueOf(type));
						} else {
							fetchShareContent("", "");
						}
					}
				});
			} else if (status == 2 && quantity == 2) {
				viewHolder.shareButton.setText("立即使用");
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The status-2 use screen gets remark as its id, day parsed from cycle,
						// unit as its time, rule 0 and the status as its type. Both cycle and
						// startTime must parse as integers.
						Intent intent1 = new Intent(NewLiActivity.this, LiQuanShiYongActivity.class);
						intent1.putExtra("id", remark);
						intent1.putExtra("userId", userId);
						intent1.putExtra("day", Integer.valueOf(cycle));
						intent1.putExtra("actMon", price);
						intent1.putExtra("time", unit);
						intent1.putExtra("actName", productName);
						intent1.putExtra("sendId", Integer.valueOf(startTime));
						intent1.putExtra("rule", 0);
						intent1.putExtra("type", status);
						intent1.putExtra("source", note);
						startActivity(intent1);
					}
				});
			} else if (status == 2 && quantity == 3) {
				viewHolder.shareButton.setText("计息中");
				viewHolder.shareButton.setBackgroundResource(R.color.gray);
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The detail screen gets fpuid parsed from endTime as an int, while sendId
						// is passed as the raw startTime string, not parsed as in the use
						// branches.
						Intent intent1 = new Intent(NewLiActivity.this, LQSYActivity.class);
						intent1.putExtra("type", status);
						intent1.putExtra("fpuid", Integer.valueOf(endTime));
						intent1.putExtra("sendId", startTime);
						startActivity(intent1);
					}
				});
			} else if (status == 2 && quantity == 4) {
				viewHolder.shareButton.setText("已过期");
				viewHolder.image.setImageResource(R.mipmap.gqstate);
				viewHolder.money2.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.type.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.shareButton.setBackgroundResource(R.color.gray);
				// Unlike the status-1 expired row, this button is disabled outright.
				viewHolder.shareButton.setEnabled(false);
			} else if (status == 2 && quantity == 5) {
				// Status 2 is the only status with its own branch for quantity 5. The same text
				// and action for status 1 and 3 come from the final else.
				viewHolder.shareButton.setText("计息结束");
				viewHolder.shareButton.setBackgroundResource(R.color.gray);
				viewHolder.money2.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.type.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.image.setImageResource(R.mipmap.gqstate);
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent1 = new Intent(NewLiActivity.this, LQSYActivity.class);
						intent1.putExtra("type", status);
						intent1.putExtra("fpuid", Integer.valueOf(endTime));
						intent1.putExtra("sendId", startTime);
						startActivity(intent1);
					}
				});
			} else if (status == 3 && quantity == 1) {
				viewHolder.shareButton.setText("立即分享");
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (newUserFlag == 1) {
							fetchShareContent(String.valueOf(status), String.valueOf(type));
						} else {
							fetchShareContent("", "");
						}
					}
				});
			} else if (status == 3 && quantity == 2) {
				viewHolder.shareButton.setText("立即使用");
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent1 = new Intent(NewLiActivity.this, LiQuanShiYongActivity.class);
						// The status-3 use screen sends the same extras as status 2, plus exeRate.
						// channel must parse as a double for Double.valueOf to succeed.
						intent1.putExtra("id", remark);
						intent1.putExtra("userId", userId);
						intent1.putExtra("day", Integer.valueOf(cycle));
						intent1.putExtra("actMon", price);
						intent1.putExtra("time", unit);
						intent1.putExtra("actName", productName);
						intent1.putExtra("sendId", Integer.valueOf(startTime));
						intent1.putExtra("rule", 0);
						intent1.putExtra("exeRate", Double.valueOf(channel));
						intent1.putExtra("type", status);
						intent1.putExtra("source", note);
						startActivity(intent1);
					}
				});
			} else if (status == 3 && quantity == 3) {
				viewHolder.shareButton.setText("计息中");
				viewHolder.shareButton.setBackgroundResource(R.color.gray);
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent1 = new Intent(NewLiActivity.this, LQSYActivity.class);
						intent1.putExtra("type", status);
						intent1.putExtra("fpuid", Integer.valueOf(endTime));
						intent1.putExtra("sendId", startTime);
						startActivity(intent1);
					}
				});
			} else if (status == 3 && quantity == 4) {
				viewHolder.shareButton.setText("已过期");
				viewHolder.money2.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.type.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.image.setImageResource(R.mipmap.gqstate);
				viewHolder.shareButton.setBackgroundResource(R.color.gray);
				viewHolder.shareButton.setEnabled(false);

			} else {
				// Catches every (status, quantity) pair not matched above, and shows the
				// interest-ended look with a link to the detail screen.
				viewHolder.shareButton.setText("计息结束");
				viewHolder.money2.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.type.setTextColor(getResources().getColor(R.color.gray));
				viewHolder.shareButton.setBackgroundResource(R.color.gray);
				viewHolder.image.setImageResource(R.mipmap.gqstate);
				viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent1 = new Intent(NewLiActivity.this, LQSYActivity.class);
						intent1.putExtra("type", status);
						intent1.putExtra("fpuid", Integer.valueOf(endTime));
						intent1.putExtra("sendId", startTime);
						startActivity(intent1);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Binds the logged-out list. It uses one layout per gift kind, and every row button sends the
	 * user to LoginActivity.
	 */
	class MultiGiftAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private static final int TYPE_RED_PACKET = 1;
		private static final int TYPE_RATE_COUPON = 2;
		private static final int TYPE_TRIAL = 3;

		public MultiGiftAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * ListView expects view types in the range 0 to count minus 1. A count of 4 makes the
		 * returned values 1 to 3 valid and leaves type 0 unused.
		 */
		@Override
		public int getViewTypeCount() {
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			// Status 1 maps to the red-packet layout, 2 to the rate layout, and any other status,
			// including 0, to the trial layout.
			return giftList.get(position).getStatus() == 1 ? TYPE_RED_PACKET : giftList.get(position).getStatus() == 2 ? TYPE_RATE_COUPON : TYPE_TRIAL;
		}

		@Override
		public int getCount() {
			return giftList.size();
		}


		@Override
		public Object getItem(int position) {
			return giftList.get(position);
		}


		@Override
		public long getItemId(int position) {
			return position;
		}

		class RedPacketViewHolder {
			TextView money;
			TextView type;
			TextView date;
			TextView cycle;
			Button shareButton;
		}

		class RateViewHolder {
			TextView money;
			TextView type;
			TextView date;
			TextView cycle;
			Button shareButton;
		}

		class TrialViewHolder {
			TextView money;
			TextView type;
			TextView date;
			TextView cycle;
			Button shareButton;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ListView hands back only a convertView of the same view type, so casting its tag to
			// the holder class for that type holds.
			int type = getItemViewType(position);
			RedPacketViewHolder holder1 = null;
			RateViewHolder holder2 = null;
			TrialViewHolder holder3 = null;
			if (convertView == null) {
				switch (type) {
					case TYPE_RED_PACKET:
						convertView = inflater.inflate(R.layout.item_libao_layout1, parent, false);
						holder1 = new RedPacketViewHolder();
						holder1.date = (TextView) convertView.findViewById(R.id.date);
						holder1.type = (TextView) convertView.findViewById(R.id.type);
						holder1.money = (TextView) convertView.findViewById(R.id.money);
						holder1.cycle = (TextView) convertView.findViewById(R.id.zhouqi);
						holder1.shareButton = (Button) convertView.findViewById(R.id.share);
						convertView.setTag(holder1);
						break;
					case TYPE_RATE_COUPON:
						convertView = inflater.inflate(R.layout.item_libao_layout2, parent, false);
						holder2 = new RateViewHolder();
						holder2.date = (TextView) convertView.findViewById(R.id.date);
						holder2.type = (TextView) convertView.findViewById(R.id.type);
						holder2.money = (TextView) convertView.findViewById(R.id.money);
						holder2.cycle = (TextView) convertView.findViewById(R.id.zhouqi);
						holder2.shareButton = (Button) convertView.findViewById(R.id.share);
						convertView.setTag(holder2);
						break;
					case TYPE_TRIAL:
						convertView = inflater.inflate(R.layout.item_libao_layout3, parent, false);
						holder3 = new TrialViewHolder();
						holder3.date = (TextView) convertView.findViewById(R.id.date);
						holder3.type = (TextView) convertView.findViewById(R.id.type);
						holder3.money = (TextView) convertView.findViewById(R.id.money);
						holder3.cycle = (TextView) convertView.findViewById(R.id.zhouqi);
						holder3.shareButton = (Button) convertView.findViewById(R.id.share);
						convertView.setTag(holder3);
						break;
				}
			} else {
				switch (type) {
					case TYPE_RED_PACKET:
						holder1 = (RedPacketViewHolder) convertView.getTag();
						break;
					case TYPE_RATE_COUPON:
						holder2 = (RateViewHolder) convertView.getTag();
						break;
					case TYPE_TRIAL:
						holder3 = (TrialViewHolder) convertView.getTag();
						break;
				}
			}
			// Each branch fills the same four fields. The validity line is fixed to "有效期: 无"
			// because this list carries no unit.
			switch (type) {
				case TYPE_RED_PACKET:
					if (giftList.get(position).getOrderId().equals("")) {
						holder1.cycle.setText("");
					} else {
						holder1.cycle.setText("周期:" + giftList.get(position).getOrderId() + "天");
					}
					// A red-packet amount is formatTwoDecimals(price, 0) followed by "元".
					holder1.money.setText(MoneyFormatter.formatTwoDecimals(giftList.get(position).getPrice(), 0) + "元");
					holder1.type.setText(giftList.get(position).getProductName());
					holder1.date.setText("有效期: 无");
					holder1.shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(NewLiActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					});
					break;
				case TYPE_RATE_COUPON:
					if (giftList.get(position).getOrderId().equals("")) {
						holder2.cycle.setText("");
					} else {
						holder2.cycle.setText("周期:" + giftList.get(position).getOrderId() + "天");
					}
					// The price is formatted, parsed back to a double, then multiplied by 100 and
					// rounded to two decimals. The result is concatenated with Java's default double
					// text, so it always shows a decimal part.
					double v = Double.valueOf(MoneyFormatter.formatTwoDecimals(giftList.get(position).getPrice(), 0));
					// If the parsed value is 0.05, then 0.05 times 10000 is 500, which rounds to
					// 500, divided by 100.0 gives 5.0, and the row shows "+5.0%".
					holder2.money.setText("+" + Math.round(v * 10000) / 100.0 + "%");
					holder2.type.setText(giftList.get(position).getProductName());
					holder2.date.setText("有效期: 无");
					holder2.shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(NewLiActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					});
					break;
				case TYPE_TRIAL:
					if (giftList.get(position).getOrderId().equals("")) {
						holder3.cycle.setText("");
					} else {
						holder3.cycle.setText("周期:" + giftList.get(position).getOrderId() + "天");
					}
					// Trial amounts are formatted the same way as red packets.
					holder3.money.setText(MoneyFormatter.formatTwoDecimals(giftList.get(position).getPrice(), 0) + "元");
					holder3.type.setText(giftList.get(position).getProductName());
					holder3.date.setText("有效期: 无");
					holder3.shareButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(NewLiActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					});
					break;
			}
			return convertView;
		}
	}

	/**
	 * The signature covers an empty parameter map plus userId and token. The timestamp, in
	 * seconds, is sent alongside it but is not in the signed map.
	 */
	private void loadGifts() {
		Map<String, String> tParams = new TreeMap<>();
		String sign = SignUtils.signRequest(tParams, userId, token);
		FormBody formBody = new FormBody.Builder()
				.add("userId", userId)
				.add("sign", sign)
				.add("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).build();
		Request request = new Request.Builder()
				.url(ApiConstants.appBaseUrl + "activity/getRegistGift.do")
				.post(formBody)
				.build();
		// enqueue runs both callbacks on an OkHttp worker thread. That is why every view and
		// giftList change below is posted with runOnUiThread.
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						if (refreshListView != null) {
							refreshListView.onRefreshComplete();
						}
						// On a network failure the dialog closes and the refresh spinner stops,
						// while the list keeps its rows.
						ToastUtils.showToast(NewLiActivity.this, "连接失败");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// On a non-successful HTTP status the refresh completes with a "连接失败" toast, and
				// the list keeps its previous rows.
				if (response.isSuccessful()) {
					// The body is read on the worker thread before posting, because string() does
					// blocking I/O and the body can be consumed only once.
					final String body = response.body().string();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (refreshListView != null) {
								refreshListView.onRefreshComplete();
							}
							try {
								// The reply is Base64 text. It is decoded, AES-decrypted and then
								// parsed, and a reply that does not parse falls to the
								// JSONException toast.
								JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
								String code = jsonObject.getString("code");
								String msg = jsonObject.getString("message");
								// Code "0" means success. Any other code shows the server's
								// message and leaves the list as it was.
								if (code.equals("0")) {
									JSONObject json = jsonObject.optJSONObject("result");
									// optInt gives 0 for a missing level, which shows "普通商户". A
									// level outside 0 to 4 leaves the previous level text
									// unchanged.
									int level = json.optInt("level");
									String name = json.optString("userName");
									String image = json.optString("img");
									newUserFlag = json.optInt("isNew");
									switch (level) {
										case 0:
											levelText.setText("普通商户");
											break;
										case 1:
											levelText.setText("一级理财师");
											break;
										case 2:
											levelText.setText("二级理财师");
											break;
										case 3:
											levelText.setText("星级理财师");
											break;
										case 4:
											levelText.setText("会员商户");
											break;
									}
									nameText.setText(name);
									ImageLoader.loadAvatar(getApplicationContext(), image, headImage);
									JSONArray jsonArray = json.optJSONArray("dataList");
									// Rows use the lenient opt getters: a missing string becomes
									// "", an int 0 and a double NaN. A row with missing fields is
									// still added, not dropped.
									giftList.clear();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject object = jsonArray.optJSONObject(i);
										String cycle = object.optString("cycle");
										String title = object.optString("name");
										int status = object.optInt("state");
										String remark = object.optString("lastTime");
										double price = object.optDouble("money");
										int type = object.optInt("type");
										int quantity = object.optInt("cid");
										String startTime = object.optString("sendId");
										String endTime = object.optString("fpuid");
										String productId = object.optString("productId");
										double rule = object.optDouble("rule");
										String exeRates = object.optString("exeRates");
										String source = object.optString("source");
										ProductOrder product = new ProductOrder(
												cycle, title, status, remark, price, type, quantity, startTime,
												endTime, rule, exeRates, productId, source);
										giftList.add(product);
									}
									// mainLayout becomes visible only once a load has succeeded,
									// so after a failure it can stay hidden.
									singleAdapter.notifyDataSetChanged();
									mainLayout.setVisibility(View.VISIBLE);
								} else {
									ToastUtils.showToast(NewLiActivity.this, msg);
								}
							} catch (JSONException e) {
								ToastUtils.showToast(NewLiActivity.this, "服务器数据异常");
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (refreshListView != null) {
								refreshListView.onRefreshComplete();
							}
							ToastUtils.showToast(NewLiActivity.this, "连接失败");
						}
					});
				}
			}
		});
	}

	/**
	 * The logged-out list is an unsigned GET, and its reply is plain JSON with no decryption.
	 */
	private void loadGiftsWithoutLogin() {
		Request request = new Request.Builder()
				.url(ApiConstants.appBaseUrl + "index/newUserGiftNoLogin.do")
				.get().build();
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						if (refreshListView != null) {
							refreshListView.onRefreshComplete();
						}
						// Same cleanup as the logged-in failure path, with a slightly different
						// toast text.
						ToastUtils.showToast(NewLiActivity.this, "连接失败请重试");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				if (response.isSuccessful()) {
					final String body = response.body().string();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (refreshListView != null) {
								refreshListView.onRefreshComplete();
							}
							try {
								// Unlike loadGifts, this reply is parsed directly as JSON.
								JSONObject jsonObject = new JSONObject(body);
								String code = jsonObject.getString("code");
								String msg = jsonObject.getString("message");
								if (code.equals("0")) {
									// The strict getters throw when result or dataList is missing,
									// which ends in the server-data toast.
									JSONObject json = jsonObject.getJSONObject("result");
									JSONArray jsonArray = json.getJSONArray("dataList");
									// The list is cleared before parsing. The strict getters throw
									// on the first missing field, leaving the rows read so far in
									// giftList, and the catch notifies the adapter of them.
									giftList.clear();
									for (int i = 0; i < jsonArray.length(); i++) {
										JSONObject object = jsonArray.getJSONObject(i);
										String cycle = object.getString("cycle");
										String title = object.getString("name");
										int status = object.getInt("state");
										// productId is the only optional field in a row; every
										// other key is required.
										String productId = object.optString("productId");
										String remark = object.getString("lastTime");
										double price = object.getDouble("money");
										int type = object.getInt("type");
										int quantity = object.getInt("cid");
										String startTime = object.getString("sendId");
										// The rest of the constructor's parameters get fixed
										// values here: an empty endTime, rule 0, empty exeRates
										// and source "0".
										String endTime = "";
										ProductOrder product = new ProductOrder(
												cycle, title, status, remark, price, type, quantity, startTime,
												endTime, 0, "", productId, "0");
										giftList.add(product);
									}
									multiAdapter.notifyDataSetChanged();
									mainLayout.setVisibility(View.VISIBLE);
								} else {
									ToastUtils.showToast(NewLiActivity.this, msg);
								}
							} catch (JSONException e) {
								multiAdapter.notifyDataSetChanged();
								ToastUtils.showToast(NewLiActivity.this, "服务器数据异常");
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (refreshListView != null) {
								refreshListView.onRefreshComplete();
							}
							ToastUtils.showToast(NewLiActivity.this, "连接失败");
						}
					});
				}
			}
		});
	}

	/**
	 * The two arguments are passed through untouched to showShareDialog, which uses them only to
	 * decide on and build the share report.
	 */
	private void fetchShareContent(final String giftType, final String giftId) {
		if (loadingDialog != null) {
			loadingDialog.show();
		}
		// The body carries only the phone number, sent as userName, with no signature, and the
		// reply is plain JSON.
		FormBody body = new FormBody.Builder()
				.add("userName", phone).build();
		Request request = new Request.Builder()
				.url(ApiConstants.appBaseUrl + "index/getAppShareContent.do")
				.post(body).build();
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
						ToastUtils.showToast(NewLiActivity.this, "连接失败");
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The dialog is closed before the status check, so an HTTP error status ends the
				// request with no toast.
				if (loadingDialog != null) loadingDialog.dismiss();
				if (response.isSuccessful()) {
					final String body = response.body().string();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								JSONObject object = new JSONObject(body);
								// Only code "0" stores the share fields and opens the dialog. Any
								// other code ends here without a message.
								if (object.getString("code").equals("0")) {
									JSONObject json = object.getJSONObject("result");
									shareTitle = json.getString("title");
									shareUrl = json.getString("url");
									shareImage = json.getString("img");
									showShareDialog(giftType, giftId);
								}
							} catch (JSONException e) {
								ToastUtils.showToast(NewLiActivity.this, "服务器数据异常");
							}
						}
					});
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every return to the screen, so coming back from LoginActivity switches the
		// mode, the adapter and the endpoint, and reloads the list.
		if (App.isLogin) {
			loginButton.setVisibility(View.GONE);
			registText.setVisibility(View.GONE);
			infoLayout.setVisibility(View.VISIBLE);
			// Setting the adapter each time makes the list show the rows of the mode just chosen.
			refreshListView.setAdapter(singleAdapter);
			loadGifts();
		} else {
			infoLayout.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
			registText.setVisibility(View.VISIBLE);
			refreshListView.setAdapter(multiAdapter);
			loadGiftsWithoutLogin();
		}
	}

	@Override
	public void onClick(View v) {
		// The three ids belong to the back layout, the header's login button and the register
		// text. Each of them registers this activity as its listener in initViews.
		switch (v.getId()) {
			case R.id.back:
				onBackPressed();
				break;
			case R.id.login:
				startActivity(new Intent(this, LoginActivity.class));
				break;
			case R.id.regist:
				startActivity(new Intent(this, RegistActivity.class));
				break;
		}
	}

	private void initViews() {
		// R.id.back is a RelativeLayout, but it is handled through the same onClick as the
		// buttons.
		backLayout = (RelativeLayout) findViewById(R.id.back);
		backLayout.setOnClickListener(this);
		refreshListView = (PullRefreshListView2) findViewById(R.id.lv);
		inflater = LayoutInflater.from(this);
		registText = (TextView) findViewById(R.id.regist);
		registText.setOnClickListener(this);
		mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		// The header is inflated with a null root, so its own root layout parameters are not
		// applied against a parent.
		View headView = inflater.inflate(R.layout.libao_head_lv, null);
		headImage = (ImageView) headView.findViewById(R.id.headImage);
		loginButton = (Button) headView.findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		infoLayout = (LinearLayout) headView.findViewById(R.id.info);
		levelText = (TextView) infoLayout.findViewById(R.id.tvLevel);
		nameText = (TextView) infoLayout.findViewById(R.id.name);
		((ListView) refreshListView.getRefreshableView()).addHeaderView(headView);
		// The header is added before any setAdapter call, since onResume runs after onCreate.
		// Older ListView versions require this order.
		singleAdapter = new SingleGiftAdapter(this);
		multiAdapter = new MultiGiftAdapter(this);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-to-refresh chooses the endpoint from App.isLogin, as onResume does, so the
				// load notifies the adapter that onResume attached.
				if (App.isLogin) {
					loadGifts();
				} else {
					loadGiftsWithoutLogin();
				}
			}
		});
		// The dialog is not cancelable, so it stays on screen until a load callback dismisses it.
		loadingDialog = DialogUtil.createLoadingDialog(this, "加载中");
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	private void showShareDialog(final String giftType, final String giftId) {
		// Title, text, comment, image and site come from the share fields and fixed strings. All
		// three URLs get the inviter's phone appended as parent.
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setTitle(shareTitle);
		oks.setText("星河钱包你的理财首选");
		oks.setComment(shareTitle);
		oks.setImageUrl(shareImage);
		oks.setSite(getString(R.string.app_name));
		// An existing query string gets "&parent=" appended and a bare URL gets "?parent=", so
		// "a?b=1" becomes "a?b=1&parent=" plus the phone, and "a" becomes "a?parent=" plus the
		// phone.
		if (shareUrl.contains("?")) {
			oks.setTitleUrl(shareUrl + "&parent=" + phone);
			oks.setUrl(shareUrl + "&parent=" + phone);
			oks.setSiteUrl(shareUrl + "&parent=" + phone);
		} else {
			oks.setTitleUrl(shareUrl + "?parent=" + phone);
			oks.setUrl(shareUrl + "?parent=" + phone);
			oks.setSiteUrl(shareUrl + "?parent=" + phone);
		}
		// Only a completed share to WechatMoments with a non-empty giftType and giftId sends a
		// report to the server. Other platforms, errors and cancels do nothing here.
		oks.setCallback(new PlatformActionListener() {
			@Override
			public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
				if (platform.getName().equals(WechatMoments.NAME)) {
					if (giftType.length() > 0 && giftId.length() > 0) {
						// TreeMap sorts its keys, so the signature sees giftId before giftType,
						// while the form body lists them in a different order.
						Map<String, String> tParams = new TreeMap<>();
						tParams.put("giftType", giftType);
						tParams.put("giftId", giftId);
						FormBody body = new FormBody.Builder()
								.add("userId", userId)
								.add("giftType", giftType)
								.add("giftId", giftId)
								.add("sign", SignUtils.signRequest(tParams, userId, token))
								.add("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).build();
						Request request = new Request.Builder()
								.url(ApiConstants.appBaseUrl + "activity/getGiftShare.do")
								.post(body).build();
						httpClient.newCall(request).enqueue(new Callback() {
							@Override
							public void onFailure(Call call, IOException e) {

							}

							@Override
							public void onResponse(Call call, Response response) throws IOException {
								if (response.isSuccessful()) {
									final String body = response.body().string();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												// The report reply is decrypted the same way as the
												// logged-in list, and its message is shown.
												JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(body)));
												String code = jsonObject.getString("code");
												String msg = jsonObject.getString("message");
												if (code.equals("0")) {
													ToastUtils.showToast(NewLiActivity.this, msg);
												} else {
													ToastUtils.showToast(NewLiActivity.this, msg);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
								}
							}
						});
					}
				}
			}

			@Override
			public void onError(Platform platform, int i, Throwable throwable) {

			}

			@Override
			public void onCancel(Platform platform, int i) {

			}
		});
		// show needs an Activity context to open the share panel over this screen.
		oks.show(this);
	}
}
