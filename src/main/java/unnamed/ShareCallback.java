package unnamed;

/**
 * Receives the share target picked in the share strip: action is one of the SHARE_* names
 * (SHARE_FB, SHARE_LINE, ...), params is extra data or null.
 */
public interface ShareCallback {

    void onShareAction(String action, Object params);
}
