/*
 * Callbacks that deliver either a fetched JSONArray with a query count, answered by a boolean, or
 * a VolleyError.
 */
package de.obvenix.epaper.Interfaces;

import com.android.volley.VolleyError;

import org.json.JSONArray;

public interface M31JsonArrayFetchDelegate {
    boolean didfinishFetchingJson(JSONArray array, int querycount);
    void didReceiveError(VolleyError error);
}
