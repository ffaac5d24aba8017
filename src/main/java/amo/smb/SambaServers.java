package amo.smb;

/**
 * One saved SMB server (SambaConfig keeps a list of them as JSON under "sambaservers"; the field names
 * are the JSON keys). An empty user or password means no credentials.
 */
public class SambaServers {
    /**
     * Every field starts as "", so a Gson-built object never holds null for a key missing from the
     * JSON; the public constructor stores what it is given, null included.
     */
    private String name = "", sourceIP = "", username = "", password = "", extra = "";

    // Used by Gson, so that fields missing from the JSON stay "".
    private SambaServers() {
    }

    /** extra: a fifth value, always "" from SambaConfig. */
    public SambaServers(String name, String sourceIP, String username, String password, String extra) {
        this.name = name;
        this.sourceIP = sourceIP;
        this.username = username;
        this.password = password;
        this.extra = extra;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Writes username; the JSON key stays the field name.
     */
    public void setUser(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Writes password; the JSON key stays the field name.
     */
    public void setPass(String password) {
        this.password = password;
    }
}
