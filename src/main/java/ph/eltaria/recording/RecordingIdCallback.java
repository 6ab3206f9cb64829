package ph.eltaria.recording;

/**
 * Hands over the int id of a recording.
 */
public interface RecordingIdCallback {
    public  void onRecordingId(int id);
}
