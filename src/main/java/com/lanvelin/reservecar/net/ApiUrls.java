/*
 * Holds the server endpoint addresses used across the app as static strings, all built from one
 * base URL. The host, port, context path, XMPP address and XMPP port come from system properties,
 * with defaults, when the class is first loaded. baseUrl is derived from them, and every other
 * field is baseUrl plus a fixed path. Static fields initialise in declaration order at class load,
 * so changing a property afterwards does not change the derived URLs.
 */
package com.lanvelin.reservecar.net;

import java.io.Serializable;

public class ApiUrls implements Serializable {
    /**
     * Each setting can be overridden through the matching reservecar system property before the
     * class is first used; otherwise the second argument is the default.
     */
    public static String host = System.getProperty("reservecar.host", "service.example");
    public static String port = System.getProperty("reservecar.port", "8080");
    public static String contextPath = System.getProperty("reservecar.contextPath", "wsbg");
    /**
     * Used for the XMPP connection in XmppManager, not for the HTTP URLs below.
     */
    public static String ipAddress = System.getProperty("reservecar.ipAddress", "203.0.113.21");
    /**
     * Parsed to an int at class load, so a non-numeric property value makes class initialisation
     * fail.
     */
    public static int xmppPort = Integer.parseInt(System.getProperty("reservecar.xmppPort", "5222"));
    /**
     * With a blank port the base is only the scheme and host with a trailing slash, and the
     * context path is dropped. Otherwise port and context path are appended. With port 8080 and
     * context path wsbg, the base ends in :8080/wsbg/.
     */
    public static String baseUrl = port.trim().equals("") ? "http://" + host + "/" : "http://" + host + ":" + port + "/" + contextPath + "/";
    // 下单接口
    public static String makeOrderUrl = baseUrl + "makeOrder";
    /**
     * Order creation for the driving service; the back, post and taxi groups below have their own
     * order paths.
     */
    public static String drivingMakeOrderUrl = baseUrl + "drivingMakeOrder";
    // 获取最新订单状态
    public static String lastOrderStatusUrl = baseUrl + "getMyLastOrderStatus";
    /**
     * Status queries are split by service kind, each with its own path under the same base.
     */
    public static String lastTaxiOrderStatusUrl = baseUrl + "getMyLastTaxiOrderStatus";
    public static String lastDrivingOrderStatusUrl = baseUrl + "getMyLastDrivingOrderStatus";
    public static String affirmWaitUrl = baseUrl + "doAffirmWait";
    public static String affirmCancelUrl = baseUrl + "doAffirmCancel";
    // 验证码获取
    public static String getVerifyUrl = baseUrl + "callCarGetVerify";
    /**
     * Pairs with getVerifyUrl above; like most endpoints here, it uses the callCar path prefix.
     */
    public static String checkVerifyUrl = baseUrl + "callCarCheckVerify";
    // 注册
    public static final String registUrl = baseUrl + "callCarRegist";
    // 支付验证
    public static final String payCheckUrl = baseUrl + "callCarPay_check";
    // 支付
    public static final String payUrl = baseUrl + "callCarPay";
    /**
     * Each payment path is separate; the back and taxi groups below have their own variants,
     * backPayYeepayUrl and taxiPayYeepayUrl.
     */
    public static final String payYeepayUrl = baseUrl + "callCarPayYeepay";
    // 登录
    public static final String loginUrl = baseUrl + "callCarLoginNew";
    // 获取我的信息
    public static final String getMyInfoUrl = baseUrl + "callCarGetMyInfo";
    // 更改我的信息
    public static final String editMyInfoUrl = baseUrl + "callCarEditMyInfo";
    // 获取关于我们下api信息
    public static final String getInfoUrl = baseUrl + "callCarGetInfo";
    // 历史订单列表
    public static final String myOrdersUrl = baseUrl + "getMyOrders";
    // 获取当前订单
    public static final String currentOrderUrl = baseUrl + "getCurrentOrder";
    // 获取调度订单
    public static final String assignmentOrderUrl = baseUrl + "getAssignmentOrder";
    // 显示消息
    public static final String showMessageUrl = baseUrl + "callCarShowMessage";
    // 获取广告信息
    public static final String advertisingMessagesUrl = baseUrl + "getAdvertisingMessages";
    // 获取欢迎信息
    public static final String welcomeMessagesUrl = baseUrl + "getWelcomeMessages";
    // 获取叫车图片
    public static final String callcarImageUrl = baseUrl + "getCallcarImage";
    // 获取余额
    public static final String balanceUrl = baseUrl + "callCarBalance";

