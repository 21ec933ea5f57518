/*
 * Collects the server addresses and request paths the app builds its URLs from. A host is held in
 * defaultHostUrl, appBaseUrl is derived from it once at class initialization, and the path
 * constants combine with these bases to form full addresses. Paths ending in .do are endpoints,
 * those ending in .html are web pages, and several page paths end in a query key such as userId=
 * so that a value can be appended. All paths are compile-time constants; only defaultHostUrl and
 * appBaseUrl can change at run time.
 */
package com.elriza.config;

public class ApiConstants {

    /**
     * Starting value for defaultHostUrl; it has no trailing slash, so anything appended directly
     * to it needs its own leading slash.
     */
    public static final String hostUrl = "http://www.app.example";

    /**
     * Alternative host with its own port and context path; like prodHostUrl, it only enters the
     * derived URLs once it is assigned to defaultHostUrl and appBaseUrl is rebuilt from it.
     */
    public static final String devHostUrl = "http://192.168.1.43:8080/p2p_app";

    public static final String prodHostUrl = "http://203.0.113.10:80";

    /**
     * Not final, so the host can be swapped at run time, but appBaseUrl below is computed from it
     * only once, during class initialization; assigning a new host later leaves appBaseUrl on the
     * old host unless appBaseUrl is reassigned too.
     */
    public static String defaultHostUrl = hostUrl;
    /**
     * Relies on defaultHostUrl being initialized first, which the declaration order ensures; with
     * the default host it equals hostUrl + "/app2/". Its trailing slash lets slash-less paths be
     * appended directly, e.g. appBaseUrl + login gives hostUrl + "/app2/login.do".
     */
    public static String appBaseUrl = defaultHostUrl + "/app2/";


    // 找回密码
    public static final String getBackPwd = "getBackPwd.do";
    // 账户
    public static final String accountInfo = "acmain/accountInfo.do";
    // banner
    public static final String getBannerPage = "index/getBannerPage.do";
    // 广告
    public static final String getAdvertisementPage = "index/getAdvertisementPage.do";
    // 产品列表
    public static final String getIndexPro = "index/getIndexPro.do";
    public static final String newMessage = "content/newMessage.do";
    // 产品详情
    public static final String dynamicProductInformation = "index/dynamicProductInformation.do";
    // 首页产品详情
    public static final String financialProductDetail = "index/financialProductDetail.do";
    // 用户购买投资记录
    public static final String buyProductRecord = "index/buyProductRecord.do";
    public static final String selectBuyProduct = "acmain/selectBuyProduct.do";
    // 上传个人头像
    public static final String uploadHeadImg = "img/uploadHeadImg.do";
    // 上传身份证照片
    public static final String uploadIdCard = "img/uploadIdCard.do";
    // 计算收益
    public static final String calRevenue = "revenue/calRevenue.do";
    // 账户日收益
    public static final String dayRevenue = "acmain/dayRevenue.do";
    // 活期宝信息
    public static final String huoQiBaoMessage = "acmain/huoQiBaoMessage.do";
    // 退出
    public static final String loginOut = "loginOut.do";
    public static final String toBuyProduct = "acmain/toBuyProduct.do";
    public static final String getRtkNews = "index/getRtkNews.do";
    public static final String getNewDetail = "content/getNewDetail.do";
    // 理财师列表及推荐历史
    public static final String lcsAndHisChildren = "acmain/lcsAndHisChildren.do";
    public static final String appTfbIntoOut = "acmain/appTfbIntoOut.do";
    public static final String userBuyList = "acmain/userBuyList.do";
    public static final String getBank = "acmain/getBank.do";
    // 添加银行卡
    public static final String insertBankCard = "acmain/insertBankCard.do";
    // 修改银行卡
    public static final String updateBankCard = "acmain/updateBankCard.do";
    public static final String getUserApplyWd = "acmain/getUserApplyWd.do";
    public static final String selectProbn = "acmain/selectProbn.do";
    public static final String userApply = "acmain/userApply.do";
    // 分销商收益
    public static final String distributorProfit = "acmain/DistributorProfit.do";
    public static final String selectSubMerchant = "acmain/selectSubMerchant.do";
    // 添加下级分销商
    public static final String addSubDistributor = "agent/addSubDistributor.do";
    /**
     * Path ends in uppercase WD while the constant ends in Wd; the case in the string is what goes
     * into the URL.
     */
    public static final String profitWd = "acmain/profitWD.do";
    public static final String profitList = "acmain/profitList.do";
    public static final String getSettlement = "acmain/getSettlement.do";
    // 提现列表
    public static final String getCashList = "acmain/getCashList.do";
    // 交易码是否设置
    public static final String isExistsPayPassword = "isExistsPayPassword.do";
    // 设定交易码
    public static final String tradeCodeSet = "acmain/tradeCodeSet.do";
    // 修改交易码
    public static final String changePayPassword = "changePayPassword.do";
    // 判断交易码
    public static final String judgePayPassword = "judgePayPassword.do";
    // 转出
    public static final String rollOut = "acmain/rollOut.do";
    // 获取红包
    public static final String getRed = "acmain/getRed.do";
    public static final String getExList = "acmain/getExList.do";
    public static final String getRaise = "acmain/getRaise.do";
    public static final String sumRevenue = "revenue/sumRevenue.do";
    // 购买保险
    public static final String buySafeguard = "acmain/buySafeguard.do";
    // 变更手机号码
    public static final String changePhoneNumber = "acmain/changePhonenumber.do";
    // 获取分享赚送金额列表
    public static final String getSendSharingMoneyList = "acmain/getSendSharingMoneyList.do";
    // 分享赚赚金额列表
    public static final String getSharingMoneyList = "acmain/getSharingMoneyList.do";
    public static final String toDeposit = "acmain/toDeposit.do";
    // 获取交易流水
    public static final String getDealOrderList = "acmain/getDealOrderList.do";
    // 添加购买凭证
    public static final String insertDealCheck = "acmain/insertDealCheck.do";
    // 提现详情
    public static final String withdrawDepositDetail = "revenue/withdrawDepositDeatil.do";
    /**
     * Path text is spelled differently from the constant name; the two can be changed
     * independently, and only the string becomes part of the URL.
     */
    public static final String getProtocol = "index/getProtocal.do";
    // 申请代理商
    public static final String applyDealer = "agent/applyDealer.do";
    // 验证身份证信息
    public static final String checkIdCard = "checkCard/wstester.do";
    // 获取二维码
    public static final String createTwoDimensionCode = "agent/createTwoDimensionCode.do";
    public static final String safeLevel = "agent/safeLevel.do";

