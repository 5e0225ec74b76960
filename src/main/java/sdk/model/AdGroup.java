package sdk.model;

import d2.data.AdData;

import java.util.List;
import java.util.Map;

/**
 * The ad config, read from JSON by Gson: the placement groups, the ad sources and the SDK's own
 * ("d2") ad data keyed by an item's pos id.
 */
public class AdGroup {

    public Map<String, AdSourceInfo> groups;
    public Map<String, AdSourceInfo> placementGroups;
    public Map<String, List<AdData>> adDataMap;
    public Map<String, AdSourceConfig> sourceMap;
    /** Sources whose clicked ads make the close watcher ask for the install dialog. */
    public List<String> blockList;
    /** Activity class names that the close watcher always handles. */
    public List<String> ignoreList;
    /** Load timeout in milliseconds. */
    public long timeout;

    public Map<String, AdSourceInfo> getGroups() {
        return groups;
    }

    public Map<String, AdSourceInfo> getPlacementGroups() {
        return placementGroups;
    }

    public Map<String, List<AdData>> getAdDataMap() {
        return adDataMap;
    }

    public Map<String, AdSourceConfig> getSourceMap() {
        return sourceMap;
    }

    public List<String> getBlockList() {
        return blockList;
    }

    public List<String> getIgnoreList() {
        return ignoreList;
    }

    public long getTimeout() {
        return timeout;
    }

    /** A placement group: its ad type, its items, and its weight among groups sharing a placement. */
    public static class AdSourceInfo {
        public String type;
        public List<AdItem> items;
        public String placement;
        public int weight;

        public String getType() {
            return type;
        }

        public List<AdItem> getItems() {
            return items;
        }

        public String getPlacement() {
            return placement;
        }

        public void setPlacement(String placement) {
            this.placement = placement;
        }

        public int getWeight() {
            return weight;
        }
    }

    /** One ad unit of a source. period is in minutes; ecpm is the price used when the source gives none. */
    public static class AdItem {
        public String sourceId;
        public String posId;
        public int weight;
        public int priority;
        public int period;
        public int periodCap;
        public int fallbackCap;
        public int ecpm;

        public String getSourceId() {
            return sourceId;
        }

        public String getPosId() {
            return posId;
        }

        public int getWeight() {
            return weight;
        }

        public int getPriority() {
            return priority;
        }

        public int getPeriod() {
            return period;
        }

        public int getPeriodCap() {
            return periodCap;
        }

        public int getFallbackCap() {
            return fallbackCap;
        }

        public int getEcpm() {
            return ecpm;
        }
    }

    /** A source's own settings, handed to its adapter's init. */
    public static class AdSourceConfig {
    }
}
