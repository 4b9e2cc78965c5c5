/*
 * Callback that receives a JSON object used to refresh displayed information.
 */
package com.belvoria.prophawk.interfaces;

import org.json.JSONObject;

public interface BidLiveInterface {
    public void refreshInfo(JSONObject jsonObject);
}
