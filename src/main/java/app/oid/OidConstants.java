/*
 * Defines three linked object identifiers: FIRST_LEVEL_OID calls append on ENTERPRISE_OID with "1"
 * and then "5", and SECOND_LEVEL_OID appends "1" to that.
 */
package app.oid;

import app.wire.ObjectIdentifier;

public abstract class OidConstants {
    public static final ObjectIdentifier ENTERPRISE_OID = new ObjectIdentifier("1.3.6.1.4.1.3029");
    public static final ObjectIdentifier FIRST_LEVEL_OID = ENTERPRISE_OID.append("1").append("5");
    public static final ObjectIdentifier SECOND_LEVEL_OID = FIRST_LEVEL_OID.append("1");
}
