/*
 * Shared activity base for the app's authenticated operations. It holds the current theme and
 * billing helper, builds themed dialogs, and decides what happens after a connection result
 * arrives. handleConnectionResult reads the result map and reports errors. It then either starts
 * the send task, asks the user to confirm a first-seen server certificate fingerprint, or, for
 * older computer modules, asks the user to compare a session ID. Each confirmation dialog records
 * the choice in a one-element array and acts only when dismissed. Declining or failing calls
 * abortOperation, which wipes the key, stops the operation service, closes the connection and
 * reports a numeric code to the subclass.
 */
package com.example.mircius.fingerprintauth;

import app.auth.BaseAuthActivity;
import app.auth.CertificateHelper;
import app.auth.CommandHandler;
import app.auth.ComputerInfo;
import app.auth.UnsupportedTypeException;
import app.auth.ErrorCodes;
import app.auth.KeyMaterial;
import app.auth.ThemeUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import java.util.HashMap;

/**
 * Subclasses supply prepareAuthentication and onOperationError. They must create billingHelper
 * before the PRO checks are used, because a null helper makes those checks return false.
 */
public abstract class BaseFingerprintActivity extends BaseAuthActivity implements BillingManager.BillingListener
{
    /**
     * Stays "light" until loadThemeName runs; every themed dialog built here reads it.
     */
    private String themeName = "light";

    protected BillingManager billingHelper;


    /**
     * The key is wiped first, so key material is cleared on every abort path. Then the running
     * operation stops, the connection closes and the subclass reacts. Each caller in this class
     * passes its own code from 500 to 507, so the failing step can be told apart.
     */
    private void abortOperation(final KeyMaterial key, final int errorCode){
        key.wipe();
        OperationExecutionService.stopOperation(this);
        CommandHandler.terminateConnection();
        onOperationError(errorCode);
    }

