/*
 * Callbacks that deliver either the result string of a Volley POST or its VolleyError.
 */
package de.obvenix.epaper.Interfaces;

import com.android.volley.VolleyError;

public interface VolleyPostResponseDelegate {
    void onSuccess(String result);
    void onFailed(VolleyError error);
}
