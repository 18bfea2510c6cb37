/*
 * Holds a URL, form fields and a delegate. startRequest sends one POST through the shared queue,
 * passing the reply text to the delegate's onSuccess and any error to onFailed.
 */
package de.obvenix.epaper.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import de.obvenix.epaper.Interfaces.VolleyPostResponseDelegate;

import java.util.Map;

/**
 * A form POST through the app's Volley queue: the reply body goes to onSuccess, errors to onFailed.
 */
public class PostRequestWithVolley {

    private final String mUrl;
    private final Context mContext;
    private final Map<String, String> mParams;
    private final VolleyPostResponseDelegate mDelegate;

    public PostRequestWithVolley(String url, Context context, Map<String, String> params, VolleyPostResponseDelegate delegate) {
        this.mUrl = url;
        this.mContext = context;
        this.mParams = params;
        this.mDelegate = delegate;
    }

    public void startRequest() {
        StringRequest request = new StringRequest(Request.Method.POST, mUrl, mDelegate::onSuccess, mDelegate::onFailed) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map into the body. The map is read when the request is
                // sent, not when it is built.
                return mParams;
            }
        };
        NetworkUtils.getInstance(mContext).addToRequestQueue(request);
    }
}
