/*
 * Stand-in for the Windows module that runs on the computer (it can't be had here): a small
 * working program written from the app's side of the protocol. It answers discovery on UDP 4009,
 * registers the phone and keeps accounts per phone over TCP 4009 (plain, then TLS), unlocks only
 * an account it holds for the phone whose authKey it knows, counts Wake-on-LAN packets for its
 * MAC and prints each thing it does on a line of its own. With --old it speaks the older protocol.
 * What it learned (the phone and the accounts) and its own key stay in --dir between starts.
 *
 * Run inside the project's network namespace (stubs/module-netns), because the app binds UDP 4009
 * itself: java module.WindowsModule --name PC --id ID --dir DIR [--old] [--mac M --wol-port P]
 * [--session-id N|none]
 */
package module;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class WindowsModule {
    static final int PORT = 4009;
    static final int DONE = 0, UNKNOWN_PHONE = 1201, FAILED = 1301, UNKNOWN_COMMAND = 1302;

    final String name, id;
    final boolean old;
    final File dir;
    final String sessionId;
    final KeyStore ownKey;
    final Properties state = new Properties();

    public WindowsModule(String name, String id, File dir, boolean old, String sessionId) throws Exception {
        this.name = name;
        this.id = id;
        this.dir = dir;
        this.old = old;
        this.sessionId = sessionId;
        dir.mkdirs();
        File stateFile = new File(dir, "state.properties");
        if (stateFile.exists())
            try (InputStream in = new FileInputStream(stateFile)) {
                state.load(in);
            }
        ownKey = loadOrCreateKey(new File(dir, "module.p12"));
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> a = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++)
            a.put(args[i], i + 1 < args.length && !args[i + 1].startsWith("--") ? args[++i] : "true");
        WindowsModule m = new WindowsModule(a.get("--name"), a.get("--id"), new File(a.get("--dir")),
                a.containsKey("--old"), a.get("--session-id"));
        if (a.containsKey("--mac"))
            new Thread(() -> m.countWakeOnLan(a.get("--mac"), Integer.parseInt(a.get("--wol-port")))).start();
        new Thread(m::answerDiscovery).start();
        try (ServerSocket server = new ServerSocket(PORT)) {
            log("READY " + m.name + " " + m.id);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> {
                    try (Socket s = socket) {
                        if (m.old)
                            m.serveOld(s);
                        else
                            m.serve(s.getInputStream(), s.getOutputStream(), s);
                    } catch (Exception e) {
                        log("CLOSED " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    /* ---------- discovery and Wake-on-LAN ---------- */

    /** What discovery and a Bluetooth connection announce: the name and id of this computer. */
    byte[] details() throws IOException {
        if (old)
            return (name + "\n" + id).getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> fields = new LinkedHashMap<>();
        fields.put("compName", name.getBytes(StandardCharsets.UTF_8));
        fields.put("compID", id.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeFields(new DataOutputStream(bytes), fields);
        return bytes.toByteArray();
    }

    void answerDiscovery() {
        try (DatagramSocket socket = new DatagramSocket(PORT)) {
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                socket.receive(probe);
                // the phone closes its sending socket and binds the port again to listen
                Thread.sleep(100);
                byte[] answer = details();
                socket.send(new DatagramPacket(answer, answer.length, probe.getAddress(), PORT));
                log("DISCOVERED by " + probe.getAddress().getHostAddress());
            }
        } catch (Exception e) {
            log("DISCOVERY STOPPED " + e.getMessage());
        }
    }

    void countWakeOnLan(String mac, int port) {
        byte[] macBytes = new byte[6];
        String[] parts = mac.split("[:-]");
        for (int i = 0; i < 6; i++)
            macBytes[i] = (byte) Integer.parseInt(parts[i], 16);
        int count = 0;
        try (DatagramSocket socket = new DatagramSocket(port)) {
            socket.setBroadcast(true);
            byte[] buffer = new byte[256];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (isMagicPacket(packet.getData(), packet.getLength(), macBytes))
                    log("WOL " + (++count));
            }
        } catch (IOException e) {
            log("WOL STOPPED " + e.getMessage());
        }
    }

    static boolean isMagicPacket(byte[] data, int length, byte[] mac) {
        if (length != 102)
            return false;
        for (int i = 0; i < 6; i++)
            if (data[i] != (byte) 0xff)
                return false;
        for (int i = 6; i < 102; i++)
            if (data[i] != mac[(i - 6) % 6])
                return false;
        return true;
    }

    /* ---------- the field protocol ---------- */

    static Map<String, byte[]> readFields(DataInputStream in) throws IOException {
        Map<String, byte[]> fields = new LinkedHashMap<>();
        int count = 1;
        for (int i = 0; i < count; i++) {
            byte[] fieldName = new byte[in.readInt()];
            in.readFully(fieldName);
            byte[] content = new byte[in.readInt()];
            in.readFully(content);
            String key = new String(fieldName, StandardCharsets.UTF_8);
            if (i == 0) {
                if (!key.equals("fieldCount"))
                    throw new IOException("the first field is not fieldCount");
                count = new DataInputStream(new ByteArrayInputStream(content)).readInt();
            }
            fields.put(key, content);
        }
        return fields;
    }

    static void writeFields(DataOutputStream out, Map<String, byte[]> fields) throws IOException {
        writeField(out, "fieldCount", intBytes(fields.size() + 1));
        for (Map.Entry<String, byte[]> field : fields.entrySet())
            writeField(out, field.getKey(), field.getValue());
        out.flush();
    }

    static void writeField(DataOutputStream out, String key, byte[] content) throws IOException {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        out.writeInt(k.length);
        out.write(k);
        out.writeInt(content.length);
        out.write(content);
    }

    static byte[] intBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static void answer(DataOutputStream out, int errorCode, String certificate) throws IOException {
        Map<String, byte[]> fields = new LinkedHashMap<>();
        fields.put("errorCode", intBytes(errorCode));
        if (certificate != null)
            fields.put("certificate", certificate.getBytes(StandardCharsets.UTF_8));
        writeFields(out, fields);
    }

    static String utf8(Map<String, byte[]> fields, String key) {
        return fields.containsKey(key) ? new String(fields.get(key), StandardCharsets.UTF_8) : null;
    }

    static String utf16(Map<String, byte[]> fields, String key) {
        return fields.containsKey(key) ? new String(fields.get(key), StandardCharsets.UTF_16LE) : "";
    }

    /**
     * One connection of the newer module. Over TCP (socket given): '1' registers the phone, '2'
     * checks it, then TLS follows on the same socket. Over Bluetooth (no socket) the details are
     * announced first and the commands come on the plain streams (for the older module: a continue
     * byte, the session ID and one command).
     */
    public void serve(InputStream rawIn, OutputStream rawOut, Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(rawIn);
        DataOutputStream out = new DataOutputStream(rawOut);
        if (socket == null) {
            byte[] details = details();
            out.writeInt(details.length);
            out.write(details);
            out.flush();
            if (old) {
                // the phone confirms with a continue byte (1), then gets the session ID; 0 stops
                if (in.readByte() != 1)
                    return;
                out.writeInt(new SecureRandom().nextInt(1000000));
                out.flush();
                serveOldCommand(in, out);
                return;
            }
        }
        while (true) {
            Map<String, byte[]> fields = readFields(in);
            char command = (char) fields.get("command")[0];
            String uuid = utf8(fields, "uuid");
            if (command == '1') {
                state.setProperty("phone.uuid", uuid);
                state.setProperty("phone.certificate", utf8(fields, "certificate"));
                save();
                log("REGISTERED " + uuid);
                answer(out, DONE, pem(ownKey.getCertificate("module")));
            } else if (command == '2') {
                boolean known = uuid != null && uuid.equals(state.getProperty("phone.uuid"));
                log(known ? "PHONE CHECKED" : "PHONE UNKNOWN " + uuid);
                answer(out, known ? DONE : UNKNOWN_PHONE, null);
                if (known && socket != null) {
                    SSLSocket tls = startTls(socket);
                    in = new DataInputStream(tls.getInputStream());
                    out = new DataOutputStream(tls.getOutputStream());
                }
            } else if (command == '3') {
                answer(out, manage((char) fields.get("compMngCommand")[0], fields.get("authKey"),
                        utf16(fields, "account"), utf16(fields, "newAccount"), utf16(fields, "password"), uuid), null);
            } else {
                answer(out, UNKNOWN_COMMAND, null);
            }
        }
    }

    SSLSocket startTls(Socket socket) throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("phone", CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(state.getProperty("phone.certificate").getBytes(StandardCharsets.US_ASCII))));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ownKey, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
        tls.setUseClientMode(false);
        tls.setNeedClientAuth(true);
        tls.startHandshake();
        log("TLS " + tls.getSession().getCipherSuite());
        return tls;
    }

    /**
     * Account management: '3' add, '4' edit (an empty new name keeps the name), '5' remove, '6'
     * unlock, '7' forget the phone. Accounts answer only to the authKey they were added with.
     */
    int manage(char command, byte[] authKey, String account, String newAccount, String password, String uuid) throws IOException {
        String key = authKey == null ? "" : Base64.getEncoder().encodeToString(authKey);
        String stored = state.getProperty("account." + account);
        boolean owned = stored != null && stored.startsWith(key + " ");
        switch (command) {
            case '3':
                if (stored != null)
                    return refuse("ADD", newAccount);
                state.setProperty("account." + newAccount, key + " " + password);
                return done("ADDED " + newAccount);
            case '4':
                if (!owned)
                    return refuse("EDIT", account);
                String name = newAccount.isEmpty() ? account : newAccount;
                state.remove("account." + account);
                state.setProperty("account." + name, key + " " + (password.isEmpty() ? stored.substring(key.length() + 1) : password));
                return done("EDITED " + account + " -> " + name);
            case '5':
                if (!owned)
                    return refuse("REMOVE", account);
                state.remove("account." + account);
                return done("REMOVED " + account);
            case '6':
                if (!owned)
                    return refuse("UNLOCK", account);
                log("UNLOCKED " + account + " password=" + stored.substring(key.length() + 1));
                return DONE;
            case '7':
                if (uuid != null && !uuid.equals(state.getProperty("phone.uuid")))
                    return refuse("FORGET", uuid);
                state.clear();
                return done("FORGOTTEN");
            default:
                return UNKNOWN_COMMAND;
        }
    }

    int refuse(String what, String account) {
        log("REFUSED " + what + " " + account);
        return FAILED;
    }

    int done(String line) throws IOException {
        save();
        log(line);
        return DONE;
    }

    /* ---------- the older module ---------- */

    /** TLS at once, then a session ID, then one command answered by one byte. */
    void serveOld(Socket socket) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ownKey, new char[0]);
        // the older module takes the app's client certificate without checking it further
        javax.net.ssl.TrustManager anyClient = new javax.net.ssl.X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), new javax.net.ssl.TrustManager[]{anyClient}, null);
        SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
        tls.setUseClientMode(false);
        tls.setNeedClientAuth(true);
        tls.startHandshake();
        if ("none".equals(sessionId)) {
            log("NO SESSION ID");
            return;
        }
        int session = sessionId != null ? Integer.parseInt(sessionId) : new SecureRandom().nextInt(1000000);
        log("SESSION " + session);
        DataOutputStream out = new DataOutputStream(tls.getOutputStream());
        out.writeInt(session);
        out.flush();
        serveOldCommand(new DataInputStream(tls.getInputStream()), out);
    }

    public void serveOldCommand(DataInputStream in, DataOutputStream out) throws IOException {
        byte[] commandBytes = new byte[2];
        in.readFully(commandBytes);
        byte[] authKey = new byte[32];
        in.readFully(authKey);
        byte[] params = new byte[in.readInt()];
        in.readFully(params);
        DataInputStream p = new DataInputStream(new ByteArrayInputStream(params));
        char command = new String(commandBytes, StandardCharsets.UTF_16LE).charAt(0);
        String first = params.length > 0 ? readUtf16(p) : "";
        String second = p.available() > 0 ? readUtf16(p) : "";
        String third = p.available() > 0 ? readUtf16(p) : "";
        int result;
        if (command == '3')
            result = manage(command, authKey, null, first, second, null);
        else if (command == '4')
            result = manage(command, authKey, first, second, third, null);
        else
            result = manage(command, authKey, first, "", "", null);
        out.write(result == DONE ? 1 : 0);
        out.flush();
    }

    static String readUtf16(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    /* ---------- keys and state ---------- */

    void save() throws IOException {
        try (OutputStream out = new FileOutputStream(new File(dir, "state.properties"))) {
            state.store(out, "what the module knows of the phone");
        }
    }

    public static KeyStore loadOrCreateKey(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, new char[0]);
            }
            return store;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=Windows module stand-in");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                subject, BigInteger.valueOf(System.currentTimeMillis()), new Date(System.currentTimeMillis() - 86400000L),
                new Date(System.currentTimeMillis() + 3650 * 86400000L), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256WithRSA").build(pair.getPrivate())));
        store.load(null, null);
        store.setKeyEntry("module", pair.getPrivate(), new char[0], new Certificate[]{certificate});
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, new char[0]);
        }
        return store;
    }

    public static String pem(Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }
}
