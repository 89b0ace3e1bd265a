/*
 * Holds the SDK's shared configuration as static members: server bases, relative API paths,
 * request and response key names, payment and error codes, and file paths and a statistics URL
 * built from the platform singleton's game config. The Java compiler copies literal String and int
 * constants into callers, so reading them does not initialize this class. Reading a computed field
 * such as SAVEBASEPATH, SAVE_LOG or PV_STATISTICS_SERVER does initialize it, and at that moment
 * the singleton must already hold its game config and application context. Several members, such
 * as amountMap, tipsMap, Keys.IS_BARSHOW, the AdsAction ints and PayMethod's setters, are mutable
 * state shared by the whole process.
 */
package com.evrovan.singlegame.sdk.Constant;

import android.os.Environment;

import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.util.GameUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Constants {

	/**
	 * Sent as the sdk_dj_version value at the end of PV_STATISTICS_SERVER. Inside Keys, the
	 * unqualified name VERSION_CODE refers instead to Keys.VERSION_CODE ("version_code").
	 */
	public static final String VERSION_CODE = "2";
    /**
     * Neither API base ends with a slash, and every API path below starts with one. Plain
     * concatenation of a base and a path therefore gives exactly one separator, and the same holds
     * for the debug base.
     */
    public static final String SOGOU_API_SERVER = "https://gamesdk.evrovan.com";
    public static final String SOGOU_API_SERVER_DEBUG_MODE = "https://dev.sdk.g.evrovan.com";
    /**
     * Already includes a path, so PV_STATISTICS_SERVER starts its query string with '?' directly
     * after it.
     */
    public static final String SOGOU_PV_SERVER = "https://pb.evrovan.com/pv.gif";
    public static final String ACCOUNT_SUFFIX = "@evrovan.com";

    /**
     * Evaluated once, at class initialization: external storage root, separator, game name from
     * the game config, separator. For example, root /storage/emulated/0 and game name demo give
     * /storage/emulated/0/demo/. The field is not final, but SAVE_LOG and SAVE_APK copy its value
     * during initialization, so reassigning it later does not move them.
     */
    public static String SAVEBASEPATH = Environment.getExternalStorageDirectory().toString() + File.separator + SogouGamePlatform.getInstance().getGameConfig().gameName + File.separator;
    /**
     * Built once, at class initialization, by plain concatenation. The gid, CPU info, device id
     * and source id go in exactly as returned, with no URL encoding. Each read returns that first
     * snapshot, so a later change to the game config is not reflected here.
     */
    public static String PV_STATISTICS_SERVER = SOGOU_PV_SERVER + "?gid=" + SogouGamePlatform.getInstance().getGameConfig().gid + "&uigs_productid="
            + "shouyou"
            + "&ufoid=" + "mobilewan_single_sdk"
            + "&ptype=" + "mobilewan_single_sdk"
            + "&pcode=" + "common"
            + "&module=" + "common"
            + "&img=" + "ct.gif"
            + "&cpu=" + GameUtil.getCpuInfo()
            + "&deviceid=" + GameUtil.getDeviceId(SogouGamePlatform.getInstance().getApplicationContext())
            + "&source=" + SogouGamePlatform.getInstance().getGameConfig().sourceId
            + "&sdk_dj_version=" + VERSION_CODE;

    /**
     * Must stay below SAVEBASEPATH. The qualified reference Constants.SAVEBASEPATH is not caught
     * by Java's forward-reference check, so if this line moved above, it would read null and
     * produce "nulllog/". With the example base above, the result is
     * /storage/emulated/0/demo/log/.
     */
    public static final String SAVE_LOG = Constants.SAVEBASEPATH + "log" + File.separator;
    /**
     * Follows the same ordering rule as SAVE_LOG. It ends with a separator, so appending a file
     * name gives, for example, /storage/emulated/0/demo/downloadApk/game.apk.
     */
    public static final String SAVE_APK = Constants.SAVEBASEPATH + "downloadApk" + File.separator;
    /**
     * A mutable map shared by the whole process, keyed by Integer with String[] values. It starts
     * empty and nothing in this class adds entries, so its contents depend on runtime writers.
     */
    public static Map<Integer, String[]> amountMap = new HashMap<Integer, String[]>();

    /**
     * A fixed location under the external storage root that does not depend on the game config.
     * Unlike SAVE_LOG and SAVE_APK it has no trailing separator, so a caller must add one before a
     * file name.
     */
    public static final String SDCARD_CACHE_ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
            + "Sogou" + File.separator + "Game" + File.separator + "SDK";
    //支付方式提示
    public static Map<String, String> tipsMap = new HashMap<String, String>();
    
    
    /**
     * Zero means success and -1 general failure, while positive values name specific cases.
     * PAY_SOLVING (3) and PAY_ORDER_SUBMIT_ERROR (3001) are unrelated codes, so a match has to use
     * the exact value rather than a leading digit.
     */
    public static final int PAY_SUCCESS = 0;//支付成功
    public static final int PAY_FAIL = -1;//支付失败
    public static final int PAY_PARAMS_ERROR = 1;//参数错误
    public static final int PAY_SERVER_ERROR = 2;//服务器错误
    public static final int PAY_SOLVING = 3;//正在处理
    public static final int PAY_ORDER_SUBMIT_ERROR = 3001;//订单提交失败
    public static final int PAY_INVALID_CHANNEL = 3002;//无效的渠道

    /**
     * These share the numbers 1 and 2 with PAY_PARAMS_ERROR and PAY_SERVER_ERROR. The surrounding
     * context decides which set a number belongs to.
     */
    public static final int RECOMMEND_TYPE_FLOATING = 1;
    public static final int RECOMMEND_TYPE_EXIT = 2;

    /**
     * 支付方式
     *
     * @value 支付方式
     */
    public enum PayMethod {
        /**
         * Each constant pairs a numeric value with a tips string, and the value is not the
         * ordinal. For example, CHINAMOBILE_PAY has ordinal 0 but getValue() returns 1, and
         * ALI_WAP has ordinal 5 but value 6.
         */
        CHINAMOBILE_PAY(1, "chinamobile"), CHINAUINCOM_PAY(2, "chinaunicom"), CHINATELECOM_PAY(3, "chinatelecom"), ALI_PAY(4, "alipay")
        , MESSAGE_PAY(5, "messagepay"), ALI_WAP(6, "aliwap");

        /**
         * Not final. Each enum constant is a single instance for the whole process, so calling
         * setValue or setTips on it changes what every later getter call returns.
         */
        private int value;
        private String tips;

        public String getTips() {
            return tips;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }

        /**
         * Enum constructors are implicitly private, so only the six declarations above create
         * instances; after that, the setters are the only way these fields change.
         */
        PayMethod(int value, String tips) {
            this.value = value;
            this.tips = tips;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /** 不支持的支付方式Hidden Channels */

    public class HIDDEN_PAY_CHANNELS {
        /**
         * Allowed inside a non-static inner class because these are static final fields with
         * constant values. The codes are not contiguous (1, 2, 5, 6, 10, 15, 16) and do not line
         * up with PayMethod values: ALI_PAY is 4 there, but ALI_PAY_HIDE is 1.
         */
        public static final int ALI_PAY_HIDE = 1;                   //阿里网页支付
        public static final int UNION_PAY_HIDE = 2;                  //银联
        public static final int SPEAS_PAY_HIDE = 5;                  //美足
        public static final int COUPON_PAY_HIDE = 6;                 //优惠劵
        public static final int WECHAT_THIRDPAY_HIDE = 10;          //第三方微信
        public static final int WECHAT_H5PAY_HIDE = 15;              //彩虹桥微信支付
        public static final int WECHAT_WFTPAY_HIDE = 16;             //威富通微信支付
    }

    // Api
    /**
     * 支付宝支付
     */
    public static final String ALI_PAY_URL = "/api/dj/v1/payment/alipay";

    /**
     * 微信支付
     */
    public static final String WX_PAY_URL = "/api/dj/v1/payment/weixin";

    /**
     * Lottery
     */
    public static final String LOTTERY_HISTORY = "/api/dj/lottery/history";

    public static final String LOTTERY_LUCKY = "/api/dj/lottery/lucky";

    public static final String LOTTERY_CONTACT = "/api/dj/lottery/contentInfo";

    public static final String LOTTERY_DETAIL = "/api/dj/lottery/detail";

    /**
     * Only this lottery path carries the /v1 segment; the four above it do not. Each path is used
     * exactly as written.
     */
    public static final String LOTTERY_GET = "/api/dj/v1/lottery/get";

    /**
     * 活动
     */
    public static final String GAME_NOTICE = "/api/dj/v1/activity/notice";
    /**
     * GAME_PUSH has no /v1 segment, unlike its activity neighbours.
     */
    public static final String GAME_PUSH = "/api/dj/game/push";
    public static final String GAME_INSCREEN = "/api/dj/v1/activity/inscreen";
    public static final String GAME_RECOMMEND_LIST = "/api/dj/v1/activity/recommendList";
    public static final String GAME_RECOMMEND_MORE = "/api/dj/v1/activity/recommendMore";
    public static final String PUSH_REGISTER = "/api/dj/v1/sgpush/register";

    /**
     * 微信H5支付请求
     */
    public static final String WX_H5_PAY_GET_URL = "/api/dj/v1/payment/weixinWap";

    /**
     * 微信H5支付订单查询
     */
    public static final String GET_WEIXIN_H5_PAY_STATUS = "/api/dj/v1/payment/orderStatus";

    /**
     * 威富通微信下订单
     */
    public static final String WFT_WEIXIN_ORDER_URL = "/api/dj/v1/payment/weixinAWFT";
    /**
     * 渠道配置获取
     */
    public static final String GAME_CHANNEL_CONFIG = "/api/dj/v1/app/config";

    /**
     * 获取设备ID
     */
    public static final String GET_DEVICE_INFO = "/api/dj/v1/device/getDeviceInfo";

    /**
     * 设备注册与记录
     */
    public static final String REGISTER = "/api/dj/v1/device/register";
    public static final String RECORD = "/api/dj/v1/device/record";
    /**
     * Like GAME_PUSH and the older lottery paths, this has no /v1 segment, while REGISTER and
     * RECORD do.
     */
    public static final String DEVICE_LOG = "/api/dj/device/registerBySource";

    //静默下载、预热
    public static final String SILENT_DOWNLOAD = "/api/dj/v1/preheat/get";

    /**
     * Fifteen codes between 10001 and 10017, each paired with the MSG_ text of the same suffix;
     * for example, SESSION_EXPIRE (10013) pairs with MSG_SESSION_EXPIRE. No constant takes 10009
     * or 10015, and INNER_ERROR (10017) is declared before QQ_SSO_NONSUPPORT (10016).
     */
    public interface ErrorCode {
        /**
         * 取消操作
         */
        int CANCEL = 10002;
        /**
         * 用户尚未登陆
         */
        int NOT_LOGIN = 10001;
        /**
         * 错误的用户类型
         */
        int USERS_TYPE = 10003;

        /**
         * 设备注册出错
         */
        int REGISTE_DEVICE = 10004;

        /**
         * 游戏配置获取出错
         */
        int APP_CONFIG_ERROR = 10005;

        int CALL_QQ_SSO = 10006;
        int QQ_SSO_LOGIN = 10007;//qq单点登录后台出错
        int USER_OR_PWD = 10008;//用户名或者密码错误

        int USER_NULL = 10010;//用户信息为空
        int PARAM_ERROR = 10011;//接口参数错误
        int PROCESSING_ERROR = 10012;//正在处理中
        int SESSION_EXPIRE = 10013;//登录态失效

        int GET_ORDER_ERROR = 10014;//获取订单号错误
        int INNER_ERROR = 10017;        //程序内部出错

        int QQ_SSO_NONSUPPORT = 10016;//请更新或下载最新QQ版本;

        /**
         * Interface fields are implicitly public, static and final, so these MSG_ strings are
         * constants despite having no final keyword. Any assignment to one fails to compile.
         */
        public static String MSG_CANCEL = "取消操作";
        public static String MSG_USERS_TYPE = "错误用户类型";
        public static String MSG_REGISTE_DEVICE = "注册设备出错";
        public static String MSG_INNER_ERROR = "程序内部出错";
        public static String MSG_APP_CONFIG_ERROR = "获取配置信息出错";
        public static String MSG_USER_OR_PWD = "用户名或密码错误";
        public static String MSG_CALL_QQ_SSO = "QQ单点登录失败";
        public static String MSG_QQ_SSO_NONSUPPORT = "请更新或下载最新QQ版本";
        public static String MSG_QQ_SSO_LOGIN = "QQ单点登录后台出错";
        public static String MSG_GET_ORDER_ERROR = "获取订单号失败";
        public static String MSG_USER_NULL = "用户信息为空";
        public static String MSG_PARAM_ERROR = "接口参数错误";
        public static String MSG_PROCESSING_ERROR = "正在处理中";
        public static String MSG_SESSION_EXPIRE = "登录态失效";
        public static String MSG_NOT_LOGIN = "用户未登陆";

    }

    /**
     * Several names here hold the same string, so they address the same field: TYPE and KEY_TYPE
     * ("type"), ACTION and KEY_ACTION ("action"), AMOUNT and PAY_AMOUNT ("amount"), APP_DATA and
     * PAY_APP_DATA ("appData"), RATE and PAY_RATE ("rate"), PRODUCT_NAME and PAY_PRODUCT_NAME
     * ("productName"), and CURRENCY and PAY_CURRENCY ("currency").
     */
    public static class Keys {
        public static final String ERROR = "error";
        public static final String MSG = "msg";

        public static final String KEY_STAMP = "stamp";

        public static final String GOODSMETA = "goodsmeta";
        public static final String GOODSURL = "goodsurl";
        public static final String CARD = "card";
        public static final String TOKEN = "token";
        public static final String TOKEN_ID = "token_id";
        public static final String USER_ID = "userId";
        public static final String APPID = "appid";
        public static final String GID = "gid";
        public static final String SID = "sid";
        public static final String ID = "id";
        public static final String UID_PARAM = "uid_param";
        public static final String TOKEN_PARAM = "token_param";
        public static final String DEVICE_ID = "deviceId";
        public static final String API_TOKEN_V15 = "apiToken";
        public static final String CLIENT_ID = "clientId";
        public static final String USER_TYPE = "user_type";
        public static final String MAX_NUM = "max_num";
        public static final String LOGIN_ACCOUNT = "login_account";
        public static final String LOGIN_ACOUNT_INFO = "login_account_info";

        public static final String CHECKSUM = "checksum";
        public static final String CONTENT = "content";
        public static final String SEQ = "seq";
        public static final String CARD_TYPE = "card_type";
        public static final String RESULT = "result";
        public static final String MESSAGE = "message";
        public static final String DATA = "data";
        public static final String DETAIL = "detail";
        public static final String PARAMS = "params";
        public static final String REFRESH_TOKEN = "refresh_token";
        public static final String AMOUNT = "amount";
        public static final String CARD_NO = "card_no";
        public static final String CARD_PASSWORD = "card_password";
        public static final String APP_DATA = "appData";
        public static final String URL = "url";
        public static final String IMG = "img";
        /**
         * Within Keys this hides the outer Constants.VERSION_CODE. Code here that means the outer
         * value must qualify it as Constants.VERSION_CODE.
         */
        public static final String VERSION_CODE = "version_code";
        public static final String SHOULD_UPDATE = "should_update";
        public static final String UPDATE_INFO = "update_info";
        public static final String DOWNLOAD_ULR = "download_url";
        /**
         * download_url and downloadUrl are different strings, and string keys compare exactly, so
         * DOWNLOAD_ULR and DOWNLOADURL never find each other's entries.
         */
        public static final String DOWNLOADURL = "downloadUrl";
        public static final String IS_FORCE_UPDATE = "is_force_update";
        public static final String VERSION_NAME = "version_name";
        public static final String SHOWED = "showed";
        public static final String CREATED_AT = "created_at";
        public static final String EXPIRED_AT = "expired_at";
        public static final String COUNT = "count";
        public static final String CODE = "code";
        public static final String AUTH = "auth";
        public static final String CURRENCY = "currency";
        public static final String GAMENAME = "gameName";
        public static final String APPMODE = "appmode";
        public static final String CAPTCHA_ID = "captcha_id";
        public static final String CAPTCHA = "captcha";
        public static final String NEED_CAPTCHA = "need_captcha";
        public static final String IMEI = "imei";
        public static final String USER_NAME = "username";
        public static final String PWD = "pwd";
        public static final String PASSWORD = "password";
        public static final String EMAIL = "email";
        public static final String MOBILE = "mobile";
        public static final String ACTION = "action";
        public static final String ACTION_DATA = "action_data";
        public static final String UID = "uid";
        public static final String SESSION_KEY = "session_key";
        public static final String SESSION_ID = "session_id";
        public static final String PUB_KEY = "pub_key";
        public static final String BARGAINOR_ID = "bargainor_id";
        public static final String ORDER_ID = "orderId";
        public static final String TYPE = "type";
        public static final String KEY_TYPE = "type";
        public static final String PAGE_NUM = "page";
        public static final String KEY_ACTIVITY = "activity";
        public static final String KEY_ACTION = "action";
        public static final String KEY_POSITION = "position";
        public static final String KEY_START_TIME = "start_time";
        public static final String KEY_END_TIME = "end_time";
        public static final String KEY_GAME_CHILDS = "game_childs";
        public static final String KEY_CHILD_GID = "child_gid";
        public static final String KEY_CHILD_TYPE = "child_type";
        public static final String KEY_CHILD_APP_ID = "child_app_id";
        public static final String KEY_CHILD_PKG_NAME = "child_pkg_name";

        public static final String POSITION_X = "position_x";
        public static final String POSITION_Y = "position_y";

        public static final String EXTRAS = "extras";

        //静默下载bid,aid
        public static final String ADID = "adid";

        //带数据上报
        public static final String CID = "cid";
        public static final String SOURCE = "source";
        public static final String ZONEID = "zoneid"; //区服ID
        public static final String UDID = "udid"; //用户id,第三方key
        public static final String SDK_VERSION = "sdkVersion";
        public static final String PACKAGENAME = "packageName";
        public static final String APKSOURCE = "apkSource";
        public static final String ADS_INDEX = "ads_index";
        public static final String ADS_ICON_URL = "ads_icon_url";
        public static final String ADS_ERROR_EVENT = "ads_error_event";
        /**
         * A mutable flag rather than a key name, and false until some code sets it. Because it is
         * not a compile-time constant, reading it initializes Keys (but not Constants), and every
         * reader sees the latest assignment.
         */
        public static boolean IS_BARSHOW = false;

        public static final String FlOAT_MENU = "float_menu";

        /**
         * json keys
         */
        public static final String JSON_KEY_DETAIL_ANDROID_VESION = "android_version";
        public static final String JSON_KEY_DETAIL_DEVICE_MODEL = "device_model";
        public static final String JSON_KEY_DETAIL_METRICS = "metrics";
        public static final String HIDE_CHANNEL = "hide_channel";

        //点券充值接口
        public static final String URL_PARAMS = "url_params";
        public static final String AD_ID = "ad_id";
        public static final String CONTACT = "contact";
        public static final String FEEDBACK_MSG = "feedback_msg";
        public static final String EXPRESS_ACCOUNT = "express_account";

        //点卷支付
        public static final String PAY_TYPE = "pay_type";
        /**
         * "hideChannel" is a different key from HIDE_CHANNEL ("hide_channel"), so the two are not
         * interchangeable.
         */
        public static final String PAY_HIDE_CHANNEL = "hideChannel";
        public static final String PAY_AMOUNT = "amount";
        public static final String PAYITEM = "payitem";
        public static final String PAY_PRODUCT_NAME = "productName";
        public static final String PAY_RATE = "rate";
        public static final String PAY_CHANNEL = "pay_channel";
        public static final String PAY_APPMODES = "appmodes";
        public static final String PAY_APP_DATA = "appData";
        public static final String PAY_CURRENCY = "currency";
        public static final String PAY_INFO = "pay_info";
        public static final String RATE = "rate";
        public static final String PRODUCT_NAME = "productName";
        //点卷充值
        public static final String PTYPE = "ptype";
        public static final String SCOIN_TIPS = "s";
        /**
         * Only this tips key equals a PayMethod tips string (ALI_PAY's "alipay"). ALI_WAP's
         * "aliwap" matches neither ALIPAY_WAP_1_TIPS nor ALIPAY_WAP_2_TIPS.
         */
        public static final String ALIPAY_TIPS = "alipay";
        public static final String ALIPAY_WAP_1_TIPS = "alipay_wap_1";
        public static final String ALIPAY_WAP_2_TIPS = "alipay_wap_2";
        public static final String TENPAY_TIPS = "tenpay";
        public static final String UNIONPAY_TIPS = "unionpay";
        public static final String RECHARGE_CARD_TIPS = "recharge_card";
        public static final String MO9PAY_TIPS = "mo9pay";
        //支付宝wap支付
        public static final String ALIPAY_PARAM = "alipay_param";
        public static final String AMOUNT_EDITABLE = "amountEditable";
        public static final String TIP = "tip";
        public static final String LOGIN_TYPE_SEQUENCE = "login_type_sequence";


        /**
         * QQ 单点登录参数
         *
         * @sgid
         * @pf
         * @pfkey
         * @userid
         */
        public static final String SSO_USERID = "userid";
        /**
         * SSO_USERID just above is "userid" in lower case, which makes it a different key from
         * USER_ID ("userId").
         */
        public static final String SSO_PF = "pf";
        public static final String SSO_PFKEY = "pfkey";
        public static final String SSO_SGID = "sgid";
        public static final String SSO_LARGE_AVATAR = "large_avatar";
        public static final String SSO_MID_AVATAR = "mid_avatar";
        public static final String SSO_TINY_AVATAR = "tiny_avatar";
        public static final String SSO_GENDER = "gender";
        public static final String SSO_UNIQNAME = "uniqname";
        public static final String SSO_PAY_TOKEN = "pay_token";
        public static final String SSO_OPENKEY = "openkey";
        public static final String SSO_OPENID = "openid";
        public static final String SSO_ACCESS_TOKEN = "access_token";
        public static final String SSO_EXPIRES_IN = "expires_in";
        public static final String SSO_LOGIN_COST = "login_cost";
        public static final String SSO_QUERY_AUTHORITY_COST = "query_authority_cost";
        public static final String SSO_AUTHORITY_COST = "authority_cost";
        public static final String THRID_SINA = "sina";//新浪微博
        public static final String THRID_3RD = "3rd";
        public static final String THIRD_QQ = "qq";
        public static final String THRID_RENREN = "renren";
        public static final String SESSION_TYPE = "session_type";

    }

    /**
     * These are values written into fields, not key names. The POSITION_ strings use mixed case,
     * so a comparison matches only that exact casing.
     */
    public static class Values {
        public static final String USER_INFO = "user_info";
        public static final String ADS_INFO = "ads_info";
        public static final String POSITION_FLOATMENU = "FloatMenu";
        public static final String POSITION_EXIT_DIALOG = "ExitDialog";
        public static final String POSITION_SPOTADS_DIALOG = "SpotAdsDialog";
        public static final String POSITION_PRIZEGIFT_DIALOG = "PrizeGiftDialog";
        public static final String POSITION_MORE_GAME = "MoreGame";


        //ADS广告类型
        public static final String ACTION_SHOW = "show";
        /**
         * Holds the same string as PV.OP_CLICK.
         */
        public static final String ACTION_CLICK = "click";
        public static final String ACTION_DOWNLOAD_START = "download_start";
        public static final String ACTION_DOWNLOAD_SUCCESS = "download_success";
        public static final String ACTION_INSTALL = "install";
          
    }

    /**
     * These are plain static ints, not final, so they are not compile-time constants. They cannot
     * serve as switch case labels, reading one initializes AdsAction, and an assignment changes
     * the value for every reader.
     */
    public static class AdsAction {
        public static int BROWSERDOWNLOAD = 1; //普通广告点击，用浏览器打开链接
        public static int BROWSERURL = 2; //其他点击操作

    }
}
