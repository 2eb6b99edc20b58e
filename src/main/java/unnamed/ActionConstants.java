package unnamed;

public class ActionConstants {

    /**
     * Broadcast to the template filter screen.
     */
    public static final String ACTION = "com.filter.bpmg.action.FILTER";
}
