/*
 * Holds one paired computer's identity, display name, network and Bluetooth connection details,
 * wake-on-LAN settings, certificate and account names. Two instances are equal exactly when their
 * computer ids are equal, whatever their other fields hold, so list lookups such as indexOf find
 * computers by id.
 */
package app.auth;

public class ComputerInfo {

    private String displayName;
    private String computerId;
    private String ipAddress, connectionMethod, btMac, btName, certificate;
    private String wolPort;
    private String macAddress;
    /**
     * Account names. ComputerListAdapter treats an array whose first entry is "no_accounts" as a
     * computer with no accounts.
     */
    private String[] accounts;
    private boolean wolEnabled, wolSendToIp;
    /**
     * Starts false in both field-by-field constructors and changes only through setNewVersion or
     * the copy constructor.
     */
    private boolean newVersion;

    /**
     * All the other fields stay null (or false), so setId must be called before equals or
     * hashCode.
     */
    public ComputerInfo() {
        newVersion = false;
    }

    public ComputerInfo(String displayName, String computerId, String[] accounts, String ip, boolean wolEnabled, String mac, String wolPort, String connectionMethod,
                 String btMac, String btName, String certificate, boolean wolSendToIp) {
        this.displayName = displayName;
        this.computerId = computerId;
        this.accounts = accounts;
        this.wolEnabled = wolEnabled;
        this.connectionMethod = connectionMethod;
        this.ipAddress = ip;
        this.macAddress = mac;
        this.wolPort = wolPort;
        this.btMac = btMac;
        this.btName = btName;
        this.certificate = certificate;
        newVersion = false;
        this.wolSendToIp = wolSendToIp;
    }

    /**
     * Shares the accounts array with the source rather than copying it; the new-version flag is
     * copied as well.
     */
    public ComputerInfo(ComputerInfo info){
        this.displayName = info.displayName;
        this.computerId = info.computerId;
        this.accounts = info.accounts;
        this.wolEnabled = info.wolEnabled;
        this.connectionMethod = info.connectionMethod;
        this.ipAddress = info.ipAddress;
        this.macAddress = info.macAddress;
        this.wolSendToIp = info.wolSendToIp;
        this.wolPort = info.wolPort;
        this.btMac = info.btMac;
        this.btName = info.btName;
        this.certificate = info.certificate;
        this.newVersion = info.newVersion;
    }
    /**
     * Only computerId is compared, so a copy with a changed name or address still equals the
     * original. computerId must be non-null on this object, or the call throws
     * NullPointerException.
     */
    @Override
    public boolean equals(final Object obj) {
        return this == obj || (
                obj != null && obj.getClass() == this.getClass()
                && computerId.equals(((ComputerInfo) obj).computerId)
        );
    }
    /**
     * Built from computerId alone to stay consistent with equals.
     */
    @Override
    public int hashCode() {
        return computerId.hashCode();
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return computerId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Returns the stored array itself, so a change a caller makes to it is seen by this object and
     * by any copy made with the copy constructor.
     */
    public String[] getAccounts() {
        return accounts;
    }

    public boolean isWolEnabled() {
        return wolEnabled;
    }

    public String getMacAddress() { return macAddress;}

    public String getWolPort() {return wolPort;}

    public String getBtMac() { return btMac;}

    public String getConnectionMethod() {return connectionMethod;}

    public String getBtName() { return btName;}

    public String getCertificate() {return certificate;}

    public boolean isWolSendToIp() {return wolSendToIp;}

    public boolean isNewVersion() {return newVersion;}

    /**
     * Changes this object's equality and hash, so it must not be called while the object sits in a
     * hash-based collection.
     */
    public void setId(String computerId) {this.computerId = computerId;}

    public void setIpAddress(String ip) {this.ipAddress = ip;}

    public void setMacAddress(String mac) {this.macAddress = mac;}

    public void setDisplayName(String displayName) {this.displayName = displayName;}

    public void setNewVersion(boolean newVersion) {this.newVersion = newVersion;}
}
