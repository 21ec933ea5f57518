/*
 * Shows the signed-in user's bound bank cards. Depending on the server's audit flag, it switches
 * between the card list, an audit notice and an empty state with an add button. onCreate wires the
 * views, reads the userId and token saved under "loginInfo", fetches a footer text once and
 * attaches BankCardAdapter to the pull-to-refresh list. The card list is fetched in onResume and
 * on each pull, so it reloads whenever the page returns to view. Each fetch posts a signed form,
 * decodes and decrypts the reply, refills the shared cards list and repaints. When no card is
 * bound, a delayed task opens the add-card page at most once per activity instance, and onDestroy
 * removes it.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.config.ApiConstants;
import com.elriza.model.BankCard;
import com.elriza.myview.ConfirmDialog;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.SignUtils;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function:银行卡列表页面
 */
public class BankCardActivity extends PermissionActivity implements View.OnClickListener{

    private RelativeLayout backLayout;
    private TextView supportButton;
    private TextView addBankButton;
    private ImageView emptyImageView;
    private PullRefreshListView2 listView;                  //自定义下拉刷新listview
    private BankCardAdapter adapter;
    /**
     * Backing list shared by the fetch callback and the adapter. It is cleared and refilled on the
     * UI thread after each successful reply, and for audit states 1 and 2 it ends with a
     * placeholder action card.
     */
    private ArrayList<BankCard> cards = new ArrayList<>();
    private TextView auditStatusView;

    private String token;
    private String userId;
    /**
     * Passed to SignUtils.signRequest on every fetch; no code in this class puts entries into it.
     */
    private Map<String,String> signParams = new TreeMap<String,String>();
    private OkHttpClient httpClient = new OkHttpClient();

    private Dialog loadingDialog;

    //请求返回的参数
    private String  bankName;
    private String bankLogo;
    private String bankImage;
    private String cardUserName;
    /**
     * Overwritten for every card while parsing, so after the loop it holds the isPass of the last
     * entry in dataList. That single value picks the page state: 1 shows the change-card row, 2
     * shows the resubmit row plus a rejection toast, and 0 shows the audit notice.
     */
    private int passStatus;
    private String bankNumber;
    private int bankId;
    private LinearLayout bankLayout;
    private TextView bottomWordView;

    /**
     * Created in initViews on the main thread, so the delayed navigation also runs there;
     * onDestroy uses it to drop that task.
     */
    private Handler handler;

