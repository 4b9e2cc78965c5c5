/*
 * Drives the Mobile Property Info screens. open reaches the Search page through the menu; details
 * searches that page until exactly one row matches an address and then taps it; action taps a
 * named button on the resulting PropertyDetails page. column and rows read what lists currently
 * show, and column does so only when the adapter is a PropertyListAdapter.
 */
package com.belvoria.prophawk.propertyInfo;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import com.belvoria.prophawk.Flow;
import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.propertyInfo.adapter.PropertyListAdapter;

import java.util.ArrayList;
import java.util.List;

/** Moves through the Mobile Property Info screens as a user does. */
final class Props {
    private Props() {}

    static Search open(HomeActivity home) {
        Search s = (Search) Flow.menu(home, "Mobile Property Info");
        // Waits until the list has an adapter, then lets pending work settle before the caller
        // reads it.
        Flow.until(() -> list(s).getAdapter() != null);
        Flow.settle();
        return s;
    }

    static ListView list(Search s) {
        return (ListView) s.getView().findViewById(R.id.listview);
    }

    static List<String> column(Search s, String key) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list(s).getAdapter();
        // A null adapter fails the instanceof check, so a list with no adapter yields an empty
        // list and no exception.
        if (a instanceof PropertyListAdapter)
            for (int i = 0; i < a.getCount(); i++) out.add(((PropertyListAdapter) a).getItem(i).get(key));
        return out;
    }

    static void search(Search s, String text) {
        ((SearchView) s.getView().findViewById(R.id.searchView1)).setQuery(text, false);
    }

    /** Finds the property by its address and taps its row. */
    static PropertyDetails details(HomeActivity home, String address) {
        Search s = open(home);
        // Rechecks on each pass that the address column is exactly one row holding the address.
        // After the first check it searches three times, at i 0, 1 and 2, and throws at i == 3.
        // Setting the query to empty before the address means every pass changes the query text.
        for (int i = 0; !column(s, "property_location_address").equals(java.util.Collections.singletonList(address)); i++) {
            if (i == 3) throw new AssertionError("no single row for " + address);
            search(s, "");
            search(s, address);
            Flow.settle();
        }
        ListView l = list(s);
        // Position 0 is the single matching row.
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        Flow.idle(50);
        PropertyDetails d = (PropertyDetails) Flow.top(home);
        Flow.until(() -> d.listView.getAdapter() != null);
        return d;
    }

    /** Taps the named action on the details screen and returns the page it opened. */
    static android.support.v4.app.Fragment action(HomeActivity home, PropertyDetails d, String label) {
        android.widget.GridView grid = (android.widget.GridView) d.getView().findViewById(R.id.listview);
        // The label's index in d.values is used as the grid position of its button; an unknown
        // label gives -1.
        Flow.click(grid.getAdapter().getView(java.util.Arrays.asList(d.values).indexOf(label), null, grid), R.id.ripple_login);
        Flow.idle(50);
        return Flow.top(home);
    }

    /** The rows a list shows, each as its visible texts. */
    static List<String> rows(ListView l) {
        List<String> out = new ArrayList<>();
        // The adapter is checked on every pass, so a list without one gives an empty result; each
        // row is the trimmed text of its views.
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            out.add(Flow.texts(l.getAdapter().getView(i, null, l)).trim());
        return out;
    }
}
