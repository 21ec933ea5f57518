/*
 * Drives the personal-center screen: each onResume or un-hide runs updateLoginState, which either
 * shows the logged-out layout or reads userId, phone and token from the loginInfo preferences and
 * fires OkHttp requests for account info, cumulative revenue, daily revenue, the push device
 * token, the footer text and, while firstLoad is set, pending share gold. Most response bodies are
 * Base64-decoded and AES-decrypted before JSON parsing, then applied to views inside
 * runOnUiThread, guarded by getActivity() != null. Clicks go through onClick to other activities,
 * to the bank lookups behind recharge and withdraw, or to a permission request whose broadcast
 * opens the gallery and leads to an avatar upload. Fields such as level, bottomWord, resume and
 * the bank fields are written by those responses and read by later clicks, so they hold their
 * defaults until the matching response arrives.
 */
package com.elriza.fragment;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.finalteam.galleryfinal.GalleryFinal;
import cn.jpush.android.api.JPushInterface;

import com.elriza.app.App;
import com.elriza.config.ApiConstants;
import com.elriza.myview.ConfirmDialog;
import com.elriza.myview.LineGraphView;
import com.elriza.utils.AesUtils;
import com.elriza.utils.DialogUtil;
import com.elriza.utils.ImageLoader;
import com.elriza.utils.MoneyFormatter;
import com.elriza.utils.SignUtils;
import com.elriza.utils.SkinUtils;
import com.elriza.utils.StatusBarUtils;
import com.elriza.utils.ToastUtils;
import com.elriza.yhb.AddBankActivity;
import com.elriza.yhb.BuyProActivity;
import com.elriza.yhb.CommonBase;
import com.elriza.yhb.ContactManageActivity;
import com.elriza.yhb.CouponActivity;
import com.elriza.yhb.CurrentActivity;
import com.elriza.yhb.DealerActivity;
import com.elriza.yhb.DopositActivity;
import com.elriza.yhb.ImproveEarningsActivity;
import com.elriza.yhb.LoginActivity;
import com.elriza.yhb.MainActivity;
import com.elriza.yhb.MessageActivity;
import com.elriza.yhb.MyProfitActivity;
import com.elriza.yhb.OfficialWebActivity;
import com.elriza.yhb.PersonInfoActivity;
import com.elriza.yhb.R;
import com.elriza.yhb.RechargeActivity;
import com.elriza.yhb.RegistActivity;
import com.elriza.yhb.ShareGoldActivity;
import com.elriza.yhb.SignActivity;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心页面
 */
public class PersonalFragment extends CommonBase implements View.OnClickListener {

    /**
     * Read from loginInfo in updateLoginState and passed on only as the "phone" extra to
     * ContactManageActivity.
     */
    private String phone;
    private String trueName;
    /**
     * Membership level from the account-info response, 0 until it arrives. It sets the avatar
     * margin, frame and label, and onClick treats 0 and 4 as not yet eligible for contact
     * management, so a tap there before the response shows the become-dealer dialog.
     */
    private int level;
    /**
     * Starts as "" and becomes the userBalance string from account info. goDeposit sends "0" in
     * its place while it is still empty.
     */
    private String resume = "";
    /**
     * Set from account info and passed as the "money" extra to DealerActivity, both from onClick
     * and from the become-dealer dialog.
     */
    private String frozenBalance;
    /**
     * Filled by the goRecharge bank response before the dataList emptiness check, so it is set
     * even when no card is bound.
     */
    private String cardId;
    /**
     * bankName, bankNumber, bankLogo and bankPassStatus are overwritten for each entry in the bank
     * dataList, so after a lookup they describe the last entry only.
     */
    private String bankName;
    private String bankNumber;
    private String bankLogo;
    /**
     * isPass from the bank lookup: 1 lets recharge or withdraw continue, 2 and 0 each produce
     * their own toast. It keeps its previous value between lookups.
     */
    private int bankPassStatus;
    /**
     * Empty string when loginInfo has no userId key. It is sent as a form field by every request
     * in this class.
     */
    private String userId;
    /**
     * Both are assigned only in the logged-in branch of updateLoginState; the account-info
     * response writes headImage and userMoney through the editor.
     */
    private SharedPreferences loginPrefs;
    private SharedPreferences.Editor loginPrefsEditor;
    /**
     * Passed with userId and signParams to SignUtils.signRequest by each signed request.
     */
    private String token;
    /**
     * Footer text from loadBottomWord, null until that response arrives. Every reader falls back
     * to the fixed default wording when it is null or empty.
     */
    private String bottomWord;
    /**
     * Cumulative revenue string from loadSumRevenue, forwarded as the "sumMoney" extra to
     * ContactManageActivity.
     */
    private String sumMoney;
    /**
     * Shared by the real-name, become-dealer and bind-bank dialogs. Each of them replaces it, and
     * its listeners dismiss whichever dialog the field holds when the button is pressed.
     */
    private ConfirmDialog tipDialog;
    private String headImg;
    /**
     * Created and shown in initViews and shown again by goRecharge and goDeposit and by a gallery
     * pick, so several requests close the same dialog.
     */
    private Dialog loadingDialog;
    private PtrFrameLayout refreshLayout;
    /**
     * dayRevenues and timeLabels are parallel arrays rebuilt together from one daily-revenue
     * response, so index i of each describes the same day.
     */
    private double[] dayRevenues;
    private String[] timeLabels;
    /**
     * revenueLayout turns visible only after a successful daily-revenue response, and the
     * share-gold thread waits for that before posting its tip.
     */
    private LinearLayout loggedOutLayout, revenueLayout;
    private TextView resumeText, registText, userNameText, sumMoneyText, licaiyueText, balanceText, usableMoneyText, buyProText, levelText, rechargeText, depositText, improveEarningsText;
    private LineGraphView lineGraph;
    private Button loginButton;
    private ImageView headImage, messageIcon, headBg;
    /**
     * Unread-message dot, shown whenever flag_news in the account info is non-zero.
     */
    private View messageDot;
    private LinearLayout currentLayout, contactLayout, personInfoLayout, myProfitLayout, bankCardLayout, dealerLayout, shareGoldLayout, signLayout, qrLayout,couponLayout;
    /**
     * Kept so showShareGoldTip can tell whether a tip is already on screen and both popup buttons
     * can dismiss it.
     */
    private PopupWindow sharePopup;
    /**
     * The avatar's own LayoutParams object; loadAccountInfo changes its top margin per level and
     * assigns it back so the new margin takes effect.
     */
    private RelativeLayout.LayoutParams headLayoutParams;
    private PermissionReceiver permissionReceiver;
    /**
     * Built in onCreateView and handed to GalleryFinal again when PermissionReceiver opens the
     * picker.
     */
    private cn.finalteam.galleryfinal.FunctionConfig galleryConfig;
    /**
     * Passed to openGallerySingle and returned as the first argument of the gallery callbacks,
     * which do not check it.
     */
    private final int galleryRequestCode = 1001;//请求打开相册requestCode
    /**
     * Grows with every successful pick; only its last element is displayed and uploaded.
     */
    private List<cn.finalteam.galleryfinal.model.PhotoInfo> selectedPhotos = new ArrayList<>();
    /**
     * Grows by one path per upload, and uploadHeadImage walks the whole list each time.
     */
    private List<String> photoPaths = new ArrayList<>();
    private static final MediaType imageMediaType = MediaType.parse("image/*");
    /**
     * The same map is handed to SignUtils.signRequest by every signed request; as a TreeMap it
     * iterates its keys in sorted order.
     */
    private Map<String, String> signParams = new TreeMap<>();     //请求参数
    /**
     * One client serves every request here. Both the connect and read limits are 13 seconds, and a
     * timeout arrives through onFailure, which loadDayRevenue reports with its own toast for
     * SocketTimeoutException.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(13L, TimeUnit.SECONDS)
            .readTimeout(13L, TimeUnit.SECONDS)
            .build();
    /**
     * Gates checkShareGold in updateLoginState. It is cleared only once a successful HTTP response
     * from that request reaches the UI thread, so failed or non-2xx attempts are retried on the
     * next resume.
     */
    private boolean firstLoad = true;
    /**
     * The polling thread started for pending share gold; onDestroy checks it before stopping the
     * loop.
     */
    private Thread balanceThread = null;
    /**
     * Pending share-gold amount, written on the UI thread and read by the polling thread. A value
     * of 0 or less ends the polling without a tip.
     */
    private double oldMoney = 0;
    /**
     * Starts true and is only ever set to false, by the share-gold thread once it posts the tip or
     * by onDestroy(), so the share-gold tip is posted at most once for each fragment instance.
     */
    private boolean threadRunning = true;


