package sdk.unit;

/**
 * App details shared by several d2 ads, kept in the extra config and attached to each ad by its
 * base key.
 */
public class AdBase {
    public String title;
    public String description;
    public String iconUrl;
    public String packageName;
    public String downloadUrl;
}