    /**
     * commArgs must carry "compIndex"; if it is missing, a toast shows and AssertionError is
     * raised. A fingerprint that cannot be computed aborts with 504.
     */
    private void confirmCertificateMatch(final String serverCertificate, final KeyMaterial key, final HashMap commArgs){
        String sha1Cert = CertificateHelper.computeSha1Fingerprint(getApplicationContext(), serverCertificate);
        if(sha1Cert == null){
            Toast.makeText(getApplicationContext(), "Issue getting SHA of received certificate!", Toast.LENGTH_LONG).show();
            abortOperation(key, 504);
            return;
        }

        if(!commArgs.containsKey("compIndex")){
            Toast.makeText(getApplicationContext(), "No computer index was included!", Toast.LENGTH_LONG).show();
            throw new AssertionError("compIndex field from commArgs is missing!");
        }

        // The computed SHA-1 fingerprint is appended after the confirm_operation text, so the user
        // sees it in the dialog.
        SpannableStringBuilder messageString = new SpannableStringBuilder(getResources().getString(R.string.confirm_operation) + " " + sha1Cert);
        messageString.setSpan(new StyleSpan(Typeface.BOLD), 171, 210, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        final AlertDialog.Builder builder = createAlertBuilder();
        final int compIndex = (int) commArgs.get("compIndex");
        // A one-element array lets the anonymous click listener change a value the dismiss
        // listener later reads. Only Continue sets it, so Cancel, back or touching outside all end
        // as a cancel.
        final boolean[] continueOp = new boolean[1];
        final BaseFingerprintActivity activeActivity = this;
        builder.setTitle("Check certificate match")
                .setMessage(messageString)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        continueOp[0] = true;
                    }
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Deciding in onDismiss gives one place that every way of closing the
                        // dialog passes through.
                        if(continueOp[0])
                        {
                            // The certificate is stored first and the computer is reloaded into
                            // "comp". The send task then gets the record as saved now, not the one
                            // loaded with "no_certificate".
                            ComputerPrefs.setCertificateIfMissing(getApplicationContext(), compIndex, serverCertificate);

                            commArgs.put("comp", ComputerPrefs.loadComputer(getApplicationContext(), compIndex));

                            CommandHandler.startSendTask(getApplicationContext(), activeActivity, key, commArgs);
                        }
                        else{
                            Toast.makeText(activeActivity, "Operation cancelled.", Toast.LENGTH_LONG).show();
                            abortOperation(key, 505);
                        }
                    }
                }).show();
    }

    private void confirmOldVersion(final int sessionID, final KeyMaterial key, final HashMap commArgs){
        // Command '6' skips the session ID dialog entirely: the send starts at once and only a
        // toast warns about the old module.
        boolean bUpdaterCommand = false;
        if(commArgs.containsKey("command")){
            Character command = (Character) commArgs.get("command");
            if('6' == command){
                bUpdaterCommand = true;
            }
        }

        if(bUpdaterCommand){
            CommandHandler.startSendTask(getApplicationContext(), this, key, commArgs);
            Toast.makeText(this, "This computer runs an older version of the Windows module! A new important update is available!", Toast.LENGTH_LONG).show();
            return;
        }

        //Attempt to recreate fingerprint on older Android versions
        if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                abortOperation(key, 506);
                Toast.makeText(this, "Confirmation required! Please open RFU app and initiate the operation again", Toast.LENGTH_LONG).show();
                return;
            }
            else{
                prepareAuthentication();
            }
        }

        String messageString ="Your computer is running an older version of the Windows module. A new update has been release containing " +
                "important security updates and improvements. Please update as soon as possible from the link found in the app's Google Play Store description or app's settings menu!";

        messageString += "\n\n";

        messageString += "Before continuing, please be sure that the Session ID shown on your computer's login screen is the same with " +
                "the one shown below. Do not proceed if the ID is different!";
        // For example, sessionID 4821 ends the message with "Session ID: 4821", which the user
        // compares with the computer's login screen before continuing.
        messageString += "\n\nSession ID: " + String.valueOf(sessionID);

        final AlertDialog.Builder builder = createAlertBuilder();
        final boolean[] continueOp = new boolean[1];
        final BaseFingerprintActivity activeActivity = this;
        builder.setTitle("Old version warning")
                .setMessage(messageString)
                .setPositiveButton("Continue anyway", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        continueOp[0] = true;
                    }
                })
                .setNegativeButton("Cancel", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Continue sends with commArgs unchanged; any other dismissal aborts with
                        // 507.
                        if(continueOp[0])
                        {
                            CommandHandler.startSendTask(getApplicationContext(), activeActivity, key, commArgs);
                        }
                        else{
                            Toast.makeText(activeActivity, "Operation cancelled.", Toast.LENGTH_LONG).show();
                            abortOperation(key, 507);
                        }
                    }
                }).show();
    }

    public String getThemeName(){
        return themeName;
    }

    /**
     * Every dialog in this class is built here, so each follows themeName.
     */
    public AlertDialog.Builder createAlertBuilder(){
        return ThemeUtils.createThemedDialogBuilder(this, themeName);
    }

    /**
     * Reads the stored "appThemePreference", defaulting to "light", and lets ThemeUtils compare it
     * with the theme this activity loaded.
     */
    protected boolean isThemePreferenceChanged(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String newName = prefs.getString("appThemePreference", "light");
        return ThemeUtils.isThemeChanged(getApplicationContext(), newName, getThemeName());
    }

    /**
     * A missing helper is reported by toast and treated as not PRO. Unlike checkProWithDialog,
     * this does not consult isInitialized.
     */
    public boolean isProUser(){
        if(billingHelper != null){
            return billingHelper.isProUnlocked();
        }
        else{
            Toast.makeText(this, "isPro() called without Billing Helper being initialized!", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * resultArgs comes from the connection step. commArgs is the command map passed on to the send
     * task and must hold a non-null "comp".
     */
    protected void handleConnectionResult(HashMap resultArgs, final KeyMaterial key, HashMap commArgs){
        //Get error code(if any)
        int errorCode = -1;
        if(resultArgs.containsKey("errorCode")){
            errorCode = (int) resultArgs.get("errorCode");
        }

        if(errorCode != 0){
            // The toast appears only for codes ErrorCodes accepts, but onOperationError runs for
            // every nonzero code.
            if(ErrorCodes.isAllowedCode(errorCode))
                Toast.makeText(getApplicationContext(), "Connection failed with error code: " + String.valueOf(errorCode), Toast.LENGTH_LONG).show();
            onOperationError(errorCode);
            return;
        }

        //Do we have a computer?
        ComputerInfo comp = (ComputerInfo)commArgs.get("comp");
        if(comp == null){
            Toast.makeText(this, "No computer passed as argument!", Toast.LENGTH_LONG).show();
            throw new AssertionError("comp field from commArgs is missing or null!");
        }

        //Check what kind of result we have
        boolean bNewVersion = true;
        if(resultArgs.containsKey("bNewVersion")){
            bNewVersion = (boolean) resultArgs.get("bNewVersion");
        }

        commArgs.put("bNewVersion", bNewVersion);
        if(bNewVersion){
            //Check the connection type
            String connectionType = comp.getConnectionMethod();
            // Certificate confirmation applies only to these two connection methods, and only
            // while the saved certificate is "no_certificate". Everything else goes straight to
            // the send.
            if(connectionType.equals("Wi-Fi Scan") || connectionType.equals("Direct IP")){
                String savedCertificate = comp.getCertificate();

                //Check if we have no certificate
                if("no_certificate".equals(savedCertificate)){
                    String certificate;
                    // Without a received certificate there is nothing to confirm, so the operation
                    // aborts with 501.
                    if(resultArgs.containsKey("certificate")){
                        certificate = (String) resultArgs.get("certificate");
                    }
                    else{
                        Toast.makeText(this, "Error: No computer certificate received!", Toast.LENGTH_LONG).show();
                        abortOperation(key, 501);
                        return;
                    }

                    //The activity is at least started, so the confirmation can be shown directly
                    if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
                        confirmCertificateMatch(certificate, key, commArgs);
                        return;
                    }
                    //We can also do it on older devices
                    else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                        prepareAuthentication();
                        confirmCertificateMatch(certificate, key, commArgs);
                        return;
                    }
                    else{
                        // On Q and later with the activity not started, the operation aborts with
                        // 500 and the user is told to start it again from the app.
                        abortOperation(key, 500);
                        Toast.makeText(this, "Confirmation required! Please open RFU app and initiate the operation again", Toast.LENGTH_LONG).show();
                        return;
                    }

                }
            }

            //Start the operation task
            CommandHandler.startSendTask(getApplicationContext(), this, key, commArgs);
        }
        else{
            // On the old-module path a session ID is mandatory. A missing ID aborts with 503 and a
            // toast; a negative one aborts with 502 without a toast. Values of 0 and above go to
            // the session ID confirmation.
            int sessionID;
            if(resultArgs.containsKey("sessionID")){
                sessionID = (int)resultArgs.get("sessionID");
            }
            else{
                Toast.makeText(this, "Error: No session ID received!", Toast.LENGTH_LONG).show();
                abortOperation(key, 503);
                return;
            }

            if(sessionID < 0){
                abortOperation(key, 502);
            }
            else{
                confirmOldVersion(sessionID, key, commArgs);
            }

        }
    }


    /**
     * Stores the name ThemeUtils.applyTheme returns, so createAlertBuilder and
     * isThemePreferenceChanged use the theme actually applied.
     */
    protected void loadThemeName(){
        themeName = ThemeUtils.applyTheme(this);
    }

    /*
      ========== Fingerprint authentication and crypto related functions ==========
     */
    protected void showFingerprintFailure(Exception e){
        // Only informs the user; OK has no listener, unlike the setup-failure dialog, which
        // reports a cancel.
        createAlertBuilder()
                .setTitle("Fingerprint failure")
                .setMessage("Unfortunately, an issue with biometric secure keys was encountered. " +
                        "This can be caused by Android updates, changing lockscreen/biometric settings, etc...\n\n" +
                        "First, please try restarting your phone. If this still persists, you might need to uninstall the app, " +
                        "setup your lockscreen/biometrics again, restart your phone and try the app again." +
                        "\n\nException: " + UnsupportedTypeException.getFirstLine(e))
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * Only the OK button calls onCancelled on this activity; dismissing the dialog another way
     * does not.
     */
    protected void showFingerprintSetupFailure(Exception e){
        final BaseFingerprintActivity activity = this;
        createAlertBuilder()
                .setTitle("Fingerprint setup failure")
                .setMessage("Unfortunately, there is an issue with setting up the secure fingerprint authentication. " +
                        "This happens on some devices from Oneplus, Xiaomi or Motorola.\n\n" +
                        "A fix was enabled so just try authenticating again."+
                        "\n\nIf the setup still doesn't work, please try the " +
                        "following: Uninstall the app, remove the stored fingerprints on your phone " +
                        "(from the Settings menu of your device), restart your phone and try " +
                        "the app again.\n\nException: " + UnsupportedTypeException.getFirstLine(e))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Indicate that authentication has been cancelled
                        activity.onCancelled();
                    }
                })
                .show();
    }

    /**
     * The passed activity, not necessarily this one, launches ProActivity from the Go PRO! button;
     * OK just closes.
     */
    public void showProRequiredDialog(final Activity activity, String featureName){
        createAlertBuilder()
                .setTitle("PRO version required")
                .setMessage(featureName + " requires the PRO upgrade of the app." +
                        "\n\nUpgrading to PRO gives you unlimited computers and accounts, along with other features like ads removal," +
                        " Wake On Lan support, unlock widgets, shortcuts, and future ones. ")
                .setPositiveButton("OK", null)
                .setNeutralButton("Go PRO!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Start activity
                        Intent intent = new Intent(activity, ProActivity.class);
                        activity.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Returns true only when the helper exists, is initialized and reports PRO. Each false outcome
     * tells the user why: the PRO dialog, a billing error dialog, or a toast when the helper is
     * null.
     */
    public boolean checkProWithDialog(String offendingFeature){

        if(billingHelper != null){
            if(billingHelper.isInitialized()){
                if(billingHelper.isProUnlocked()){
                    return true;
                }
                else{
                    showProRequiredDialog(this, offendingFeature);
                    return false;
                }
            }
            else{
                //Show info dialog
                createAlertBuilder()
                        .setTitle("Billing error")
                        .setMessage("Billing cannot be initialized. Unfortunately, this is a PRO feature and having Google Play Billing is required.")
                        .setPositiveButton("OK", null)
                        .show();
                return false;
            }
        }
        else{
            Toast.makeText(this, "checkForProWithDialog() called without Billing Helper being initialized!", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    //Implemented by subclasses to preferrably show a fingerprint alert and ask for authentication
    //If device does not support biometrics, this can be ignored by implementations
    protected abstract void prepareAuthentication();

    //Implemented by subclasses to handle errors that occur during an operation
    protected abstract void onOperationError(int errorCode);

}
