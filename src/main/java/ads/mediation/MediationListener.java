package ads.mediation;

import android.app.Activity;

import app.ads.AdConfigManager;
import app.ads.EventReporter;

import sdk.model.AdGroup;
import sdk.model.AdGroup.AdItem;
import sdk.util.ActivityUtil;

import java.util.List;

/**
 * What the adapter listeners of AdManager share: the request they answer for, its reports
 * (load 6, show 1, click 2, error 4, video complete 5), and handing callbacks to the UI thread
 * while the activity is alive.
 */
abstract class MediationListener {

    final AdManager manager;
    final Activity activity;
    final AdItem item;
    final String requestId;
    final String placement;
    final String scene;

    MediationListener(AdManager manager, Activity activity, AdItem item, String requestId, String placement,
                      String scene) {
        this.manager = manager;
        this.activity = activity;
        this.item = item;
        this.requestId = requestId;
        this.placement = placement;
        this.scene = scene;
    }

    final void event(int type) {
        EventReporter.getInstance().sendEvent(requestId, scene, placement, item.getSourceId(), item.getPosId(),
                type, 0, null);
    }

    /** Reports a load error, blocking the item where a rule says so; returns the message for the host. */
    final String reportError(int code, String msg) {
        AdManager.callReportLoadError(manager, scene, placement, item, requestId, code, msg);
        EventReporter.getInstance().sendEvent(requestId, scene, placement, item.getSourceId(), item.getPosId(),
                4, code, msg);
        return AdManager.callFilterMessage(manager, msg);
    }

    final void ui(Runnable r) {
        if (ActivityUtil.isAlive(activity)) {
            activity.runOnUiThread(r);
        }
    }

    /** A click on an ad of a block-listed source: the close watcher handles this activity. */
    final void clicked() {
        event(2);
        AdGroup config = AdConfigManager.getInstance().getCurrentConfig();
        List<String> blockList = config != null ? config.getBlockList() : null;
        if (blockList != null && blockList.contains(item.getSourceId())) {
            AdManager.getCloseWatchActivities(manager).add(activity);
        }
    }

    /** Stops the timeout of this request. */
    final void cancel(Runnable timeoutRunnable) {
        AdManager.getHandler(manager).removeCallbacks(timeoutRunnable);
    }
}
