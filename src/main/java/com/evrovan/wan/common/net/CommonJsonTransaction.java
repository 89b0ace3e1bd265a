/*
 * Builds, signs and sends one JSON request through Volley, then turns each reply into a
 * ResponseEntity for an HttpCallback. A caller sets parameters with setParam, setParamAll or
 * setIsNeedCaptchaParam, then calls get, post or excute. Each of these runs process, which sets
 * the URL through configDevMode, adds the common parameters and an apiToken signature over the
 * whole parameter map, and queues a JSONObjectRequest. The reply goes to responseListener, which
 * reads code, msg and data with parseBaseData and calls onSuccess or onFailure. The params map and
 * the URL are shared fields, so parameters must be set before process runs.
 */
package com.evrovan.wan.common.net;

import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.wan.common.GameVolley;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;

public class CommonJsonTransaction<T> extends BaseTranscation {
	/**
	 * Only excute reads this; get and post pass their own method. It stays GET unless the
	 * three-argument constructor is used.
	 */
	private int method = Request.Method.GET;

	private JSONObjectRequest jsonObjectRequest = null;
	private String mUrl;
	@SuppressWarnings("unused")
	private HttpCallbcakWrapper commonHttpCallback;

	/**
	 * commonHttpCallback must not be null, since its callback is read at once; that callback, kept
	 * in the inherited field, receives every result.
	 */
	public CommonJsonTransaction(String url, HttpCallbcakWrapper commonHttpCallback) {
		this.mUrl = url;
		this.commonHttpCallback = commonHttpCallback;
		this.callback = commonHttpCallback.getHttpCallback();
		TAG = this.getClass().getName();
	}
	
	/**
	 * 支持POST，GET 
	 * @param method
	 */
	public CommonJsonTransaction(String url,HttpCallbcakWrapper commonHttpCallback,int method) {
		this.mUrl = url;
		this.method = method;
		this.commonHttpCallback = commonHttpCallback;
		this.callback = commonHttpCallback.getHttpCallback();
		TAG = this.getClass().getName();
	}
	/**
	 * Returns the URL of the last request process built, so it is null until process has run.
	 */
	public String getUrl(){
		String ret = null;
		if(jsonObjectRequest != null){
			ret = jsonObjectRequest.getUrl();
		}
		return ret;
	}
	/**
	 * Called first by prepareRequest, so shouldCache is false for every request; process then
	 * copies it onto the Volley request.
	 */
	public void prepareRequestOther() {
		setShouldCache(false);
	}



	/**
	 * Every reply reaches exactly one callback: onSuccess for code 0, onFailure for any other
	 * code. A reply that cannot be parsed is reported as HttpErrorUtil.PARSE_ERROR.
	 */
	private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
		@Override
		public void onResponse(JSONObject response) {
			ResponseEntity mEntity = null;
			try {
				mEntity = parseBaseData(response);
			} catch (JSONException e) {
				e.printStackTrace();
				mEntity = new ResponseEntity();
				mEntity.setCode(HttpErrorUtil.PARSE_ERROR);
				mEntity.setMsg(HttpErrorUtil.getErrorMsg(HttpErrorUtil.PARSE_ERROR));
			}
			// parseBaseData or the catch above always yields an entity, so with no callback the
			// reply is simply dropped.
			if (mEntity != null && callback != null) {
				switch (mEntity.getCode()) {
				case 0://成功，其余均为失败
					callback.onSuccess(mEntity.getCode(), mEntity.getMsg(),mEntity);
					break;
				// The registration runs on its own thread, so onFailure below is called at once,
				// without waiting for it.
				case 1013:
					//重新注册应用，随后继续按失败回调
					new Thread(new Runnable() {
						@Override
						public void run() {
							GameUtil.registerSingleGameInfo();
						}
					}).start();
				default:
					callback.onFailure(mEntity.getCode(), mEntity.getMsg(),mEntity);
				}
			}			
		}
	};

	/**
	 * 请求发起函数
	 */
	public Request<JSONObject> process(int method) {
		configDevMode();//置url
		prepareRequest();//置参数
		// Only a GET rewrites this.url, and only after the parameters, signature included, are
		// final.
		if (method == Request.Method.GET) {
			 this.url = getUrlWithQueryString(this.url );
		}
		try {
			jsonObjectRequest = new JSONObjectRequest(method, this.url, this.params, responseListener, errorListener);
			jsonObjectRequest.setShouldCache(this.shouldCache);
			// A POST is never cached, whatever shouldCache says.
			if(Request.Method.POST == method){//post不可缓存
				jsonObjectRequest.setShouldCache(false);
			}
			jsonObjectRequest.setForceCache(this.forceCache);
			GameVolley.add(jsonObjectRequest);
		} catch (Exception e) {
			e.printStackTrace();
			// Errors while building or queueing the request are reported as REQUEST_ERROR. jsonObjectRequest
			// then stays null, or keeps a request from an earlier call.
			if (callback != null) {
				callback.onFailure(HttpErrorUtil.REQUEST_ERROR, e.getMessage(),null);
			}
		}
		return jsonObjectRequest;
	}

