/*
 * Defines the string labels sent with statistics pings. PCODE_ values name a product area, MODULE_
 * values name an event, and the OP_ and TAG_ values refine the WeChat H5 payment events further.
 * These are the same kinds of fields as the pcode and module query parameters that
 * Constants.PV_STATISTICS_SERVER fixes to "common". Every member is a compile-time String
 * constant, so reading one copies the literal into the caller without loading this class.
 */
package com.evrovan.singlegame.sdk.Constant;

public class PV {

    public static final String PCODE_USER = "user";//Acitivation
    public static final String PCODE_ZHIFU = "zhifu";//付费点打点
    /**
     * Values are case-sensitive, and this one is upper-case "Q6", unlike the other lower-case
     * codes.
     */
    public static final String PCODE_Q6 = "Q6";//付费点打点
    public static final String PCODE_YUYUE = "yuyue";//预约下载
    public static final String PCODE_PUSH = "push";//推送
    public static final String PCODE_ADS = "ads";//广告
    /**
     * Shares its comment with PCODE_ADS, but the strings differ ("ads" versus "gnx"), so they are
     * distinct values.
     */
    public static final String PCODE_GNX = "gnx";//广告
    public static final String PCODE_CHOUJIANG = "choujiang";//好友推荐
    public static final String PCODE_LOTTERY = "lottery";//抽奖
    public static final String PCODE_QUIT = "quit";//退出

    /**
     * Holds the same string as Constants.Values.ACTION_CLICK.
     */
    public static final String OP_CLICK = "click";

    public static final String MODULE_USRE_ACTIVATION = "user_activation";//用户激活上报user_activation
    public static final String MODULE_QUIT_Q = "quit_q";//q6平台打点上报quit_q
    public static final String MODULE_QUIT_SHOW_ADS = "quit_show_ads";//加载退出广告quit_show_ads
    public static final String MODULE_ZHIFU_WEIXIN = "zhifu_weixin";//点击微信支付zhiufu_weixin
    public static final String MODULE_ZHIFU_ZHIFUBAO = "zhifu_zhifubao";//点击支付宝支付zhifu_zhifubao
    public static final String MODULE_ZHIFU_CHENGGONG = "zhifu_chenggong";//点击支付成功zhifu_chenggong
    public static final String MODULE_ZHIFU_SHIBAI = "zhifu_shibai";//支付失败或取消zhifu_shibai
    public static final String MODULE_YUYUE_XIAZAI = "yuyue_xiazai";//点击预约游戏yuyue_xiazai
    public static final String MODULE_PUSH_DIANJI = "push_dianji";//通知栏点击，app展开,加载push广告,统计push的点击率push_dianji
    public static final String MODULE_PUSH_XIAZAI = "push_xiazai";//浏览器下载push广告或预约广告push_xiazai
    public static final String MODULE_PUSH_DAODA = "push_daoda";//广告下载到达push_daoda
    public static final String MODULE_ADS_BACK_RETURN = "ads_back_return";//退出时重新展示广告时点击“取消”取消ads_back_return
    public static final String MODULE_ADS_SHOW = "ads_show";
    public static final String MODULE_ADS_CLICK = "ads_click";//广告主动点击ads_click
    public static final String MODULE_ADS_CLOSE = "ads_close";//广点击关闭退出广告ads_close
    public static final String MODULE_ADS_YES_EXIT = "ads_yes_exit";//前往广告页点击"确定"后ads_yes_exit
    public static final String MODULE_ADS_CANCEL_RETURN = "ads_cancel_return";//前往广告页点击"取消"后ads_cancel_return
    public static final String MODULE_XFCD_HIDE = "xfcd_hide";
    public static final String MODULE_XFCD_SHOW = "xfcd_show";
    public static final String MODULE_LOTTERY_SHOW = "lottery_show";
    public static final String MODULE_LOTTERY_LUCKY = "lottery_lucky";
    public static final String MODULE_LOTTERY_CLICK = "lottery_click";
    public static final String MODULE_LOTTERY_TAKEPARTIN = "lottery_takepartin";
    /**
     * This and MODULE_ADS_SELECT_DEFAULT end with an underscore, so appending a suffix such as 2
     * gives "ads_error_2" or "ads_select_default_2".
     */
    public static final String MODULE_ADS_ERROR = "ads_error_";
    public static final String MODULE_ADS_SELECT_DEFAULT = "ads_select_default_";

    public static final String MODULE_CHOUJIANG_ZHANSHI = "choujiang_zhanshi";//好友推荐图标展示choujiang_zhanshi
    public static final String MODULE_CHOUJIANG_DIANJI = "choujiang_dianji";//好友图标点击choujiang_dianji

    /**
     * The name says ACTIVITYS but the value is spelled "number_of_activities", and the value is
     * what gets sent.
     */
    public static final String MODULE_NUMBER_OF_ACTIVITYS = "number_of_activities";

    //微信H5支付相关
    public static final String MODULE_WEIXIN_H5_PAY_URL = "weixin_h5pay_url";
    /**
     * MODULE_ names here mark the URL request and the result. OP_WEIXIN_H5_PAY_STATUS names the
     * status check, and the TAG_ values mark the outcomes of fetching the URL and of the payment.
     */
    public static final String MODULE_WEIXIN_H5_PAY_RESULT = "weixin_h5pay_result";
    public static final String OP_WEIXIN_H5_PAY_STATUS = "check_weixin_h5pay_status";
    public static final String TAG_WEIXIN_H5_GET_URL_NET_ERR = "get_url_net_error";
    public static final String TAG_WEIXIN_H5_SUCC_GET_URL = "succ_get_url";
    public static final String TAG_WEIXIN_H5_FAIL_GET_URL = "fail_get_url";
    public static final String TAG_WEIXIN_H5_PAY_SUCC = "weixin_h5pay_succ";
    public static final String TAG_WEIXIN_H5_PAY_FAIL = "weixin_h5pay_fail";
    public static final String TAG_WEIXIN_H5_PAY_CANCEL = "weixin_h5pay_cancel";

    /**
     * Carries none of the PCODE_, MODULE_, OP_ or TAG_ prefixes used by the other labels.
     */
    public static final String USER_FIRSTOPEN = "user_first_open";
}
