/*
 * A Volley request that sends a JSON string and turns the answer into an object of the given class
 * with Gson. Volley calls parseNetworkResponse off the main thread, and a body that can't be
 * decoded or parsed becomes a ParseError for errorListener instead of an exception.
 */
package so.partner.lib.android.network.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Sends requestBody (JSON, may be null) and parses the answer with Gson into clazz.
 */
public class JsonRequest<T> extends com.android.volley.toolbox.JsonRequest<T> {
	private final Class<T> mClass;
	private final Map<String, String> mHeaders;
	
	/**
	 * headers may be null for the default ones, and tag null for none.
	 */
	public JsonRequest(int method, String url, String requestBody, Class<T> clazz, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener, Object tag) {
		super(method, url, requestBody, listener, errorListener);
		mClass = clazz;
		mHeaders = headers;
		setTag(tag);
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A map given replaces the default headers entirely.
		return mHeaders == null ? super.getHeaders() : mHeaders;
	}
	
	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header, else PROTOCOL_CHARSET.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			return Response.success(new Gson().fromJson(json, mClass), HttpHeaderParser.parseCacheHeaders(response));
		} catch (Exception e) {
			return Response.error(new ParseError(e));
		}
	}
}
