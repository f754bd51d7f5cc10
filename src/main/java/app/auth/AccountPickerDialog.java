/*
 * Shows a dialog where the user picks one account of one saved computer for an unlock widget.
 * loadAccounts builds parallel lists of computer names and account names from ComputerPrefs, and
 * AccountListAdapter displays them. A child click hands the group and child positions to
 * WidgetConfigActivity.saveWidgetSelection. Every dismissal, including after a pick or Cancel,
 * finishes the host activity.
 */
package app.auth;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.example.mircius.fingerprintauth.ComputerPrefs;
import com.example.mircius.fingerprintauth.R;
import com.example.mircius.fingerprintauth.WidgetConfigActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountPickerDialog extends DialogFragment {

    private View dialogView;
    ExpandableListView accountList;
    ExpandableListAdapter expandableAdapter;
    List groupNames;
    List childNames;

    /**
     * Fills groupNames and childNames in the same loop, so index i in both refers to the same
     * computer and list positions stay valid as computer indices.
     */
    private void loadAccounts() {

        ArrayList<ComputerInfo> computers = ComputerPrefs.getComputers(getContext().getApplicationContext());

        groupNames = new ArrayList<>();
        childNames = new ArrayList<>();

        for (int i = 0; i < computers.size(); i++) {
            groupNames.add(computers.get(i).getDisplayName());

            List<String> acc_array = new ArrayList<>(Arrays.asList(computers.get(i).getAccounts()));
            // A leading "no_accounts" entry marks a computer without accounts and is dropped,
            // leaving an empty child list; e.g. ["no_accounts"] becomes [].
            if (acc_array.get(0).equals("no_accounts"))
                acc_array.remove(0);

            childNames.add(acc_array);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The isFinishing check keeps finish from being called on an activity that is already
        // closing.
        if (getActivity() != null && !getActivity().isFinishing())
            getActivity().finish();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.widget_config_dialog, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle("Choose an account").setNegativeButton("CANCEL", null);
        accountList = dialogView.findViewById(R.id.widgetone_acc_listview);

        loadAccounts();

        // With no computers, the list is hidden and only a message is shown, so no adapter or
        // click listener is set.
        if (groupNames.size() == 0) {
            accountList.setVisibility(View.GONE);
            dialogBuilder.setMessage("No accounts added in the app. Please add one then you will be able to create an unlock widget.");
            return dialogBuilder.create();
        }

        expandableAdapter = new AccountListAdapter(getContext(), groupNames, childNames);

        final AlertDialog alertDialog = dialogBuilder.create();

        accountList.setAdapter(expandableAdapter);

        accountList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Positions map directly to indices because the adapter rows follow loadAccounts
                // order. dismiss then triggers onDismiss, which finishes the activity.
                int widget_comp_index = groupPosition;
                int widget_acc_index = childPosition;

                ((WidgetConfigActivity)getActivity()).saveWidgetSelection(widget_comp_index, widget_acc_index);
                dismiss();

                return false;
            }
        });

        // A lone computer is expanded up front so its accounts show without an extra tap.
        if (groupNames.size() == 1)
            accountList.expandGroup(0);
        return alertDialog;

    }

}
