/*
 * Helpers for finding and waking the computers the app pairs with. getBroadcastAddress picks a
 * subnet broadcast address from the USB-tethering, hotspot or Wi-Fi state. discoverComputers sends
 * a UDP probe to such an address and gathers the replies on the same port, decoding each with
 * ComponentMessageParser. parseComputerDetails decodes the single record a computer sends over a
 * Bluetooth stream, in either the old two-line text form or the newer field-based form that
 * isNewProtocol detects. The remaining methods validate addresses, read the ARP table for a MAC,
 * check for mobile data and send Wake-on-LAN packets.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.example.mircius.fingerprintauth.ComputerPrefs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

 public abstract class NetworkUtils {

    private static String getBroadcastFromDhcp(DhcpInfo dhcp) {
        if(dhcp == null)
            return null;

        int ip = dhcp.ipAddress;
        int prefix = dhcp.netmask;
        int broadcast = (ip & prefix) | ~prefix;

        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xff);

        // getByAddress throws only for an array of illegal length, which four bytes avoids, so in
        // practice null comes back only for a null DhcpInfo.
        try {
            return InetAddress.getByAddress(quads).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Reads one length-prefixed record: a big-endian 4-byte size, then that many bytes. errorCode
     * is always set: 0 on success with compID and compName, -2 for a null stream, 1006 when either
     * read fails, 1007 for a size over 4096 or below 0, and 1008 when the newer format cannot be
     * parsed.
     */
    public static HashMap parseComputerDetails(DataInputStream in) {
        final int maxPacketSize = 4096; // the largest packet accepted below
        int packetSize;
        byte[] packetBuffer;
        String compName;
        String compId;
        boolean bNewVersion;
        HashMap result = new HashMap();

        if (in == null) {
            result.put("errorMsg", "GetCompInfoFromBluetooth: in cannot be null!");
            result.put("errorCode", -2);
            return result;
        }


        // The pushback buffer is sized to the largest allowed packet, so the whole payload can be
        // unread later for the newer-format parser.
        PushbackInputStream pushbackIn = new PushbackInputStream(in, maxPacketSize);
        DataInputStream dataIn = new DataInputStream(pushbackIn);

        try {
            packetSize = dataIn.readInt();
        } catch (IOException e) {
            result.put("errorMsg", "Could not receive computer details size.");
            e.printStackTrace();
            result.put("errorCode", 1006);
            return result;
        }

        // Caps the buffer at 4096 bytes, and refuses a negative size, before allocating from the
        // peer's size.
        if(packetSize > maxPacketSize || packetSize < 0){
            result.put("errorMsg", "Received initial data is too long.");
            result.put("errorCode", 1007);
            return result;
        }

        // The size is now between 0 and 4096, so this allocation is bounded.
        packetBuffer = new byte[packetSize];
        Log.v("BTTT:", String.valueOf(packetSize));

        try {
            // readFully blocks until all packetSize bytes arrive. A stream that ends first throws
            // EOFException, which is an IOException and gives error 1006.
            dataIn.readFully(packetBuffer,0,packetSize);
        } catch (IOException e) {
            result.put("errorMsg", "Could not receive computer details.");
            e.printStackTrace();
            result.put("errorCode", 1006);
            return result;
        }


        // The format is judged from the payload itself; the flag goes into the result so callers
        // know which form was read.
        bNewVersion = isNewProtocol(packetBuffer, packetSize);
        result.put("bNewVersion", bNewVersion);
        if(bNewVersion) {
            try {

                // Push whathasn't been used back: the parser reads the fields, without the size
                pushbackIn.unread(packetBuffer,0, packetSize); // the packet buffer

                ComponentMessageParser compMessageParser = new ComponentMessageParser();
                compMessageParser.setStreams(new DataInputStream(pushbackIn), null, true);
                HashMap compInfoResponse = compMessageParser.readComponentInfo(null);

                // Missing compID or compName keys become empty strings rather than errors.
                compId = compInfoResponse.containsKey("compID") ? (String) compInfoResponse.get("compID") : "";
                compName = compInfoResponse.containsKey("compName") ? (String) compInfoResponse.get("compName") : "";
            } catch (IOException e) {
                e.printStackTrace();
                result.put("errorMsg", "Failed to extract computer information.");
                result.put("errorCode", 1008);
                return result;

            }
        } else{
            // Reached only when isNewProtocol saw exactly two newline-separated parts with a
            // six-digit second part, so index 1 exists. For "Office PC\n123456", the name is
            // "Office PC" and the id is "123456". Bytes are decoded with the platform default
            // charset.
            String data = new String(packetBuffer, 0, packetSize);
            compName = data.split("\n",2)[0];
            compId = data.split("\n",2)[1];
        }

        result.put("compID", compId );
        result.put("compName", compName );
        result.put("errorCode", 0 );
        return result;
    }

    // Sends a probe to {@code address} over UDP and collects the computers
    // that answer within 500 ms. Blocks the caller for the duration of the scan.
    public static ArrayList discoverComputers(String address, boolean stopEarly, String targetUuid, AuthResultListener listener, ComputerInfo template) {
        DatagramSocket socket = null;
        // The probe and the replies use the same port, so the local socket is bound to it both for
        // sending and for listening.
        final int DISCOVERY_PORT = 4009;
        ArrayList computers = new ArrayList();

        try {

            // Binding a fixed port throws if another socket holds it. That exception reaches the
            // outer catch, which pauses 250 ms and returns the empty list.
            socket = new DatagramSocket(DISCOVERY_PORT);
            socket.setBroadcast(true);
            InetAddress server = null;

            try{
                server = InetAddress.getByName(address);
            } catch (Exception e) {
                // An unresolvable address ends the scan with an empty list after the same 250 ms
                // pause as the other failure paths.
                Log.w("GetCompsFromUDP", "InetAddress.getByName failed: " + e.getMessage());
                socket.close();
                SystemClock.sleep(250);
                return computers;
            }

            // Creates upc packet so that server can be fished out
            byte[] sendData = "The String to Send".getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, server, DISCOVERY_PORT);
            try{
                socket.send(sendPacket);
            }catch (Exception e){
                Log.e("GetCompsFromUDP", "UDP Socket send failure: " + e.getMessage());
                socket.close();
                SystemClock.sleep(250);
                return computers;
            }

            // The sending socket is closed and a new one is bound to the same port for receiving.
            socket.close();
            socket = new DatagramSocket(DISCOVERY_PORT);

            // Setups timeout for client
            boolean stopWait = false;
            long startTime = SystemClock.elapsedRealtime();

            // Waits for server response
            while (!stopWait) {
                try {
                    // The 500 ms window runs on the monotonic elapsed-realtime clock from before
                    // the first receive. With the 50 ms receive timeout, each pass wakes often
                    // enough to check it, so a scan lasts roughly 500 to 550 ms.
                    if (SystemClock.elapsedRealtime() - startTime > 500){
                        socket.close();
                        return computers;
                    }
                    // Receives byte array from the server
                    byte[] recvBuf = new byte[508];
                    DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                    Log.v("GetCompsFromUDP", "About to wait to receive");
                    socket.setSoTimeout(50);
                    socket.receive(receivePacket);
                    Log.d("GetCompsFromUDP", "Received text: " + new String(recvBuf, 0, receivePacket.getLength()));
                    HashMap ret = ComponentMessageParser.parseReceivedData(recvBuf, receivePacket.getLength());
                    String compId = ret.containsKey("compID") ? (String) ret.get("compID"):"";
                    String compName = ret.containsKey("compName") ? (String) ret.get("compName"):"";
                    // When the parser reports no version flag, the computer is treated as using
                    // the newer protocol.
                    boolean newVersion = ret.containsKey("bNewVersion") ? (Boolean) ret.get("bNewVersion"):true;
                    // With a listener, each reply is delivered at once and nothing is added to the
                    // returned list, so the method returns an empty list after the full window.
                    // stopEarly and targetUuid have no effect on this path.
                    if(listener != null){
                        // Only the listener path applies template.
                        ComputerInfo newComp =  template != null ? new ComputerInfo(template) : new ComputerInfo();
                        newComp.setDisplayName(compName);
                        newComp.setId(compId);
                        newComp.setIpAddress(receivePacket.getAddress().getHostAddress());
                        newComp.setNewVersion(newVersion);
                        listener.onResult(newComp);
                    } else {
                        ComputerInfo newComp = new ComputerInfo();
                        newComp.setIpAddress(receivePacket.getAddress().getHostAddress());
                        newComp.setDisplayName(compName);
                        newComp.setId(compId);
                        newComp.setNewVersion(newVersion);

                        // stopEarly lets callers bail out as soon as the single matching
                        // computer has answered.
                        if (stopEarly) {
                            // With a target id, replies from other computers are skipped and the
                            // wait continues. Without one, the first reply from any computer ends
                            // the scan.
                            if (targetUuid != null) {
                                if (targetUuid.equals(newComp.getId())) {
                                    computers.add(newComp);
                                    socket.close();
                                    return computers;
                                }
                                continue;
                            } else {
                                computers.add(newComp);
                                socket.close();
                                return computers;
                            }
                        }


                        // Without stopEarly every reply is kept, so a computer that answers twice
                        // appears twice.
                        computers.add(newComp);
                    }
                }
                catch (SocketTimeoutException e) {
                    // A 50 ms receive timeout is the normal case and just loops back to the
                    // deadline check.
                    Log.v("GetCompsFromUDP", "UDP Receive timeout");
                } catch (IOException e) {
                    // Any other I/O error ends the loop and returns what has been collected so
                    // far.
                    stopWait = true;
                    Log.e("GetCompsFromUDP", "UDP client has IOExc: ", e);
                }

            }
            socket.close();
        }
        catch(Exception e)
        {
            // Runtime errors thrown inside the loop, such as a failure while parsing a reply, also
            // land here, and the list gathered so far is returned after the pause.
            Log.e("GetCompsFromUDP", "Socket Open: ", e);
            if (socket != null)
                socket.close();
            SystemClock.sleep(250);
            return computers;
        }

        return computers;
    }

    /**
     * Returns the broadcast address to probe, or null when no usable Wi-Fi or hotspot network is
     * found. An rndis interface wins outright with a fixed address. Otherwise Wi-Fi counts only if
     * it is connected, and on API levels above 28 or preview builds reporting 28, only if it is
     * the active network. A hotspot, detected by reflection, uses the gateway prefix from
     * ComputerPrefs.
     */
    public static String getBroadcastAddress(Activity activity) {
        boolean tethering = isUsbTetheringActive();
        if(tethering){
            return "192.168.42.255";
        }

        WifiManager wifi = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wifi.isWifiEnabled();
        WifiInfo wifiInfo = wifi.getConnectionInfo();

        // Null connection info makes Wi-Fi unusable even when the radio is on. It also keeps the
        // older-version branch from reading a network id from null.
        if (wifiInfo == null && wifiEnabled) {
            wifiEnabled = false;
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && Build.VERSION.PREVIEW_SDK_INT != 0 || Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
        {
            if (wifiEnabled)
            {
                // In a world with multiple connectivity types, make sure that
                // Wi-Fi is the active network.
                ConnectivityManager connMgr = (ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
                Network activeNetwork = connMgr.getActiveNetwork();
                if (activeNetwork != null)
                {
                    NetworkCapabilities netcap = connMgr.getNetworkCapabilities(activeNetwork);
                    wifiEnabled = netcap != null && netcap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
                else
                {
                    wifiEnabled = false;
                }
            }
        }
        else
        {
            // On older versions, wifiInfo.getNetworkId() tells whether
            // Wi-Fi is connected (not just enabled).
            if (wifiEnabled && wifiInfo.getNetworkId() == -1)
            {
                wifiEnabled = false;
            }
        }

        try {
            // isWifiApEnabled is not a public WifiManager method, so it is reached by reflection.
            // If it is missing or blocked, the catch falls through to the same Wi-Fi result as the
            // non-hotspot branch.
            Method method = wifi.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            // The hotspot case takes precedence over Wi-Fi. The gateway string is expected to hold
            // the first three octets, so appending .255 completes the address.
            if ((Boolean) method.invoke(wifi))
            {
                // Acting as an access point: broadcast on the hotspot's subnet
                return ComputerPrefs.getHostGateway(activity) + ".255";
            }
            else {
                // Otherwise use the Wi-Fi network's broadcast address, if connected
                return wifiEnabled ? getBroadcastFromDhcp(wifi.getDhcpInfo()) : null;
            }
        } catch (Throwable t) {
            // Fall through to default behavior below
        }

        return wifiEnabled ? getBroadcastFromDhcp(wifi.getDhcpInfo()) : null;
    }

    /**
     * Accepts six hex groups separated by colons or dashes, even mixed. For example,
     * 00:1A-2b:3c:4D:5e gives bytes 0x00 0x1A 0x2B 0x3C 0x4D 0x5E. A wrong group count or a
     * non-hex group throws IllegalArgumentException. A group such as 1FF parses to 511, and the
     * cast cuts it to its low byte, 0xFF.
     */
    private static byte[] parseMacAddress(String macStr) {
        byte[] macAddress = new byte[6];
        String[] macBytes = macStr.split("(\\:|\\-)");
        if (macBytes.length != 6)
            throw new IllegalArgumentException("Invalid MAC address.");

        try {
            for (int i = 0; i < 6; i++)
                macAddress[i] = (byte)Integer.parseInt(macBytes[i], 16);
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }

        return macAddress;
    }

    /**
     * Returns the fourth column of the first /proc/net/arp row whose first column equals ip.
     * Returns "no_mac" when no row matches, the file cannot be read, or on SDK 28 previews and
     * later.
     */
    public static String getMacAddressFromArp(String ip) {
        String returnStr = "no_mac";

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P && Build.VERSION.PREVIEW_SDK_INT != 0 || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // /proc/net/arp is not readable by apps on these versions.
            return returnStr;
        }
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(
                    new FileReader("/proc/net/arp"));
            String line;

            while ((line = reader.readLine()) != null) {
                // Columns are split on runs of spaces. The header row never matches because its
                // fourth column is not in MAC form.
                String[] splitted = line.split(" +");
                if (splitted != null && splitted.length >= 4) {

                    String ipAddress = splitted[0];
                    String mac = splitted[3];

                    // Checks only the 17-character colon layout, not that the characters are hex
                    // digits.
                    String regex = "..:..:..:..:..:..";

                    if (mac.matches(regex) && ipAddress.equals(ip)) {
                        returnStr = mac;
                        break;
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return returnStr;
    }

    /**
     * True only when the active network is connected or connecting and its type is 0,
     * ConnectivityManager.TYPE_MOBILE; no active network gives false.
     */
    public static boolean isMobileDataConnected(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info == null){
            return false;
        }
        if(info.isConnectedOrConnecting() && info.getType() == 0){
            return true;
        }
        return false;
    }

    /**
     * Treats any non-loopback interface whose name contains rndis and which has at least one
     * address as USB tethering. The name check sits inside the address loop, so an rndis interface
     * with no addresses is ignored. Enumeration errors give false.
     */
    public static boolean isUsbTetheringActive() {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface anInterface = interfaces.nextElement();
                    Enumeration<InetAddress> addresses = anInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (!anInterface.isLoopback() && anInterface.getName().contains("rndis")) {
                            Log.e("USB TETHERING", "TRUE!");
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        Log.e("USB TETHERING", "false!");

        return false;
    }

    /**
     * Decides the format by ruling out the old one. The old form has no fieldCount text and splits
     * at its first newline into exactly two parts, the second being six characters that
     * Character.isDigit accepts. So "PC\n123456" is old, while "PC\n12345", "PC", "PC\n" and any
     * text containing fieldCount count as new.
     */
    public static boolean isNewProtocol(byte[] recvBuf, int length) {
        String text = new String(recvBuf, 0, length);
        if(text.contains("fieldCount")) return true;
        if(2 != text.split("\n",2).length) return true;
        String uuidStr = text.split("\n",2)[1];
        if(6 != uuidStr.length()) return true;
        char[] uuidStrChars = uuidStr.toCharArray();
        for(char c : uuidStrChars){
            if(!Character.isDigit(c))  return true;
        }
        return false;
    }

    public static boolean isValidIpv4(String ipAdd){
        String pattern = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ipAdd.matches(pattern);
    }

    public static boolean isValidMacAddress(String macAddress){
        // Requires exactly six two-digit hex groups with colon or dash separators, mixing allowed,
        // the shape parseMacAddress decodes without error.
        String pattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
        return macAddress.matches(pattern);
    }

    /**
     * Accepts 0 through 65535 inclusive, the full range of a 16-bit port number.
     */
    public static boolean isValidPort(int port){
        if( port < 0 || port > 65535 ) return  false;
        return true;
    }


    /**
     * Sends a Wake-on-LAN magic packet, count times over one socket, to ipAddress on the given UDP
     * port. The packet is six 0xFF bytes followed by the MAC repeated 16 times, 102 bytes for a
     * six-byte MAC. Every failure, including a non-numeric port or an invalid MAC, is printed and
     * swallowed, so the caller gets no signal. A count of 0 or less sends nothing.
     */
    public static void sendWakeOnLan(String ipAddress, String macAddress, String udpPort, int count){
        DatagramSocket socket = null;
        try {
            final int PACKET_HDR_LENGTH = 6;
            int port = Integer.parseInt(udpPort);

            byte[] macBytes = parseMacAddress(macAddress);
            // The size follows the parsed MAC length: 6 + 16 × 6 = 102, and the copy loop below
            // steps through it in MAC-sized strides.
            byte[] bytes = new byte[PACKET_HDR_LENGTH + 16 * macBytes.length];

            // Magic header
            for (int i = 0; i < PACKET_HDR_LENGTH; i++) {
                bytes[i] = (byte) 0xff;
            }

            // 16 repetitions of the MAC address
            for (int i = PACKET_HDR_LENGTH; i < bytes.length; i += macBytes.length) {
                System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
            }

            // Build the packet
            InetAddress address = InetAddress.getByName(ipAddress);
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
            socket = new DatagramSocket();

            // Send it the specified number of times
            for (int i = 1; i <= count; i++) {
                socket.send(packet);
            }

            // Close the socket
            socket.close();
        }catch (Exception e){
            e.printStackTrace();
            if (socket != null)
                socket.close();
        }
    }


}
