package unnamed;

import java.util.Map;

/**
 * Category / action / label events, sent through Analytics.
 */
public class EventLogger {

    public static void logEvent(String category, String action, String label) {
        Map<String, String> params = Analytics.attribute("Action", action);
        params.put("Label", label);
        Analytics.send(category, params);
    }
}
