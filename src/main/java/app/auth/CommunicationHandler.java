package app.auth;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class CommunicationHandler {
    private HashMap outgoingFields;
    private HashMap incomingFields;
    private DataOutputStream output = null;
    private DataInputStream input = null;
    private boolean ready = false;

    public CommunicationHandler() {
        outgoingFields = new HashMap();
        incomingFields = new HashMap();
    }

    private static byte[] encodeChars(char[] charArray, Charset charset) {
        CharBuffer charBuffer = CharBuffer.wrap(charArray);
        ByteBuffer byteBuffer = charset.encode(charBuffer);
        byte[] array = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000');
        Arrays.fill(byteBuffer.array(), (byte) 0);
        return array;
    }

    public static byte[] intToBytes(int i) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(i);
        return buffer.array();
    }

    public static int bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    private static byte[] toFieldBytes(Object obj, Charset charset) throws UnsupportedTypeException {
        if (obj instanceof String) {
            return ((String) obj).getBytes(charset);
        }
        if (obj instanceof char[]) {
            return CommunicationHandler.encodeChars((char[]) obj, charset);
        }
        if (obj instanceof Integer) {
            return CommunicationHandler.intToBytes((Integer) obj);
        }
        if (obj instanceof Character) {
            return new byte[]{(byte) ((Character) obj).charValue()};
        } else if (obj instanceof byte[]) {
            return (byte[]) obj;
        } else {
            throw new UnsupportedTypeException("Object type not supported.");
        }
    }

    private void releaseFields(HashMap hashMap) {
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            ((Field) entry.getValue()).clear();
        }
        hashMap.clear();
    }

    private Field readField() throws IOException {
        int length = input.readInt();
        if (length < 0 || length > 4096) {
            return new Field("communicationError", 1007);
        }
        byte[] name = new byte[length];
        input.readFully(name, 0, length);
        length = input.readInt();
        if (length < 0 || length > 4096) {
            return new Field("communicationError", 1007);
        }
        byte[] content = new byte[length];
        input.readFully(content, 0, length);
        return new Field(new String(name, 0, name.length, StandardCharsets.UTF_8), content);
    }

    // Writes the field as: name length, name bytes, content length, content bytes.
    private void writeField(Field field) throws UnsupportedTypeException, IOException {
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(output);
        String log = "writeField sending field: " + field.getName();
        FirebaseCrashlytics.getInstance().log(log);
        Log.v("CommunicationHandler", log);
        byte[] nameBytes = CommunicationHandler.toFieldBytes(field.getName(), StandardCharsets.UTF_8);
        byte[] nameLength = CommunicationHandler.intToBytes(nameBytes.length);
        if (field.getContent() == null) {
            FirebaseCrashlytics.getInstance().log("writeField field " + field.getName() + " content is null!");
        }
        byte[] contentBytes = CommunicationHandler.toFieldBytes(field.getContent(), field.getCharset());
        byte[] contentLength = CommunicationHandler.intToBytes(contentBytes.length);
        bufferedOutput.write(nameLength);
        bufferedOutput.write(nameBytes);
        bufferedOutput.write(contentLength);
        bufferedOutput.write(contentBytes);
        bufferedOutput.flush();
    }

    protected void putField(String name, Object content, Charset charset) {
        if (!(content instanceof String) && !(content instanceof char[])) {
            outgoingFields.put(name, new Field(name, content));
        } else if (charset == null) {
            throw new IllegalArgumentException("A charset must be specified for Strings and Char arrays!");
        } else {
            outgoingFields.put(name, new Field(name, content, charset));
        }
    }

    protected void clearOutgoingFields() {
        releaseFields(outgoingFields);
    }

    protected void clearIncomingFields() {
        releaseFields(incomingFields);
    }

    protected HashMap getIncomingFields() {
        return incomingFields;
    }

    public boolean isReady() {
        return ready;
    }

    // The first field must be "fieldCount", whose value counts itself as well.
    protected int receiveFields() {
        if (this.input == null) {
            return -2;
        } else {
            releaseFields(this.incomingFields);
            try {
                Field field = this.readField();
                if (field.getName().equals("communicationError")) {
                    this.releaseFields(this.incomingFields);
                    return field.getInt();
                } else if ("fieldCount".equals(field.getName())) {
                    this.incomingFields.put(field.getName(), field);
                    int fieldCount = field.getInt();

                    for (int i = 0; i < fieldCount - 1; ++i) {
                        Field nextField = this.readField();
                        if (nextField.getName().equals("communicationError")) {
                            this.releaseFields(this.incomingFields);
                            return nextField.getInt();
                        }

                        this.incomingFields.put(nextField.getName(), nextField);
                    }

                    return 0;
                } else {
                    this.releaseFields(this.incomingFields);
                    return 1005;
                }
            } catch (IOException ie) {
                this.releaseFields(this.incomingFields);
                return 1006;
            } catch (UnsupportedTypeException ex) {
                this.releaseFields(this.incomingFields);
                return 1008;
            }
        }
    }

    protected int sendFields() {
        if (outgoingFields.size() == 0) {
            return 1003;
        }
        if (output == null) {
            return -2;
        }

        try {
            int fieldCount = outgoingFields.size() + 1;
            Field countField = new Field("fieldCount", fieldCount);
            writeField(countField);
            for (Map.Entry entry : (Set<Map.Entry>) outgoingFields.entrySet()) {
                writeField((Field) entry.getValue());
            }
            return 0;
        } catch (UnsupportedTypeException eu) {
            FirebaseCrashlytics.getInstance().recordException(eu);
        } catch (IOException ie) {
            return 1006;
        } finally {
            releaseFields(outgoingFields);
        }
        return -2;
    }

    public void setStreams(DataInputStream dataInputStream, DataOutputStream dataOutputStream, boolean ready) {
        this.input = dataInputStream;
        this.output = dataOutputStream;
        this.ready = ready;
    }
}