    public static final String getNisNShare = "index/getNisNShare.do";
    public static final String getIndexUrlMessage = "index/getIndexUrlMessage.do";
    // 地区列表
    public static final String region = "index/region.do";
    // 查可用银行列表
    public static final String bankCardList = "index/bankCardList.do";
    /**
     * Begins with a slash, so it fits after defaultHostUrl, which ends without one, and reads as a
     * path from the host root rather than under app2/.
     */
    public static final String insuranceInfoPage = "/html/m-insurance-info.html";
    // 对于用户的提问和解答
    public static final String insurancesQuestionAndFlow = "content/insurancesQuestionAndFlow.do";
    // 协议页面
    public static final String agreementPage = "/m-web/agreement/agreement.html";
    // 点击进入购买保险
    public static final String userInsurancePage = "/html/user-insurance.html?userId=";
    // 点击进入购买保险-历史
    public static final String userInsuranceOldPage = "/html/user-insurance-old.html?userId=";
    // 查看合同
    public static final String userContractPage = "/m-web/m-user-contract.html?fpuId=";

    //  服务协议
    public static final String serviceAgreementPage = "/m-web/m-serviceagreement.html";

    //  风险提示
    public static final String riskTipPage = "/m-web/m-riskagreement.html";
    //    平台介绍
    public static final String platformIntroductionPage = "/m-web/m-platformintroduction.html";
    //    风险协议
    public static final String riskAgreementPage = "/m-web/m-riskagreement.html";


    // 注册接口一
    public static final String registOne = "registOne.do";
    // 注册短信验证
    public static final String sendCheckCode = "sendCheckCode.do";
    // 注册接口二
    public static final String registTwo = "registTwo.do";
    // 注册接口三
    public static final String registThree = "registThree.do";
    public static final String registTwoNew = "registTwoNew.do";

    // 登录
    public static final String login = "login.do";
    // 找回密码(发送短信)
    public static final String getBackSms = "getBackSms.do";

    public static class ParamKeys {
        /**
         * Parameter name for the user id; it matches the userId= suffix that userInsurancePage,
         * userInsuranceOldPage and mallPage end with.
         */
        public static final String userIdKey = "userId";
    }

    /**
     * Unlike most page paths here it has no leading slash, so it needs a separator in front of it,
     * such as the trailing slash of appBaseUrl.
     */
    public static final String mobileGiftPage = "html/mobileGift.html";
    // 查看是否第一次购买产品
    public static final String isBuyNewProduct = "/revenue/isBuyNewProduct.do";
    // App2 版本更新
    public static final String getAppVersion = "/index/getAppVersion.do";
    // 查询余额
    public static final String getBalance = "getBalance.do";

