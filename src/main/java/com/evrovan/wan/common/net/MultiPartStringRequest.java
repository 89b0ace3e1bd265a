/*
 * Sends files as a multipart/form-data body through Volley and delivers the reply as a JSONObject.
 * Callers add files with addFileUpload; getBody then writes one part per file, all under the same
 * form field name key, and closes the body with the final boundary. BOUNDARY is random but fixed
 * per instance, so the body and the header from getBodyContentType agree. parseNetworkResponse
 * decodes the reply with the charset named in the headers, and deliverResponse hands it to the
 * listener.
 */
package com.evrovan.wan.common.net;

import com.google.gson.JsonSyntaxException;
import com.evrovan.singlegame.sdk.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ParseError;

public class MultiPartStringRequest extends Request<JSONObject> {

	private static final String CHARSET = "utf-8";

	private final Response.Listener<JSONObject> mListener;

	/* 要上传的内容 */
	private Map<String, File> fileUploads;

	/**
	 * The form field name shared by every file part; the map keys given to addFileUpload never
	 * appear in the body.
	 */
	private String key;

	/* 边界标识 随机生成 */
	private String BOUNDARY = UUID.randomUUID().toString();
	private String PREFIX = "--", LINE_END = "\r\n";
	private String CONTENT_TYPE = "multipart/form-data"; // 内容类型

	public MultiPartStringRequest(int method, String url, String key,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		fileUploads = new HashMap<String, File>();
		mListener = listener;
		this.key = key;
	}

	public void addFileUpload(String param, File rawData) {
		// A second file under the same param replaces the first.
		fileUploads.put(param, rawData);
	}

	public Map<String, File> getFileUploads() {
		return fileUploads;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> parsed = null;
		try {
			// parseCharset falls back to ISO-8859-1 when the headers name no charset.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			// Text that is not JSON returns a parse error.
			JSONObject result = null;
			try {
				result = new JSONObject(jsonString);
			} catch (JSONException e) {
				return Response.error(new ParseError(e));
			}
			parsed = Response.success(result,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			parsed = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			parsed = Response.error(new ParseError(e));
		}
		return parsed;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// With no files, the body is left to Volley's base request.
		if (fileUploads == null || fileUploads.size() == 0) {
			return super.getBody();
		}
		// 存储要上传内容的二进制流
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// Parts follow HashMap order, not the order files were added. E.g. a.png becomes
		// --<boundary>, a Content-Disposition line with filename "a.png", the Content-Type line, a
		// blank line, the file bytes, then CRLF.
		for (File file : fileUploads.values()) {
			StringBuffer sb = new StringBuffer();
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINE_END);

			sb.append("Content-Disposition: form-data; name=\"" + key
					+ "\"; filename=\"" + file.getName()
					+ "\"" + LINE_END);

			sb.append("Content-Type: application/x-www-form-urlencoded; charset="
					+ CHARSET + LINE_END);
			sb.append(LINE_END);
			InputStream is = null;
			try {
				bos.write(sb.toString().getBytes(CHARSET));
				is = new FileInputStream(file);
				// Each file is copied whole into memory, 1024 bytes at a time.
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					bos.write(bytes, 0, len);
				}
				is.close();
				bos.write(LINE_END.getBytes(CHARSET));

			} catch (IOException e) {
				// A file that can't be read whole fails the request; no partial part is uploaded.
				throw new AuthFailureError(e.toString(), e);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		// The closing delimiter, --<boundary>-- followed by CRLF, ends the body after the last
		// part.
		String endLine = PREFIX + BOUNDARY + PREFIX + LINE_END;
		byte[] bytes = new byte[0];
		try {
			bos.write(endLine.getBytes(CHARSET));
			bytes = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(bos);
		}
		return bytes;
	}
	//Content-Type: multipart/form-data; boundary=----WebKitFormBoundaryAYa1sGwQfiZNRbqR
	@Override
	public String getBodyContentType() {
		// Reuses the BOUNDARY written into getBody, e.g. multipart/form-data; boundary=<uuid>.
		StringBuilder contentType=new StringBuilder(CONTENT_TYPE);
		contentType.append("; boundary=").append(BOUNDARY);
		return contentType.toString();
	}
}
