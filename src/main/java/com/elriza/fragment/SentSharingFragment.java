/*
 * Shows the current user's sent sharings in a pull-to-refresh list and lets each one be shared
 * again. loadSentSharingList posts a signed form with a seconds timestamp, Base64-decodes and
 * AES-decrypts the reply, and rebuilds sharingList, which SentSharingAdapter draws row by row.
 * Tapping a row opens the receivers screen, or a toast says no one has received it yet. A row's
 * share button calls loadShareInfo, which fetches the title, text, image and link with a second
 * signed request and passes them to showShareDialog. The user id comes from the fragment
 * arguments, and the token comes from the "loginInfo" preferences read in onCreateView.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.Ticket;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.LingQuRenActivity;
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

public class SentSharingFragment extends CommonBase {

    /**
     * Bundle key that newInstance writes and both requests read.
     */
    public static final String ARG_USER_ID = "userId";

    private PullRefreshListView2 listView;
    private ImageView emptyView;
    private SentSharingAdapter adapter;
    private String userId;
    private String token;
    /**
     * Overwritten for every parsed item, so after a load it holds the sharingId of the last entry
     * in dataList.
     */
    private int lastSharingId;
    /**
     * Created in initViews, shown while loadShareInfo runs, and dismissed in both of its
     * callbacks.
     */
    private Dialog loadingDialog;

    /**
     * Backing list for the adapter. Row clicks and share buttons index into it, so it must match
     * what the list is showing.
     */
    private List<Ticket> sharingList = new ArrayList<>();

    //获取已发出的分享请求参数列表 - key是参数，value是参数对应的值
    private Map<String, String> signParams = new TreeMap<>();//treeMap默认按key进行名称升序排列
    public static SentSharingFragment newInstance(String userId) {
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        SentSharingFragment sentSharingFragment = new SentSharingFragment();
        sentSharingFragment.setArguments(args);
        return sentSharingFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yi_fa_chu, container, false);
        initViews(view);
        adapter = new SentSharingAdapter(getActivity());
        // The token is read once per view creation and signs both the list request and the
        // share-info request.
        SharedPreferences preferences = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        token = preferences.getString("token", "");
        listView.setAdapter(adapter);
        // A pull gesture reloads the whole list. The same loader also runs once at the end of
        // onCreateView.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                loadSentSharingList();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's row positions run one ahead of sharingList, so position 1 maps to
                // index 0. A sharing with zero receivers only shows a toast; any other opens the
                // receivers screen with its sharingId.
                if (sharingList.get(position - 1).getReceivedCount() == 0) {
                    if (getActivity() != null) {
                        ToastUtils.showToast(getActivity(), "暂无人领取");
                    }
                } else {
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), LingQuRenActivity.class);
                        intent.putExtra("sharingId", sharingList.get(position - 1).getSharingId());
                        startActivity(intent);
                    }
                }
            }
        });

        loadSentSharingList();
        return view;
    }

    //加载已发出的分享金猪请求
    private void loadSentSharingList() {
        // Each load builds its own client, and the user id is read fresh from the arguments.
        OkHttpClient httpClient = new OkHttpClient();
        userId = getArguments().getString(ARG_USER_ID);
        // The signature is computed from signParams, the user id and the token. The timestamp is
        // whole seconds, for example 1234567 ms gives "1234".
        String sign = SignUtils.signRequest(signParams, userId, token);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        // The form carries userId, sign and timestamp; signParams itself is not sent.
        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", timestamp)
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getSendSharingMoneyList.do")
                .post(formBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                listView.onRefreshComplete();
                            }

                            // A timeout gets its own message. Every other I/O failure shows the
                            // general connection error.
                            if (e instanceof SocketTimeoutException) {
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "网络连接超时");
                                }
                            } else {
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "连接失败");
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String res = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // listView.onRefreshComplete() runs on both the failure and the success path,
                                // before any parsing, so the outcome of parsing does not affect
                                // it.
                                if (listView != null) {
                                    listView.onRefreshComplete();
                                }
                                try {
                                    // The reply body is Base64 text that is decoded and then
                                    // AES-decrypted into JSON. "code" is required, and "message"
                                    // falls back to an empty string.
                                    String jsonString = AesUtils.decrypt(AesUtils.decodeBase64(res));
                                    JSONObject jsonObject = new JSONObject(jsonString);
                                    String code = jsonObject.getString("code");
                                    String msg = jsonObject.optString("message");
                                    if (code.equals("0")) {
                                        JSONObject result = jsonObject.getJSONObject("result");
                                        JSONArray jsonArray = result.getJSONArray("dataList");
                                        // Only a non-empty dataList clears and refills
                                        // sharingList, in server order. An empty one shows
                                        // emptyView and leaves the previous rows in place.
                                        if (jsonArray.length() > 0) {
                                            sharingList.clear();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                                                // Each item field is read with getInt, getString or
                                                // getDouble, so one missing field aborts the whole
                                                // parse into the data error toast. The rows added
                                                // before that stay in the list.
                                                int getNumber = jsonObject1.getInt("getNumber");
                                                int sharingState = jsonObject1.getInt("sharingState");
                                                String fProductsName = jsonObject1.getString("fProductsName");
                                                int receiveNumber = jsonObject1.getInt("receiveNumber");
                                                String sharingCreateTime = jsonObject1.getString("sharingCreateTime");
                                                String sharingEndTime = jsonObject1.getString("sharingEndTime");
                                                lastSharingId = jsonObject1.getInt("sharingId");
                                                double money = jsonObject1.getDouble("money");
                                                int sharingMoney = jsonObject1.getInt("sharingMoney");
                                                String userId = jsonObject1.getString("userId");

                                                // The constructor's argument order differs from the
                                                // order of the JSON reads above, so any change here
                                                // must follow Ticket's parameter list.
                                                Ticket ticket = new Ticket(getNumber, sharingState, receiveNumber, sharingCreateTime, sharingEndTime, lastSharingId, sharingMoney, userId, fProductsName, money);
                                                sharingList.add(ticket);
                                            }
                                        } else {
                                            emptyView.setVisibility(View.VISIBLE);
                                        }

                                        // Called for both a filled and an empty dataList, so the
                                        // adapter redraws from whatever sharingList now holds.
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), msg);
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (getActivity() != null) {
                                        ToastUtils.showToast(getActivity(), "服务器数据异常");
                                    }
                                }
                            }
                        });
                    }
                } else {
                    // A non-2xx status still ends the refresh animation before showing the
                    // connection error.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (listView != null) {
                                    listView.onRefreshComplete();
                                }
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "连接失败");
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Binds the list and the empty-state image and creates the loading dialog used by
     * loadShareInfo.
     */
    private void initViews(View view) {
        listView = (PullRefreshListView2) view.findViewById(R.id.lv);
        emptyView = (ImageView) view.findViewById(R.id.emptyView);
        loadingDialog = DialogUtil.createLoadingDialog(getActivity(), "加载中");
    }

    /**
     * Reads the fragment's sharingList directly, so notifyDataSetChanged is enough to refresh it.
     * Item ids are simply the row positions.
     */
    class SentSharingAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public SentSharingAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return sharingList.size();
        }

        @Override
        public Object getItem(int i) {
            return sharingList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // A recycled row is reused as it is, and its child views are looked up again on every
            // bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_yifachu_layout, viewGroup, false);
            }
            TextView money = (TextView) convertView.findViewById(R.id.money);
            TextView proName = (TextView) convertView.findViewById(R.id.proName);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            TextView yilingquM = (TextView) convertView.findViewById(R.id.yilingquM);
            TextView lingqurenshu = (TextView) convertView.findViewById(R.id.lingqurenshu);
            LinearLayout goldBg = (LinearLayout) convertView.findViewById(R.id.layout);
            TextView share = (TextView) convertView.findViewById(R.id.share);
            Ticket sharing = sharingList.get(position);
            // State 1 gives the expired background and a greyed, disabled share button. State 0
            // gives the active background and an enabled button. Other values change neither.
            if (sharing.getSharingState() == 1) {
                goldBg.setBackgroundResource(R.mipmap.expired_shared_gold);
                share.setTextColor(getResources().getColor(R.color.division));
                share.setEnabled(false);
            } else if (sharing.getSharingState() == 0) {
                goldBg.setBackgroundResource(R.mipmap.shared_gold_blank);
                share.setTextColor(getResources().getColor(R.color.earningscolor));
                share.setEnabled(true);
            }

            // A new listener is set on each bind and captures the row position. The sharingId is
            // looked up from sharingList at click time.
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int sharingId = sharingList.get(position).getSharingId();
                    loadShareInfo(sharingId);
                }
            });

            proName.setText(sharing.getProductName());//产品名称
            money.setText("¥" + sharing.getSharingMoney());
            // Only the text before the first space of the end time is shown, so a "date time"
            // value shows just its date part.
            date.setText("到期时间: " + sharing.getEndTime().split(" ")[0]);
            // The received amount is cast to int, which drops the fraction. With money 12.9 and
            // sharingMoney 20, the row shows "12/20" with 12 in the accent color.
            yilingquM.setText(Html.fromHtml("<font color='#dd410b'>" +
                    (int) sharing.getMoney() + "</font>/" + sharing.getSharingMoney()));
            // Shows the received count over the total count, with the received count highlighted.
            lingqurenshu.setText(Html.fromHtml("<font color='#dd410b'>" + sharing.getReceivedCount() + "</font>/" + sharing.getTotalCount()));

            return convertView;
        }
    }

    //加载分享页信息
    private void loadShareInfo(final int sharingId) {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        OkHttpClient httpClient = new OkHttpClient();
        userId = getArguments().getString(ARG_USER_ID);

        // The TreeMap holds type=1 for signing. The same type=1 is also sent as a form field, next
        // to userId, sign and timestamp.
        Map<String, String> paramMap = new TreeMap<>();
        paramMap.put("type", "1");
        String sign = SignUtils.signRequest(paramMap, userId, token);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        FormBody formBody = new FormBody.Builder()
                .add("userId", userId)
                .add("type", "1")
                .add("sign", sign)
                .add("timestamp", timestamp)
                .build();

        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/urlMessage.do")
                .post(formBody)
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            if (getActivity() != null) {
                                ToastUtils.showToast(getActivity(), "连接失败");
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.isSuccessful()) {
                    final String res = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Decoded the same way as the list reply. Here every field is
                                    // read with the opt methods, so a missing "code" reads as ""
                                    // and goes to the message toast.
                                    String jsonString = AesUtils.decrypt(AesUtils.decodeBase64(res));
                                    JSONObject jsonObject = new JSONObject(jsonString);
                                    String code = jsonObject.optString("code");
                                    String msg = jsonObject.optString("message");
                                    if (code.equals("0")) {
                                        // Missing string fields in result become empty strings and
                                        // are passed on as they are to showShareDialog.
                                        JSONObject result = jsonObject.optJSONObject("result");
                                        String image = result.optString("image");
                                        String subTitle = result.optString("subTitle");
                                        String title = result.optString("title");
                                        String url = result.optString("url");
                                        showShareDialog(sharingId, title, subTitle, url, image);
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), msg);
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (getActivity() != null) {
                                        ToastUtils.showToast(getActivity(), "服务器数据异常");
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    //显示分享Dialog
    private void showShareDialog(int sharingId, String title, String content, String url, String imageUrl) {
        // Builds the share sheet, using the title for both the title and the comment, the subtitle
        // as the text, and the app name as the site.
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.setTitle(title);
        oks.setText(content);
        oks.setComment(title);
        oks.setSite(getString(R.string.app_name));
        oks.setImageUrl(imageUrl);
        // The sharingId is added with "&" when the link already has a query and with "?"
        // otherwise. With id 7, "page?a=1" becomes "page?a=1&sharingId=7" and "page" becomes
        // "page?sharingId=7". The same link goes into the site, content and title URLs.
        if (url.contains("?")) {
            oks.setSiteUrl(url + "&sharingId=" + sharingId);
            oks.setUrl(url + "&sharingId=" + sharingId);
            oks.setTitleUrl(url + "&sharingId=" + sharingId);
        } else {
            oks.setSiteUrl(url + "?sharingId=" + sharingId);
            oks.setUrl(url + "?sharingId=" + sharingId);
            oks.setTitleUrl(url + "?sharingId=" + sharingId);
        }
        oks.show(getActivity());
    }
}
