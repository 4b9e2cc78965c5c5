/*
 * Binds a list of auction property records, each a JSONObject, to list rows and turns taps inside
 * a row into server updates. reloadData swaps in the records, and getView binds each row through a
 * cached ViewHolder. It picks the row background from the record's propertyStatus, from a colour
 * the user chose earlier (kept in arrayColor by PropId), or from alternating grey stripes. Taps
 * start or stop a timer, set a sold price, attach a comment to the APN, or cycle the row colour;
 * the first three post to the server through saveInfo, purchaseUpdate and apnComment, which show
 * the reply's "msg" in an alert.
 */
package com.belvoria.prophawk.auctionFull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuctionListAdapter extends BaseAdapter {
    /**
     * colorArray and statusArray are parallel lists: the status at index i selects the colour at
     * the same index, so status "5" gives "#4caf50". Both must keep the same length and order.
     */
    public List<String> colorArray = Arrays.asList("#FFF93A3A", "#4caf50", "#FF030303", "#FFFFFFFF");
    public List<String> statusArray = Arrays.asList("4", "5", "6", "7");

    /**
     * Records shown by the list, one per row, indexed by position.
     */
    ArrayList<JSONObject> arrayList = new ArrayList<>();
    Context context;
    /**
     * Maps PropId to the colour hex picked by tapping the county field. It lives as long as the
     * adapter and is not cleared by reloadData, so a rebound or recycled row shows the same picked
     * colour.
     */
    HashMap<String, String> arrayColor = new HashMap<>();
    AuctionFullActivity mainActivity;

    AuctionListAdapter(Context context) {
        this.context = context;
        // The cast throws ClassCastException unless the context is an AuctionFullActivity; the
        // same object is later cast to Activity for the progress bar.
        mainActivity = (AuctionFullActivity) context;
    }


    public void reloadData(ArrayList<JSONObject> arrayList) {
        // Copying the list means later changes to the caller's list don't change the rows. The
        // JSONObjects themselves are shared, so status changes made by the start and stop buttons
        // also appear in the caller's records.
        this.arrayList = new ArrayList<>(arrayList);
        notifyDataSetChanged();
        Log.e("vegetable", String.valueOf(this.arrayList.size()));
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public JSONObject getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        Log.e("hashmap", arrayColor.toString());
        // A fresh row is inflated and its views are looked up once into a ViewHolder stored as the
        // view's tag; a recycled row reuses that holder.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_auction_iem, null);

            holder = new ViewHolder();
            holder.readerId = (TextView) convertView.findViewById(R.id.reader_id);
            holder.APN = (TextView) convertView.findViewById(R.id.apn);
            holder.country = (TextView) convertView.findViewById(R.id.country);
            holder.address = (TextView) convertView.findViewById(R.id.address);
            holder.city = (TextView) convertView.findViewById(R.id.city);
            holder.state = (TextView) convertView.findViewById(R.id.state);
            holder.zip = (TextView) convertView.findViewById(R.id.zip);
            holder.units = (TextView) convertView.findViewById(R.id.units);
            holder.purchase = (TextView) convertView.findViewById(R.id.purchase);
            holder.rentBid = (TextView) convertView.findViewById(R.id.rent_bid);
            holder.trustee = (TextView) convertView.findViewById(R.id.trustee);
            holder.TSN = (TextView) convertView.findViewById(R.id.tsn);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.postponent = (TextView) convertView.findViewById(R.id.postponement);
            holder.winningBid = (TextView) convertView.findViewById(R.id.winning_bid);
            holder.resalePrice = (TextView) convertView.findViewById(R.id.resale_price);
            holder.construction = (TextView) convertView.findViewById(R.id.construction);
            holder.estProfite = (TextView) convertView.findViewById(R.id.est_profit);
            holder.profitePercent = (TextView) convertView.findViewById(R.id.profit_percent);
            holder.rent = (TextView) convertView.findViewById(R.id.rent);
            holder.rentReturn = (TextView) convertView.findViewById(R.id.rent_return);
            holder.linearItem = (LinearLayout) convertView.findViewById(R.id.linear_item);
            holder.updateSold = (TextView) convertView.findViewById(R.id.btn_update);

            holder.SNO = (TextView) convertView.findViewById(R.id.s_no);

            holder.soldEdit = (EditText) convertView.findViewById(R.id.sold_edt_txt);
            holder.relativeSold = (RelativeLayout) convertView.findViewById(R.id.relativeSold);

            holder.startTime = (ImageView) convertView.findViewById(R.id.start);
            holder.stopTime = (ImageView) convertView.findViewById(R.id.stop);

            holder.soldPrice = (TextView) convertView.findViewById(R.id.sold);
            convertView.setTag(holder);

        } else holder = (ViewHolder) convertView.getTag();
        // Clearing every field first means a recycled row never shows the previous record's values
        // when the fill below stops early on a missing key.
        holder.readerId.setText("");
        holder.APN.setText("");
        holder.country.setText("");
        holder.address.setText("");
        holder.city.setText("");
        holder.state.setText("");
        holder.zip.setText("");
        holder.units.setText("");
        holder.purchase.setText("");
        holder.rentBid.setText("");
        holder.trustee.setText("");
        holder.TSN.setText("");
        holder.time.setText("");
        holder.postponent.setText("");
        holder.winningBid.setText("");
        holder.resalePrice.setText("");
        holder.construction.setText("");
        holder.estProfite.setText("");
        holder.profitePercent.setText("");
        holder.rent.setText("");
        holder.rentReturn.setText("");
        // This zero-based number stays visible only if the fill below throws before it rewrites
        // the number as position + 1.
        holder.SNO.setText(String.valueOf(position));
        holder.soldPrice.setText("");
        String id;
        try {
            // A record without PropId gets "", so all such rows share one arrayColor entry and
            // their server calls send an empty bid_id.
            id = getItem(position).getString("PropId");
        } catch (JSONException e1) {
            e1.printStackTrace();
            id = "";

        }
        final String propId = id;

        // A colour the user picked wins; otherwise rows stripe by position parity, so position 0
        // gets "#f0f0f0" and position 1 gets "#e9e8e8". The text first goes back to the layout's
        // grey, so a recycled row bound before to a black record does not keep white text.
        setBackgroundColors(holder, "#FFFFFFFF");
        if (arrayColor.get(propId) != null) {
            setBackgroundColors(holder, arrayColor.get(propId));
        } else {
            if (position % 2 == 0)
                holder.linearItem.setBackgroundColor(Color.parseColor("#f0f0f0"));
            else
                holder.linearItem.setBackgroundColor(Color.parseColor("#e9e8e8"));
        }
        try {
            // getString throws on the first missing key, which skips the rest of this block,
            // including the serial number and sold price; those fields keep the values reset
            // above.
            holder.readerId.setText((getItem(position).getString("Radar_id")));
            holder.APN.setText(getItem(position).getString("Apn"));
            holder.country.setText(getItem(position).getString("County"));
            holder.address.setText(getItem(position).getString("Address"));
            holder.city.setText(getItem(position).getString("City"));
            holder.state.setText(getItem(position).getString("State"));
            holder.zip.setText(getItem(position).getString("Zip"));
            holder.units.setText(getItem(position).getString("Units"));
            holder.purchase.setText(getItem(position).getString("Purchase"));
            holder.rentBid.setText(getItem(position).getString("Rent_bid"));
            holder.trustee.setText(getItem(position).getString("Trustee"));
            holder.TSN.setText(getItem(position).getString("Tsn"));
            holder.time.setText(getItem(position).getString("Time"));
            holder.postponent.setText(getItem(position).getString("Postponement"));
            holder.winningBid.setText(getItem(position).getString("Winning_bid"));
            holder.resalePrice.setText(getItem(position).getString("resale"));
            holder.construction.setText(getItem(position).getString("Construction"));
            holder.estProfite.setText(getItem(position).getString("Estprofit"));
            holder.profitePercent.setText(getItem(position).getString("Profit_percent"));
            holder.rent.setText(getItem(position).getString("Rent"));

            holder.rentReturn.setText(getItem(position).getString("Rent_return"));
            holder.SNO.setText(String.valueOf(position + 1));

            // A Sold_Price of "0.00", or one that is empty or missing, shows as "---"; a value
            // such as "1250.00" is shown as is.
            if (!getItem(position).optString("Sold_Price").equals("0.00") && !getItem(position).optString("Sold_Price").equals("")) {
                holder.soldPrice.setText(getItem(position).optString("Sold_Price"));
            } else {
                holder.soldPrice.setText("---");
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optString returns "" for a missing key, so the equals calls below always get a string.
        String status = getItem(position).optString("propertyStatus");

        if (status != null) {
            // This runs after the picked or stripe colour, so a status from "4" to "7" overrides
            // both. For example, "6" sits at index 2 and gives "#FF030303" with white text through
            // setBackgroundColors.
            if (statusArray.contains(status)) {
                int pos = statusArray.indexOf(status);
                setBackgroundColors(holder, colorArray.get(pos));
            }
        }

        // By default only the start icon shows. Status "4" or "5" hides both icons, "2" shows only
        // stop, and any other value, including "3" and "", keeps the default.
        holder.startTime.setVisibility(View.VISIBLE);
        holder.stopTime.setVisibility(View.GONE);

        if (status.equals("4") || status.equals("5")) {
            holder.startTime.setVisibility(View.GONE);
            holder.stopTime.setVisibility(View.GONE);
        } else if (status.equals("2")) {
            holder.startTime.setVisibility(View.GONE);
            holder.stopTime.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind and capture this row's position, propId and
        // holder, so a recycled view always acts on the record it currently shows.
        holder.startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInfo(propId, "start");
                holder.startTime.setVisibility(View.GONE);
                holder.stopTime.setVisibility(View.VISIBLE);
                try {
                    // Writing "2" into the record keeps the stop icon visible when the row is
                    // rebound. The change is made before saveInfo's reply arrives and is not
                    // undone if the request fails.
                    getItem(position).put("propertyStatus", "2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.stopTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveInfo(propId, "stop");
                holder.startTime.setVisibility(View.VISIBLE);
                holder.stopTime.setVisibility(View.GONE);
                try {
                    // Status "3" falls through to the default branch above, so the start icon
                    // shows again when the row is rebound.
                    getItem(position).put("propertyStatus", "3");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.updateSold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // purchaseUpdate ignores empty text, but the editor is still cleared and hidden.
                // Centring soldPrice in both axes undoes the horizontal-only layout set when
                // editing opened.
                purchaseUpdate(propId, holder.soldEdit.getText().toString());
                holder.soldEdit.setText("");
                holder.updateSold.setVisibility(View.INVISIBLE);
                holder.soldEdit.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                holder.soldPrice.setLayoutParams(params);
            }
        });

        holder.soldEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                holder.updateSold.setVisibility(View.VISIBLE);
                // Returning false lets the EditText handle the touch too, so it still takes focus
                // and places the cursor.
                return false;
            }
        });

        holder.APN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Comment");
                final EditText input = new EditText(context);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank comment is dropped; the dialog closes either way.
                        if (!input.getText().toString().equals("")) {
                            apnComment(propId, input.getText().toString());
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        // This runs for every touch event in the sold area, such as down, move and up, and repeats
        // the layout change, the editor display and the forced keyboard toggle each time.
        // Returning false leaves the event unconsumed.
        holder.relativeSold.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.soldPrice.setLayoutParams(params);

                holder.updateSold.setVisibility(View.VISIBLE);
                holder.soldEdit.setVisibility(View.VISIBLE);
                holder.soldEdit.setFocusable(true);
                holder.soldEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return false;
            }
        });

        // Each tap cycles the row background: default -> red -> green -> black -> white -> default
        holder.country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast relies on getView always setting the background with
                // setBackgroundColor, which stores a ColorDrawable.
                int currentColor = ((ColorDrawable) holder.linearItem.getBackground()).getColor();
                if (currentColor == Color.parseColor("#f0f0f0") || currentColor == Color.parseColor("#e9e8e8")) {
                    holder.linearItem.setBackgroundColor(Color.parseColor("#FFF93A3A"));
                    arrayColor.put(propId, "#FFF93A3A");
                }

                // currentColor is read once before these checks, so only the branch matching the
                // starting colour runs even though they are separate ifs. Re-reading the
                // background after each step would run every step in a single tap.
                if (currentColor == Color.parseColor("#FFF93A3A")) {
                    holder.linearItem.setBackgroundColor(Color.parseColor("#4caf50"));
                    arrayColor.put(propId, "#4caf50");
                }
                if (currentColor == Color.parseColor("#4caf50")) {
                    // The black and white steps go through setBackgroundColors so the text turns
                    // white on black and back to grey on white.
                    setBackgroundColors(holder, "#FF030303");
                    arrayColor.put(propId, "#FF030303");


                }
                if (currentColor == Color.parseColor("#FF030303")) {
                    setBackgroundColors(holder, "#FFFFFFFF");
                    arrayColor.put(propId, "#FFFFFFFF");

                }
                // Returning to a stripe stores the stripe hex in arrayColor, chosen by the row's
                // current position parity.
                if (currentColor == Color.parseColor("#FFFFFFFF")) {
                    if (position % 2 == 0) {
                        holder.linearItem.setBackgroundColor(Color.parseColor("#f0f0f0"));
                        arrayColor.put(propId, "#f0f0f0");
                    } else {
                        holder.linearItem.setBackgroundColor(Color.parseColor("#e9e8e8"));
                        arrayColor.put(propId, "#e9e8e8");
                    }
                }

            }
        });
        return convertView;
    }

    /**
     * Holds the row's views, found once when the row is inflated, so rebinding skips findViewById.
     */
    static class ViewHolder {
        TextView readerId, APN, country, address, city, state, zip, units,
                purchase, rentBid, trustee, TSN, time, postponent,
                winningBid, resalePrice, construction, estProfite,
                profitePercent, rent, rentReturn, updateSold, soldPrice, SNO;

        LinearLayout linearItem;
        EditText soldEdit;
        RelativeLayout relativeSold;
        ImageView startTime, stopTime;

    }

    /**
     * Sets the row background. Only black switches the text to white and only white switches it to
     * grey "#616161"; any other colour leaves the text colour as it was.
     */
    void setBackgroundColors(ViewHolder holder, String color) {
        holder.linearItem.setBackgroundColor(Color.parseColor(color));

        if (color.equals("#FF030303")) {

            holder.readerId.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.APN.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.country.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.address.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.city.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.state.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.zip.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.units.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.purchase.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.soldPrice.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.rentBid.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.trustee.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.TSN.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.time.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.postponent.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.winningBid.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.resalePrice.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.construction.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.estProfite.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.profitePercent.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.rent.setTextColor(Color.parseColor("#FFFFFFFF"));
            holder.rentReturn.setTextColor(Color.parseColor("#FFFFFFFF"));


        }

        if (color.equals("#FFFFFFFF")) {
            holder.readerId.setTextColor(Color.parseColor("#616161"));
            holder.APN.setTextColor(Color.parseColor("#616161"));
            holder.country.setTextColor(Color.parseColor("#616161"));
            holder.address.setTextColor(Color.parseColor("#616161"));
            holder.city.setTextColor(Color.parseColor("#616161"));
            holder.state.setTextColor(Color.parseColor("#616161"));
            holder.zip.setTextColor(Color.parseColor("#616161"));
            holder.units.setTextColor(Color.parseColor("#616161"));
            holder.purchase.setTextColor(Color.parseColor("#616161"));
            holder.soldPrice.setTextColor(Color.parseColor("#616161"));
            holder.rentBid.setTextColor(Color.parseColor("#616161"));
            holder.trustee.setTextColor(Color.parseColor("#616161"));
            holder.TSN.setTextColor(Color.parseColor("#616161"));
            holder.time.setTextColor(Color.parseColor("#616161"));
            holder.postponent.setTextColor(Color.parseColor("#616161"));
            holder.winningBid.setTextColor(Color.parseColor("#616161"));
            holder.resalePrice.setTextColor(Color.parseColor("#616161"));
            holder.construction.setTextColor(Color.parseColor("#616161"));
            holder.estProfite.setTextColor(Color.parseColor("#616161"));
            holder.profitePercent.setTextColor(Color.parseColor("#616161"));
            holder.rent.setTextColor(Color.parseColor("#616161"));
            holder.rentReturn.setTextColor(Color.parseColor("#616161"));

        }
    }

    /**
     * Sends a sold price for one bid. An empty value sends nothing. On success the activity
     * reloads its data so the new Sold_Price can show.
     */
    public void purchaseUpdate(String bidId, String value) {

        if (!value.equals("")) {
            ProgressBar.showProgress((Activity) context);

            RequestParams params = new RequestParams();
            params.add("bid_id", bidId);
            params.add("soldprice", value);

            // The third argument is null here, while saveInfo passes AMA.User_ID.
            API.post("updateBidManagement", params, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String string = new String(bytes);
                    try {
                        System.out.println(string);
                        // The progress bar is hidden before parsing, so a malformed reply, caught
                        // below, does not leave it on screen.
                        ProgressBar.hideProgress();
                        JSONObject jsonObject = new JSONObject(string);
                        if (jsonObject.optBoolean("status")) {
                            AMA.showAlert(context, jsonObject.optString("msg"));
                            // The reload runs only when the reply's status is true; a false status
                            // only shows the message.
                            mainActivity.loadData();
                        } else {
                            AMA.showAlert(context, jsonObject.optString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    ProgressBar.hideProgress();
                    System.out.println("Error is: " + throwable.toString() + "\n" + (bytes != null ? new String(bytes) : ""));

                }
            });
        }
    }

    /**
     * Posts a comment for one bid to the same endpoint, under the "Comments" field. An empty value
     * sends nothing, no progress bar is shown and the list is not reloaded.
     */
    public void apnComment(String bidId, String value) {
        if (!value.equals("")) {
            RequestParams params = new RequestParams();
            params.add("bid_id", bidId);
            params.add("Comments", value);


            API.post("updateBidManagement", params, null, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String string = new String(bytes);
                    try {
                        System.out.println(string);
                        JSONObject jsonObject = new JSONObject(string);
                        if (jsonObject.optBoolean("status")) {
                            AMA.showAlert(context, jsonObject.optString("msg"));

                        } else {
                            AMA.showAlert(context, jsonObject.optString("msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Nothing was shown before this request, so hiding the progress bar here acts
                    // on whatever state the shared ProgressBar is in.
                    ProgressBar.hideProgress();
                    System.out.println("Error is: " + throwable.toString() + "\n" + (bytes != null ? new String(bytes) : ""));

                }
            });
        }
    }

    /**
     * Hides the soft keyboard using the given view's window token and drops the view's focus; a
     * null view does nothing.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }

    /**
     * Posts a "start" or "stop" purpose for one bid to "bidPurpose" and shows the reply's message.
     * The caller updates the row and the record's status itself, without waiting for this reply.
     */
    void saveInfo(String bidId, String purpose) {

        RequestParams requestParams = new RequestParams();

        requestParams.put("purpose", purpose);
        requestParams.put("bid_id", bidId);

        ProgressBar.showProgress((Activity) context);
        API.post("bidPurpose", requestParams, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
                // The progress bar is hidden before parsing, so it goes away whatever the body
                // holds.
                ProgressBar.hideProgress();

                String response = new String(responseBytes);
                JSONObject json = AMA.getJson(response);

                AMA.showAlert(context, json.optString("msg"));

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                ProgressBar.hideProgress();
                // Failures go to AMA.showErrorRequestFailed with the raw body and the error, not
                // to the console as in the other requests.
                AMA.showErrorRequestFailed(responseBytes, error);
            }
        });
    }
}