/**
 * 公共请求参数设置调用，置于prepareRequestOther()之后
 */
	public void prepareRequest() {
		prepareRequestOther();
		// The common fields go in after the caller's own, so a caller value under gid, source or
		// sdkVersion is overwritten.
		this.setParam("gid", String.valueOf(SogouGamePlatform.getInstance().getGameConfig().gid));
		this.setParam("source", GameUtil.getSourceId());
		// A failure reading the SDK version is only logged; the request goes on without
		// sdkVersion, and the signature leaves it out.
		try {
		this.setParam("sdkVersion", String.valueOf(SogouGamePlatform.getInstance().getGameConfig().assetSdkVer));
		} catch (Exception e) {
			e.printStackTrace();
		}
		//加密参数设置
		setTokenParam();
	}



	private void initParams() {
		params=new HashMap<String, String>();
	}

	/**
	 * Must run after every other parameter is set: the signature covers only what params holds at
	 * this moment, and a parameter added later is sent unsigned.
	 */
	public void setTokenParam(){
		//获取排序后参数的签名
		String jsonParam = getSortParam();
		this.setParam("apiToken", jsonParam);
	}
	
	/**
	 * 设置单个普通参数
	 * 
	 * @param name
	 * @param value
	 * @return
	 */
	public CommonJsonTransaction setParam(String name, String value) {
		// params is created lazily, so the first setter of any kind allocates it; a repeated name
		// replaces the earlier value.
		if (params == null) {
			initParams();
		}
		params.put(name, value);
		return this;
	}


	/**
	 * 设置全部参数 
	 * 
	 */

	public CommonJsonTransaction setParamAll(Map<String, String> params)  {
		if (this.params == null) {
			initParams();
		}
		// A null map adds nothing, but params is still created.
		if (params != null) {
			this.params.putAll(params);
		}
		return this;
	}
	
	/**
	 * 设置验证码所需参数
	 * @return
	 */
	public CommonJsonTransaction setIsNeedCaptchaParam(Map<String, String> params){
		if (this.params == null) {
			initParams();
		}
		// The argument must not be null. Boolean.parseBoolean ignores case, so "TRUE" also adds
		// the captcha fields; any other value adds nothing.
		String isNeedCaptcha = params.get("isNeedCaptcha");
		if(Boolean.parseBoolean(isNeedCaptcha)){//isNeedCaptcha = null 时，不会是true
			Map<String,String> cpParam = getCaptchaParam(params);
			this.params.putAll(cpParam);
		}
		return this;
	}
	
	/**
	 * 获取验证码所需的参数
	 */
	private Map<String,String> getCaptchaParam(Map<String, String> params){
		Map<String,String> captchaParam = new HashMap<String,String>();
		
		Set<Map.Entry<String, String>> set = params.entrySet();
		if(set != null){
			Iterator<Map.Entry<String, String>> i = set.iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> mapentry = i.next();
				String key = mapentry.getKey();
				String value = mapentry.getValue();
				// Every other entry is copied as is, including any null value.
				if(!"isNeedCaptcha".equals(key) && !"".equals(key)){//excluding 'isNeedCaptcha' and no 'key'
					captchaParam.put(key, value);
				}
			}
			return captchaParam;
		}else{
			return captchaParam;
		}
	}

	/**
	 * 排序,获取sig
	 * 
	 * @return
	 */
	private String getSortParam()  {
		// 按字母排序的key=value
		SortedSet<String> tsParam = new TreeSet<String>();
		// Each entry becomes key=value with the value URL-encoded as UTF-8, and the TreeSet sorts
		// these strings; e.g. {b=2, a=x y} gives [a=x+y, b=2] for GameUtil.getSig. A value that
		// can't be encoded, such as null, throws inside the loop, and that entry is left out.
		Iterator<Map.Entry<String, String>> ite = params.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, String> entry = ite.next();
			String key = entry.getKey();
			String value = entry.getValue();
			try {
				tsParam.add(key+"="+URLEncoder.encode(value, "utf-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return GameUtil.getSig(tsParam);		
	}
	/**
	 * 移除指定参数
	 * 
	 * @param name
	 */
	protected void removeParam(String name) {
		params.remove(name);
	}

	
	
	/**
	 * 解析基础数据
	 * 
	 * @param content
	 * @return
	 * @throws JSONException 
	 */
	public ResponseEntity parseBaseData(JSONObject content) throws JSONException {
		ResponseEntity entity = new ResponseEntity();
		String msg = "";
		int code = 0;
		// A missing or null code counts as 0, which the listener treats as success; e.g.
		// {"msg":"ok"} yields code 0 and msg "ok". A code that is not a number throws
		// JSONException, which the listener reports as PARSE_ERROR.
		if (!content.isNull("code")) {
			code = content.getInt("code");
		}

		if (!content.isNull("msg")) {
			msg = content.getString("msg");
		}

		if (!content.isNull("data")) {
			// optJSONObject gives null when data is not an object, so an array or string under
			// data leaves the result JSON null.
			entity.setResultJson(content.optJSONObject("data"));
		}
		entity.setCode(code);
		entity.setMsg(msg);
		return entity;
	}

	public void get() {
		process(Request.Method.GET);
	}

	public void post() {
		process(Request.Method.POST);
	}
	
	/**
	 * Uses the method given to the constructor; the default is a GET.
	 */
	public void excute(){
		process(method);
	}
	
	@Override
	public String getDevelopUrl() {
		// mUrl is appended as is, so it must begin with the path's leading slash.
		return "https://dev.gamesdk.example"+mUrl;
	}

	@Override
	public String getBasicUrl() {
		return "https://gamesdk.example"+mUrl;
	}
	
	@Override
	public String getTag() {
		// For a direct instance this gives "class com.evrovan.wan.common.net.BaseTranscation"; for
		// a subclass it describes that subclass's superclass.
		return this.getClass().getGenericSuperclass().toString();
	}
	
}
