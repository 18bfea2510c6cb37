/*
 * Builds a multipart/form-data body by hand: one part per text field from the map, an optional
 * JPEG part named picture, then the closing boundary. The request goes onto the shared Volley
 * queue. The server's reply and any error are only logged.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the contact form (userName, userEmail, userId, message) and, if given, a picture as a
 * multipart POST to the server's sendKontakt.php.
 */
public class UploadKontakt {

    private final Context mContext;
    private final AppConfig config = new AppConfig();

    public UploadKontakt(Context context) {
        this.mContext = context;
    }

    public void sendData(final Bitmap picture, final HashMap<String, String> params) {
        // A fresh random boundary for each send makes a clash between the separator and field
        // values or picture bytes unlikely.
        final String boundary = "----kontakt" + UUID.randomUUID();
        Request<String> request = new Request<String>(Request.Method.POST, config.CompletePath + "sendKontakt.php",
                error -> Log.e("UploadKontakt", String.valueOf(error.getMessage()))) {
            @Override
            public String getBodyContentType() {
                return "multipart/form-data; boundary=" + boundary;
            }

            @Override
            public byte[] getBody() {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // Each part is the boundary line, a Content-Disposition header naming the field, a
                // blank line and the value, all separated by CRLF.
                for (Map.Entry<String, String> field : params.entrySet()) {
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                            + field.getValue() + "\r\n");
                }
                if (picture != null) {
                    write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"picture\"; filename=\"kontakt.jpg\"\r\n"
                            + "Content-Type: image/jpeg\r\n\r\n");
                    // The picture is compressed straight into the body at JPEG quality 90, and the
                    // trailing CRLF ends its part.
                    picture.compress(Bitmap.CompressFormat.JPEG, 90, body);
                    write(body, "\r\n");
                }
                // The final boundary carries two extra dashes, as multipart requires, to end the
                // body.
                write(body, "--" + boundary + "--\r\n");
                return body.toByteArray();
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // The reply body is decoded as UTF-8, whatever charset the response declares.
                return Response.success(new String(response.data, StandardCharsets.UTF_8), HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(String response) {
                Log.d("UploadKontakt", response);
            }
        };
        NetworkUtils.getInstance(mContext).addToRequestQueue(request);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
