/*
 * Callback signalling that the end of the current page was reached.
 */
package com.belvoria.prophawk.interfaces;

public interface Pagination {
    public void onPageRichEnd();
}
