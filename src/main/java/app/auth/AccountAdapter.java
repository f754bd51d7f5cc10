/*
 * Binds one computer's account names into list rows and carries out the actions offered by each
 * row's popup menu. Each bound row gets a MenuClickListener that holds this adapter and the row's
 * computer and account indices, and menu choices call back into the package-level action methods
 * here. Those methods cast the context to AccountsActivity or BaseFingerprintActivity, so the
 * adapter only works inside such an activity. The edit and delete actions first check
 * CommandHandler.isBusy and then open dialog fragments configured through argument bundles.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mircius.fingerprintauth.AccountEditDialogFragment;
import com.example.mircius.fingerprintauth.AccountsActivity;
import com.example.mircius.fingerprintauth.BaseFingerprintActivity;
import com.example.mircius.fingerprintauth.ComputerPrefs;
import com.example.mircius.fingerprintauth.DeleteDialogFragment;
import com.example.mircius.fingerprintauth.R;

import java.util.ArrayList;

public class AccountAdapter extends ArrayAdapter {

    /**
     * Must be an AccountsActivity, since the action methods cast it to that type to show dialogs
     * and fragments.
     */
    Context context;
    /**
     * Account names as Strings; a single entry "no_accounts" at index 0 marks a computer with no
     * accounts.
     */
    ArrayList items;
    private ComputerInfo computer;

    /**
     * The layout resource passed to super is 0 because getView inflates its own row layout.
     */
    public AccountAdapter(Context context, ArrayList items, ComputerInfo computer) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.computer = computer;
    }

    final void createLongTapShortcut(int compIndex, int accIndex) {
        // Returns without doing anything unless the pro check passes, which may show its own
        // dialog.
        if (!((AccountsActivity) context).checkProWithDialog("Creating long-tap launcher shortcuts"))
            return;
        // When hasUsedDynamicSlots returns true the shortcut dialog opens with type "dynamic" and
        // the account name at accIndex; otherwise a limit message is shown instead.
        if (UnlockShortcuts.hasUsedDynamicSlots(context))
            showShortcutFragment(compIndex, accIndex, (String) items.get(accIndex), "dynamic");
        else {
            // The count in the message is the launcher's maximum minus the manifest shortcuts, so
            // a maximum of 5 with 1 manifest shortcut reads "up to 4".
            ShortcutManager sm = ShortcutManagerCast
                    .asShortcutManager(context.getSystemService(ShortcutServiceName.getServiceName()));
            ((AccountsActivity) context).createAlertBuilder()
                    .setTitle("Max number of shortcuts reached")
                    .setMessage("The maximum number of shortcuts has been reached. This is an Android limitation. " +
                            "You can have up to " + String.valueOf(ShortcutLimits.getMaxShortcutCount(sm) -
                            ManifestShortcuts.getManifestShortcuts(sm).size()) + " custom " +
                            "long-tap launcher shortcuts. To add another one you have to remove one of the existing shortcuts.")
                    .setPositiveButton("OK", null).show();
        }
    }

    final void createHomescreenShortcut(int compIndex, int accIndex) {
        if (!((AccountsActivity) context).checkProWithDialog("Creating Homescreen shortcuts"))
            return;
        // Pinned shortcuts need launcher support, so the dialog opens with type "pinned" only when
        // a pin request is supported.
        if (androidx.core.content.pm.ShortcutManagerCompat.isRequestPinShortcutSupported(context))
            showShortcutFragment(compIndex, accIndex, (String) items.get(accIndex), "pinned");
        else {
            androidx.appcompat.app.AlertDialog.Builder builder = ((BaseFingerprintActivity) context).createAlertBuilder();
            builder.setTitle("Homescreen shortcuts are not supported")
                    .setMessage("Homescreen shortcuts have to be supported by your launcher. To use them, you need to change your launcher to one which has support.")
                    .setNeutralButton("OK", null);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showShortcutFragment(int compIndex, int accIndex, String accName, String shortcutType) {
        // Bundle keys are matched exactly, and these are camelCase, unlike the snake_case keys in
        // the delete and edit bundles.
        Bundle bundle = new Bundle();
        bundle.putInt("compIndex", compIndex);
        bundle.putInt("accIndex", accIndex);
        bundle.putString("accName", accName);
        bundle.putString("shortcutType", shortcutType);
        CreateShortcutDialogFragment customShortcutFragment = new CreateShortcutDialogFragment();
        customShortcutFragment.setArguments(bundle);
        customShortcutFragment.show(((BaseFingerprintActivity) context).getSupportFragmentManager(), "Custom Shortcut Fragment");
    }

    final void showDeleteFragment(int compIndex, int accIndex) {

        // A running command blocks the dialog; the user only sees a short toast.
        if (CommandHandler.isBusy()) {
            Toast.makeText(context, "Operation already in progress", Toast.LENGTH_SHORT).show();
            return;
        }

        // Besides both indices, the bundle copies the id, address, connection method and Bluetooth
        // details of the computer given to the constructor.
        Bundle bundle = new Bundle();
        bundle.putInt("comp_index", compIndex);
        bundle.putInt("acc_index", accIndex);
        bundle.putString("comp_id", computer.getId());
        bundle.putString("comp_ip", computer.getIpAddress());
        bundle.putString("comp_connection_method", computer.getConnectionMethod());
        bundle.putString("comp_bt_mac", computer.getBtMac());
        bundle.putString("comp_bt_name", computer.getBtName());
        AccountsActivity aActivity = (AccountsActivity) context;
        DeleteDialogFragment deleteFragment = new DeleteDialogFragment();
        deleteFragment.setArguments(bundle);
        deleteFragment.show(aActivity.getSupportFragmentManager(), "Delete Fragment");
    }

    final void showEditFragment(int compIndex, int accIndex) {

        if (CommandHandler.isBusy()) {
            Toast.makeText(context, "Operation already in progress", Toast.LENGTH_SHORT).show();
            return;
        }

        // The old name is read from the key "computer_<compIndex>_acc_<accIndex>", so computer 1,
        // account 2 reads "computer_1_acc_2"; a missing key yields the literal string "null".
        SharedPreferences app_preferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        Bundle bundle = new Bundle();
        bundle.putInt("acc_index", accIndex);
        bundle.putString("oldAcc_name", app_preferences.getString("computer_" +
                String.valueOf(compIndex) + "_acc_" + String.valueOf(accIndex), "null"));
        bundle.putString("comp_id", computer.getId());
        bundle.putInt("comp_index", compIndex);
        bundle.putString("comp_ip", computer.getIpAddress());
        bundle.putString("comp_connection_method", computer.getConnectionMethod());
        bundle.putString("comp_bt_mac", computer.getBtMac());
        bundle.putString("comp_bt_name", computer.getBtName());
        AccountEditDialogFragment editFragment = new AccountEditDialogFragment();
        editFragment.setArguments(bundle);
        editFragment.show(((AccountsActivity) context).getSupportFragmentManager(), "Account Fragment");
    }

    final void removeShortcut(int compIndex, int accIndex) {
        // The call returns nothing that is checked here, so the success toast shows in every case.
        UnlockShortcuts.removeShortcutsForAccount(context, compIndex, accIndex, false);
        Toast.makeText(context, "Successfully removed the shortcut!", Toast.LENGTH_SHORT).show();
    }

    final void setDefaultAccount(int compIndex, int accIndex) {
        // After the default is stored, reloadAccounts is called on the activity so the rows can
        // show the new "(Default)" label.
        ComputerPrefs.setDefaultUnlock(context, compIndex, accIndex);
        ((AccountsActivity) context).reloadAccounts();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, so every view state set below must be reset on each
        // bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_accounts, parent, false);
        }
        String account = (String) items.get(position);
        // Climbs four levels from the row's parent to the enclosing computers ListView; this cast
        // depends on the exact nesting of the layouts.
        ListView computers = (ListView) parent.getParent().getParent().getParent().getParent();
        ComputerListAdapter computerAdapter =
                (ComputerListAdapter) computers.getAdapter();
        // ArrayAdapter.getPosition finds the computer by equals and returns -1 if it is absent
        // from the computers list.
        int CompIndex = computerAdapter.getPosition(computer);

        TextView accountName = convertView.findViewById(R.id.accounts_acc_name);
        ImageButton menuButton = convertView.findViewById(R.id.acc_menu_button);

        // The placeholder counts only at index 0, and its row hides the menu and returns before
        // any listener is attached.
        if ((position == 0) && (account.equals("no_accounts"))) {
            accountName.setText("No accounts added");
            menuButton.setVisibility(View.GONE);
            return convertView;
        } else if (ComputerPrefs.isDefaultUnlock(context, CompIndex, position))
            accountName.setText(account + " (Default) ");
        else
            accountName.setText(account);
        // A recycled placeholder row had its menu hidden. A fresh listener on each bind captures
        // the current row and computer indices.
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new MenuClickListener(this, CompIndex, position));

        return convertView;
    }
}
