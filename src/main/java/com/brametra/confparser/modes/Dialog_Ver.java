/*
 * Shows a blocking activation prompt unless the stored activation flag is already set. A group
 * link, a site URL and a secret are read from the supplied config data. The confirm button
 * encrypts the entered code with a key taken from the secret's digest and checks the result's
 * prefix; a match stores the flag and closes the prompt. The other two buttons open the site and
 * group links. Closing the prompt without activation ends the process.
 */
package com.brametra.confparser.modes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brametra.confparser.util.AuthStore;
import com.brametra.confparser.util.ConfigReader;
import com.brametra.confparser.util.CipherUtil;
import com.brametra.confparser.util.DigestUtil;
import com.brametra.confparser.util.MessageDialog;
import com.brametra.confparser.util.TextResolver;

public class Dialog_Ver {
    AuthStore store;
    AlertDialog dialog;
    Context context;

    /**
     * All work happens in the constructor; when already activated it returns at once, leaving the
     * dialog field unset.
     */
    public Dialog_Ver(Context context, String data) {
        this.context = context;
        this.store = new AuthStore(this.context);

        if (store.isActivated()) {
            return;
        }

        ConfigReader fr = new ConfigReader(data);
        String groupLink = fr.read(TextResolver.resolve(""));
        String siteUrl = fr.read(TextResolver.resolve(""));
        String secret = fr.read(TextResolver.resolve(""));

        final EditText inputField = new EditText(context);
        dialog = new AlertDialog.Builder(context)
                 .setTitle(TextResolver.resolve(""))
                 .setMessage(TextResolver.resolve(""))
                 .setView(inputField)
                 .setCancelable(false)
                 .setPositiveButton(TextResolver.resolve(""), null)
                 .setNegativeButton(TextResolver.resolve(""), null)
                 .setNeutralButton(TextResolver.resolve(""), null)
                 .setCancelable(false)
                 .create();

        dialog.show();

        // Buttons exist only after show(), so listeners are attached here; setting the listener
        // directly means a click closes the dialog only when the code dismisses it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                String code = inputField.getText().toString();

                // Input shorter than two characters, including empty input, gets a toast and is
                // not checked.
                if (code.length() < 2) {
                    Toast.makeText(context, TextResolver.resolve(""), Toast.LENGTH_SHORT).show();
                    return;
                }

                try {
                    // The key is the first 16 characters of the secret's digest
                    String digest = DigestUtil.digest(secret);
                    // A digest shorter than 16 characters makes substring throw, which reaches the
                    // catch block below.
                    String encrypted = CipherUtil.encrypt(code, digest.substring(0, 16));

                    if (!encrypted.startsWith(TextResolver.resolve(""))) {
                        new MessageDialog(context, TextResolver.resolve(""));

                    } else {

                        // The flag is stored before dismissing so the dismiss listener sees
                        // activation and does not exit.
                        store.setActivated(true);
                        dialog.dismiss();

                        new MessageDialog(context, TextResolver.resolve(""));

                    }

                } catch (Exception e) {
                    // Any digest or encryption failure shows a message and clears the flag, while
                    // the dialog stays open for another try.
                    new MessageDialog(context, TextResolver.resolve(""));

                    store.setActivated(false);
                }

            }

        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                // Opens the site URL in any app that handles ACTION_VIEW, with the dialog left
                // open.
                Uri url = Uri.parse(siteUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, url);
                context.startActivity(intent);

            }

        });

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                try {
                    // The group URI is the resolved prefix joined to the configured link, and a
                    // failure to open it is logged and shown as a toast.
                    String group = TextResolver.resolve("") + groupLink;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(group));
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, TextResolver.resolve(""), Toast.LENGTH_SHORT).show();
                }

            }

        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialogInterface) {

                // Leave the app when the dialog closes without activation
                if (!store.isActivated()) {
                    // Reached for any dismissal while the flag is unset, and ends the whole
                    // process with status 0.
                    System.exit(0);
                }

            }

        });

    }

}
