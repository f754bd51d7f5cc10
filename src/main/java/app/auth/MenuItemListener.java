package app.auth;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.example.mircius.fingerprintauth.R;

class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final AccountMenuListener listener;

    MenuItemListener(AccountMenuListener updateOnDelete) {
        this.listener = updateOnDelete;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_item:
                listener.adapter.showComputerDialog(listener.computer, listener.index);
                return true;
            case R.id.delete_item:
                listener.adapter.showDeleteAccountDialog(listener.computer, listener.index);
                return true;
            case R.id.add_item:
                listener.adapter.addAccountWithHelp(listener.accounts, listener.computer, listener.index);
                return true;
            default:
                return true;
        }
    }
}
