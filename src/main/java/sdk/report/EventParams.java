package sdk.report;

/**
 * The video values of a tracking report: the video's length, where the play began and ended (in
 * seconds), whether it played its first and last frame, and the play's scene, type, behaviour and
 * status.
 */
public class EventParams {
    public final int videoTime;
    public final int beginTime;
    public final int endTime;
    public final int firstFrame;
    public final int lastFrame;
    public final int scene;
    public final int type;
    public final int behavior;
    public final int status;

    public EventParams(int videoTime, int beginTime, int endTime, int firstFrame, int lastFrame, int scene,
                       int type, int behavior, int status) {
        this.videoTime = videoTime;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.firstFrame = firstFrame;
        this.lastFrame = lastFrame;
        this.scene = scene;
        this.type = type;
        this.behavior = behavior;
        this.status = status;
    }
}