    // 礼品产品列表
    public static final String giftProductList = "product/giftProductList.do";

    // 使用礼品产品
    public static final String useGiftProduct = "product/useGiftProduct.do";

    // 礼品收益列表
    public static final String giftProfitList = "activity/giftProfitList.do";

    /**
     * Path writes Shaing where the constant has Sharing; any edit to the string changes the
     * endpoint requested, whatever the constant is called.
     */
    public static final String getOverSharingMoney = "acmain/getOverShaingMoney.do";

    // 获取广播页面内容
    public static final String broadCast = "acmain/BroadCast.do";

    /**
     * Holds the same path as getIndexPro, so both names reach one endpoint; changing one string
     * does not change the other.
     */
    public static final String indexProducts = "index/getIndexPro.do";

    // 签到分享接口
    public static final String getSignShare = "acmain/getSignShare.do";
    // 每日福利
    public static final String dayWelfare = "acmain/dayWelfare.do";
    /**
     * This path and welfareDealCheck's both spell welFare with a capital F, unlike their constant
     * names; the URL carries the string's case.
     */
    public static final String welfareDealCheckList = "acmain/welFareDealCheckList.do";
    // 签到分享列表
    public static final String getSignShareList = "acmain/getSignShareList.do";
    public static final String welfareDealCheck = "acmain/welFareDealCheck.do";
    // 获取分享赚 (未登录) 的内容
    public static final String getAppShareContentNoLogin = "index/getAppShareContent.do";
    // 获取分享赚 (登录) 的内容
    public static final String getAppShareContent = "acmain/getAppShareContent.do";
    public static final String getFuLiRole = "index/getFuLiRole.do";
    public static final String newUserGiftNoLogin = "index/newUserGiftNoLogin.do";
    public static final String getRegistGift = "activity/getRegistGift.do";
    public static final String getAllUserShareInfo = "index/getAllUserShareInfo.do";
    public static final String getGiftShare = "activity/getGiftShare.do";


    public static final String getNewUserSignShareList = "index/getNewUserSignShareList.do";

    public static final String getActivities = "index/getActivities.do";
    //                          获取保险列表
    public static final String getInsurances = "content/getInsurances.do";
    //                          购买保险
    public static final String buyInsurance = "content/buyInsurance.do";
    //                          获取保险详情
    public static final String insuranceDetail = "content/insuranceDetail.do";
    public static final String getSendSharing = "acmain/getSendSharing.do";
    public static final String getSharingRate = "acmain/getSharingRate.do";
    public static final String getZSharingRate = "acmain/getZSharingRate.do";
    public static final String activityHint = "index/activityHint.do";
    /**
     * Path capitalizes the first word and lowercases records, so its case differs from the
     * constant name's.
     */
    public static final String listHistoryRecords = "content/ListHistoryrecords.do";
    public static final String oneAddBank = "acmain/oneAddBank.do";
    public static final String contentDetail = "index/contentDetail.do";
    // 用户信息
    public static final String userInfo = "acmain/userInfo.do";
    // 验证码校验，手机验证
    public static final String verifyCode = "verifyCode.do";
    public static final String elegantPage = "/m-web/elegant/elegant.html";
    // 积分商城地址
    public static final String mallPage = "/mall/index.html?userId=";
    // 兑换码
    public static final String redeemCode = "/product/redeemCode.do";
    public static final String insertDealCheckCommon = "acmain/insertDealCheckCommon.do";
    public static final String userHistoryList = "acmain/userHistoryList.do";
    public static final String userBuyDetail = "acmain/userBuyDetail.do";
    public static final String userHistoryDetail = "acmain/userHistoryDetail.do";
    /**
     * Path lowercases the r in regist, unlike the constant name.
     */
    public static final String isShowRegistCalcPic = "isShowregistCalcPic.do";
    public static final String selectSeniority = "acmain/selectSeniority.do";
    // 查询历史转出
    public static final String userHistoryRollOut = "acmain/userHistoryRollOut.do";
    /**
     * Path ends in Befor, spelled differently from the constant; the URL is built from the string
     * alone.
     */
    public static final String buyProductBefore = "acmain/buyProductBefor.do";
    // 获取所有礼品
    public static final String getAllGifts = "acmain/getAllGifts.do";
    // 判断是否可以转出
    public static final String judgeRollOut = "acmain/judgeRollOut.do";
    public static final String urlMessage = "acmain/urlMessage.do";
    public static final String redWars = "activity/redWars.do";
    /**
     * The only path in this class under the h5/ prefix.
     */
    public static final String registCalcPic = "h5/registCalcPic.do";
}
