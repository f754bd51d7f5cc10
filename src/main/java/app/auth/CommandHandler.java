package app.auth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mircius.fingerprintauth.ComputerPrefs;
import com.example.mircius.fingerprintauth.OperationExecutionService;
import com.example.mircius.fingerprintauth.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

public abstract class CommandHandler
{
    //network
    private static Socket tcpSocket;
    private static SSLSocket sslSocket;
    private static BluetoothSocket bluetoothSocket;
    private static DataOutputStream outputStream;
    private static DataInputStream inputStream;
    private static FingerprintCommandHandler session;
    private static int tcpPort = 4009;
    private static char [] passwordChars = "CERTIFICATE_PASSWORD".toCharArray();
    private static String passwordText = "CERTIFICATE_PASSWORD";
    private static TCPConnectTask tcpConnectTask = null;
    private static BluetoothConnectTask bluetoothConnectTask = null;
    private static SendTask sendTask = null;
    private static char commandCode = '0';

    private static boolean isConnected() {
        return (sslSocket != null && sslSocket.isConnected()) || (tcpSocket != null && tcpSocket.isConnected()) || (bluetoothSocket != null && bluetoothSocket.isConnected());
    }

    public static boolean isBusy() {
        return (tcpConnectTask != null && tcpConnectTask.getStatus() == AsyncTask.Status.RUNNING) ||
               (bluetoothConnectTask != null && bluetoothConnectTask.getStatus() == AsyncTask.Status.RUNNING) ||
               (sendTask != null && sendTask.getStatus() == AsyncTask.Status.RUNNING) ||
               OperationExecutionService.isServiceRunning();
    }

    public static boolean isUnlockCommand() {
        return (commandCode == '6');
    }

