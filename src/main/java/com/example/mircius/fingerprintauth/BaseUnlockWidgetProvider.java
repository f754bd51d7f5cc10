/*
 * Draws the unlock home-screen widgets and drops their stored settings when they are removed.
 * onUpdate reads each widget's computer name, account name and theme from ComputerPrefs and passes
 * them to updateWidget. updateWidget picks the provider class and colours from the theme and
 * pushes the finished RemoteViews to the AppWidgetManager.
 */
package com.example.mircius.fingerprintauth;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * Unlock widget: shows a computer and an account, and a tap broadcasts
 * "unlockWidgetOnClick_<id>" to the provider of the widget's theme, which starts the unlock.
 */
public abstract class BaseUnlockWidgetProvider extends AppWidgetProvider {

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String computerName, String accountName, String theme) {
        // Any theme other than "dark" or "black" falls back to the light provider and colours; for
        // example, "black" gives UnlockWidgetProviderBlack, a black background and white text.
        Class provider = theme.equals("dark") ? UnlockWidgetProviderDark.class
                : theme.equals("black") ? UnlockWidgetProviderBlack.class : UnlockWidgetProviderLight.class;
        int background = theme.equals("dark") ? Color.DKGRAY : theme.equals("black") ? Color.BLACK : Color.WHITE;
        int text = theme.equals("dark") || theme.equals("black") ? Color.WHITE : Color.BLACK;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.unlock_widget);
        views.setInt(R.id.widget_layout, "setBackgroundColor", background);
        views.setTextViewText(R.id.widget_computer_name, computerName);
        views.setTextColor(R.id.widget_computer_name, text);
        views.setTextViewText(R.id.widget_account_name, accountName);
        views.setTextColor(R.id.widget_account_name, text);

        Intent clickIntent = new Intent(context, provider);
        clickIntent.setAction("unlockWidgetOnClick_" + appWidgetId);
        // Both the action and the request code carry the widget id, so each widget gets its own
        // PendingIntent instead of replacing another's. FLAG_IMMUTABLE keeps the receiver of the
        // PendingIntent from changing the intent.
        views.setOnClickPendingIntent(R.id.widget_layout,
                PendingIntent.getBroadcast(context, appWidgetId, clickIntent, PendingIntent.FLAG_IMMUTABLE));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // The stored list is read by position: 0 is the computer name, 1 the account name and
            // 2 the theme.
            ArrayList info = ComputerPrefs.getWidgetUnlockInfo(context, appWidgetId);
            updateWidget(context, appWidgetManager, appWidgetId, (String) info.get(0), (String) info.get(1), (String) info.get(2));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Each removed widget id has its stored unlock settings cleared.
        for (int appWidgetId : appWidgetIds)
            WidgetConfigActivity.clearWidgetPrefs(context, appWidgetId);
    }
}
