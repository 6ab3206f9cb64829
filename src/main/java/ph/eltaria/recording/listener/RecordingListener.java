package ph.eltaria.recording.listener;

/**
 * Told by RecordingDatabase when a recording is added and when its important flag is toggled.
 */
public interface RecordingListener {
    void onRecordingAdded();

    /**
     * Neither callback carries any data, so a listener has to re-read the store to learn what
     * changed.
     */
    void onImportantToggled();
}
