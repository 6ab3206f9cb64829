package ph.eltaria.recording.materialtabs;

/**
 * What each tab of a SlidingTabLayout shows.
 */
public enum TabType {
    /**
     * Each constant picks which of getTitle and getIcon a tab shows.
     */
    TEXT,
    ICON,
    TEXT_ICON
}