    // 获取支付宝客户端支付等的参数
    public static final String alipayTradeUrl = baseUrl + "alipay/getTradeUrl";
    /**
     * Provider endpoints sit under a subfolder of the base, with one path each for regular, back
     * and taxi orders; the recharge path for this folder is near the end of the class.
     */
    public static final String alipayBackTradeUrl = baseUrl + "alipay/getBackTradeUrl";
    public static final String alipayTaxiTradeUrl = baseUrl + "alipay/getTaxiTradeUrl";

    // 获取微信支付客户端等的参数
    public static final String wxpayInfoUrl = baseUrl + "wxpay/getPayInfo";
    /**
     * Same layout as the folder above: regular, back and taxi variants of one call.
     */
    public static final String wxpayBackInfoUrl = baseUrl + "wxpay/getBackPayInfo";
    public static final String wxpayTaxiInfoUrl = baseUrl + "wxpay/getTaxiPayInfo";
    // 预估
    public static final String forecastUrl = baseUrl + "callCarForecast";
    // 按路段预估，返回所有车型的预估
    public static final String forecastCarTypeUrl = baseUrl + "callCarForecastCarType";
    // 代驾预估
    public static final String drivingForecastUrl = baseUrl + "drivingForecast";
    // 获取车型
    public static final String carTypeUrl = baseUrl + "getCarType";

    /**
     * Sits under its own alipayWap folder, separate from the alipay folder above.
     */
    public static final String alipayWapUrl = baseUrl + "alipayWap/alipayapi";

    // 评价
    public static final String judgmentUrl = baseUrl + "callCarDoJudgment";

    // 取消订单
    public static final String cancelOrderUrl = baseUrl + "callCarCancelOrder";

    // 修改密码
    public static final String editPasswordUrl = baseUrl + "callCarEditPassword";

    // 重置密码获取验证码
    public static final String resetVerifyUrl = baseUrl + "callCarResetVerify";

    // 重置密码
    public static final String resetPasswordUrl = baseUrl + "callCarResetPassword";

    // 我的优惠券
    public static final String myCouponsUrl = baseUrl + "callCarMyCoupons";
    /**
     * A second coupon listing; only the path tells it apart from myCouponsUrl.
     */
    public static final String myCouponsTwoUrl = baseUrl + "callCarMyCouponsTwo";

    // 优惠券充值
    public static final String codeToCouponsUrl = baseUrl + "callCarCodeToCoupons";

    // 获取关注列表
    public static final String followerListUrl = baseUrl + "getFollowerList";

    // 帖子支付
    public static final String postPayUrl = baseUrl + "post/callCarPay";
    // 帖子取消
    public static final String postCancelOrderUrl = baseUrl + "post/callCarCancelOrder";
    // 帖子评价
    public static final String postJudgmentUrl = baseUrl + "post/callCarDoJudgment";
    // 获取当前订单(帖子)
    public static final String postCurrentOrderUrl = baseUrl + "post/getCurrentOrder";
    // 获取调度订单(帖子)
    public static final String postAssignmentOrderUrl = baseUrl + "post/getAssignmentOrder";

    // 帖子价格
    public static final String postPriceUrl = baseUrl + "post/getPostPrice";
    // 帖子类型
    public static final String postTypeUrl = baseUrl + "post/getPostType";
    // 帖子下单
    public static final String postMakeOrderUrl = baseUrl + "post/makeOrder";
    // 帖子历史订单列表
    public static final String postMyOrdersUrl = baseUrl + "post/getMyOrders";
    // 获取关注列表
    public static final String followerListUrl2 = baseUrl + "getFollowerList";
    // 保存常用地点
    public static final String saveCommonPlaceUrl = baseUrl + "callCarSaveCommonPlace";
    /**
     * Pairs with saveCommonPlaceUrl; the two differ only in the verb of the path.
     */
    public static final String deleteCommonPlaceUrl = baseUrl + "callCarDeleteCommonPlace";

