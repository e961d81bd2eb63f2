package vn.lanlevia.network;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A GET, or a POST when there are parameters, whose whole reply body is the response.
 */
public class CustomStringRequest extends StringRequest {

    private final Map<String, String> mParams;

    public CustomStringRequest(String url, Map<String, String> params,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(params == null ? Method.GET : Method.POST, url, listener, errorListener);
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }
}
