/*
 * Callbacks that deliver either a downloaded response string or a VolleyError.
 */
package de.obvenix.epaper.Interfaces;

import com.android.volley.VolleyError;

public interface StringDownloadDelegate {
    void didDownloadCompleted(String response);
    void didReceiveError(VolleyError error);
}
