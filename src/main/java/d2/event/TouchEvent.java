package d2.event;

/** A tap on an ad: where it went down and up (in the view and on the screen), and the view's size. */
public class TouchEvent {
    public final float downX;
    public final float rawDownX;
    public final float downY;
    public final float rawDownY;
    public final float upX;
    public final float rawUpX;
    public final float upY;
    public final float rawUpY;
    public final int width;
    public final int height;

    public TouchEvent(float downX, float rawDownX, float downY, float rawDownY, float upX, float rawUpX, float upY,
                      float rawUpY, int width, int height) {
        this.downX = downX;
        this.rawDownX = rawDownX;
        this.downY = downY;
        this.rawDownY = rawDownY;
        this.upX = upX;
        this.rawUpX = rawUpX;
        this.upY = upY;
        this.rawUpY = rawUpY;
        this.width = width;
        this.height = height;
    }
}
