/*
 * Routes popup menu picks to the adapter that owns the row. Exactly one of the two fields is set,
 * depending on the constructor used. Computer menu items go to the computer adapter's dialogs, and
 * account menu items go to the account adapter's shortcut, default, edit and delete actions.
 */
package app.auth;

import android.view.MenuItem;
import android.widget.Toast;

import com.example.mircius.fingerprintauth.R;

/**
 * Handles clicking on the Popup menu items of a computer (built with an AccountMenuListener) and of
 * an account (built with a MenuClickListener).
 */
class MenuItemListener implements  androidx.appcompat.widget.PopupMenu.OnMenuItemClickListener {
    final AccountMenuListener computerMenu;

    MenuItemListener(AccountMenuListener computerMenu) {
        this.computerMenu = computerMenu;
        // Both fields are final, so each constructor must assign both, setting the unused one to
        // null.
        this.listener = null;
    }

    final MenuClickListener listener;

    MenuItemListener(MenuClickListener listener) {
        this.listener = listener;
        this.computerMenu = null;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_item:
                // The computer menu items read computerMenu, so they are reached only through the
                // AccountMenuListener constructor.
                computerMenu.adapter.showComputerDialog(computerMenu.computer, computerMenu.index);
                return true;
            case R.id.delete_item:
                computerMenu.adapter.showDeleteAccountDialog(computerMenu.computer, computerMenu.index);
                return true;
            case R.id.add_item:
                computerMenu.adapter.addAccountWithHelp(computerMenu.accounts, computerMenu.computer, computerMenu.index);
                return true;
            case R.id.acc_menu_homescreen_shortcut:
                // The account menu items read listener, so they are reached only through the
                // MenuClickListener constructor.
                listener.adapter.createHomescreenShortcut(listener.computerIndex, listener.accountIndex);
                break;
            case R.id.acc_menu_shortcut:
                listener.adapter.createLongTapShortcut(listener.computerIndex, listener.accountIndex);
                break;
            case R.id.acc_menu_remove_shortcut:
                listener.adapter.removeShortcut(listener.computerIndex, listener.accountIndex);
                break;
            case R.id.acc_menu_set_default:
                listener.adapter.setDefaultAccount(listener.computerIndex, listener.accountIndex);
                // The toast names the account by its entry at accountIndex in the account
                // adapter's items.
                Toast.makeText(listener.adapter.context,
                        (String) listener.adapter.items.get(listener.accountIndex) + " has been set as default",
                        Toast.LENGTH_SHORT).show();
                break;
            case R.id.acc_menu_edit:
                listener.adapter.showEditFragment(listener.computerIndex, listener.accountIndex);
                break;
            case R.id.acc_menu_delete:
                listener.adapter.showDeleteFragment(listener.computerIndex, listener.accountIndex);
                break;
        }
        // Every id, including ones not listed, is reported as handled.
        return true;
    }
}