    private static boolean connectToComputer(Context context, KeyMaterial keyMaterial, String hostIp, boolean isNewVersion)
    {
        try
        {
            Log.d("TCP Client", "Connecting..." + hostIp);

            DataInputStream inStream; // Input stream
            DataOutputStream outStream; // Output stream

            if(isNewVersion)
            {
                //create a socket to make the connection with the server
                InetAddress serverAddr = InetAddress.getByName(hostIp);
                Log.d("TCP Client", "C: Connecting...");
                Socket socket = new Socket(serverAddr, tcpPort);

                inStream = new DataInputStream(socket.getInputStream());
                outStream = new DataOutputStream(socket.getOutputStream());

                tcpSocket = socket;
                inputStream = inStream;
                outputStream = outStream;

                session = new FingerprintCommandHandler(context, keyMaterial);
                session.setStreams(inputStream, outputStream, false);
            }
            else // old computer protocol
            {
                // Load client 's certificate from the raw resources
                InputStream certPfxIS = context.getResources().openRawResource(R.raw.certificate);

                SSLSocket sslSocket = TlsSocketFactory.create(hostIp, tcpPort, certPfxIS, passwordText, TlsSocketFactory.Protocol.TLSv1_2);

                sslSocket.startHandshake();

                inStream = new DataInputStream(sslSocket.getInputStream());
                outStream = new DataOutputStream(sslSocket.getOutputStream());

                outputStream = outStream;
                inputStream = inStream;
                CommandHandler.sslSocket = sslSocket;
            }

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean connectBluetooth(BluetoothDevice device)
    {
        BluetoothSocket tmp = null;

        try
        {
            UUID uuid = UUID.fromString("139F0386-443E-4B9C-A7A2-2515F29E7406");
            tmp = device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException | SecurityException e)
        {
            Log.e("BT Client", "Socket's create() method failed: ", e);
            return false;
        }

        bluetoothSocket = tmp;

        try
        {
            // Connect to the remote device through the socket. This call blocks
            // until it succeeds or throws an exception.
            bluetoothSocket.connect();
        } catch (IOException | SecurityException connectException) {
            // Unable to connect; close the socket and return.
            Log.w("BT Client", "Connect failed: " + connectException.getMessage());
            try
            {
                bluetoothSocket.close();
            } catch (IOException closeException)
            {
                Log.e("BT Client", "Could not close the client socket", closeException);
            }
            return false;
        }

        // Get the output and input streams
        try
        {
            outputStream = new DataOutputStream(bluetoothSocket.getOutputStream());
            inputStream = new DataInputStream(bluetoothSocket.getInputStream());
        } catch (IOException e) {
            try
            {
                bluetoothSocket.close();
            } catch (IOException closeException)
            {
                Log.e("BT Client", "Could not close the client socket", closeException);
            }
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private static class TerminateTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            Log.v("TermConTask", "doInBackground");

            closeConnections();

            return null;
        }
    }

    private static class SendTask extends AsyncTask<Integer, String, HashMap>
    {
        WeakReference<BaseAuthActivity> activityRef;
        Context context;
        KeyMaterial keyMaterial;
        HashMap params;
        String account = null;
        String newAccount = null;
        char[] password = null;
        byte[] authKey;
        char command;

        public SendTask(Context context, BaseAuthActivity hostActivity, KeyMaterial keyMaterial, HashMap params)
        {
            this.activityRef = new WeakReference<BaseAuthActivity>(hostActivity);
            this.context = context;
            this.keyMaterial = keyMaterial;
            this.params = params;

            authKey = keyMaterial.getSecret();
        }

        @Override
        protected void onProgressUpdate(String... messages)
        {
            //this method runs on the UI thread
            showProgress(messages);
        }

        protected HashMap runSend(Integer... my_params)
        {
            HashMap map = new HashMap();
            boolean bRet = true;

            if(!isConnected())
            {
                publishProgress("Connection lost");
                map.put("errorCode", -3);
                return map;
            }

            boolean isOldComputer = false;
            if(params != null)
            {
                if(params.containsKey("bNewVersion"))
                    isOldComputer = !(boolean) params.get("bNewVersion");
                else
                    isOldComputer = false;
            }

            if(!isOldComputer)
            {
                //send PROP_CHECK
                ComputerInfo comp = null;
                if(params.containsKey("comp"))
                    comp = (ComputerInfo)params.get("comp");

                if(comp == null)
                {
                    map.put("errorCode", -2);
                    return map;
                }

                if (comp.getConnectionMethod().equals("Wi-Fi Scan") || comp.getConnectionMethod().equals("Direct IP"))
                {
                    String compCertificate = comp.getCertificate();

                    if ("no_certificate".equals(compCertificate))
                    {
                        map.put("errorCode", -2);
                        return map;
                    }

                    map = session.executeCommand('2', null);

                    if ((int) map.get("errorCode") != 0)
                        return map;

                    //props okay, we can proceed
                    sslSocket = CertificateHelper.createSslSocket(tcpSocket, keyMaterial, compCertificate, activityRef.get());

                    if (sslSocket == null)
                    {
                        map.put("errorCode", 1202);
                        return map;
                    }

                    DataInputStream inStream; // Input stream
                    DataOutputStream outStream; // Output stream

                    try
                    {
                        inStream = new DataInputStream(sslSocket.getInputStream());
                        outStream = new DataOutputStream(sslSocket.getOutputStream());
                    } catch (IOException e)
                    {
                        map.put("errorCode", 1203);
                        return map;
                    }

                    session.setStreams(inStream, outStream, true);
                }
            }

            command = (params.containsKey("command")) ? ((char) params.get("command")) : '0';
            account = (params.containsKey("account")) ? ((String) params.get("account")) : "";
            newAccount = (params.containsKey("newAccount")) ? ((String) params.get("newAccount")) : "";
            password = (params.containsKey("password")) ? ((char[]) params.get("password")) : "".toCharArray();

            HashMap newParams = null;
            if(isOldComputer == false)
            {
                List<String> allowedKeys = Arrays.asList("command", "account", "newAccount", "password");

                newParams = new HashMap();
                for (Map.Entry<String, Object> param : ((HashMap<String, Object>) params).entrySet())
                {
                    if(allowedKeys.contains(param.getKey()) && param.getValue() != null)
                        newParams.put(param.getKey(), param.getValue());
                }
            }

            if(isOldComputer)
            {
                switch (command)
                {
                    case '3':
                        bRet = sendAddAccount(authKey, newAccount, password);
                        break;
                    case '4':
                        bRet = sendEditAccount(authKey, account, password, newAccount);
                        break;
                    case '5':
                        bRet = sendRemoveAccount(authKey, account);
                        break;
                    case '6':
                        bRet = sendUnlockAccount(authKey, account);
                        break;
                    case '7':
                        bRet = sendRemoveComputer(authKey);
                        break;
                    default:
                        bRet = false;
                        map.put("errorCode", 1302);
                        return map;
                }

                if (bRet)
                    map.put("errorCode", 0);
                else
                    map.put("errorCode", 1301);
            }
            else
            {
                if(session.isReady())
                    map = session.executeCommand('3', newParams);
                else
                    map.put("errorCode", 1303);
            }

            return map;
        }


        @Override
        protected HashMap doInBackground(Integer... params)
        {
            return runSend(params);
        }

        @Override
        protected void onPostExecute(HashMap result)
        {
            String msg = "";

            Log.v("SendTask", "onPostExecute");
            FirebaseCrashlytics.getInstance().log("SendTask onPostExecute");

            int errorCode = (int)result.get("errorCode");

            if(errorCode == 0 || errorCode == 1301 || errorCode == 1302 || errorCode == 1303)
            {
                switch (command)
                {
                    case '3':
                        msg = (errorCode == 0) ? "Account " + newAccount + " has been added!" : "Account " + newAccount + " could not be added!";
                        break;
                    case '4':
                        msg = (errorCode == 0) ? "Account " + account + " has been edited!" : "Account " + account + " could not be edited!";
                        break;
                    case '5':
                        msg = (errorCode == 0) ? "Account " + account + " has been removed!" : "Account " + account + " could not be removed!";
                        break;
                    case '6':
                        msg = (errorCode == 0) ? "Account " + account + " unlocked!" : "Possible desynchronisation between the apps. Please reset the app from the Settings menu!";
                        break;
                    case '7':
                        msg = (errorCode == 0) ? "The computer has been removed!" : "The computer could not be removed!";
                        break;
                    default:
                        msg = (1302 == errorCode) ? "Unknown computer management command." : "Unknown issue";
                }
            }
            else
                msg = "Communication issue! Error code: " + String.valueOf(errorCode);

            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            if(errorCode != 0)
                toast.setDuration(Toast.LENGTH_LONG); // increase duration for errors

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                TextView tv = toast.getView().findViewById(android.R.id.message);
                if (tv != null)
                    tv.setGravity(Gravity.CENTER);
            }
            toast.show();

            if(errorCode == 0)
                ComputerPrefs.handleCommand(context, params);

            cleanup(context, keyMaterial);

            BaseAuthActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing())
            {
                if(errorCode == 0)
                    activity.onEncryptionChanged(true);
                else
                    activity.onEncryptionChanged(false);
            }
        }

        @Override
        protected void onCancelled()
        {
            Log.v("SendTask", "onCancelled");
            FirebaseCrashlytics.getInstance().log("SendTask onCancelled");
            cleanup(context, keyMaterial);
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing())
            {
                Toast.makeText(activity, "Computer operation canceled", Toast.LENGTH_SHORT).show();
            }
        }

