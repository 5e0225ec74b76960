package sdk.core;

import sdk.adapter.AdEvents;
import sdk.adapter.D2Adapter;
import sdk.constants.SourceNames;

import java.util.HashMap;
import java.util.Map;

/** The adapter of each ad source this build carries, one instance per source name. */
public class AdSourceRegistry {

    public static final Map<String, AdEvents> adapters = new HashMap<>();

    static {
        adapters.put(SourceNames.d2, new D2Adapter());
    }

    /** The adapter for a source name of the config, or null when this build has none. */
    public static AdEvents get(String name) {
        return adapters.get(name);
    }
}
