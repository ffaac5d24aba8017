package amo.upnp.messages;

import java.util.Map;

/**
 * The out arguments of a UPnP action's answer, by name.
 */
public class ActionResponse {
    private final Map<String, String> outArguments;

    public ActionResponse(Map<String, String> outArguments) {
        this.outArguments = outArguments;
    }

    public String getOutActionArgumentValue(String name) {
        // null for an argument the answer did not hold; the map is kept as passed, not copied.
        return outArguments.get(name);
    }

    @Override
    public String toString() {
        return outArguments.toString();
    }
}
