/*
 * Shows drive entries in a `ListView` and hands paging requests back to a `Pagination` owner,
 * which then refills the list through `setListView`. Tapping a row opens a `BidDetail` screen. It
 * passes the row's map, a freshly built row view, and the `stripeDetails` response that the owner
 * stores on this fragment. The car-icon callback opens a report screen, and `isAdmin` picks which
 * kind. While scrolling near the bottom, `isLoading` is set and `onPageRichEnd` fires. The owner
 * clears `isLoading` again in `FlsDriveList.showProperties`.
 */
package com.belvoria.prophawk.rowdy_drive_list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvoria.prophawk.HomeActivity;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.driveReport.DriveReport;
import com.belvoria.prophawk.driveReport.FlsDriveReport;
import com.belvoria.prophawk.interfaces.Pagination;
import com.belvoria.prophawk.rowdy_drive_list.adapter.DriveListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class FLSDriveListView extends Fragment implements DriveListAdapter.DriveListAdapterClick {

    View view;
    DriveListAdapter adapter;
    ListView listView;
    public boolean isAdmin = false;
    JSONObject stripeDetails;
    boolean isLoading = false;
    Pagination pagination;

    public FLSDriveListView() {

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept in a field, so the layout and both listeners are set up only
        // once and the same view is returned on later calls.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_fls_drive_list_view, container, false);

            listView = view.findViewById(R.id.listview);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    HashMap<String, String> obj = ((DriveListAdapter) listView.getAdapter()).getItem(position);
                    BidDetail bidDetail;
                    // Passing `null` as the convert view makes the adapter build a new row view
                    // for the detail screen instead of reusing the visible one.
                    View v = listView.getAdapter().getView(position, null, null);
                    bidDetail = BidDetail.newInstance(obj.get("id"), v, stripeDetails, obj);
                    bidDetail.isAdmin = isAdmin;
                    ((HomeActivity) getActivity()).addFragment(bidDetail, false);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    try {
                        Adapter adapter = listView.getAdapter();
                        if (adapter == null)
                            return;

                        if (adapter.getCount() == 0)
                            return;

                        // make sure the scroll is not at TOP
                        if (firstVisibleItem == 0)
                            return;

                        // This fires when the last visible row is the final row or later. For
                        // example, 15 + 5 = 20 and 20 > 19 with 20 rows. `isLoading` blocks repeat
                        // calls until the owner resets it, and any exception here, such as an
                        // unset `pagination`, is swallowed.
                        if ((firstVisibleItem + visibleItemCount) > totalItemCount - 1 && !isLoading) {
                            isLoading = true;
                            pagination.onPageRichEnd();
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        }
        return view;
    }

    public void setListView(ArrayList<HashMap<String, String>> property, boolean isLoadMore) {
        // A first page gets a new adapter with this fragment as its icon-click handler. A later
        // page swaps the data into the existing adapter.
        if (!isLoadMore) {
            adapter = new DriveListAdapter(getActivity(), property, isAdmin);
            adapter.itemClick = this;
            listView.setAdapter(adapter);
        } else {
            // This takes the first visible child's top offset before the data change, then scrolls
            // by it afterwards. It needs at least one child on screen.
            int y = -listView.getChildAt(0).getTop();
            adapter.property = property;
            adapter.notifyDataSetChanged();

            listView.scrollTo(0, y);
        }
    }

    @Override
    public void carIconSelected(HashMap<String, String> hashMap) {
        // Both report types get the row's `id`, the `"Bid"` label and an info map naming the
        // `fls_auctions` table; only the class differs by `isAdmin`.
        String id = hashMap.get("id");
        HashMap<String, String> info = new HashMap<>();
        info.put("Table_Name", "fls_auctions");
        if (isAdmin) {

            DriveReport progressReport = DriveReport.newInstance(id, "Bid");
            progressReport.info = info;
            ((HomeActivity) getActivity()).addFragment(progressReport, false);
        } else {

            FlsDriveReport progressReport = FlsDriveReport.newInstance(id, "Bid");
            progressReport.info = info;
            ((HomeActivity) getActivity()).addFragment(progressReport, false);

        }
    }
}
