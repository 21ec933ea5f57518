/*
 * Lets the user choose coupons for an investment from four groups handed in by the caller, and
 * returns the chosen ones as the activity result. onCreate reads four Parcelable lists under the
 * intent keys "1" to "4" and the amount "money". It stores each list in groupMap under a title,
 * then binds CouponAdapter, which draws a header per non-empty group and a card per coupon with a
 * check icon driven by the coupon's select state. The child-click listener keeps selectedCoupons
 * and each coupon's select state in step. "加息券", "体验金" and "红包" picks replace any previous
 * selection. "分享金(多选)" picks can stack as long as money covers their summed minimum investments.
 * The use button returns the selection with result code 1; back returns a null list with the same
 * code.
 */
package com.elriza.yhb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elriza.model.InvestCoupon;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//优惠券列表界面
public class Coupon2Activity extends PermissionActivity implements View.OnClickListener {

    private RelativeLayout backButton;
    private ExpandableListView expandableList;
    /**
     * Any of these is null when the caller omits its key; getChildrenCount treats a missing list
     * as an empty group.
     */
    private ArrayList<InvestCoupon> interestCoupons, shareCoupons, experienceCoupons, redPackets;
    private CouponAdapter adapter;
    private TextView useButton;
    /**
     * Keyed by group title; the adapter always resolves a position through groupTitles, so the
     * on-screen group order follows the array, not HashMap iteration order.
     */
    private Map<String, List<InvestCoupon>> groupMap = new HashMap<>();//集合
    /**
     * Order is load-bearing: onCreate maps intent keys "1" to "4" onto indices 0 to 3, and
     * getChildView styles cards by these same indices.
     */
    private String[] groupTitles = {
            "加息券",
            "体验金",
            "分享金(多选)",
            "红包",
    };
    /**
     * Whole-yuan investment amount, 0 when absent, compared against each coupon's minimum before
     * it may be selected.
     */
    private int money;
    /**
     * Holds the same InvestCoupon objects that groupMap holds, so a select state changed through
     * this list shows up when the adapter redraws.
     */
    private ArrayList<InvestCoupon> selectedCoupons = new ArrayList<>();//选中的优惠券

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon2);
        initViews();

        adapter = new CouponAdapter(this);//适配器
        expandableList.setAdapter(adapter);//设置具体适配器
        expandableList.setGroupIndicator(null);//去掉箭头
        expandableList.setDivider(null);

        interestCoupons = getIntent().getParcelableArrayListExtra("1");//加息券
        experienceCoupons = getIntent().getParcelableArrayListExtra("2");//体验金
        shareCoupons = getIntent().getParcelableArrayListExtra("3");//分享金
        redPackets = getIntent().getParcelableArrayListExtra("4");//红包
        money = getIntent().getIntExtra("money", 0);
        groupMap.put(groupTitles[0], interestCoupons);
        groupMap.put(groupTitles[1], experienceCoupons);
        groupMap.put(groupTitles[2], shareCoupons);
        groupMap.put(groupTitles[3], redPackets);

        // getGroupCount returns groupMap.size(), so this loop must follow the four puts; placed
        // earlier it would see 0 groups and expand nothing.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            //展开所有分组
            expandableList.expandGroup(i);
        }

        //控制分组是否可以点击
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Consuming every group click stops groups from collapsing, so all coupons stay
            // visible.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                //返回值	false：可以点击   true：不可以点击
                return true;
            }
        });

        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final InvestCoupon result = groupMap.get(groupTitles[groupPosition]).get(childPosition);
                Intent intent = new Intent();
                //判断是否已经选中，选中后再点击即可取消选中
                switch (groupTitles[groupPosition]) {
                    case "加息券":
                        // Single-choice rule: every other selected coupon is reset to 0 and the
                        // list is cleared, then the clicked one is toggled. Example: A selected,
                        // click B gives A state 0 and list [B]; clicking B again finds state 1, so
                        // remove is a no-op on the cleared list and B is reset to 0, leaving
                        // nothing selected.
                        if (selectedCoupons.size() > 0) {
                            for (int i = 0; i < selectedCoupons.size(); i++) {
                                if (selectedCoupons.get(i) != result) selectedCoupons.get(i).setSelectState(0);
                            }
                            selectedCoupons.clear();
                            if (result.getSelectState() == 0) {
                                result.setSelectState(1);
                                selectedCoupons.add(result);
                            } else {
                                selectedCoupons.remove(result);
                                result.setSelectState(0);
                            }
                        } else {
                            // Nothing selected yet, so the click simply toggles this coupon in or
                            // out.
                            if (result.getSelectState() == 0) {
                                result.setSelectState(1);
                                selectedCoupons.add(result);
                            } else {
                                selectedCoupons.remove(result);
                                result.setSelectState(0);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    // Same single-choice rule as the group above, so picking one here also drops a
                    // pick from any other group.
                    case "体验金":
                        if (selectedCoupons.size() > 0) {
                            for (int i = 0; i < selectedCoupons.size(); i++) {
                                if (selectedCoupons.get(i) != result) selectedCoupons.get(i).setSelectState(0);
                            }
                            selectedCoupons.clear();
                            if (result.getSelectState() == 0) {
                                result.setSelectState(1);
                                selectedCoupons.add(result);
                            } else {
                                selectedCoupons.remove(result);
                                result.setSelectState(0);
                            }
                        } else {
                            if (result.getSelectState() == 0) {
                                result.setSelectState(1);
                                selectedCoupons.add(result);
                            } else {
                                selectedCoupons.remove(result);
                                result.setSelectState(0);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    case "分享金(多选)":
                        // The threshold adds the clicked coupon's minimum to that of everything
                        // already selected. Example: one selected coupon with minimum 1000,
                        // clicked minimum 500, money 1200 gives a limit of 1500, so the stacking
                        // toast is shown and nothing changes.
                        double limitMoney = result.getMinInvest();
                        for (int i = 0; i < selectedCoupons.size(); i++) {
                            limitMoney += selectedCoupons.get(i).getMinInvest();
                        }
                        // The money check only guards selecting; a coupon whose state is already 1
                        // can always be deselected.
                        if (result.getSelectState() == 0 && money < limitMoney) {
                            if (selectedCoupons.size() > 0) {
                                ToastUtils.showToast(Coupon2Activity.this, "必须投资满" + limitMoney + "元才能叠加使用分享金");
                            } else {
                                ToastUtils.showToast(Coupon2Activity.this, "必须投资满" + limitMoney + "元才能使用该分享金");
                            }
                            return true;
                        } else {
                            // Selected coupons whose getType() is not 3 are reset and dropped
                            // before the clicked coupon is toggled.
                            if (selectedCoupons.size() > 0) {
                                for (int i = 0; i < selectedCoupons.size(); i++) {
                                    if (selectedCoupons.get(i).getType() != 3) {
                                        selectedCoupons.get(i).setSelectState(0);
                                        selectedCoupons.remove(i);
                                    }
                                }
                            }
                            if (result.getSelectState() == 0) {
                                result.setSelectState(1);
                                selectedCoupons.add(result);
                            } else {
                                result.setSelectState(0);
                                selectedCoupons.remove(result);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case "红包":
                        //红包不能与其他优惠券叠加使用
                        if (money < result.getUseLimit()) {
                            ToastUtils.showToast(Coupon2Activity.this, "必须投资满" + result.getUseLimit() + "元才能使用");
                            return true;
                        } else {
                            // Passing the limit leads to the same single-choice rule, so a red
                            // packet clears every earlier pick, including stacked share coupons.
                            if (selectedCoupons.size() > 0) {
                                for (int i = 0; i < selectedCoupons.size(); i++) {
                                    if (selectedCoupons.get(i) != result) selectedCoupons.get(i).setSelectState(0);
                                }
                                selectedCoupons.clear();
                                if (result.getSelectState() == 0) {
                                    result.setSelectState(1);
                                    selectedCoupons.add(result);
                                } else {
                                    selectedCoupons.remove(result);
                                    result.setSelectState(0);
                                }
                            } else {
                                if (result.getSelectState() == 0) {
                                    result.setSelectState(1);
                                    selectedCoupons.add(result);
                                } else {
                                    selectedCoupons.remove(result);
                                    result.setSelectState(0);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
                // Returning true marks the click handled.
                return true;
            }
        });
    }

    /**
     * Uses the same result code 1 as the use button, so the caller can only tell the two apart by
     * whether "data" is null.
     */
    @Override
    public void onBackPressed() {//null代表没有传出值
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("data", null);
        this.setResult(1, intent);
        finish();
    }

    /**
     * Reads groupMap and groupTitles of the enclosing activity directly, so notifyDataSetChanged
     * after a state change is enough to redraw.
     */
    private class CouponAdapter extends BaseExpandableListAdapter {
        private LayoutInflater inflater;

        public CouponAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        //分组数量
        @Override
        public int getGroupCount() {
            return groupMap.size();
        }

        //子项数量
        @Override
        public int getChildrenCount(int groupPosition) {
            // A group whose list was never passed reports 0 children instead of failing.
            return groupMap.get(groupTitles[groupPosition]) == null ? 0 : groupMap.get(groupTitles[groupPosition]).size();
        }

        //获取分组
        @Override
        public Object getGroup(int groupPosition) {
            return groupMap.get(groupTitles[groupPosition]);
        }

        //获取子项
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupMap.get(groupTitles[groupPosition]).get(childPosition);
        }

        //获取分组的id
        @Override
        public long getGroupId(int groupPosition) {
            // Ids are plain positions, consistent with hasStableIds returning false.
            return groupPosition;
        }

        //获取子项的id
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * 判断子项的id是否稳定，如果是true，表示收起后再展开，还是回到原来位置，一些间接计算带来的Item位置的改变
         * 不会影响收起展开后的位置
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;
            // An empty group inflates nulllayout in place of a titled header; convertView is never
            // reused here, so a header is inflated on every call.
            if (groupMap.get(groupTitles[groupPosition]).size() == 0) {
                view = inflater.inflate(R.layout.nulllayout, parent, false); //动态加载一个布局文件
            } else {
                view = inflater.inflate(R.layout.item_group_layout, parent, false); //动态加载一个布局文件
                TextView textView = (TextView) view.findViewById(R.id.groupName);
                textView.setText(groupTitles[groupPosition]);
            }
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {//获取子选项的view
            ViewHolder holder;
            if (convertView == null) {//复用原来的view
                convertView = inflater.inflate(R.layout.item_child3_layout, parent, false);//此处传false表示返回view，不直接添加到根容器
                holder = new ViewHolder();
                holder.moneyText = (TextView) convertView.findViewById(R.id.money);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                holder.typeLayout = (LinearLayout) convertView.findViewById(R.id.layoutType);
                holder.extraText = (TextView) convertView.findViewById(R.id.qitou);
                holder.cycleText = (TextView) convertView.findViewById(R.id.zhouqi);
                holder.endTimeText = (TextView) convertView.findViewById(R.id.endTime);
                holder.choiceIcon = (ImageView) convertView.findViewById(R.id.choice);
                convertView.setTag(holder);//将holder放在view的里面
            } else {
                holder = (ViewHolder) convertView.getTag();//如果不为null，就将convertView里的tag取出来得到holder
            }
            holder.typeText.setText(groupTitles[groupPosition]);
            // For group 0 the value is shown as a percentage: a value of 0.05 is passed as 5.0 to
            // formatTwoDecimals and followed by "%".
            double money = groupMap.get(groupTitles[groupPosition]).get(childPosition).getValue();
            String time = groupMap.get(groupTitles[groupPosition]).get(childPosition).getEndTime();
            int timeDays = groupMap.get(groupTitles[groupPosition]).get(childPosition).getCycleDays();
            int lessInvest = groupMap.get(groupTitles[groupPosition]).get(childPosition).getMinInvest();
            // State 0 hides the check icon; any other state shows it.
            if (groupMap.get(groupTitles[groupPosition]).get(childPosition).getSelectState() == 0) {
                holder.choiceIcon.setVisibility(View.GONE);
            } else {
                holder.choiceIcon.setVisibility(View.VISIBLE);
            }
            //{"加息券", "体验金", "分享金(多选)", "红包",}
            switch (groupPosition) {
                case 0:
                    holder.typeLayout.setBackgroundResource(R.mipmap.jxq_coup);
                    holder.moneyText.setText(MoneyFormatter.formatTwoDecimals(money * 100, 1) + "%");
                    holder.endTimeText.setText("到期时间: " + time);
                    holder.cycleText.setText("周期：" + timeDays + "天");
                    holder.extraText.setText("指定产品可用,起投金额" + lessInvest + "元");
                    break;
                case 1:
                    holder.typeLayout.setBackgroundResource(R.mipmap.tyj_coup);
                    holder.moneyText.setText("¥" + MoneyFormatter.formatTwoDecimals(money, 0));
                    holder.endTimeText.setText("到期时间: " + time);
                    holder.cycleText.setText("周期：" + timeDays + "天");
                    holder.extraText.setText("指定产品可用,起投金额" + lessInvest + "元");
                    break;
                case 2:
                    holder.typeLayout.setBackgroundResource(R.mipmap.delaearyellow);
                    holder.moneyText.setText("¥" + MoneyFormatter.formatTwoDecimals(money, 0));
                    holder.endTimeText.setText("到期时间: " + time);
                    holder.cycleText.setText("周期：" + timeDays + "天");
                    holder.extraText.setText("指定产品可用,起投金额" + lessInvest + "元");
                    break;
                case 3:
                    holder.typeLayout.setBackgroundResource(R.mipmap.hb_coup);
                    holder.moneyText.setText("¥" + MoneyFormatter.formatTwoDecimals(money, 0));
                    holder.endTimeText.setText("到期时间: " + time);
                    // The cycle text is blanked explicitly because the recycled holder could
                    // otherwise still show another card's cycle text.
                    holder.cycleText.setText("");
                    holder.extraText.setText("指定产品可用,起投金额" + lessInvest + "元");
                    break;
                default:
                    break;
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            //这个不设置为true，子项的点击时间是不会响应的
            return true;
        }

        /**
         * Caches the child view lookups; stored as the row's tag so a recycled row skips
         * findViewById.
         */
        class ViewHolder {
            TextView moneyText, typeText, extraText, cycleText, endTimeText;
            ImageView choiceIcon;
            LinearLayout typeLayout;
        }
    }

    private void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        expandableList = (ExpandableListView) findViewById(R.id.expanList);
        useButton = (TextView) findViewById(R.id.txt_shiyong);
        useButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.txt_shiyong:
                // With nothing selected the button does nothing; leaving without a choice goes
                // through back, which returns null.
                if (selectedCoupons.size() > 0) {
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("data", selectedCoupons);
                    this.setResult(1, intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

}
