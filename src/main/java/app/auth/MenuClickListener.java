/*
 * Builds a fresh popup menu of account actions on each click of a row's overflow button. Set As
 * Default, Edit, Delete and Create Homescreen shortcut are always added. On API 25 (N_MR1) and
 * later, a fourth slot offers either creating or removing a long-tap shortcut, depending on
 * whether one is pinned for this computer and account. Selections go to a MenuItemListener built
 * from this listener, which exposes the adapter and both indices.
 */
package app.auth;

import android.os.Build;
import android.view.Menu;
import android.view.View;

import com.example.mircius.fingerprintauth.R;

/**
 * Handles clicking the overflow buttins on the accounts.
 */
class MenuClickListener implements View.OnClickListener {

    final AccountAdapter adapter;
    final int computerIndex, accountIndex;

    MenuClickListener(AccountAdapter adapter, int computerIndex, int accountIndex) {
        this.adapter = adapter;
        this.computerIndex = computerIndex;
        this.accountIndex = accountIndex;
    }

    @Override
    public void onClick(View view) {
        androidx.appcompat.widget.PopupMenu popup = new androidx.appcompat.widget.PopupMenu(adapter.context, view);
        popup.getMenu().add(Menu.FIRST, R.id.acc_menu_set_default, Menu.FIRST, "Set As Default");
        popup.getMenu().add(Menu.FIRST, R.id.acc_menu_edit, Menu.FIRST + 1, "Edit");
        popup.getMenu().add(Menu.FIRST, R.id.acc_menu_delete, Menu.FIRST + 2, "Delete");
        // Long-tap shortcuts rely on ShortcutManager, which exists only from API 25.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            if (!UnlockShortcuts.isShortcutPinned(adapter.context, computerIndex, accountIndex)) {
                // Create and remove share the order slot Menu.FIRST + 3, so only one of the two
                // ever appears.
                popup.getMenu().add(Menu.FIRST, R.id.acc_menu_shortcut, Menu.FIRST + 3,
                        "Create long-tap shortcut");
            }
            else {
                popup.getMenu().add(Menu.FIRST, R.id.acc_menu_remove_shortcut, Menu.FIRST + 3,
                        "Remove long-tap shortcut");
            }
        }
        popup.getMenu().add(Menu.FIRST, R.id.acc_menu_homescreen_shortcut, Menu.FIRST + 4,
                "Create Homescreen shortcut");
        popup.setOnMenuItemClickListener(new MenuItemListener(this));
        popup.show();
    }
}
