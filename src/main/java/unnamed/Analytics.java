/*
 * Each logging method gathers string attributes into a map and passes it, with an event name, to
 * send. send reports the same event and attributes to Flurry and to Answers as a custom event.
 */
package unnamed;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's events to Flurry and Answers.
 */
public class Analytics {

    public static void logCapture(String source) {
        send("Capture", attribute("Source", source));
    }

    public static void logError(String error) {
        send("CameraError", attribute("Error", error));
    }

    public static void logEvent(Map<String, String> params) {
        send("Filter_Saved_Template", params);
    }

    public static void logPreviewRatio(String previewRatio, String desiredRatio) {
        Map<String, String> params = attribute("PreviewRatio", previewRatio);
        // This adds a second pair to the mutable map that attribute returned.
        params.put("DesiredRatio", desiredRatio);
        send("PreviewRatio", params);
    }

    /**
     * This returns a new mutable map, so callers such as logPreviewRatio and EventLogger can add
     * more pairs.
     */
    static Map<String, String> attribute(String key, String value) {
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    static void send(String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
        CustomEvent customEvent = new CustomEvent(event);
        // Each entry becomes a custom attribute; an empty map sends the event without any
        // attributes.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            customEvent.putCustomAttribute(entry.getKey(), entry.getValue());
        }
        Answers.getInstance().logCustom(customEvent);
    }
}
