/*
 * Extracts a computer's name and ID from a received packet, supporting two wire formats chosen by
 * NetworkUtils.isNewProtocol. The new format is decoded with the inherited CommunicationHandler
 * field reader over an in-memory stream. The old format is plain text split at the first newline.
 * parseReceivedData always records which format was seen under bNewVersion, and adds compName and
 * compID only when both were obtained.
 */
package app.auth;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ComponentMessageParser extends CommunicationHandler {
    /**
     * Turns the received field map into a result map. errorCode is 1001 if either field is missing
     * or cannot be read as a string; otherwise it is 1008, returned together with both UTF-8
     * decoded strings.
     */
    private HashMap decodeFields(HashMap map) {
        HashMap<String, Object> params = new HashMap<>();
        Integer errorNo = 1001;
        Field compNameField = (Field)map.get("compName");
        if (compNameField == null) {
            params.put("errorCode", errorNo);
            return params;
        }

        Field compIDField = (Field)map.get("compID");
        if (compIDField == null) {
            params.put("errorCode", errorNo);
            return params;
        }

        String compName;
        String compID;
        try {
            compNameField.setCharset(StandardCharsets.UTF_8);
            compName = compNameField.getString();
            compIDField.setCharset(StandardCharsets.UTF_8);
            compID = compIDField.getString();
        } catch (UnsupportedTypeException e) {
            params.put("errorCode", errorNo);
            return params;
        }

        params.put("errorCode", 1008);
        params.put("compName", compName);
        params.put("compID", compID);
        return params;
    }

    public static HashMap parseReceivedData(byte[] recv, int packetRecvLength) {
        HashMap<String, Object> params = new HashMap<>();
        boolean bNewVersion = NetworkUtils.isNewProtocol(recv, packetRecvLength);
        params.put("bNewVersion", bNewVersion);

        String compName;
        String compID;
        if (bNewVersion) {
            // The input stream is limited to the first packetRecvLength bytes of recv. No output
            // stream is given, since parsing here only reads.
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(recv, 0, packetRecvLength));
            ComponentMessageParser componentMessageParser = new ComponentMessageParser();
            componentMessageParser.setStreams(dataIn, null, false);

            HashMap compInfo = componentMessageParser.readComponentInfo(null);
            // A failed read returns a map holding only errorCode, so every failure code ends here
            // and the result carries just bNewVersion.
            if (compInfo.containsKey("compName") && compInfo.containsKey("compID")) {
                compID = (String)compInfo.get("compID");
                compName = (String)compInfo.get("compName");
            } else {
                return params;
            }
        } else {
            // The old format is decoded with the platform default charset and is expected as name,
            // newline, ID. Splitting with limit 2 keeps any later newlines inside the ID; for
            // example, "PC\nabc\ndef" gives name PC and ID abc\ndef.
            String message = new String(recv, 0, packetRecvLength);
            Log.d("Received text", message);
            compName = message.split("\n", 2)[0];
            compID = message.split("\n", 2)[1];
        }
        params.put("compName", compName);
        params.put("compID", compID);
        return params;
    }

    /**
     * The map argument is not read. receiveFields must return 0 before getIncomingFields holds the
     * parsed fields. A nonzero code is passed back unchanged as errorCode.
     */
    public HashMap readComponentInfo(HashMap map) {
        HashMap<String, Object> params = new HashMap<>();
        int errorCode;

        if ((errorCode = receiveFields()) != 0) {
            params.put("errorCode", errorCode);
            return params;
        }
        return decodeFields(getIncomingFields());
    }
}
