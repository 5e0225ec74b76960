package sdk.util;

import java.util.UUID;

public class IdGen {

    /** A new request id. */
    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