    //延迟执行的跳转任务，在onDestroy中移除
    private Runnable pendingRunnable;
    //标志变量，是否仍需自动跳转到添加银行卡页面
    private boolean pendingAddNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_card);

        // Must run first: it arms pendingAddNavigation and creates loadingDialog and handler,
        // which the fetch and onDestroy rely on.
        initViews();

        //从登陆状态文件读取用户id和token
        SharedPreferences prefs = getSharedPreferences("loginInfo",MODE_PRIVATE);
        // Missing values default to empty strings, which are then sent unchanged in the form and
        // passed to the signature.
        token = prefs.getString("token","");
        userId = prefs.getString("userId","");

        //获取底部说明文字
        loadBottomText();

        // The adapter reads cards directly, so it is attached before onResume's first fetch fills
        // that list.
        adapter = new BankCardAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadBankCards();              //下拉刷新银行卡列表
            }
        });
    }

    /**
     * Fetches the footer text once with a GET. A network failure, a code other than "0" or
     * unparseable JSON falls back to the built-in sentence, while an HTTP error status leaves the
     * view untouched. The body is read on OkHttp's worker thread, and only the view update is
     * posted to the UI thread.
     */
    private void loadBottomText() {
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "index/contentDetail.do")
                .get()
                .build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bottomWordView.setText("账户安全由银行和保理公司共同保障");
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject json = new JSONObject(body);
                                String msgCode = json.getString("code");
                                // The value is unused, but getString throws JSONException when
                                // "message" is absent, which routes the reply to the fallback
                                // text.
                                json.getString("message");
                                if (msgCode.equals("0")) {
                                    JSONObject jsonObjResult = json.optJSONObject("result");
                                    // optString yields an empty string when bottomWord is missing,
                                    // and that empty text then replaces the footer.
                                    String bottomWord = jsonObjResult.optString("bottomWord");
                                    jsonObjResult.optString("title");
                                    bottomWordView.setText(bottomWord);
                                }else{
                                    bottomWordView.setText("账户安全由银行和保理公司共同保障");
                                }

                            } catch (JSONException e) {
                                bottomWordView.setText("账户安全由银行和保理公司共同保障");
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
        loadBankCards();
    }

    /**
     * Posts userId, a SignUtils signature built from userId and token, and a Unix timestamp in
     * whole seconds (12345678 ms becomes "12345"), then rebuilds the page from the decrypted
     * reply. Every outcome ends the pull-to-refresh spinner. Failures and non-2xx statuses toast
     * "连接失败", and a reply whose message is not "成功" toasts that message instead.
     */
    private void loadBankCards() {
        // The dialog is created non-cancelable in initViews, so once shown it stays until a
        // callback below dismisses it.
        if(loadingDialog != null) loadingDialog.show();
        FormBody formBody = new FormBody.Builder()
                .add("userId",userId)
                .add("sign", SignUtils.signRequest(signParams,userId,token))
                .add("timestamp",String.valueOf(System.currentTimeMillis()/1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl+"acmain/getBank.do")
                .post(formBody)
                .build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog != null) loadingDialog.dismiss();
                        if (listView != null) listView.onRefreshComplete();
                        ToastUtils.showToast(BankCardActivity.this, "连接失败");
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // Dismissed for every response before the status check, so both the success and
                // the error branch leave it closed.
                if (loadingDialog != null) loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (listView != null) listView.onRefreshComplete();
                                // The body is Base64 text of AES-encrypted JSON, so it must be
                                // decoded and then decrypted before parsing.
                                String decryptResult = AesUtils.decrypt(AesUtils.decodeBase64(body));
                                JSONObject json = new JSONObject(decryptResult);
                                String msgInfo = json.optString("message");
                                // Success is detected by the message text, not by a code field as
                                // in loadBottomText.
                                if (msgInfo.equals("成功")) {
                                    JSONObject jsonObj = json.optJSONObject("result");
                                    JSONArray jsonArray = jsonObj.optJSONArray("dataList");
                                    // Clearing before branching keeps old cards from surviving a
                                    // reload, including when the new list is empty.
                                    cards.clear();
                                    if (jsonArray.length() == 0) {
                                        supportButton.setVisibility(View.GONE);
                                        bankLayout.setVisibility(View.GONE);
                                        auditStatusView.setVisibility(View.GONE);

                                        //判断如果没有绑定信用卡，直接跳转到添加银行卡页面
                                        addBankButton.setVisibility(View.VISIBLE);
                                        emptyImageView.setVisibility(View.VISIBLE);
                                        //跳转到添加银行卡页面
                                        pendingRunnable = new Runnable() {
                                            public void run() {
                                                // Makes the redirect happen once per activity. The
                                                // flag is set true only in initViews and cleared
                                                // here, so when onResume reloads an empty list after
                                                // the user returns from the add page, the re-posted
                                                // task does nothing.
                                                if (pendingAddNavigation) {
                                                    pendingAddNavigation = false;
                                                    Intent intent = new Intent(BankCardActivity.this, AddBankActivity.class);
                                                    intent.putExtra("size", 0);
                                                    startActivity(intent);
                                                }
                                            }
                                        };
                                        // Runs the navigation 100 ms later on the main thread.
                                        // Keeping the reference lets onDestroy remove it if the
                                        // page is destroyed first.
                                        handler.postDelayed(pendingRunnable, 100);
                                    } else {
                                        //有绑定银行卡
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Each entry becomes one BankCard; the fields set
                                            // below serve only as holders while this loop runs.
                                            JSONObject obj = jsonArray.optJSONObject(i);
                                            bankName = obj.optString("bankName");
                                            bankLogo = obj.optString("logo");
                                            bankImage = obj.optString("img");
                                            cardUserName = obj.optString("userName");
                                            passStatus = obj.optInt("isPass");
                                            bankNumber = obj.optString("bankNumber");
                                            bankId = obj.optInt("bankId");
                                            BankCard card = new BankCard(bankName, passStatus, bankNumber, bankId, bankLogo, bankImage, cardUserName);
                                            cards.add(card);
                                        }

                                        //根据审核状态显示界面
                                        if (passStatus == 1) {
                                            // Appends a placeholder with -1 status and id and
                                            // empty strings. The adapter renders the last position
                                            // as the action row, and this placeholder fills it;
                                            // tapping it opens the change-card confirm dialog.
                                            BankCard card = new BankCard("点 我 更 换 银 行 卡", -1, "", -1, "", "", "");
                                            cards.add(card);
                                            auditStatusView.setVisibility(View.GONE);
                                            addBankButton.setVisibility(View.GONE);
                                            emptyImageView.setVisibility(View.GONE);
                                            supportButton.setVisibility(View.VISIBLE);
                                            bankLayout.setVisibility(View.VISIBLE);
                                            adapter.notifyDataSetChanged();

                                        } else if (passStatus == 2) {
                                            // Same placeholder shape as status 1, with resubmit
                                            // text, followed by a toast saying the audit failed.
                                            BankCard card = new BankCard("再 次 提 交 银 行 卡", -1, "", -1, "", "", "");
                                            cards.add(card);
                                            auditStatusView.setVisibility(View.GONE);
                                            addBankButton.setVisibility(View.GONE);
                                            emptyImageView.setVisibility(View.GONE);
                                            supportButton.setVisibility(View.VISIBLE);
                                            bankLayout.setVisibility(View.VISIBLE);
                                            adapter.notifyDataSetChanged();
                                            ToastUtils.showToast(BankCardActivity.this, "银行卡审核失败，请重新修改");
                                        } else if (passStatus == 0) {
                                            // No placeholder is appended here, and bankLayout is
                                            // hidden while the audit notice is shown.
                                            addBankButton.setVisibility(View.GONE);
                                            emptyImageView.setVisibility(View.GONE);
                                            bankLayout.setVisibility(View.GONE);
                                            supportButton.setVisibility(View.VISIBLE);
                                            auditStatusView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    // Repaints after every accepted reply, including the empty
                                    // branch and status 0, which do not notify inside their own
                                    // branches. A passStatus outside 0 to 2 changes no visibility
                                    // and only repaints.
                                    adapter.notifyDataSetChanged();
                                } else {
                                    ToastUtils.showToast(BankCardActivity.this, msgInfo);
                                }

                            } catch (JSONException e) {
                                // Among the calls in the try block, only the JSONObject
                                // constructor can throw this, and it runs before cards is cleared,
                                // so the previous list stays shown.
                                ToastUtils.showToast(BankCardActivity.this, "服务器数据异常");
                            }
                        }
                    });

                } else {
                    // A non-2xx status ends the refresh spinner and shows the same toast as a
                    // network failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) listView.onRefreshComplete();
                            ToastUtils.showToast(BankCardActivity.this, "连接失败");
                        }
                    });
                }
            }
        });


    }

    /**
     * Renders cards as list rows: every position except the last is a card face, and the last is
     * an action row labelled with that card's bank name. A fresh row is inflated on each getView
     * call, and convertView is not reused.
     */
    class BankCardAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Created anew on each action-row tap; the confirm and cancel handlers dismiss whichever
         * dialog this field held most recently.
         */
        private ConfirmDialog itemDialog;

        public BankCardAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int position) {
            return cards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // The last row always uses the action layout and shows only the name of the card at
            // that position.
            if (position == getCount() - 1) {
                view = inflater.inflate(R.layout.item_bank_xiugai, parent, false);
                BankCard card = cards.get(position);
                TextView nameView = (TextView) view.findViewById(R.id.txt_bankName);
                nameView.setText(card.getBankName());
                LinearLayout button = (LinearLayout) view.findViewById(R.id.btn_xiugai);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemDialog = new ConfirmDialog(BankCardActivity.this);
                        itemDialog.setMessage("更换银行卡需要上传一些资料认证");
                        itemDialog.setConfirmButton("确定更换", new ConfirmDialog.ConfirmListener() {

                            @Override
                            public void onConfirm() {
                                Intent intent = new Intent(BankCardActivity.this,AddBankActivity.class);
                                // size 1 marks the change-card path, while the add button and the
                                // empty-list redirect pass 0.
                                intent.putExtra("size",1);
                                startActivity(intent);
                                itemDialog.dismiss();
                            }
                        });
                        itemDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {

                            @Override
                            public void onCancel() {
                                itemDialog.dismiss();
                            }
                        });
                        itemDialog.show();
                    }
                });
            } else {
                view = inflater.inflate(R.layout.item_bank_layout, parent, false);
                TextView nameView = (TextView) view.findViewById(R.id.bankName);
                TextView numView = (TextView) view.findViewById(R.id.bankNum);
                ImageView bankImageView = (ImageView) view.findViewById(R.id.bankImage);                 //添加的银行卡图片
                ImageView bgImageView = (ImageView) view.findViewById(R.id.bankBg);                       //银行卡背景
                BankCard card = cards.get(position);
                nameView.setText(card.getBankName());
                Glide.with(BankCardActivity.this).load(card.getLogo()).into(bankImageView);
                Glide.with(BankCardActivity.this).load(card.getImg()).into(bgImageView);
                // Masks all but the last four characters: for "1111222233334444" the cut is
                // "111122223333", and replacing it with "**** **** **** " gives "**** **** ****
                // 4444".
                String cutNumber = card.getBankNumber().substring(0, card.getBankNumber().length() - 4);
                String cardNumber = card.getBankNumber();
                String newCardNumber = cardNumber.replace(cutNumber, "**** **** **** ");
                numView.setText(newCardNumber);
            }
            return view;
        }
    }

    /**
     * Binds views and click handlers and creates the loading dialog and handler that loadBankCards
     * and onDestroy use. It also arms the one-shot empty-list redirect.
     */
    private void initViews() {
        pendingAddNavigation = true;
        auditStatusView = (TextView) findViewById(R.id.txt_shenhe);
        bankLayout = (LinearLayout) findViewById(R.id.layout_bank);
        bottomWordView = (TextView) findViewById(R.id.resume);

        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);

        supportButton = (TextView) findViewById(R.id.btn_zhichi);
        supportButton.setOnClickListener(this);

        addBankButton = (TextView) findViewById(R.id.btn_tianjia);
        addBankButton.setOnClickListener(this);

        listView = (PullRefreshListView2) findViewById(R.id.bankLv);
        emptyImageView = (ImageView) findViewById(R.id.emptyView);

        loadingDialog = DialogUtil.createLoadingDialog(this,"加载中");
        // Non-cancelable, so a back press cannot close the dialog while a fetch is in flight.
        loadingDialog.setCancelable(false);

        handler = new Handler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag also disarms any earlier posted task, since removeCallbacks only drops
        // the task that pendingRunnable holds now.
        if(handler != null){
            pendingAddNavigation = false;
            handler.removeCallbacks(pendingRunnable);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id for the back row, the support button and the add button registered
        // in initViews. The add button passes size 0, like the empty-list redirect.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_zhichi:
                startActivity(new Intent(BankCardActivity.this,ZhiChiActivity.class));
                break;
            case R.id.btn_tianjia:
                Intent intent = new Intent(BankCardActivity.this,AddBankActivity.class);
                intent.putExtra("size",0);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

}
