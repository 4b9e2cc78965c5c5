/*
 * Lazily created singleton holding fixed choice lists for pickers: years from the current year
 * down to 1900, property status labels, and commission percentages. statusString and statusValue
 * pair up by index, so "Listed" maps to "3".
 */
package com.belvoria.prophawk.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class Constants {

    private static Constants instance;
    public ArrayList<String> yearArray = new ArrayList<>();
    public ArrayList<String> statusString = new ArrayList<>(Arrays.asList("Purchased", "Under Renovation", "Listed", "Under Contract", "Sold"));
    public ArrayList<String> statusValue = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5"));
    public ArrayList<String> commission = new ArrayList<>(Arrays.asList("3", "3.5", "4.0", "4.5", "5.0", "5.5", "6.0"));

    private Constants() {
        // Built once, on the first getInstance, so the list runs newest first and its top year
        // stays fixed for the life of the process.
        for (int year = Calendar.getInstance().get(Calendar.YEAR); year >= 1900; year--) {
            yearArray.add(String.valueOf(year));
        }
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized Constants getInstance() {
        if (instance == null)
            instance = new Constants();
        return instance;
    }
}
