/*
 * Builds a multipart body by hand, with one file part between a start and an end delimiter, and
 * names the boundary in the content type. Replies are decoded with the same JSON helper as
 * CustomRequest.
 */
package vn.lanlevia.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A multipart/form-data POST of one file part; the reply is a JSON object.
 */
public class VolleyMultipartRequest extends Request<JSONObject> {

    /**
     * The boundary is fixed per request from its creation time, so the content type and the body
     * always name the same one.
     */
    private final String mBoundary = "boundary-" + System.currentTimeMillis();
    private final Response.Listener<JSONObject> mListener;
    private final String mMimeType;
    private final byte[] mData;
    private final String mParamName;
    private final String mFileName;

    public VolleyMultipartRequest(String url, Response.ErrorListener errorListener,
                                  Response.Listener<JSONObject> listener, String mimeType, byte[] data,
                                  String paramName, String fileName) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mMimeType = mimeType;
        mData = data;
        mParamName = paramName;
        mFileName = fileName;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // For paramName "file", fileName "a.jpg" and mimeType "image/jpeg", the header reads
            // --boundary-<time>, then Content-Disposition: form-data; name="file";
            // filename="a.jpg", then Content-Type: image/jpeg and a blank line. The raw bytes
            // follow.
            body.write(("--" + mBoundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + mParamName + "\"; filename=\"" + mFileName + "\"\r\n"
                    + "Content-Type: " + mMimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(mData);
            body.write(("\r\n--" + mBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream is declared to throw IOException, which getBody
            // cannot throw, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return body.toByteArray();
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        return CustomRequest.parseJson(response);
    }
}
