package app.model;

import java.util.Map;

/** The JSON body of a report: its path, the host's custom data and the report's values. */
public class ReportRequest {
    public String path;
    public String customData;
    public Map<String, Object> params;

    public ReportRequest(String path, String customData, Map<String, Object> params) {
        this.path = path;
        this.customData = customData;
        this.params = params;
    }
}
