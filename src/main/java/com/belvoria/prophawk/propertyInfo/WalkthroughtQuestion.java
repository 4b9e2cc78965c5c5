/*
 * Shows the walkthrough questions for one property checklist and sends the answers to the server.
 * newInstance packs the property id, checklist id and question list into the arguments, and
 * onCreateView reads them back. It then wires the submit button and calls setUpView, which
 * inflates one row per question plus two fixed textual rows. Yes/No rows use a switch; turning it
 * off opens showInputDialog to collect a reason, and textual rows open the same dialog when
 * tapped. On submit the rows are walked in the order of views and checked, then split into an
 * answer list and a map for the last two rows, and posted by saveAnswers.
 */
package com.belvoria.prophawk.propertyInfo;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.google.gson.Gson;
import com.belvoria.prophawk.API.API;
import com.belvoria.prophawk.R;
import com.belvoria.prophawk.Utils.AMA;
import com.belvoria.prophawk.Utils.ProgressBar;
import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WalkthroughtQuestion extends Fragment {

    LinearLayout ll;
    ArrayList<HashMap<String, String>> questionList;
    /**
     * Inflated rows in the same order as the list built in setUpView, so the last two entries are
     * always the trades and comments rows. The submit handler relies on that order, and the list
     * stays null until setUpView has run.
     */
    ArrayList<View> views;
    MaterialRippleLayout rippleLayout;
    String p_id,check_id;

    /**
     * questionList is stored as a Serializable, so onCreateView casts it back to a list of
     * HashMaps; each map needs QuestionID, Question and QuestionType, and may have SectionHeading.
     */
    public static WalkthroughtQuestion newInstance(String p_id, String id, ArrayList<HashMap<String, String>> questionList) {

        WalkthroughtQuestion fragment = new WalkthroughtQuestion();
        Bundle args = new Bundle();
        args.putString("p_id", p_id);
        args.putString("check_id", id);
        args.putSerializable("questionList", questionList);
        fragment.setArguments(args);

        return fragment;
    }

    @SuppressLint({"InflateParams", "ResourceAsColor"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        p_id = getArguments().getString("p_id");
        check_id = getArguments().getString("check_id");
        questionList = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("questionList");
        View view = inflater.inflate(R.layout.fragment_walkthrought_question, container, false);


        rippleLayout = (MaterialRippleLayout) view.findViewById(R.id.ripple_login);
        // Hidden here and shown again at the end of setUpView, once every row has been added to
        // the container.
        rippleLayout.setVisibility(View.GONE);

        ll = (LinearLayout) view.findViewById(R.id.container);

        rippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (views != null && views.size() > 0) {
                    View view1;
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();

                    // Every row except the last two is a question from questionList, and each
                    // becomes one answer map; for example, with three given questions, views holds
                    // five rows and this loop handles indexes 0 to 2.
                    for (int i = 0; i < views.size() - 2; i++) {
                        HashMap<String, String> map = new HashMap<>();

                        view1 = views.get(i);
                        SwitchButton switchButton = (SwitchButton) view1.findViewById(R.id.switchbutton);
                        TextView ttile = (TextView) view1.findViewById(R.id.subtitle);
                        TextView reason = (TextView) view1.findViewById(R.id.reasonofNo);

                        // Only Yes/No rows have a visible switch. If one is switched off with an
                        // empty reason, an alert names the question and the whole submit stops
                        // with nothing sent. Cancelling the reason dialog leaves the field empty,
                        // so it ends up here.
                        if (switchButton.getVisibility() == View.VISIBLE) {
                            if (!switchButton.isChecked() && reason.getText().toString().isEmpty()) {
                                AMA.showAlert(getActivity(), "Please provide the reason of no for question \"" + ttile.getText().toString() + "\"");
                                return;
                            }
                        }

                        // A textual row given to this loop keeps its hidden, unchecked switch, so
                        // it is recorded as No with its text as the reason; QuestionID is the tag
                        // set in setUpView.
                        map.put("YesNo", switchButton.isChecked() ? "Yes" : "No");
                        map.put("ReasonofNo", reason.getText().toString());
                        map.put("ChecklistID", check_id);
                        map.put("QuestionID", switchButton.getTag().toString());
                        list.add(map);
                    }

                    // the last two views are the textual trades and comments fields
                    HashMap<String, String> map = new HashMap<>();
                    // The two trailing rows go into one shared map keyed by their switch tags,
                    // TradesContacted and Comments, and both write the same checklist id under
                    // ChecklistID.
                    for (int i = views.size() - 2; i < views.size(); i++) {
                        view1 = views.get(i);

                        TextView reason = (TextView) view1.findViewById(R.id.reasonofNo);
                        SwitchButton switchButton = (SwitchButton) view1.findViewById(R.id.switchbutton);
                        map.put(switchButton.getTag().toString(), reason.getText().toString());
                        map.put("ChecklistID", check_id);
                    }
                    saveAnswers(list,map);
                }
            }
        });

        setUpView();
        return view;
    }

    //submit
    void saveAnswers(final ArrayList<HashMap<String, String>> list, final HashMap<String,String> map) {
        // The progress indicator shown here is hidden again in both the success and the failure
        // callback.
        ProgressBar.showProgress(getActivity());
        RequestParams params = new RequestParams();
        // Both payloads are sent as JSON strings in form fields: the list becomes an array of
        // answer objects and the map becomes one object.
        params.put("answer",new Gson().toJson(list));
        params.put("PropertyCheckList",new Gson().toJson(map));
        API.post("savePropertyCheckListAnswer", params, AMA.User_ID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressBar.hideProgress();
                System.out.println(responseBody.toString());
                JSONObject jsonObject = AMA.getJson(new String(responseBody));
                // Only a true status is acted on: the returned path is opened with an ACTION_VIEW
                // intent, and the back stack is popped down to the PropertyDetails entry, which
                // stays. A false status leaves the screen as it is and shows no message.
                if (jsonObject.optBoolean("status")) {
                    String path = jsonObject.optString("path");

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(path));
                    startActivity(i);
                    getFragmentManager().popBackStack("PropertyDetails", 0);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AMA.showErrorRequestFailed(responseBody, error);
                ProgressBar.hideProgress();
            }
        });
    }

    @SuppressLint("UseSparseArrays")
    void setUpView() {

        //for comments field, added to a copy so that the list stays as given when the view is set up again
        ArrayList<HashMap<String, String>> questionList = new ArrayList<>(this.questionList);
        // Clearing first lets setUpView run again without adding duplicate rows.
        ll.removeAllViews();
        HashMap<String, String> question1 = new HashMap<>();
        question1.put("QuestionID", "TradesContacted");
        question1.put("Question", "Do you have any trades that you contacted to clear open items?");
        question1.put("SectionHeading", "Trades");
        question1.put("QuestionType", "textual");
        questionList.add(question1);

        HashMap<String, String> question2 = new HashMap<>();
        question2.put("QuestionID", "Comments");
        question2.put("Question", "Comments");
        question2.put("SectionHeading", "Additional Comments");
        question2.put("QuestionType", "textual");
        questionList.add(question2);


        // Holds the headings already shown, so a heading appears only above the first row that
        // carries it; later rows with the same heading leave their title view as inflated.
        ArrayList<String> headingList = new ArrayList<>();
        views = new ArrayList<>();

        for (int i = 0; i < questionList.size(); i++) {
            final HashMap<String, String> question = questionList.get(i);
            // Inflated without a parent and added to the container at the end of the loop, after
            // its listeners and visibility are set.
            View view = getActivity().getLayoutInflater().inflate(R.layout.sub_walkthrough_question, null);
            views.add(view);
            TextView heading = (TextView) view.findViewById(R.id.title);
            SwitchButton switchButton = (SwitchButton) view.findViewById(R.id.switchbutton);
            switchButton.setTag(question.get("QuestionID"));
            final TextView reasonofno = (TextView) view.findViewById(R.id.reasonofNo);

            // Switching off shows the reason field and opens the dialog with no hint override.
            // Switching on hides and clears the reason, so a Yes answer is sent with an empty
            // reason.
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (!b) {
                        reasonofno.setVisibility(View.VISIBLE);
                        showInputDialog(reasonofno, question.get("Question"),null);
                    } else {
                        reasonofno.setVisibility(View.GONE);
                        reasonofno.setText("");
                    }
                }
            });


            TextView ttile = (TextView) view.findViewById(R.id.subtitle);
            ttile.setText(question.get("Question"));

            if (question.get("SectionHeading") != null && !question.get("SectionHeading").isEmpty()) {
                if (!headingList.contains(question.get("SectionHeading"))) {
                    heading.setText(question.get("SectionHeading"));
                    heading.setVisibility(View.VISIBLE);
                    headingList.add(question.get("SectionHeading"));
                }
            }

           // QuestionType must be present because equals is called on it; any value other than
           // YesNo is laid out as a textual row.
           if(question.get("QuestionType").equals("YesNo")){//Yes/No
               switchButton.setChecked(true);
               switchButton.setVisibility(View.VISIBLE);
               reasonofno.setVisibility(View.GONE);
           }else{//textual
               reasonofno.setVisibility(View.VISIBLE);
               switchButton.setVisibility(View.GONE);
               switchButton.setChecked(false);
               // Textual rows are filled only through the dialog; its OK button overwrites
               // whatever the field held.
               reasonofno.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       showInputDialog(reasonofno, question.get("Question") ,"");
                   }
               });
           }
            ll.addView(view);

        }
        rippleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside or pressing back. It shows the
     * question in upper case above an edit field. OK copies the typed text into view and Cancel
     * leaves view unchanged. A null hint keeps the hint from the layout, while an empty string
     * clears it.
     */
    void showInputDialog(final TextView view, String question, String hint) {
        View alertUserInput = LayoutInflater.from(getActivity()).inflate(R.layout.alert_user_input,
                null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setView(alertUserInput);
        TextView tvInput = (TextView) alertUserInput
                .findViewById(R.id.textView);
        tvInput.setText(question.toUpperCase());
        final EditText editText = (EditText) alertUserInput
                .findViewById(R.id.edittext);
        if (hint != null) {
            editText.setHint(hint);
        }
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // copy the user input into the target view
                                view.setText(editText.getText());
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
