package amo.upnp.messages;

/**
 * A UPnP device answered an action with a SOAP fault (UPnPError errorCode and errorDescription).
 */
public class UPNPResponseException extends Exception {
    private final int code;
    private final String description;

    public UPNPResponseException(int code, String description) {
        // The message is "code description", e.g. "718 null" when the fault has no description.
        super(code + " " + description);
        this.code = code;
        this.description = description;
    }

    public int getDetailErrorCode() {
        return code;
    }

    public String getDetailErrorDescription() {
        return description;
    }
}
