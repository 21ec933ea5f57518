/*
 * Lists share-gold entries passed in by the caller and returns the user's choice through setResult
 * code 4. The Reservation list and the investment amount "money" both come from intent extras, and
 * the inner adapter reads the shareGolds field directly. Picking an eligible row returns its price
 * as "sha", its status as "shaid" and the whole days between its note and name timestamps as
 * "shareDate". The use button returns empty strings. Pull-to-refresh reloads nothing; it just ends
 * the spinner after one second.
 */
package com.elriza.yhb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.elriza.model.Reservation;
import com.elriza.myview.PullRefreshListView2;
import com.elriza.utils.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 分享金列表
 *
 */
public class ShareGold2Activity extends PermissionActivity implements View.OnClickListener{
    private RelativeLayout backLayout;
    private Button useButton;
    private ImageView emptyView;
    private String money;
    private PullRefreshListView2 listView;
    //分享金列表
    private ArrayList<Reservation> shareGolds;
    //分享金适配器
    private ShareGold2Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_gold2);

        // initViews binds the views and must run before emptyView and backLayout are used
        // below.
        initViews();
        // The caller must supply this extra, because size() is called on it right away.
        shareGolds = this.getIntent().getParcelableArrayListExtra("shareGold");
        if (shareGolds.size() == 0){
            emptyView.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.VISIBLE);
        }else {
            // The header's back control is shown only when there are no entries.
            backLayout.setVisibility(View.GONE);
        }
        money = getIntent().getStringExtra("money");
        adapter = new ShareGold2Adapter(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                finishRefreshDelayed();
            }
        });
    }
    /**
     * Refresh is cosmetic: the list stays as passed in, and the spinner stops 1000 ms later.
     */
    private void finishRefreshDelayed() {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        },1000);
    }

    private void initViews() {
        useButton = (Button) findViewById(R.id.use);
        useButton.setOnClickListener(this);
        backLayout = (RelativeLayout) findViewById(R.id.back);
        backLayout.setOnClickListener(this);
        listView = (PullRefreshListView2) findViewById(R.id.lv);
        emptyView = (ImageView) findViewById(R.id.emptyView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.use:
                Intent intent = new Intent();
                intent.putExtra("sha","");
                intent.putExtra("shaid","");
                // Result code 4 with empty "sha" and "shaid" tells the caller that no share gold
                // was chosen.
                setResult(4,intent);
                finish();
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // With a non-empty list the back press is consumed without finishing. The screen then
        // closes only through a row's share control or the use button.
        if (shareGolds.size() <= 0){
            Intent intent = new Intent();
            intent.putExtra("sha","");
            intent.putExtra("shaid","");
            setResult(4,intent);
            finish();
        }
    }
    /**
     * Both strings must match "yyyy-MM-dd HH:mm:ss". The result is returnDate minus now in whole
     * days, truncated toward zero. For example, 216000000 ms is 216000 s, which is 2 days. A parse
     * failure is printed and returns 0.
     */
    private  long daysBetween(String now, String returnDate) {
        SimpleDateFormat sdf =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d1 = null;
        Date d2 = null;
        long days = 0;
        try {
            d1 = sdf.parse(now);
            d2 = sdf.parse(returnDate);
            long diff = d2.getTime() - d1.getTime();
            long l= diff / 1000;
            days = l/(24 * 60 * 60);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return days;
    }
    /**
     * Adapts shareGolds by index, and getItemId is simply the position.
     */
    class ShareGold2Adapter extends BaseAdapter {
        LayoutInflater inflater;
        public ShareGold2Adapter(Context ctx)
        {
            inflater=LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return shareGolds.size();
        }

        @Override
        public Object getItem(int position) {
            return shareGolds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows, but looks up the child views again on each call.
            if (convertView==null){
                convertView=inflater.inflate(R.layout.item_yilingqu_layout,parent,false);
            }
            TextView moneyTxt=(TextView) convertView.findViewById(R.id.money);
            TextView proNameTxt=(TextView) convertView.findViewById(R.id.proName);
            TextView dateTxt=(TextView) convertView.findViewById(R.id.date);
            TextView yilingquMTxt=(TextView) convertView.findViewById(R.id.yilingquM);
            TextView lingqurenshuTxt=(TextView) convertView.findViewById(R.id.lingqurenshu);
            TextView shareTxt=(TextView) convertView.findViewById(R.id.share);
            Reservation reservation = shareGolds.get(position);
            if (reservation.getCount() == 1){
                convertView.setBackgroundResource(R.mipmap.expired_shared_gold);
                shareTxt.setTextColor(ShareGold2Activity.this.getResources().getColor(R.color.gray));
                shareTxt.setEnabled(false);
            }else if (reservation.getCount() == 0){
                convertView.setBackgroundResource(R.mipmap.shared_gold_blank);
                shareTxt.setTextColor(ShareGold2Activity.this.getResources().getColor(R.color.earningscolor));
                shareTxt.setEnabled(true);
            }
            // A count of 1 marks the entry used, with a grey, disabled share control; 0 marks it
            // unused. Because this block runs after the first, its background is the one that
            // stays.
            if (reservation.getCount() == 1){
                yilingquMTxt.setText("已使用");
                convertView.setBackgroundResource(R.mipmap.failure_shared_gold);
                shareTxt.setTextColor(ShareGold2Activity.this.getResources().getColor(R.color.gray));
                shareTxt.setEnabled(false);
            }else if (reservation.getCount() == 0){
                yilingquMTxt.setText("未使用");
                convertView.setBackgroundResource(R.mipmap.shared_gold_blank);
                shareTxt.setTextColor(ShareGold2Activity.this.getResources().getColor(R.color.earningscolor));
                shareTxt.setEnabled(true);
            }
            shareTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // money is parsed with Double.valueOf, so it must be a numeric string. The
                    // required amount is price times the reservation's id. For example, price 10
                    // and id 4 need money of at least 40.
                    if (Double.valueOf(money)<shareGolds.get(position).getPrice()*reservation.getId()){
                        ToastUtils.showToast(ShareGold2Activity.this,"必须投资满"+shareGolds.get(position).getPrice()*4.0+"才能使用");
                    }else {
                        Intent intent = new Intent();
                        intent.putExtra("sha", String.valueOf(shareGolds.get(position).getPrice()));
                        intent.putExtra("shaid", String.valueOf(shareGolds.get(position).getStatus()));
                        // The note is the start timestamp and the name is the end, as passed to
                        // daysBetween.
                        intent.putExtra("shareDate", daysBetween(shareGolds.get(position).getNote(), shareGolds.get(position).getName()));
                        setResult(4, intent);
                        finish();
                    }
                }
            });
            moneyTxt.setText(String.valueOf(reservation.getPrice()));
            // Splitting on the space keeps only the date part of a "yyyy-MM-dd HH:mm:ss" value.
            String[] proName = reservation.getName().split(" ");
            proNameTxt.setText(proName[0]);
            dateTxt.setText("到期时间:" + proName[0]);
            String []s=reservation.getNote().split(" ");
            lingqurenshuTxt.setText(s[0]);

            return convertView;
        }
    }

}
