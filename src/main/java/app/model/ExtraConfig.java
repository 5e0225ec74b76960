package app.model;

import sdk.unit.AdBase;

import java.util.List;
import java.util.Map;

/** The config shared by all variants: ad bases by key, and block rules by a source's first letter. */
public class ExtraConfig {
    public Map<String, AdBase> adBases;
    public Map<String, List<BlockRule>> blockRules;

    public Map<String, AdBase> getAdBases() {
        return adBases;
    }

    public Map<String, List<BlockRule>> getBlockRules() {
        return blockRules;
    }
}
