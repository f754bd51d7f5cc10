/*
 * Runs one request-and-reply exchange with a computer over the inherited field transport.
 * executeCommand picks the exchange from a command character: '1' sends this device's certificate,
 * '2' sends a cancel, and '3' forwards a component-manager request signed with the secret. Each
 * exchange sends fields, receives fields and parses the reply. A nonzero status from any step is
 * returned under "errorCode", and 0 means success. Both field buffers are cleared after every
 * call, so each exchange starts empty.
 */
package app.auth;

import android.content.Context;
import android.util.Base64;

import com.example.mircius.fingerprintauth.ComputerPrefs;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;

public class FingerprintCommandHandler extends CommunicationHandler {
    /**
     * Supplies the certificate sent by command '1' and the secret sent as authKey by command '3'.
     */
    private KeyMaterial credentials;
    private Context context;

    public FingerprintCommandHandler(Context context, KeyMaterial credentials) {
        this.context = context;
        this.credentials = credentials;
    }

    /**
     * Turns the certificate reply into a result map. A missing field gives 1001, a field of the
     * wrong type gives 1008, and a nonzero remote status is passed through. Only on status 0 is
     * the certificate text returned next to errorCode 0.
     */
    private HashMap handleCertificateResponse(HashMap responseFields) {
        HashMap response = new HashMap();

        Field field = (Field)responseFields.get("errorCode");
        if (field == null) {
            response.put("errorCode", 1001);
            return response;
        }
        int status;
        try {
            status = field.getInt();
        } catch(UnsupportedTypeException e) {
            response.put("errorCode", 1008);
            return response;
        }
        if (status != 0) {
            response.put("errorCode", status);
            return response;
        }

        field = (Field)responseFields.get("certificate");
        if (field == null) {
            response.put("errorCode", 1001);
            return response;
        }
        // The charset is set before reading, so the text is decoded as UTF-8.
        field.setCharset(StandardCharsets.UTF_8);
        String generatedCert;
        try {
            generatedCert = field.getString();
        } catch(UnsupportedTypeException e) {
            response.put("errorCode", 1008);
            return response;
        }

        response.put("errorCode", 0);
        response.put("certificate", generatedCert);
        return response;
    }

    private int sendCertificateCommand() throws CertificateEncodingException {
        // Clears the outgoing fields first so nothing left from a previous message is sent with
        // this one.
        clearOutgoingFields();
        // Base64.DEFAULT wraps the output into lines and ends it with a newline, so the END marker
        // starts on its own line.
        String certEncoded = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(credentials.getCertificate().getEncoded(), Base64.DEFAULT) +
                "-----END CERTIFICATE-----";
        putField("certificate", certEncoded, StandardCharsets.UTF_8);
        putField("command", '1', null);
        putField("uuid", ComputerPrefs.getInstallUuid(context), StandardCharsets.UTF_8);

        return sendFields();
    }

    /**
     * Only the status is read from the reply. Any status, 0 included, is returned as errorCode.
     */
    private HashMap handleSignResponse(HashMap responseFields) {
        HashMap response = new HashMap();

        Field field = (Field)responseFields.get("errorCode");
        if (field == null) {
            response.put("errorCode", 1001);
            return response;
        }
        int status;
        try {
            status = field.getInt();
        } catch(UnsupportedTypeException e) {
            response.put("errorCode", 1008);
            return response;
        }
        response.put("errorCode", status);

        return response;
    }

    /**
     * Builds the component-manager message. incoming must be non-null and hold a Character under
     * "command", or 1001 is returned (a value of another type throws ClassCastException at the
     * cast). Every other entry is sent under its own String key as UTF-16LE. For example
     * {command:'7', name:"x"} sends command '3', compMngCommand '7', uuid, authKey and name.
     */
    private int sendComponentCommand(HashMap incoming) {
        clearOutgoingFields();
        if (incoming == null) {
            return 1001;
        }

        // Set before the key check. If 1001 is returned next, executeCommand's finally block
        // clears this partial field.
        putField("command", '3', null);
        if (!incoming.containsKey("command")) {
            return 1001;
        }
        putField("compMngCommand", incoming.get("command"), null);
        if ((char) incoming.get("command") == '7')
            putField("uuid", ComputerPrefs.getInstallUuid(context), StandardCharsets.UTF_8);
        putField("authKey", credentials.getSecret(), null);

        // HashMap iteration order is unspecified, so the order of these extra fields can vary
        // between calls.
        for (Object o : incoming.entrySet()) {
            if (!((String) ((HashMap.Entry) o).getKey()).equals("command")) {
                putField((String) ((HashMap.Entry) o).getKey(), ((HashMap.Entry) o).getValue(), StandardCharsets.UTF_16LE);
            }
        }

        return sendFields();
    }

    /**
     * Parsed like the sign reply: the remote status, or 1001 or 1008 when the status field is
     * missing or unreadable.
     */
    private HashMap handleDeleteResponse(HashMap responseFields) {
        HashMap response = new HashMap();

        Field field = (Field)responseFields.get("errorCode");
        if (field == null) {
            response.put("errorCode", 1001);
            return response;
        }
        int status;
        try {
            status = field.getInt();
        } catch(UnsupportedTypeException e) {
            response.put("errorCode", 1008);
            return response;
        }
        response.put("errorCode", status);

        return response ;
    }

    /**
     * Sends only the cancel command and this install's uuid, with no secret.
     */
    private int sendCancelCommand() {
        clearOutgoingFields();
        putField("command", '2', null);
        putField("uuid", ComputerPrefs.getInstallUuid(context), StandardCharsets.UTF_8);

        return sendFields();
    }

    /**
     * Dispatches on the command character. Command '3' also requires isReady(), or it returns
     * 1303. An unknown character gives 1002, and a certificate that cannot be encoded gives 1102.
     * The returned map always holds "errorCode".
     */
    public HashMap executeCommand(char command, HashMap incoming) {
        HashMap res = new HashMap(); // holds error codes returned from private (send and receive) methods

        try {
            switch (command) {
                case '1': { // certificate shit.
                    int status = sendCertificateCommand();
                    if (status != 0) {
                        res.put("errorCode", status);
                        return res;
                    }

                    status = receiveFields();
                    if (status != 0) {
                        res.put("errorCode", status);
                        return res;
                    }

                    return handleCertificateResponse(getIncomingFields());
                }
                case '2': {
                    int status = sendCancelCommand();
                    if (status != 0) {
                        res.put("errorCode", status);
                        return res;
                    }

                    status = receiveFields();
                    if (status != 0) {
                        res.put("errorCode", status);
                        return res;
                    }

                    return handleDeleteResponse(getIncomingFields());
                }
                case '3': { // component manager
                    if (!isReady()) {
                        res.put("errorCode", 1303);
                        return res;
                    }

                    int status = sendComponentCommand(incoming);
                    if (status != 0) {
                        res.put("errorCode", status);
                        return res;
                    }

                    status = receiveFields();
                    if (status != 0) {
                        res.put("errorCode", status);
                        return res;
                    }

                    return handleSignResponse(getIncomingFields());
                }
                default: {
                    res.put("errorCode", 1002);
                    return res;
                }
            }
        } catch (CertificateEncodingException e) {
            res.put("errorCode", 1102);
            return res;
        } finally {
            // Sending and receiving fields are cleared in any case, after the response was processed.
            clearOutgoingFields();
            clearIncomingFields();
        }
    }
}
