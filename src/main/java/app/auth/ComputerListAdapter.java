/*
 * Renders each computer as a card with its name, its accounts and a menu button. Menu picks go
 * through AccountMenuListener and MenuItemListener back to showComputerDialog,
 * showDeleteAccountDialog or addAccountWithHelp, which copy the computer's fields into a Bundle
 * and show a dialog fragment on the hosting activity. The context must be an AccountsActivity,
 * because most paths cast it. A computer whose accounts array starts with "no_accounts" is shown
 * with a placeholder row.
 */
package app.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.example.mircius.fingerprintauth.AccountEditDialogFragment;
import com.example.mircius.fingerprintauth.AccountListView;
import com.example.mircius.fingerprintauth.AccountsActivity;
import com.example.mircius.fingerprintauth.BaseFingerprintActivity;
import com.example.mircius.fingerprintauth.ComputerPrefs;
import com.example.mircius.fingerprintauth.DeleteDialogFragment;
import com.example.mircius.fingerprintauth.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComputerListAdapter extends ArrayAdapter {
    /**
     * Package-visible because AccountMenuListener builds its popup from it.
     */
    Context context;
    private List computers;

    public ComputerListAdapter(Context context, ArrayList comps) {
        super(context, 0, comps);
        this.context = context;
        this.computers = comps;
    }

    /**
     * Opens the account dialog in add mode ("isAdding" true) with the routing details needed to
     * reach this computer. The comp_index key carries the row position.
     */
    private void showAddAccountDialog(ComputerInfo compInfo, int computerNr) {
        Bundle bundle = new Bundle();
        bundle.putInt("comp_index", computerNr);
        bundle.putBoolean("isAdding", true);
        bundle.putString("comp_id", compInfo.getId());
        bundle.putString("comp_ip", compInfo.getIpAddress());
        bundle.putString("comp_connection_method", compInfo.getConnectionMethod());
        bundle.putString("comp_bt_mac", compInfo.getBtMac());
        bundle.putString("comp_bt_name", compInfo.getBtName());

        AccountsActivity activity = (AccountsActivity) context;
        AccountEditDialogFragment fragment = new AccountEditDialogFragment();
        fragment.setArguments(bundle);
        fragment.show(activity.getSupportFragmentManager(), "Account Fragment");
    }

    /**
     * Passes every editable computer setting, wake-on-LAN ones included, to the computer dialog.
     * Only an AppCompatActivity is needed here.
     */
    final void showComputerDialog(ComputerInfo compInfo, int computerNr) {
        Bundle bundle = new Bundle();
        bundle.putString("comp_name", compInfo.getDisplayName());
        bundle.putString("comp_id", compInfo.getId());
        bundle.putBoolean("comp_wol", compInfo.isWolEnabled());
        bundle.putInt("comp_nr", computerNr);
        bundle.putString("comp_ip", compInfo.getIpAddress());
        bundle.putString("comp_mac", compInfo.getMacAddress());
        bundle.putString("comp_wol_port", compInfo.getWolPort());
        bundle.putBoolean("comp_wol_send_to_ip", compInfo.isWolSendToIp());
        bundle.putString("comp_connection_method", compInfo.getConnectionMethod());
        bundle.putString("comp_bt_mac", compInfo.getBtMac());
        bundle.putString("comp_bt_name", compInfo.getBtName());

        ComputerDialogFragment fragment = new ComputerDialogFragment();
        fragment.setArguments(bundle);
        AppCompatActivity activity = (AppCompatActivity) context;
        fragment.show(activity.getSupportFragmentManager(), "Computer Fragment");
    }

    final void showDeleteAccountDialog(ComputerInfo compInfo, int computerNr) {
        AccountsActivity activity = (AccountsActivity) context;
        // Refuses with a toast while another command is running, so two operations never overlap
        // from this path.
        if (CommandHandler.isBusy()) {
            Toast.makeText(activity, "Operation already in progress", Toast.LENGTH_SHORT).show();
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("comp_index", computerNr);
        int accNr;
        // Counts real accounts. For ["no_accounts"] accNr is 0, for ["a", "b"] it is 2. The array
        // must have at least one element.
        if (compInfo.getAccounts()[0].equals("no_accounts")) {
            accNr = 0;
        } else {
            accNr = compInfo.getAccounts().length;
        }
        bundle.putInt("comp_acc_nr", accNr);
        bundle.putString("comp_id", compInfo.getId());
        bundle.putString("comp_ip", compInfo.getIpAddress());
        bundle.putString("comp_connection_method", compInfo.getConnectionMethod());
        bundle.putString("comp_bt_mac", compInfo.getBtMac());
        bundle.putString("comp_bt_name", compInfo.getBtName());

        DeleteDialogFragment deleteFragment = new DeleteDialogFragment();
        deleteFragment.setArguments(bundle);
        deleteFragment.show(activity.getSupportFragmentManager(), "Delete Fragment");
    }

    /**
     * Guards adding an account: it is refused while a command runs, and it needs the pro check
     * when the computer already has a real account. The first two times, an explanatory help
     * dialog comes before the add dialog.
     */
    final void addAccountWithHelp(final ArrayList connectedAccounts, final ComputerInfo compInfo, final int computerNr) {
        final BaseFingerprintActivity activity = (AccountsActivity) context;
        if (CommandHandler.isBusy()) {
            Toast.makeText(activity, "Operation already in progress", Toast.LENGTH_SHORT).show();
            return;
        }
        // When the placeholder is absent there is already an account, so the pro check decides
        // whether to go on. A false result stops here.
        if (!((String) connectedAccounts.get(0)).equals("no_accounts")) {
            if (!activity.checkProWithDialog("Adding multiple computers and accounts")) {
                return;
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A counter kept in default preferences. With 0 stored, help is shown and 1 saved; with 1,
        // help is shown and 2 saved; from 2 on, the add dialog opens at once.
        int showNumber = prefs.getInt("shownAccountHelpTimes", 0);
        if (showNumber < 2) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("shownAccountHelpTimes", showNumber + 1);
            editor.apply();
            SpannableStringBuilder spb = new SpannableStringBuilder("The following dialog asks you to specify the username and password of an account that exists on your computer and that you want to unlock using the app. This app will not create a new account on your computer.\n\nRemember to have your computer on the lockscreen (Win Key + L).");
            // Offsets 41 to 109 make bold exactly the phrase "the username and password of an
            // account that exists on your computer".
            spb.setSpan(new StyleSpan(Typeface.BOLD), 41, 109, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            activity.createAlertBuilder()
                    .setTitle("Help dialog")
                    .setMessage(spb)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The add dialog opens only after OK is tapped in the help dialog.
                            showAddAccountDialog(compInfo, computerNr);
                            dialogInterface.dismiss();
                        }
                    }).show();
        } else {
            showAddAccountDialog(compInfo, computerNr);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.computer_list_row, parent, false);
        }

        final ComputerInfo comp = (ComputerInfo) this.computers.get(position); // comp short for "computer"

        TextView txt = view.findViewById(R.id.CompName);
        txt.setText(comp.getDisplayName());

        CardView cardView = view.findViewById(R.id.cardView);
        if (((BaseFingerprintActivity) context).getThemeName().equals("black")) {
            cardView.setBackgroundResource(R.drawable.card_shape_alt);
        }

        AccountListView listView = view.findViewById(R.id.editButton);
        // Copies the account names into a growable list that is shared by the row's AccountAdapter
        // and its AccountMenuListener.
        ArrayList connectedAccounts = new ArrayList<>(Arrays.asList(comp.getAccounts()));

        listView.setAdapter(new AccountAdapter(context, connectedAccounts, comp));
        // The placeholder row gets no click handler, and a recycled row loses its old one, so the
        // "no_accounts" entry cannot become the default.
        listView.setOnItemClickListener(null);
        if (!(((String) connectedAccounts.get(0)).equals("no_accounts"))) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView accountList, View row, int accountIndex, long rowId) {
                    // indexOf matches by computerId, giving the first computer with that id.
                    ComputerPrefs.setDefaultUnlock(context, computers.indexOf(comp), accountIndex);
                    ((AccountsActivity) context).reloadAccounts();
                }
            });
        }
        // the dots
        ImageButton ib = view.findViewById(R.id.accountMenu);
        // The row position becomes comp_index or comp_nr in the dialogs opened from this menu.
        ib.setOnClickListener(new AccountMenuListener(this, connectedAccounts, comp, position));
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // prevents android from lighting the listView item based on our touch
        return false;
    }
}