        // Shows the progress message in a centered toast
        void showProgress(String... progress)
        {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            String msg = progress[0];

            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                TextView tv = toast.getView().findViewById(android.R.id.message);
                if (tv != null)
                    tv.setGravity(Gravity.CENTER);
            }
            toast.show();
        }
    }

    private static class TCPConnectTask extends AsyncTask<Integer, String, HashMap>
    {
        WeakReference<BaseAuthActivity> activityRef;
        Context context;
        KeyMaterial keyMaterial;
        Pair extras;
        ComputerInfo computer;
        boolean wakeOnLan;

        public TCPConnectTask(Context context, BaseAuthActivity hostActivity, KeyMaterial keyMaterial, boolean wakeOnLan, ComputerInfo computer, Pair extras)
        {
            this.activityRef = new WeakReference<BaseAuthActivity>(hostActivity);
            this.context = context;
            this.keyMaterial = keyMaterial;
            this.wakeOnLan = wakeOnLan;
            this.computer = computer;
            this.extras = extras;
        }

        @Override
        protected void onProgressUpdate(String... messages)
        {
            //this method runs on the UI thread
            showProgress(messages);
        }

        protected HashMap connectTcp(Integer... my_params)
        {
            ComputerInfo newComputer = null;
            HashMap map = new HashMap();

            BaseAuthActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing())
            {
                map.put("errorCode", 400);
                return map;
            }

            String udpBroadcastAddress = null;
            String tcpBroadcastAddress = null;

            if (computer.getConnectionMethod().equals("Wi-Fi Scan"))
            {
                udpBroadcastAddress = NetworkUtils.getBroadcastAddress(activity); // works just for WiFi connections
                if(udpBroadcastAddress == null)
                {
                    publishProgress("Not connected to Wi-Fi");
                    map.put("errorCode", 201);
                    return map;
                }

                tcpBroadcastAddress = udpBroadcastAddress;
            }
            else
            {
                udpBroadcastAddress = NetworkUtils.getBroadcastAddress(activity); // works just for WiFi connections
                boolean mobileDataOn = NetworkUtils.isMobileDataConnected(activity);

                if(udpBroadcastAddress == null && !mobileDataOn)
                {
                    publishProgress("Not connected to a network");
                    map.put("errorCode", 200);
                    return map;
                }

                if(udpBroadcastAddress != null)
                    tcpBroadcastAddress = computer.isWolSendToIp() ? computer.getIpAddress() : udpBroadcastAddress;

                if(mobileDataOn)
                    tcpBroadcastAddress = computer.getIpAddress();

                udpBroadcastAddress = computer.getIpAddress();
            }

            OperationExecutionService.startWithNotification(context, (String)extras.first, (String)extras.second);

            if (wakeOnLan && tcpBroadcastAddress != null)
            {
                int wolPacketsCount = ComputerPrefs.getWolPacketsCount(activity);
                NetworkUtils.sendWakeOnLan(tcpBroadcastAddress, computer.getMacAddress(), computer.getWolPort(), wolPacketsCount);
                publishProgress("WoL packet sent! Waiting for the computer to wake up...");
            }
            else
                publishProgress("Connecting...");

            String hostIp = null;
            long start = SystemClock.elapsedRealtime();
            do
            {
                ArrayList<ComputerInfo> foundComputers = NetworkUtils.discoverComputers(udpBroadcastAddress, true, computer.getId(), null, null);

                if (!foundComputers.isEmpty())
                {
                    newComputer = foundComputers.get(0);
                    hostIp = newComputer.getIpAddress();
                }
            }
            while (hostIp == null && (((SystemClock.elapsedRealtime() - start) / 1000.0) < my_params[0] && !isCancelled()));

            //Computer searching done

            activity = activityRef.get();
            if (activity == null || activity.isFinishing())
            {
                map.put("errorCode", 400);
                return map;
            }

            if (hostIp != null)
            {
                map.put("bNewVersion", newComputer.isNewVersion());

                if(!connectToComputer(activity, keyMaterial, hostIp, newComputer.isNewVersion()))
                {
                    publishProgress("Could not connect to the computer.");
                    map.put("errorCode", -3);
                    return map;
                }

                if(newComputer.isNewVersion())
                {
                    String compCertificate = computer.getCertificate();
                    if ("no_certificate".equals(compCertificate))
                    {
                        map = session.executeCommand('1', null);
                    }
                    else
                        map.put("errorCode", 0);
                }
                else
                {
                    //receive session id
                    int sessionID = 0;
                    try
                    {
                        sessionID = inputStream.readInt();
                        map.put("sessionID", sessionID);
                        map.put("errorCode", 0);
                        return map;
                    }
                    catch (IOException e)
                    {
                        publishProgress("Could not receive the session ID.");
                        e.printStackTrace();
                        map.put("errorCode", 1006);
                    }
                }
            }
            else
            {
                publishProgress("Could not find the computer.");
                map.put("errorCode", -3);
            }

            return map;
        }


        @Override
        protected HashMap doInBackground(Integer... params)
        {
            return connectTcp(params);
        }

        @Override
        protected void onPostExecute(HashMap result)
        {

            Log.v("TCP Client", "onPostExecute");
            FirebaseCrashlytics.getInstance().log("TCP Client onPostExecute");

            BaseAuthActivity activity = activityRef.get();

            if(!result.containsKey("errorCode") || result.containsKey("errorCode") && ((int)result.get("errorCode") != 0) || activity == null || activity.isFinishing())
                cleanup(context, keyMaterial);

            if (activity != null && !activity.isFinishing())
            {
                activity.onAccountsLoaded(result, keyMaterial);
            }
        }

        @Override
        protected void onCancelled()
        {
            Log.v("TCP Client", "onCancelled");
            FirebaseCrashlytics.getInstance().log("TCP Client onCancelled");
            cleanup(context, keyMaterial);
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing())
            {
                Toast.makeText(activity, "Computer operation canceled", Toast.LENGTH_SHORT).show();
            }
        }

        // Shows the progress message in a centered toast
        void showProgress(String... progress)
        {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            String msg = progress[0];

            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                TextView tv = toast.getView().findViewById(android.R.id.message);
                if (tv != null)
                    tv.setGravity(Gravity.CENTER);
            }
            toast.show();
        }
    }

    private static class BluetoothConnectTask extends AsyncTask<Integer, String, HashMap>
    {
        WeakReference<BaseAuthActivity> activityRef;
        Context context;
        KeyMaterial keyMaterial;
        Pair extras;
        ComputerInfo computer;

        public BluetoothConnectTask(Context context, BaseAuthActivity hostActivity, KeyMaterial keyMaterial, ComputerInfo computer, Pair extras)
        {
            this.activityRef = new WeakReference<BaseAuthActivity>(hostActivity);
            this.context = context;
            this.keyMaterial = keyMaterial;
            this.computer = computer;
            this.extras = extras;
        }

        @Override
        protected void onProgressUpdate(String... messages)
        {
            //this method runs on the UI thread
            showProgress(messages);
        }

        protected HashMap connectBluetooth(Integer... my_params)
        {
            HashMap map = new HashMap();

            BaseAuthActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing())
            {
                map.put("errorCode", 400);
                return map;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // only checked from API level 31
            {
                if(!activity.checkBluetoothPermission(keyMaterial))
                {
                    map.put("errorCode", 205);
                    return map;
                }
            }

            if(!activity.checkRequirement(computer.getConnectionMethod(), keyMaterial))
            {
                map.put("errorCode", 300);
                return map;
            }

            String compMAC = computer.getBtMac();
            BluetoothDevice device = BluetoothPermissionHelper.findDeviceByAddress(activity, compMAC);

            if (device == null)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Toast.makeText(activity, "The computer is no longer paired", Toast.LENGTH_LONG).show();
                    }
                });

                map.put("errorCode", -1);
                return map;
            }
            OperationExecutionService.startWithNotification(context, (String)extras.first, (String)extras.second);

            // Cancel discovery before connecting
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

            publishProgress("Connecting to the computer...");

            //connect
            long start = SystemClock.elapsedRealtime();
            boolean bRet = false;
            do
            {
                bRet = CommandHandler.connectBluetooth(device);
                if(!bRet)
                {
                    SystemClock.sleep(250);
                    Log.v("BT Client", "Waiting for a bit before trying again");
                }
            }
            while (bRet == false && (((SystemClock.elapsedRealtime() - start) / 1000.0) < my_params[0] && !isCancelled()));

            if (!bRet)
            {
                publishProgress("Could not connect to the computer");
                map.put("errorCode", -1);
                return map;
            }

            HashMap compDetails = NetworkUtils.parseComputerDetails(inputStream);
            if ((compDetails.containsKey("errorCode") ? ((int) compDetails.get("errorCode")) : -1) == -1)
            {
                publishProgress(compDetails.containsKey("errorMsg") ? ((String) compDetails.get("errorMsg")) : "Bluetooth communication error");

                map.put("errorCode", compDetails.containsKey("errorCode") ? ((Integer) compDetails.get("errorCode")) : -3);
                return map;
            }

            boolean bNewVersion = (compDetails.containsKey("bNewVersion")) ? (boolean)compDetails.get("bNewVersion") : true;

            map.put("bNewVersion", bNewVersion);

            if(!bNewVersion)
            {
                //CONFIRM/CONTINUE the session, so the old computers can continue
                BufferedOutputStream stream = new BufferedOutputStream(outputStream);
                try
                {
                    stream.write(1);
                    stream.flush();
                }
                catch (IOException e)
                {
                    publishProgress("Could not send back the continue signal.");
                    e.printStackTrace();
                    map.put("errorCode", 1006);
                    return map;
                }
            }

            String lastComputerID = (compDetails.containsKey("compID")) ? ((String)compDetails.get("compID")) : "";
            if(!lastComputerID.equals(computer.getId()))
            {
                publishProgress("Computer ID's do not match.");
                map.put("errorCode", 1009);
                return map;
            }

            if (bNewVersion)
            {
                session = new FingerprintCommandHandler(context, keyMaterial);
                session.setStreams(inputStream, outputStream, true);

                map.put("errorCode", 0);
                return map;
            }

            //receive session id
            int sessionID = 0;
            try
            {
                sessionID = inputStream.readInt();
                map.put("sessionID", sessionID);
            }
            catch (IOException e)
            {
                publishProgress("Could not receive the session ID.");
                e.printStackTrace();
                map.put("errorCode", 1006);
                return map;
            }

            map.put("errorCode", 0);

            return map;
        }

        @Override
        protected HashMap doInBackground(Integer... params)
        {
            return connectBluetooth(params);
        }

        @Override
        protected void onPostExecute(HashMap result)
        {
            Log.v("BT Client", "onPostExecute");
            FirebaseCrashlytics.getInstance().log("BT Client onPostExecute");

            BaseAuthActivity activity = activityRef.get();

            if(!result.containsKey("errorCode") || result.containsKey("errorCode") && ((int)result.get("errorCode") != 0) || activity == null || activity.isFinishing())
                cleanup(context, keyMaterial);

            if (activity != null && !activity.isFinishing())
            {
                activity.onAccountsLoaded(result, keyMaterial);
            }
        }

        @Override
        protected void onCancelled()
        {
            Log.v("BT Client", "onCancelled");
            FirebaseCrashlytics.getInstance().log("BT Client onCancelled");
            cleanup(context, keyMaterial);
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing())
            {
                Toast.makeText(activity, "Computer operation canceled", Toast.LENGTH_SHORT).show();
            }
        }

        // Shows the progress message in a centered toast
        void showProgress(String... progress)
        {
            Activity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            String msg = progress[0];

            Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            {
                TextView tv = toast.getView().findViewById(android.R.id.message);
                if (tv != null)
                    tv.setGravity(Gravity.CENTER);
            }
            toast.show();
        }
    }

    public static void startSendTask(Context context, BaseAuthActivity activity, KeyMaterial keyMaterial, HashMap params)
    {
        sendTask = new SendTask(context, activity, keyMaterial, params);
        sendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static void connectAndGetId(Context context, BaseAuthActivity activity, char command, boolean wakeOnLan, KeyMaterial keyMaterial, ComputerInfo computer, Pair extras)
    {
        Log.v("CommandHandler", "ConnectAndGetID");
        commandCode = command;

        int timeout = 15;

        if('6' == command)
            timeout = ComputerPrefs.getUnlockTimeout(activity);

        if (!computer.getConnectionMethod().equals("Bluetooth"))
        {
            tcpConnectTask = new TCPConnectTask(context, activity, keyMaterial, wakeOnLan, computer, extras);
            tcpConnectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, timeout); // timeout in seconds
        }
        else
        {
            bluetoothConnectTask = new BluetoothConnectTask(context, activity, keyMaterial, computer, extras);
            bluetoothConnectTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, timeout);
        }
    }

    private static boolean sendRemoveComputer(byte[] authKey)
    {
        char command = '7';
        byte[] commandBytes = ("" + command).getBytes(StandardCharsets.UTF_16LE);

        return sendCommand(authKey, commandBytes, new byte[0]);
    }

    private static boolean sendAddAccount(byte[] authKey, String accountName, char[] accountPassword)
    {
        byte[] passwordUtf16 = toUtf16Bytes(accountPassword);

        char command = '3';
        byte[] commandBytes = ("" + command).getBytes(StandardCharsets.UTF_16LE);

        byte[] commandParams = new byte[4 + accountName.getBytes(StandardCharsets.UTF_16LE).length + 4 + passwordUtf16.length];

        int i = accountName.getBytes(StandardCharsets.UTF_16LE).length;

        // constructing the length prefix of the UTF-16 account name
        ByteBuffer accNameLengthByte = ByteBuffer.allocate(4);
        accNameLengthByte.putInt(i);

        //adding the length prefix to the params buffer
        System.arraycopy(accNameLengthByte.array(), 0, commandParams, 0, 4);
        //adding the UTF-16 account name to the params buffer
        System.arraycopy(accountName.getBytes(StandardCharsets.UTF_16LE), 0, commandParams, 4, accountName.getBytes(StandardCharsets.UTF_16LE).length);

        //constructing the length prefix of the UTF-16 account password
        int l  = passwordUtf16.length;
        ByteBuffer accPasswordLengthByte = ByteBuffer.allocate(4);
        accPasswordLengthByte.putInt(l);
        //adding the length prefix to the params buffer
        System.arraycopy(accPasswordLengthByte.array(), 0, commandParams, 4 + i, 4);
        //adding the UTF-16 account password to the params buffer
        System.arraycopy(passwordUtf16,0, commandParams, 4 + i + 4, passwordUtf16.length);

        Arrays.fill(accountPassword, '0');
        Arrays.fill(passwordUtf16, (byte)0);

        return sendCommand(authKey, commandBytes, commandParams);
    }

    private static boolean sendUnlockAccount(byte[] authKey, String accountName)
    {
        if(authKey != null)
            FirebaseCrashlytics.getInstance().log("in command unlock authkey not null");

        if(accountName != null)
            FirebaseCrashlytics.getInstance().log("in command unlock acc is not null");

        char command = '6';
        byte[] commandBytes = ("" + command).getBytes(StandardCharsets.UTF_16LE);

        byte[] commandParams = new byte[4 + accountName.getBytes(StandardCharsets.UTF_16LE).length];

        int i = accountName.getBytes(StandardCharsets.UTF_16LE).length;

        ByteBuffer accNameLengthByte = ByteBuffer.allocate(4);
        accNameLengthByte.putInt(i);

        System.arraycopy(accNameLengthByte.array(), 0, commandParams, 0, 4);
        System.arraycopy(accountName.getBytes(StandardCharsets.UTF_16LE), 0, commandParams, 4, accountName.getBytes(StandardCharsets.UTF_16LE).length);

        return sendCommand(authKey, commandBytes, commandParams);
    }

    private static boolean sendEditAccount(byte[] authKey, String oldAccName, char[] editedAccountPass, String newAccName)
    {
        byte[] passwordUtf16 = toUtf16Bytes(editedAccountPass);

        char command = '4';
        byte[] commandBytes = ("" + command).getBytes(StandardCharsets.UTF_16LE);

        byte[] commandParams = new byte[4 + oldAccName.getBytes(StandardCharsets.UTF_16LE).length + 4 + newAccName.getBytes(StandardCharsets.UTF_16LE).length + 4 + passwordUtf16.length];

        int i = oldAccName.getBytes(StandardCharsets.UTF_16LE).length;

        ByteBuffer accNameLengthByte = ByteBuffer.allocate(4);
        accNameLengthByte.putInt(i);

        System.arraycopy(accNameLengthByte.array(), 0, commandParams, 0, 4);
        System.arraycopy(oldAccName.getBytes(StandardCharsets.UTF_16LE), 0, commandParams, 4, oldAccName.getBytes(StandardCharsets.UTF_16LE).length);

        int j = newAccName.getBytes(StandardCharsets.UTF_16LE).length;

        ByteBuffer newAccNameLengthByte = ByteBuffer.allocate(4);
        newAccNameLengthByte.putInt(j);

        System.arraycopy(newAccNameLengthByte.array(), 0, commandParams, 4 + i, 4);
        System.arraycopy(newAccName.getBytes(StandardCharsets.UTF_16LE), 0, commandParams, 4 + i + 4, newAccName.getBytes(StandardCharsets.UTF_16LE).length);

        int l  = passwordUtf16.length;
        ByteBuffer passwordLengthByte = ByteBuffer.allocate(4);
        passwordLengthByte.putInt(l);

        System.arraycopy(passwordLengthByte.array(), 0, commandParams, 4 + i + 4 + j, 4);
        System.arraycopy(passwordUtf16,0, commandParams, 4 + i + 4 + j + 4, passwordUtf16.length);

        Arrays.fill(editedAccountPass, '0');
        Arrays.fill(passwordUtf16, (byte)0);

        return sendCommand(authKey, commandBytes, commandParams);
    }

    private static boolean sendRemoveAccount(byte[] authKey, String accountName)
    {
        char command = '5';
        byte[] commandBytes = ("" + command).getBytes(StandardCharsets.UTF_16LE);

        byte[] commandParams = new byte[4 + accountName.getBytes(StandardCharsets.UTF_16LE).length];

        int i = accountName.getBytes(StandardCharsets.UTF_16LE).length;
        ByteBuffer accNameLengthByte = ByteBuffer.allocate(4);
        accNameLengthByte.putInt(i);

        System.arraycopy(accNameLengthByte.array(), 0, commandParams, 0, 4);
        System.arraycopy(accountName.getBytes(StandardCharsets.UTF_16LE), 0, commandParams, 4, accountName.getBytes(StandardCharsets.UTF_16LE).length);

        return sendCommand(authKey, commandBytes, commandParams);
    }

    private static boolean sendCommand(byte[] authKey, byte[] commandBytes, byte[] params)
    {
        boolean bRet = false;

        try
        {
            if(!isConnected())
                return false;

            if(params!=null)
                FirebaseCrashlytics.getInstance().log("in send comm bytes were not null");

            BufferedOutputStream stream = new BufferedOutputStream(outputStream);

            stream.write(commandBytes);

            ByteBuffer paramLengthByte = ByteBuffer.allocate(4);
            paramLengthByte.putInt(params.length);
            byte[] paramLengthBytes = paramLengthByte.array();

            stream.write(authKey);
            stream.write(paramLengthBytes);
            stream.write(params);

            stream.flush();

            //fill the params with zeroes after sending
            Arrays.fill(params, (byte)0);

            byte b = inputStream.readByte();

            bRet = (b == (byte)1);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeConnections();
        }

        return bRet;
    }

    private static byte[] toUtf16Bytes(char[] chars)
    {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.forName("UTF_16LE").encode(charBuffer);
        byte[] byteArray = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data

        return byteArray;
    }

    public static void cancelScan()
    {
        Log.v("CommandHandler", "cancelScan");
        if(tcpConnectTask != null)
            tcpConnectTask.cancel(true);

        if(bluetoothConnectTask != null)
            bluetoothConnectTask.cancel(true);
    }

    private static void closeConnections()
    {
        if (sslSocket != null && sslSocket.isConnected())
        {
            try
            {
                sslSocket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (tcpSocket != null && tcpSocket.isConnected())
        {
            try
            {
                tcpSocket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if(bluetoothSocket != null && bluetoothSocket.isConnected())
        {
            try
            {
                bluetoothSocket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        sslSocket = null;
        tcpSocket = null;
        bluetoothSocket = null;
    }

    private static void cleanup(Context context, KeyMaterial keyMaterial)
    {
        terminateConnection();
        OperationExecutionService.stopOperation(context);
        keyMaterial.wipe();
    }

    public static void terminateConnection()
    {
        TerminateTask task = new TerminateTask();
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
