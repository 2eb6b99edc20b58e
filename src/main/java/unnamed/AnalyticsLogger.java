/*
 * Sends plain events and adjust-tool events through Analytics.send.
 */
package unnamed;

import java.util.HashMap;

/**
 * Plain events and the editor's adjust tools, sent through Analytics.
 */
public class AnalyticsLogger {

    public static void logEvent(String event) {
        // The empty map makes send report the event with no attributes.
        Analytics.send(event, new HashMap<String, String>());
    }

    public static void logAdjustSelected(String adjustKey) {
        Analytics.send("Adjust_Selected", Analytics.attribute("Adjust", adjustKey));
    }

    public static void logAdjustApplied(String adjustKey) {
        Analytics.send("Adjust_Applied", Analytics.attribute("Adjust", adjustKey));
    }
}
