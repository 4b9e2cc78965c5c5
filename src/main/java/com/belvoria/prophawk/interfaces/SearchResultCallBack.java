/*
 * Callback that delivers search results as a list of string maps plus a type label.
 */
package com.belvoria.prophawk.interfaces;

import java.util.ArrayList;
import java.util.HashMap;

public interface SearchResultCallBack {

    void searchResult(ArrayList<HashMap<String,String>> jsonArray, String type);

}
