/*
 * Fetches a bank list from the bankCardList endpoint and shows each bank's name, image and
 * everyPrice, everyDay and everyMonth values in a RecyclerView. onCreate binds views with
 * ButterKnife, starts the request, then builds the list and adapter. The response is parsed on the
 * UI thread into BankCard2 objects in bankList, the list the adapter was constructed with, and the
 * adapter is then notified. The back view and the hardware back key both finish the activity, and
 * onDestroy unbinds the ButterKnife fields.
 */
package com.elriza.yhb;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elriza.config.ApiConstants;
import com.elriza.model.BankCard2;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.HttpUtils;
import com.elriza.utils.SpaceItemDecoration;
import com.elriza.utils.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhiChiActivity extends PermissionActivity {

    /**
     * One client per activity, used for the bank-list request.
     */
    private OkHttpClient httpClient = new OkHttpClient();
    private Dialog loadingDialog;
    private BankCardAdapter adapter;
    /**
     * Filled in place by the response handler with clear and add, never reassigned after initList.
     */
    private List<BankCard2> bankList = new ArrayList<>();

    @Bind(R.id.back)
    RelativeLayout back;
    @Bind(R.id.rv_yhk)
    RecyclerView rv_Yhk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhichi);
        ButterKnife.bind(this);
        // The request is started before initList, but its result is posted with
        // runOnUiThread and runs only after onCreate returns, so adapter is set by then.
        loadSupportedBanks();
        initList();
    }

    private void initList() {
        // bankList must be assigned before BankCardAdapter is built, since the constructor passes
        // bankList to the base adapter and later updates go to this same list.
        bankList = new ArrayList<>();
        rv_Yhk.addItemDecoration(new SpaceItemDecoration(0,0,0,0));
        rv_Yhk.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BankCardAdapter();
        rv_Yhk.setAdapter(adapter);
        loadingDialog = DialogUtil.createLoadingDialog(this,"请稍候");
    }

    /**
     * Runs the request built by HttpUtils.getAsync. When code is "0" it rebuilds bankList from
     * result.dataList; other codes show the server message and malformed JSON shows a data-error
     * toast.
     */
    private void loadSupportedBanks() {
        if (loadingDialog!=null){
            loadingDialog.show();
        }
        Request request = HttpUtils.getAsync(ApiConstants.appBaseUrl + "index/bankCardList.do");
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(loadingDialog!=null){
                            loadingDialog.dismiss();
                        }
                        ToastUtils.showToast(ZhiChiActivity.this,"连接失败，请重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                // A non-2xx response only dismisses the dialog above: no toast and no change to
                // the list.
                if(response.isSuccessful()){
                    final String body = response.body().string();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject json = new JSONObject(body);
                                // optString returns an empty string for a missing key, so a body
                                // without code counts as a failure and shows an empty message.
                                String code = json.optString("code");
                                String message = json.optString("message");
                                if(code.equals("0")){
                                    JSONObject result = json.optJSONObject("result");
                                    // A missing or non-array dataList throws JSONException, which
                                    // leads to the data-error toast.
                                    JSONArray dataArr = result.getJSONArray("dataList");

                                    // The list is cleared before the loop; if an item throws
                                    // partway through, the rows added so far stay in bankList and
                                    // the adapter is not notified.
                                    bankList.clear();
                                    for(int i=0;i<dataArr.length();i++){
                                        BankCard2 bankCard = new BankCard2();
                                        bankCard.setBankName(dataArr.getJSONObject(i).getString("bankName"));
                                        bankCard.setEveryDay(dataArr.getJSONObject(i).getInt("everyDay"));
                                        bankCard.setEveryMonth(dataArr.getJSONObject(i).getInt("everyMonth"));
                                        bankCard.setEveryPrice(dataArr.getJSONObject(i).getInt("everyPrice"));
                                        bankCard.setImg(dataArr.getJSONObject(i).getString("img"));
                                        bankList.add(bankCard);
                                    }
                                    adapter.notifyDataSetChanged();

                                }else{
                                    ToastUtils.showToast(ZhiChiActivity.this,message);
                                }
                            } catch (JSONException e) {
                                ToastUtils.showToast(ZhiChiActivity.this,"服务器数据异常");
                            }
                        }
                    });
                }
            }
        });

    }

    @OnClick(R.id.back)
    public void onClickBack() {
        finish();
    }

    /**
     * Raw BaseQuickAdapter over bankList with zhichi_bank_item rows; convert casts each item to
     * BankCard2 and hands it to convertBank.
     */
    class BankCardAdapter extends BaseQuickAdapter{

        public BankCardAdapter() {
            super(R.layout.zhichi_bank_item,bankList);
        }

        @Override
        protected void convert(BaseViewHolder helper, Object item) {
            convertBank(helper, (BankCard2)item);
        }

        protected void convertBank(BaseViewHolder helper, BankCard2 item) {
            // The description joins everyPrice, everyDay and everyMonth, each followed by 万; e.g.
            // 5, 10 and 50 give 单笔5万，单日10万，单月50万.
            helper.setText(R.id.txt_bankName,item.getBankName())
                    .setText(R.id.txt_bankDescribe,"单笔"+item.getEveryPrice()+"万，单日"+item.getEveryDay()+"万，单月"+item.getEveryMonth()+"万");
            // Glide loads the img URL center-cropped into the row's image view, with the request
            // tied to this activity.
            Glide.with(ZhiChiActivity.this).load(item.getImg()).centerCrop().into((ImageView) helper.getView(R.id.img_bank));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes directly and consumes the event; other keys get the default
        // handling.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
