/*
 * Test helper that builds the Accounts screen's menu listeners and clicks an item id through them.
 * It then idles the main looper, so posted dialogs and toasts exist before the test continues.
 */
package app.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.example.mircius.fingerprintauth.AccountListView;
import com.example.mircius.fingerprintauth.R;

import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;

/** Chooses an item of the Accounts screen's popup menus, as the user's tap does. */
public class Menus {
    /**
     * Takes computer comp from the list adapter and wraps an AccountMenuListener over a copy of
     * its account names. It then clicks itemId as a RoboMenuItem.
     */
    public static void computerMenu(Activity activity, int comp, int itemId) {
        ComputerListAdapter adapter = (ComputerListAdapter) ((ListView) activity.findViewById(R.id.accountListView)).getAdapter();
        ComputerInfo computer = (ComputerInfo) adapter.getItem(comp);
        new MenuItemListener(new AccountMenuListener(adapter, new ArrayList<>(Arrays.asList(computer.getAccounts())), computer, comp))
                .onMenuItemClick(new RoboMenuItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void accountMenu(Activity activity, int comp, int acc, int itemId) {
        ListView computers = activity.findViewById(R.id.accountListView);
        // Row comp of the computer list holds an AccountListView under the editButton id. Its
        // adapter serves the account menu for account acc.
        AccountListView row = computers.getChildAt(comp).findViewById(R.id.editButton);
        new MenuItemListener(new MenuClickListener((AccountAdapter) row.getAdapter(), comp, acc)).onMenuItemClick(new RoboMenuItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