    /**
     * Plain callCar endpoints with no group folder.
     */
    public static final String feedbackUrl = baseUrl + "callCarFeedback";
    public static final String aliveUrl = baseUrl + "callCarAlive";
    // 开发票参数
    public static final String invoiceParamsUrl = baseUrl + "getInvoiceParams";
    // 开发票
    public static final String invoiceUrl = baseUrl + "doInvoice";
    // 我的开票历史
    public static final String invoiceHistoryUrl = baseUrl + "getMyInvoiceHistory";
    // 分享注册信息
    public static final String shareRegistInfoUrl = baseUrl + "getshareRegistInfo";
    // 测试url
    public static final String testUrl = baseUrl + "testtest";
    /**
     * These three end in .html, so they address pages under the base rather than service calls;
     * they follow the same host and port settings.
     */
    public static final String questionPageUrl = baseUrl + "question.html";
    public static final String protocolNewPageUrl = baseUrl + "protocolNew.html";
    public static final String protocolPageUrl = baseUrl + "protocol.html";
    // 代驾
    public static final String drivingInfoUrl = baseUrl + "drivingGetInfo";
    // 历史订单列表
    public static final String myDrivingOrdersUrl = baseUrl + "getMyDrivingOrders";
    // 获取当前订单
    public static final String currentDrivingOrderUrl = baseUrl + "getCurrentDrivingOrder";
    // 获取调度订单
    public static final String assignmentDrivingOrderUrl = baseUrl + "getAssignmentDrivingOrder";

    // 代驾支付
    public static final String drivingPayUrl = baseUrl + "drivingPay";
    // 取消订单
    public static final String drivingCancelUrl = baseUrl + "drivingCancelOrder";

    // 返空车
    // 获取城市列表
    public static final String backCityLineInfoUrl = baseUrl + "back/getCityLineInfo";
    // 下单接口
    public static String backMakeOrderUrl = baseUrl + "back/makeOrder";
    // 历史订单列表
    public static final String backMyOrdersUrl = baseUrl + "back/getMyOrders";
    // 获取当前订单
    public static final String backCurrentOrderUrl = baseUrl + "back/getCurrentOrder";
    // 获取调度订单
    public static final String backAssignmentOrderUrl = baseUrl + "back/getAssignmentOrder";
    // 支付
    public static final String backPayYeepayUrl = baseUrl + "backCallCarPayYeepay";
    // 取消订单
    public static final String backCancelOrderUrl = baseUrl + "back/callCarCancelOrder";

    // 出租车
    // 获取出租车信息
    public static final String taxiInfoUrl = baseUrl + "taxiGetInfo";
    // 历史订单列表
    public static final String myTaxiOrdersUrl = baseUrl + "getMyTaxiOrders";
    // 获取当前订单
    public static final String currentTaxiOrderUrl = baseUrl + "getCurrentTaxiOrder";
    // 获取调度订单
    public static final String assignmentTaxiOrderUrl = baseUrl + "getAssignmentTaxiOrder";
    // 取消订单
    public static final String taxiCancelUrl = baseUrl + "taxiCancelOrder";
    // 支付
    public static final String taxiPayYeepayUrl = baseUrl + "taxiCallCarPayYeepay";

    // 叫商务车
    public static final String backCarInfoUrl = baseUrl + "callBackCarGetInfo";
    // 附近车辆
    public static final String nearCarUrl = baseUrl + "getNearCar";

    // 获取司机当前位置
    public static final String driverPositionUrl = baseUrl + "getDriverPosition";

    // 获取用户详细信息
    public static final String userInfoUrl = baseUrl + "getUserInfo";

    // 获取全部城市列表
    public static final String allCitiesUrl = baseUrl + "getAllCities";

    // 获取该城市开通的服务
    public static final String serviceByCityCodeUrl = baseUrl + "getServiceByCityCode";

    // 收费标准
    public static final String chargingStandardUrl = baseUrl + "getChargingStandard";
    //-------------------IM-----------------------------------
    public static String uploadImgUrl = baseUrl + "uploadImg";
    /**
     * The IM endpoints are non-final, so they can be reassigned at runtime; chat messages also use
     * the XMPP connection set by ipAddress and xmppPort.
     */
    public static String sendNewMsgUrl = baseUrl + "sendNewMsg";
    public static String newMsgUrl = baseUrl + "getNewMsg";
    public static String readNewMsgUrl = baseUrl + "readNewMsg";
    public static String driverInfoUrl = baseUrl + "getDriverInfo";

    /**
     * The remaining payment and recharge paths are mostly mutable, like the IM group, while
     * cityCodeByNameUrl is final.
     */
    public static String paPassUrl = baseUrl+"getPAPass";
    public static String setPaPassUrl = baseUrl+"setPAPass";
    public static String pinganRefundUrl = baseUrl+"pingan/refund";
    public static String pinganTradeUrl = baseUrl+"pingan/getTradeUrl";
    public static String wxpayRechargeUrl = baseUrl+"wxpay/userRecharge";
    public static String alipayRechargeUrl = baseUrl+"alipay/userRecharge";
    public static String rechargeYeepayUrl = baseUrl + "rechargeYeepay";
    public static final String cityCodeByNameUrl = baseUrl+"getCityCodeByCityName";
}
