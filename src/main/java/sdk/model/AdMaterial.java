package sdk.model;

/** An ad's download as it goes: bytes done of the total. */
public class AdMaterial {
    public final long downloaded;
    public final long total;

    public AdMaterial(long downloaded, long total) {
        this.downloaded = downloaded;
        this.total = total;
    }

    /** 0..1, or 0 while the total is unknown. */
    public float getProgress() {
        return total > 0 ? (float) downloaded / total : 0f;
    }
}
