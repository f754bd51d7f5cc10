/*
 * Opens a popup menu for one computer row when its menu button is tapped. The fields hold the
 * adapter, the row's account list, the computer and its row position, and MenuItemListener reads
 * them once an item is picked.
 */
package app.auth;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.example.mircius.fingerprintauth.R;

import java.util.ArrayList;

class AccountMenuListener implements View.OnClickListener {
    final ComputerListAdapter adapter;
    final ArrayList accounts;
    final ComputerInfo computer;
    final int index;

    AccountMenuListener(ComputerListAdapter adapter, ArrayList accounts, ComputerInfo computer, int index) {
        this.adapter = adapter;
        this.accounts = accounts;
        this.computer = computer;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(adapter.context, v);
        popup.getMenuInflater().inflate(R.menu.computer_item, popup.getMenu());
        // Handing over this object gives the item listener all it needs to open the computer's
        // dialogs.
        popup.setOnMenuItemClickListener(new MenuItemListener(this));
        popup.show();
    }
}
