/*
 * Callbacks that deliver either a fetched JSONObject with an Integer id, answered by a boolean, or
 * a VolleyError.
 */
package de.obvenix.epaper.Interfaces;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface M31JsonFetchDelegate {
    boolean didfinishFetchingJson(JSONObject response, Integer id);
    void didReceiveError(VolleyError error);
}
