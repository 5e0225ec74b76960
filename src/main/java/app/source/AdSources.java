package app.source;

import sdk.constants.SourceNames;

public class AdSources {
    /** Sources starting with this are the SDK's own, not an ad network's. */
    public static final String RESERVED_PREFIX = SourceNames.d2;
}
