/*
 * Handles broadcasts for the light-themed unlock widget: after the base provider's handling, a
 * click action named unlockWidgetOnClick_<id> starts UnlockWidgetActivity for that widget, unless
 * an unlock is already running.
 */
package com.example.mircius.fingerprintauth;

import app.auth.CommandHandler;

import android.content.Context;
import android.content.Intent;

public class UnlockWidgetProviderLight extends BaseUnlockWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (intent.getAction().startsWith("unlockWidgetOnClick_")) {
            if (CommandHandler.isBusy()) {
                android.widget.Toast.makeText(context, "Unlock already in progress", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            // The prefix unlockWidgetOnClick_ is 20 characters long, so unlockWidgetOnClick_42
            // gives widget id 42; a non-numeric suffix throws NumberFormatException.
            int widget_id = Integer.parseInt(intent.getAction().substring(20));

            final Intent fillIntent = new Intent(context, UnlockWidgetActivity.class);
            fillIntent.putExtra("widgetId", widget_id);
            // NEW_TASK is needed when starting from a receiver context, and CLEAR_TASK replaces
            // any earlier instance so onCreate reads the new id.
            fillIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(fillIntent);

        }
    }

}
