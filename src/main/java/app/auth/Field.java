package app.auth;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A named piece of content, held as byte[], String, char[] or Integer.
 * A Charset can be set to turn byte[] content into a String.
 */
public class Field {

    private String name;
    private Object content;
    private Charset charset;

    /**
     * Leaves charset null, so getString on byte[] content throws until setCharset is called.
     */
    Field(String name, Object content) {
        this.name = name;
        this.content = content;
    }

    Field(String name, Object content, Charset charset) {
        this.name = name;
        this.content = content;
        this.charset = charset;
    }

    private boolean isInt(Object o) {
        return o instanceof Integer;
    }

    /**
     * @return This Field's content. Make sure to check its actual type.
     */
    public Object getContent() {
        return content;
    }

    /**
     * @return The content of this field as int. If it is stored as byte[] it is converted into an int.
     * @throws UnsupportedTypeException If the content is neither byte[] nor Integer.
     */
    public int getInt() throws UnsupportedTypeException {
        if (isInt(content))
            return (int) content;
        else if (content instanceof byte[])
            return CommunicationHandler.bytesToInt((byte[]) content);

        throw new UnsupportedTypeException("Cannot get int from other content type than byte[] or Integer.");
    }

    /**
     * @return The string based on this field's content and its specified charset. Returns null if content was null.
     * @throws UnsupportedTypeException If the content has wrong type or byte[] content has no charset.
     */
    public String getString() throws UnsupportedTypeException {
        if (content == null)
            return null;
        else if (content instanceof String)
            return (String) content;
        else if (content instanceof char[]) {
            // char[] content is never turned into a String. This is the unchecked
            // UnsupportedOperationException, so callers catching only UnsupportedTypeException
            // will not catch it.
            throw new UnsupportedOperationException("Due to security reasons, char arrays " +
                    "will not be casted to Strings");
        } else if (content instanceof byte[]) {
            // byte[] content needs a charset, which comes from the three-argument constructor or
            // setCharset.
            if (charset == null)
                throw new UnsupportedTypeException("No Charset specified for the content!");
            return new String((byte[]) content, charset);
        }
        throw new UnsupportedTypeException("Cannot get String from other content type than byte[] and String.");
    }

    public Charset getCharset() {
        return charset;
    }

    public String getName() {
        return name;
    }

    /**
     * Clears and makes this Field's content null.
     */
    public void clear() {
        // Calling clear again after the content is null does nothing.
        if (content != null) {
            if (content instanceof char[]) {
                // The array is overwritten in place before the reference is dropped, so any other
                // holder of the same array also sees the '0' characters. String and Integer
                // content is only dereferenced.
                Arrays.fill((char[]) content, '0');
                content = null;
            } else if (content instanceof byte[]) {
                Arrays.fill((byte[]) content, (byte) 0);
                content = null;
            } else
                content = null;
        }
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }
}