    /**
     * Android recreates fragments through a public no-argument constructor, so this must remain.
     */
    public PersonalFragment() {
    }


    /**
     * Attaches an empty arguments Bundle; nothing in this class reads arguments back.
     */
    public static PersonalFragment newInstance() {

        Bundle args = new Bundle();

        PersonalFragment fragment = new PersonalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the layout, wires views, sets up pull-to-refresh and the gallery picker, then binds
     * ButterKnife. Data loading does not start here; it starts in onResume through
     * updateLoginState.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_personal, container, false);
        // Must run first: it assigns refreshLayout and every other view field that the code below
        // and the callbacks use.
        initViews(v);
        //下拉刷新初始化
        final in.srain.cube.views.ptr.header.StoreHouseHeader header = new in.srain.cube.views.ptr.header.StoreHouseHeader(getActivity());
        // 15 dp of vertical padding above and below the header, converted to pixels by the
        // library's display helper.
        header.setPadding(0, in.srain.cube.views.ptr.util.PtrLocalDisplay.dp2px(15.0F), 0, in.srain.cube.views.ptr.util.PtrLocalDisplay.dp2px(15.0F));
        header.setTextColor(getResources().getColor(R.color.colorPrimary));
        // The text the StoreHouse header draws as its pull animation.
        header.initWithString("coinleaf");
        refreshLayout.setHeaderView(header);
        // Registering the header as a UI handler lets it follow pull progress and the refresh
        // lifecycle as well as being displayed.
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            // A pull re-sends three of the logged-in loads. refreshComplete is called only from
            // loadDayRevenue's callbacks, so that request alone ends the pull animation.
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // 下拉刷新
                loadAccountInfo();
                loadSumRevenue();
                loadDayRevenue();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The library's default check: a pull may start only when the content is scrolled
                // to its top.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        //初始化图片选择器组件
        cn.finalteam.galleryfinal.ThemeConfig theme = new cn.finalteam.galleryfinal.ThemeConfig.Builder().build();
        // One photo at a time, with camera, edit, rotate, preview and a square crop enabled,
        // suited to an avatar.
        galleryConfig = new cn.finalteam.galleryfinal.FunctionConfig.Builder()
                .setEnableCamera(true)
                .setEnableEdit(true)
                .setEnableCrop(true)
                .setEnableRotate(true)
                .setCropSquare(true)
                .setEnablePreview(true)
                .setMutiSelectMaxSize(1).build();
        // Sets GalleryFinal's global configuration with this app's ImageLoader and a default
        // theme, repeated each time the view is created.
        GalleryFinal.init(new cn.finalteam.galleryfinal.CoreConfig.Builder(getActivity(), new com.elriza.utils.ImageLoader(), theme).setFunctionConfig(galleryConfig).build());
        // Runs after the manual findViewById wiring; onDestroyView calls unbind to pair with it.
        ButterKnife.bind(this, v);
        return v;
    }

    /**
     * Applies skin resources, offsets the title areas by the status-bar height, looks up views and
     * routes their taps to onClick, registers PermissionReceiver and shows the loading dialog. It
     * runs once per onCreateView.
     */
    private void initViews(View v){
        // Each SkinUtils call names two resources for the same view; which one is applied is
        // decided inside SkinUtils.
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.status_bar), R.color.colorPrimary, R.mipmap.skin_statusbar);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.status_bar_fix);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
        // A top margin equal to the status-bar height keeps the title bar from sitting under the
        // status bar.
        params.setMargins(0, StatusBarUtils.getStatusBarHeight(getActivity()), 0, 0);
        layout.setLayoutParams(params);
        ((TextView) v.findViewById(R.id.txt_title)).setText("个人中心");
        // The back button in the shared title layout is hidden on this screen.
        v.findViewById(R.id.back).setVisibility(View.GONE);

        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.skin_status_bg), R.color.white, R.mipmap.skin_statusbar_personal);
        TextView txt_title2 = (TextView) v.findViewById(R.id.txt_title2);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) txt_title2.getLayoutParams();
        // Same status-bar offset, applied to the second title inside the skinned header.
        params2.setMargins(0, StatusBarUtils.getStatusBarHeight(getActivity()), 0, 0);
        txt_title2.setLayoutParams(params2);
        LinearLayout linear_title = (LinearLayout) v.findViewById(R.id.linear_title);
        ImageView img_dangaobg = (ImageView) v.findViewById(R.id.img_dangaobg);
        RelativeLayout rel_dangaobg = (RelativeLayout) v.findViewById(R.id.rel_dangaobg);
        LinearLayout skin_status_bg = (LinearLayout) v.findViewById(R.id.skin_status_bg);
        LinearLayout.LayoutParams skin_params = (LinearLayout.LayoutParams) skin_status_bg.getLayoutParams();
        // skinType "1" hides the title row and uses a 178 dp header with 38 dp top padding and a
        // 120 dp card. Any other value shows the title row and uses a 138 dp header with a 108 dp
        // card that also has a 15 dp bottom margin.
        if (SkinUtils.skinType.equals("1")){
            linear_title.setVisibility(View.GONE);
            skin_params.height = DialogUtil.dpToPx(getActivity(), 178.0F);
            skin_status_bg.setPadding(0, DialogUtil.dpToPx(getActivity(), 38.0F), 0, 0);
            skin_status_bg.setLayoutParams(skin_params);
            // Zero width with weight 1 makes the card share its row's width by weight; margins are
            // 10 dp left, 20 dp top and 15 dp right.
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(0, DialogUtil.dpToPx(getActivity(), 120.0F), 1.0f);
            params3.setMargins(DialogUtil.dpToPx(getActivity(), 10.0F), DialogUtil.dpToPx(getActivity(), 20.0F), DialogUtil.dpToPx(getActivity(), 15.0F), 0);
            rel_dangaobg.setGravity(Gravity.BOTTOM);
            rel_dangaobg.setLayoutParams(params3);
            // The image inside the card is 148 dp wide and as tall as its card, centered
            // horizontally.
            RelativeLayout.LayoutParams img_params3 = new RelativeLayout.LayoutParams(DialogUtil.dpToPx(getActivity(), 148.0F), DialogUtil.dpToPx(getActivity(), 120.0F));
            img_params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
            img_dangaobg.setLayoutParams(img_params3);
        }else {
            linear_title.setVisibility(View.VISIBLE);
            skin_params.height = DialogUtil.dpToPx(getActivity(), 138.0F);
            skin_status_bg.setLayoutParams(skin_params);
            // Non-"1" skin: 108 dp tall with 10, 15, 15 and 15 dp margins on left, top, right and
            // bottom.
            LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(0, DialogUtil.dpToPx(getActivity(), 108.0F), 1.0f);
            params4.setMargins(DialogUtil.dpToPx(getActivity(), 10.0F), DialogUtil.dpToPx(getActivity(), 15.0F), DialogUtil.dpToPx(getActivity(), 15.0F), DialogUtil.dpToPx(getActivity(), 15.0F));
            rel_dangaobg.setGravity(Gravity.BOTTOM);
            rel_dangaobg.setLayoutParams(params4);
            RelativeLayout.LayoutParams img_params5 = new RelativeLayout.LayoutParams(DialogUtil.dpToPx(getActivity(), 148.0F), DialogUtil.dpToPx(getActivity(), 108.0F));
            img_params5.addRule(RelativeLayout.CENTER_HORIZONTAL);
            img_dangaobg.setLayoutParams(img_params5);
        }

        // Icons for the menu tiles, each given its two skin variants.
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_dealer), R.mipmap.gr_dealer, R.mipmap.skin_gr_dealer);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_sign), R.mipmap.gr_sign, R.mipmap.skin_gr_sign);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_coupon), R.mipmap.gr_coupon, R.mipmap.skin_gr_coupon);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_shareGold), R.mipmap.gr_sharegold, R.mipmap.skin_gr_sharegold);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_myshouyi), R.mipmap.myshouyi, R.mipmap.skin_myshouyi);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_subcard), R.mipmap.subcard, R.mipmap.skin_subcard);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_jfsc), R.mipmap.jfsc, R.mipmap.skin_jfsc);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_treasure), R.mipmap.treasure, R.mipmap.skin_treasure);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_personal), R.mipmap.personal, R.mipmap.skin_personal);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_vipdz), R.mipmap.vipdz, R.mipmap.skin_vipdz);

        // Label colors for the same tiles, each a pair of color resources.
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.txt_myshouyi), R.color.earningscolor, R.color.color_gray5);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.txt_subcard), R.color.earningscolor, R.color.color_gray5);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.txt_jfsc), R.color.earningscolor, R.color.color_gray5);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.txt_treasure), R.color.earningscolor, R.color.color_gray5);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.txt_personal), R.color.earningscolor, R.color.color_gray5);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.txt_vipdz), R.color.earningscolor, R.color.color_gray5);

        // Withdraw, buy and improve-earnings buttons take a skin-specific shape and text color.
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.deposit), R.drawable.textview_shape, R.drawable.textview_shape1);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.deposit), R.color.earningscolor, R.color.textColor);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.buyPro), R.drawable.textview_shape, R.drawable.textview_shape11);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.buyPro), R.color.earningscolor, R.color.white);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.improveEarnings), R.drawable.zhunchu_bt_shape4, R.drawable.zhunchu_bt_shape5);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.improveEarnings), R.color.white, R.color.textColor);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.userName), R.color.color_gray5, R.color.white);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.txt_wdzz), R.color.color_gray5, R.color.white);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.txt_frye), R.color.color_gray5, R.color.textColor);
        SkinUtils.setSkinTextColor(getActivity(), v.findViewById(R.id.txt_lcje), R.color.color_gray5, R.color.textColor);

        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.img_dangaobg), R.mipmap.me_def_circle_n, R.mipmap.skin_me_def_circle_n);

        // The unread dot and the message icon are skinned as well.
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.ismessage), R.drawable.radius_red_shape, R.drawable.radius_yellor_shape);
        SkinUtils.setSkinBackground(getActivity(), v.findViewById(R.id.message), R.mipmap.me_btn_mes_n, R.mipmap.skin_me_btn_mes_n);

        // mainLayout2 is what the logged-out branch of updateLoginState shows; mainLayout3 holds
        // the revenue graph.
        loggedOutLayout = (LinearLayout) v.findViewById(R.id.mainLayout2);
        revenueLayout = (LinearLayout) v.findViewById(R.id.mainLayout3);
        currentLayout = (LinearLayout) v.findViewById(R.id.current);
        contactLayout = (LinearLayout) v.findViewById(R.id.contact);
        personInfoLayout = (LinearLayout) v.findViewById(R.id.personinfo);
        couponLayout = (LinearLayout)v.findViewById(R.id.coupon);
        dealerLayout = (LinearLayout) v.findViewById(R.id.dealer);
        myProfitLayout = (LinearLayout) v.findViewById(R.id.myshouyi);
        bankCardLayout = (LinearLayout) v.findViewById(R.id.bankCard);
        qrLayout = (LinearLayout) v.findViewById(R.id.erweima);
        signLayout = (LinearLayout) v.findViewById(R.id.sign);
        rechargeText = (TextView) v.findViewById(R.id.recharge);
        depositText = (TextView) v.findViewById(R.id.deposit);
        improveEarningsText = (TextView) v.findViewById(R.id.improveEarnings);
        messageIcon = (ImageView) v.findViewById(R.id.message);
        messageDot = v.findViewById(R.id.ismessage);
        buyProText = (TextView) v.findViewById(R.id.buyPro);
        headImage = (ImageView) v.findViewById(R.id.headImage);
        // Kept so loadAccountInfo can later change the avatar's top margin.
        headLayoutParams = (RelativeLayout.LayoutParams) headImage.getLayoutParams();
        userNameText = (TextView) v.findViewById(R.id.userName);
        levelText = (TextView) v.findViewById(R.id.tvLevel);
        headBg = (ImageView) v.findViewById(R.id.headBg);
        licaiyueText = (TextView) v.findViewById(R.id.licaiyue);
        balanceText = (TextView) v.findViewById(R.id.tvBanlance);
        refreshLayout = (PtrFrameLayout) v.findViewById(R.id.ptr);
        usableMoneyText = (TextView) v.findViewById(R.id.tvUsableMoney);
        sumMoneyText = (TextView) v.findViewById(R.id.tvYeMoney);
        lineGraph = (LineGraphView) v.findViewById(R.id.lineView);
        shareGoldLayout = (LinearLayout) v.findViewById(R.id.shareGold);
        loginButton = (Button) v.findViewById(R.id.login);
        registText = (TextView) v.findViewById(R.id.regist);
        resumeText = (TextView) v.findViewById(R.id.resume);
        // Every listener is this fragment, so onClick tells the views apart by id.
        registText.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        currentLayout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        personInfoLayout.setOnClickListener(this);
        couponLayout.setOnClickListener(this);
        rechargeText.setOnClickListener(this);
        improveEarningsText.setOnClickListener(this);
        dealerLayout.setOnClickListener(this);
        myProfitLayout.setOnClickListener(this);
        bankCardLayout.setOnClickListener(this);
        qrLayout.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        messageIcon.setOnClickListener(this);
        buyProText.setOnClickListener(this);
        depositText.setOnClickListener(this);
        shareGoldLayout.setOnClickListener(this);
        headImage.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // A new receiver instance is created on each call and replaces the field.
        permissionReceiver = new PermissionReceiver();
        IntentFilter filter = new IntentFilter();
        // The receiver reacts only to broadcasts carrying exactly this action string.
        filter.addAction("com.yhb.recever.permission.read");
        // Registered every time initViews runs; onDestroy() is the only place that unregisters it.
        getActivity().registerReceiver(permissionReceiver, filter);
        // Modal loading dialog with the text 加载中, shown while the first loads run.
        loadingDialog = DialogUtil.createLoadingDialog(getActivity(), "加载中");
        loadingDialog.setCancelable(false);
        // Not cancelable by the user. It closes in the loadDayRevenue callbacks, in the logged-out
        // branch of updateLoginState, on the bank and upload responses, or in onDestroy().
        loadingDialog.show();
    }

    //提示用户还有未分享的分享金
    private void showShareGoldTip(String shareValue) {
        // Builds a new popup only when none exists or the previous one is closed, so repeated
        // calls do not stack tips.
        if ((sharePopup == null || !sharePopup.isShowing())) {
            View popView = LayoutInflater.from(getActivity()).inflate(R.layout.sharegoldts, null);
            ImageView dialogImage = (ImageView) popView.findViewById(R.id.shareGoldI);
            TextView dialogMoney = (TextView) popView.findViewById(R.id.money);
            // The message shows the formatted amount with 元, then a line break and the prompt to
            // tap the icon.
            dialogMoney.setText("您还有" + MoneyFormatter.formatTwoDecimals(shareValue, 0) + "元" + "分享金未分享" + '\n' + "点击图标立即分享");
            ImageView close = (ImageView) popView.findViewById(R.id.close);
            // Tapping the image opens ShareGoldActivity for the current userId and closes the tip.
            dialogImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ShareGoldActivity.class);
                    intent.putExtra("userId", userId);
                    startActivity(intent);
                    if (sharePopup != null) {
                        sharePopup.dismiss();
                    }
                }
            });
            // The close icon only dismisses the popup.
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sharePopup != null) {
                        sharePopup.dismiss();
                    }
                }
            });
            // Full-screen in both directions; the fourth argument makes the popup focusable, so it
            // takes touch and key input while open.
            sharePopup = new PopupWindow(popView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
            View rootview = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_personal, null);
            sharePopup.showAsDropDown(rootview);
        }
    }


    //检测是否有分享金
    private void checkShareGold() {
        // Signed POST of userId, sign and a timestamp in whole seconds; for example 12,345,678 ms
        // becomes 12345.
        String sign = SignUtils.signRequest(signParams, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getOverShaingMoney.do")
                .post(body)
                .build();
        // Runs asynchronously; failures are ignored, leaving firstLoad true so a later
        // updateLoginState retries.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is read on OkHttp's thread, since a response body can be consumed
                    // only once, and the string is then handed to the UI thread.
                    final String res = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Cleared before parsing, so even a non-zero code or
                                    // unparsable body stops further share-gold checks for this
                                    // instance.
                                    firstLoad = false;
                                    // The body is Base64 text; decoding and then AES-decrypting it
                                    // yields the JSON string.
                                    JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(res)));
                                    String code = jsonObject.getString("code");
                                    String message = jsonObject.getString("message");
                                    if (code.equals("0")) {
                                        JSONObject childObject = jsonObject.getJSONObject("result");
                                        // The pending amount that the polling thread waits on and
                                        // finally shows in the tip.
                                        oldMoney = childObject.getDouble("oldMoney");
                                        // Every 2 seconds the thread checks the state. With
                                        // oldMoney 12.5 and the revenue layout still hidden, it
                                        // keeps looping; once loadDayRevenue has made the layout
                                        // visible, it clears threadRunning and posts the tip, so
                                        // the tip appears at most once per fragment instance.
                                        balanceThread = new Thread() {
                                            @Override
                                            public void run() {
                                                super.run();
                                                while (threadRunning) {
                                                    try {
                                                        sleep(2000);
                                                        // A pending amount of 0 or less ends the loop
                                                        // without posting anything.
                                                        if (threadRunning && oldMoney <= 0) {
                                                            break;
                                                        }
                                                        // The tip waits for the revenue layout, which turns
                                                        // visible only after a successful daily-revenue
                                                        // response.
                                                        if (getActivity() != null && threadRunning && revenueLayout.getVisibility() == View.VISIBLE) {
                                                            threadRunning = false;
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    showShareGoldTip(String.valueOf(oldMoney));
                                                                }
                                                            });
                                                        }
                                                    } catch (InterruptedException e) {
                                                        // An interrupt is only logged; the loop keeps
                                                        // running until threadRunning is cleared or oldMoney
                                                        // is 0 or less.
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        };
                                        balanceThread.start();
                                    } else {
                                        // A non-zero code shows the server's own message.
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), message);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Malformed JSON shows a generic server-data error toast. A
                                    // failure inside decryption surfaces from AesUtils, not here.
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

    //获取累积收益金额
    private void loadSumRevenue() {
        // Signed the same way as the other account requests; failures and non-2xx responses change
        // nothing.
        String sign = SignUtils.signRequest(signParams, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "revenue/sumRevenue.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String res = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(res)));
                                    String code = jsonObject.getString("code");
                                    String message = jsonObject.getString("message");
                                    if (code.equals("0")) {
                                        JSONObject childObject = jsonObject.getJSONObject("result");
                                        // Kept as a string for the ContactManageActivity extra and
                                        // shown formatted in the cumulative-revenue text.
                                        sumMoney = childObject.getString("sumMoney");
                                        sumMoneyText.setText(MoneyFormatter.formatTwoDecimals(sumMoney, 1));
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), message);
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


    //获得每日收益金额
    private void loadDayRevenue() {
        // Fetches per-day values for the line graph. This is the only load whose callbacks close
        // the loading dialog and finish the pull-to-refresh.
        String sign = SignUtils.signRequest(signParams, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/dayRevenue.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }

                            if (refreshLayout != null) {
                                refreshLayout.refreshComplete();
                            }

                            if (e instanceof ConnectException) {
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "连接失败，请下拉刷新页面~");
                                }
                            } else if (e instanceof SocketTimeoutException) {
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "连接超时，请下拉刷新页面~");
                                }
                            } else {
                                if (getActivity() != null) {
                                    ToastUtils.showToast(getActivity(), "连接异常，请下拉刷新页面~");
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Dismissed before the status check, so any HTTP response, including an error
                // status, closes the dialog.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                // The refresh is also finished for every HTTP response, separately from the data
                // handling below.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshLayout != null) {
                                refreshLayout.refreshComplete();
                            }
                        }
                    });
                }

                // A non-2xx status leaves the graph as it was and shows no toast.
                if (response.isSuccessful()) {
                    final String res = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(res)));
                                    String code = jsonObject.getString("code");
                                    String message = jsonObject.getString("message");
                                    if (code.equals("0")) {
                                        JSONObject childObject = jsonObject.getJSONObject("result");
                                        JSONArray jsonArray = childObject.getJSONArray("dayRevenue");
                                        // Both arrays take the response's length. For example,
                                        // three entries give dayRevenues {rates0, rates1, rates2}
                                        // and the matching time strings.
                                        dayRevenues = new double[jsonArray.length()];
                                        timeLabels = new String[jsonArray.length()];
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject object = jsonArray.getJSONObject(i);
                                            double value = object.getDouble("rates");
                                            String time = object.getString("time");
                                            timeLabels[i] = time;
                                            dayRevenues[i] = value;
                                        }

                                        // maxValue reads index 0, so it is not called when
                                        // dayRevenue is empty. Top-of-axis headroom: max 12000 gives 27000,
                                        // 6000 gives 8500, 3000 gives 4500, 500 gives 650 and 80
                                        // gives 100. The tests are strict, so a max of exactly
                                        // 10000 takes the +2500 branch and ends at 12500.
                                        if (dayRevenues.length == 0) {
                                            // An empty list sets the top of the axis to 20 and
                                            // still passes the empty arrays to the graph.
                                            lineGraph.setEndY(20);
                                        } else if (maxValue(dayRevenues) > 10000) {
                                            lineGraph.setEndY(maxValue(dayRevenues) + 15000);
                                        } else if (maxValue(dayRevenues) > 5000) {
                                            lineGraph.setEndY(maxValue(dayRevenues) + 2500);
                                        } else if (maxValue(dayRevenues) > 1000) {
                                            lineGraph.setEndY(maxValue(dayRevenues) + 1500);
                                        } else if (maxValue(dayRevenues) > 100) {
                                            lineGraph.setEndY(maxValue(dayRevenues) + 150);
                                        } else {
                                            lineGraph.setEndY(maxValue(dayRevenues) + 20);
                                        }
                                        // Data and labels go to the graph before the views are
                                        // shown. Making revenueLayout visible here is what
                                        // releases the share-gold thread.
                                        lineGraph.setData(dayRevenues);
                                        lineGraph.setStrings(timeLabels);
                                        lineGraph.setVisibility(View.VISIBLE);
                                        refreshLayout.setVisibility(View.VISIBLE);
                                        revenueLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), message);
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


    /**
     * Loads profile and balances. Unlike the other account loads, it branches on the message text,
     * not on the code field.
     */
    private void loadAccountInfo() {
        String sign = SignUtils.signRequest(signParams, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/accountInfo.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The analytics event is logged for each successful HTTP response, before the
                    // body is read or parsed.
                    MobclickAgent.onEvent(getActivity(), "Information");
                    final String res = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(res)));
                                    String message = jsonObject.getString("message");
                                    // Only the exact message 成功 applies data; any other message is
                                    // shown as a toast.
                                    switch (message) {
                                        case "成功":
                                            JSONObject childObject = jsonObject.getJSONObject("result");
                                            headImg = childObject.getString("headImg");
                                            trueName = childObject.getString("trueName");
                                            level = childObject.getInt("level");
                                            frozenBalance = childObject.getString("frozenBalance");
                                            // frozenBalance goes to the licaiyue text and the
                                            // agnetOther value to the balance text, each formatted
                                            // and suffixed with 元.
                                            licaiyueText.setText(MoneyFormatter.formatTwoDecimals(frozenBalance, 1) + "元");
                                            balanceText.setText(MoneyFormatter.formatTwoDecimals(childObject.getString("agnetOther"), 1) + "元");
                                            // flag_news 0 hides the unread dot; any other value
                                            // shows it.
                                            if (childObject.getInt("flag_news") == 0) {
                                                messageDot.setVisibility(View.GONE);
                                            } else {
                                                messageDot.setVisibility(View.VISIBLE);
                                            }
                                            // userBalance is shown as the usable amount and kept
                                            // in resume for the withdraw screen.
                                            resume = childObject.getString("userBalance");
                                            usableMoneyText.setText(MoneyFormatter.formatTwoDecimals(resume, 1));
                                            // Each level sets the avatar's top margin, frame image
                                            // and label: 0 and 4 use 4 dp with head_bg, 1 uses 20
                                            // dp, 2 uses 25 dp and 3 uses 17 dp. Any other value
                                            // keeps the previous layout and label.
                                            switch (level) {
                                                case 0:
                                                    headLayoutParams.setMargins(0, DialogUtil.dpToPx(getActivity(), 4.0F), 0, 0);
                                                    headImage.setLayoutParams(headLayoutParams);
                                                    levelText.setText("普通商户");
                                                    headBg.setImageResource(R.mipmap.head_bg);
                                                    break;
                                                case 1:
                                                    headLayoutParams.setMargins(0, DialogUtil.dpToPx(getActivity(), 20.0F), 0, 0);
                                                    headImage.setLayoutParams(headLayoutParams);
                                                    headBg.setImageResource(R.mipmap.me_def_first_n);
                                                    levelText.setText("一级理财师");
                                                    break;
                                                case 2:
                                                    headLayoutParams.setMargins(0, DialogUtil.dpToPx(getActivity(), 25.0F), 0, 0);
                                                    headBg.setImageResource(R.mipmap.me_def_second_n);
                                                    headImage.setLayoutParams(headLayoutParams);
                                                    levelText.setText("二级理财师");
                                                    break;
                                                case 3:
                                                    headLayoutParams.setMargins(0, DialogUtil.dpToPx(getActivity(), 17.0F), 0, 0);
                                                    headImage.setLayoutParams(headLayoutParams);
                                                    headBg.setImageResource(R.mipmap.me_def_star_n1);
                                                    levelText.setText("星级理财师");
                                                    break;
                                                case 4:
                                                    headLayoutParams.setMargins(0, DialogUtil.dpToPx(getActivity(), 4.0F), 0, 0);
                                                    headImage.setLayoutParams(headLayoutParams);
                                                    levelText.setText("会员商户");
                                                    headBg.setImageResource(R.mipmap.head_bg);
                                                    break;
                                            }
                                            // The editor comes from updateLoginState; commit
                                            // writes synchronously, so the stored headImage and
                                            // userMoney match the screen.
                                            loginPrefsEditor.putString("headImage", headImg);
                                            loginPrefsEditor.putString("userMoney", resume);
                                            loginPrefsEditor.commit();
                                            userNameText.setText(trueName);
                                            // The avatar URL is used exactly as returned here,
                                            // while the upload response is prefixed with
                                            // defaultHostUrl.
                                            com.elriza.utils.ImageLoader.loadAvatar(getActivity(), headImg, headImage);
                                            break;
                                        default:
                                            if (getActivity() != null) {
                                                ToastUtils.showToast(getActivity(), message);
                                            }
                                            break;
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

    @Override
    public void onClick(View v) {
        // One Intent is created per tap; each case sets its target class and extras.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.login:
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.regist:
                intent.setClass(getActivity(), RegistActivity.class);
                startActivity(intent);
                break;
            case R.id.personinfo:
                intent.setClass(getActivity(), PersonInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.contact:
                // Levels 0 and 4 get the become-dealer prompt; other levels open contact
                // management. The extra named "true" carries trueName.
                if (level == 0 || level == 4) {
                    showBecomeDealerDialog();
                } else {
                    intent.setClass(getActivity(), ContactManageActivity.class);
                    intent.putExtra("phone", phone);
                    intent.putExtra("userId", userId);
                    intent.putExtra("true", trueName);
                    intent.putExtra("level", level);
                    intent.putExtra("sumMoney", sumMoney);
                    startActivity(intent);
                }
                break;
            // Opens the coupon list with userId, token and type 1.
            case R.id.coupon:
                intent.setClass(getActivity(), CouponActivity.class);
                intent.putExtra("userId", userId);
                intent.putExtra("token", token);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.sign:
                intent.setClass(getActivity(), SignActivity.class);
                startActivity(intent);
                break;
            // Opens an in-app web page whose URL is defaultHostUrl plus a fixed path, with type 8.
            case R.id.erweima:
                intent.setClass(getActivity(), OfficialWebActivity.class);
                intent.putExtra("url", ApiConstants.defaultHostUrl + "/m-web/elegant/elegant.html");
                intent.putExtra("type", 8);
                startActivity(intent);
                break;
            // The mall page gets userId as a query parameter and type 9.
            case R.id.bankCard:
                intent.setClass(getActivity(), OfficialWebActivity.class);
                intent.putExtra("url", ApiConstants.defaultHostUrl + "/mall/index.html?userId=" + userId);
                intent.putExtra("type", 9);
                startActivity(intent);
                break;
            case R.id.dealer:
                intent.setClass(getActivity(), DealerActivity.class);
                intent.putExtra("money", frozenBalance);
                intent.putExtra("level", level);
                // The same fallback for an empty or missing footer text appears in each handler
                // that passes "resume".
                if (bottomWord == null || bottomWord.length() == 0) {
                    intent.putExtra("resume", "账户安全由银行和保理公司共同保障");
                } else {
                    intent.putExtra("resume", bottomWord);
                }
                startActivity(intent);
                break;
            case R.id.myshouyi:
                intent.setClass(getActivity(), MyProfitActivity.class);
                if (bottomWord == null || bottomWord.length() == 0) {
                    intent.putExtra("resume", "账户安全由银行和保理公司共同保障");
                } else {
                    intent.putExtra("resume", bottomWord);
                }
                startActivity(intent);
                break;
            // Withdraw and recharge both start a bank lookup first; the target screen opens only
            // from that response.
            case R.id.deposit:
                goDeposit();
                break;
            case R.id.recharge:
                goRecharge();
                break;
            case R.id.improveEarnings:
                intent.setClass(getActivity(), ImproveEarningsActivity.class);
                startActivity(intent);
                break;
            case R.id.shareGold:
                intent.setClass(getActivity(), ShareGoldActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
            case R.id.current:
                intent.setClass(getActivity(), CurrentActivity.class);
                if (bottomWord == null || bottomWord.length() == 0) {
                    intent.putExtra("resume", "账户安全由银行和保理公司共同保障");
                } else {
                    intent.putExtra("resume", bottomWord);
                }
                startActivity(intent);
                break;
            case R.id.buyPro:
                intent.setClass(getActivity(), BuyProActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
            case R.id.headImage:
                // Skipped when getActivity() is null. Otherwise getActivity() is cast to MainActivity, so this
                // fragment has to be hosted there for the tap to work.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).requestPermissionsWithRationale(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 8, "APP设置头像需要《读取存储卡权限》，请前往授予权限。");
                }
                break;
            case R.id.userName:
                // Only the exact placeholder text 未实名 opens the real-name dialog; a tap on a real
                // name does nothing.
                if (userNameText.getText().equals("未实名")) {
                    showRealNameDialog();
                }
                break;
            case R.id.message:
                intent.setClass(getActivity(), MessageActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
                break;
        }
    }

    //点击去充值
    private void goRecharge() {
        // The dialog shown here is closed in both callbacks.
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        String sign = SignUtils.signRequest(signParams, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getBank.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure closes the dialog and shows the connection-failed toast on
                // the UI thread.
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
                // Closed before the status check, so error statuses also close it; those show no
                // toast.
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
                                    JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(res)));
                                    String message = jsonObject.getString("message");
                                    // Success is recognized by the message text 成功, as in
                                    // loadAccountInfo.
                                    if (message.equals("成功")) {
                                        JSONObject childJsonObject = jsonObject.getJSONObject("result");
                                        JSONArray jsonArray = childJsonObject.getJSONArray("dataList");
                                        cardId = childJsonObject.getString("cardId");
                                        // No bound card leads to the bind-bank prompt instead of
                                        // the recharge screen.
                                        if (jsonArray.length() == 0) {
                                            showBindBankDialog();
                                        } else {
                                            // With two cards listed, the second card's name,
                                            // number, logo and status are the ones used.
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject object = jsonArray.getJSONObject(i);
                                                bankName = object.getString("bankName");
                                                bankNumber = object.getString("bankNumber");
                                                bankLogo = object.getString("logo");
                                                bankPassStatus = object.getInt("isPass");
                                            }
                                            // 1 opens recharge with the card and holder details; 2
                                            // and 0 each show their own review-status toast, and
                                            // any other value asks the user to check the card.
                                            if (bankPassStatus == 1) {
                                                Intent intent = new Intent(getActivity(), RechargeActivity.class);
                                                intent.putExtra("trueName", trueName);
                                                intent.putExtra("bankName", bankName);
                                                intent.putExtra("cardId", cardId);
                                                intent.putExtra("bankNumber", bankNumber);
                                                intent.putExtra("logo", bankLogo);
                                                if (bottomWord == null || bottomWord.length() == 0) {
                                                    intent.putExtra("resume", "账户安全由银行和保理公司共同保障");
                                                } else {
                                                    intent.putExtra("resume", bottomWord);
                                                }
                                                // Qualified with PersonalFragment.this because the
                                                // call sits inside an anonymous Runnable.
                                                PersonalFragment.this.startActivity(intent);
                                            } else if (bankPassStatus == 2) {
                                                if (getActivity() != null) {
                                                    ToastUtils.showToast(getActivity(), "银行卡审核失败");
                                                }
                                            } else if (bankPassStatus == 0) {
                                                if (getActivity() != null) {
                                                    ToastUtils.showToast(getActivity(), "银行卡审核中");
                                                }
                                            } else {
                                                if (getActivity() != null) {
                                                    ToastUtils.showToast(getActivity(), "请检查银行卡");
                                                }
                                            }
                                        }
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), message);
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


    //提现
    private void goDeposit() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        String sign = SignUtils.signRequest(signParams, userId, token);
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("sign", sign)
                .add("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "acmain/getBank.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure closes the dialog and shows the connection-failed toast.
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
                // Closed before the status check, as in goRecharge.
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
                                    JSONObject jsonObject = new JSONObject(AesUtils.decrypt(AesUtils.decodeBase64(res)));
                                    String message = jsonObject.getString("message");
                                    if (message.equals("成功")) {
                                        JSONObject childJsonObject = jsonObject.getJSONObject("result");
                                        JSONArray jsonArray = childJsonObject.getJSONArray("dataList");
                                        if (jsonArray.length() == 0) {
                                            showBindBankDialog();
                                        } else {
                                            // As in goRecharge, the last listed card wins.
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject object = jsonArray.getJSONObject(i);
                                                bankName = object.getString("bankName");
                                                bankNumber = object.getString("bankNumber");
                                                bankLogo = object.getString("logo");
                                                bankPassStatus = object.getInt("isPass");
                                            }
                                            // isPass values other than 0, 1 and 2 give no feedback
                                            // on this path.
                                            if (bankPassStatus == 1) {
                                                //获取余额
                                                Intent intent = new Intent(getActivity(), DopositActivity.class);
                                                intent.putExtra("bankName", bankName);
                                                intent.putExtra("bankNumber", bankNumber);
                                                String moneyStr = "";
                                                // Before account info has arrived, resume is "" and
                                                // the withdraw screen receives "0".
                                                if (resume.equals("")) {
                                                    moneyStr = "0";
                                                } else {
                                                    moneyStr = resume;
                                                }
                                                intent.putExtra("money", moneyStr);
                                                intent.putExtra("logo", bankLogo);
                                                if (bottomWord == null || bottomWord.length() == 0) {
                                                    intent.putExtra("resume", "账户安全由银行和保理公司共同保障");
                                                } else {
                                                    intent.putExtra("resume", bottomWord);
                                                }
                                                PersonalFragment.this.startActivity(intent);
                                            } else if (bankPassStatus == 2) {
                                                if (getActivity() != null) {
                                                    ToastUtils.showToast(getActivity(), "银行卡审核失败");
                                                }
                                            } else if (bankPassStatus == 0) {
                                                if (getActivity() != null) {
                                                    ToastUtils.showToast(getActivity(), "银行卡审核中");
                                                }
                                            }
                                        }
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), message);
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


    /**
     * 更新极光推送的设备token
     */
    private void uploadDeviceToken(String userId) {
        // Unsigned form with userId and the JPush registration ID from JPushInterface; both
        // callbacks are empty, so the result has no effect on the screen.
        FormBody body = new FormBody.Builder()
                .add("userId", userId)
                .add("deviceToken", JPushInterface.getRegistrationID(getActivity()))
                .build();
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "/getDeviceToken.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

            }
        });


    }


    /**
     * Plain GET with no signature. Its response is parsed as JSON directly, without the Base64 and
     * AES steps.
     */
    private void loadBottomWord() {
        //中间头部，底部，提示
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "index/contentDetail.do")
                .get()
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    final String res = response.body().string();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(res);
                                    String code = jsonObject.getString("code");
                                    if (code.equals("0")) {
                                        JSONObject childJsonObject = jsonObject.optJSONObject("result");
                                        // optString yields an empty string when the key is absent,
                                        // and the click handlers then use their default wording.
                                        bottomWord = childJsonObject.optString("bottomWord");
                                        String title = childJsonObject.optString("title");
                                        resumeText.setText(bottomWord);
                                    } else {
                                        // A non-zero code or a parse error shows the default
                                        // wording in the footer and leaves bottomWord unchanged.
                                        resumeText.setText("账户安全由银行和保理公司共同保障");
                                    }
                                } catch (JSONException e) {
                                    resumeText.setText("账户安全由银行和保理公司共同保障");
                                }
                            }

                        });
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with ButterKnife.bind in onCreateView.
        ButterKnife.unbind(this);
    }

    //请求权限返回
    public class PermissionReceiver extends BroadcastReceiver {
        /**
         * On the action registered in initViews, it opens the single-photo picker with
         * galleryConfig, and the result arrives in galleryCallback.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.yhb.recever.permission.read")) {
                GalleryFinal.openGallerySingle(galleryRequestCode, galleryConfig, galleryCallback);
            }
        }
    }


    //图片选择的回调
    private GalleryFinal.OnHanlderResultCallback galleryCallback = new GalleryFinal.OnHanlderResultCallback() {
        @Override
        public void onHanlderSuccess(int i, List<cn.finalteam.galleryfinal.model.PhotoInfo> list) {
            // A non-null list is appended to selectedPhotos; its newest entry is previewed at
            // once, the loading dialog is shown and the same path is uploaded.
            if (list != null) {
                selectedPhotos.addAll(list);
                ImageLoader.loadAvatar(getActivity(), selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath(), headImage);
                loadingDialog.show();
                uploadHeadImage(selectedPhotos.get(selectedPhotos.size() - 1).getPhotoPath());
            }
        }

        @Override
        public void onHanlderFailure(int i, String s) {
            // The picker's failure text is shown as-is.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
            }
        }
    };


    //上传头像操作
    private void uploadHeadImage(String path) {
        // Adds the path, then builds a multipart form of userId plus a Filedata part for each
        // stored path. Each pass replaces body, so after a second pick the list has two paths and
        // only the second file is sent.
        photoPaths.add(path);
        MultipartBody body = null;
        for (int i = 0; i < photoPaths.size(); i++) {
            File file = new File(photoPaths.get(i));
            if (file != null) {
                RequestBody fileBody = RequestBody.create(imageMediaType, file);
                body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("userId", userId)
                        .addFormDataPart("Filedata", file.getName(), fileBody)
                        .build();
            }
        }

        // Unsigned POST; the response is parsed as plain JSON.
        Request request = new Request.Builder()
                .url(ApiConstants.appBaseUrl + "img/uploadHeadImg.do")
                .post(body)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure closes the dialog and shows the connection-failed toast.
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
                // Closed before the status check, so any HTTP response closes the dialog.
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
                                    JSONObject jsonObject = new JSONObject(res);
                                    String code = jsonObject.getString("code");
                                    String message = jsonObject.getString("message");
                                    if (code.equals("0")) {
                                        JSONObject childJsonObject = jsonObject.getJSONObject("result");
                                        // This local headImg shadows the field. It is stored under
                                        // headImage in loginInfo and displayed with defaultHostUrl
                                        // prepended.
                                        String headImg = childJsonObject.getString("headImg");
                                        if (getActivity() != null) {
                                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
                                            sharedPreferences.edit().putString("headImage", headImg).commit();
                                        }
                                        com.elriza.utils.ImageLoader.loadAvatar(getActivity(), ApiConstants.defaultHostUrl + headImg, headImage);
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtils.showToast(getActivity(), message);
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


    //提示实名认证
    private void showRealNameDialog() {
        // Confirming opens AddBankActivity with size 0, the same target as the bind-bank prompt.
        tipDialog = new ConfirmDialog(getActivity());
        tipDialog.setMessage("您还没有实名认证，是否立即实名认证？");
        tipDialog.setConfirmButton("前往认证", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(getActivity(), AddBankActivity.class);
                intent.putExtra("size", 0);
                startActivity(intent);
                tipDialog.dismiss();
            }
        });
        tipDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                tipDialog.dismiss();
            }
        });
        tipDialog.show();
    }


    //获取最大值
    public static double maxValue(double[] array) {
        // Starts from element 0 and scans the rest for anything larger; {3.5, 9.0, 2.0} returns
        // 9.0. An empty array throws ArrayIndexOutOfBoundsException.
        double maxValue = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] > maxValue) {
                maxValue = array[i];
            }
        }
        return maxValue;
    }

    //申请成为理财师提示
    private void showBecomeDealerDialog() {
        // Confirming opens DealerActivity with the same money, level and resume extras as the
        // dealer tile in onClick.
        tipDialog = new ConfirmDialog(getActivity());
        tipDialog.setMessage("您还不具备理财师资格，是否立即申请成为理财师？");
        tipDialog.setConfirmButton("立即申请", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(getActivity(), DealerActivity.class);
                intent.putExtra("money", frozenBalance);
                intent.putExtra("level", level);
                if (bottomWord == null || bottomWord.length() == 0) {
                    intent.putExtra("resume", "账户安全由银行和保理公司共同保障");
                } else {
                    intent.putExtra("resume", bottomWord);
                }
                startActivity(intent);
                tipDialog.dismiss();
            }
        });
        tipDialog.setCancelButton("取消", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                tipDialog.dismiss();
            }
        });
        tipDialog.show();
    }


    //标记用户没绑定银行卡提示
    private void showBindBankDialog() {
        // Shown by goRecharge and goDeposit when the bank dataList is empty.
        tipDialog = new ConfirmDialog(getActivity());
        tipDialog.setMessage("您还没有绑定银行卡，是否立即绑定银行卡？");
        tipDialog.setConfirmButton("立即绑卡", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(getActivity(), AddBankActivity.class);
                intent.putExtra("size", 0);
                startActivity(intent);
                tipDialog.dismiss();
            }
        });
        tipDialog.setCancelButton("等等再说", new ConfirmDialog.CancelListener() {
            @Override
            public void onCancel() {
                tipDialog.dismiss();
            }
        });
        tipDialog.show();
    }


    //更新登录状态
    private void updateLoginState() {
        // The account branch, which reads userId, phone and token and fires every load request,
        // runs only when App.isLogin is true. Otherwise the revenue and refresh areas are hidden
        // and the logged-out layout is shown.
        if (App.isLogin) {
            loggedOutLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            // Preferences are read again on every call, so a login completed elsewhere is picked
            // up; missing keys become empty strings.
            loginPrefs = getActivity().getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
            loginPrefsEditor = loginPrefs.edit();
            userId = loginPrefs.getString("userId", "");
            phone = loginPrefs.getString("phone", "");
            token = loginPrefs.getString("token", "");
            loadAccountInfo();
            loadSumRevenue();
            loadDayRevenue();
            uploadDeviceToken(userId);
            loadBottomWord();
            // Share gold is checked only until one response has reached the UI thread.
            if (getActivity() != null && firstLoad) {
                checkShareGold();
            }
        } else {
            // Closes the dialog that initViews showed, since no request will close it in this
            // branch.
            if (loadingDialog!=null&&loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            revenueLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
            loggedOutLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs when the fragment is shown again through a show or hide transaction; onResume calls
        // the same method, so each path refreshes the data.
        if (!hidden) {
            updateLoginState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateLoginState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dialog if it is still up so it does not outlive the fragment.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (permissionReceiver != null && getActivity() != null) {
            // Pairs with the registerReceiver call in initViews. The receiver is left registered
            // if getActivity() is already null at this point.
            getActivity().unregisterReceiver(permissionReceiver);
        }
        // Clearing threadRunning stops the polling thread at its next check, within about 2
        // seconds, and prevents it from posting the tip.
        if (balanceThread != null && threadRunning) {
            threadRunning = false;
        }
    }
}
