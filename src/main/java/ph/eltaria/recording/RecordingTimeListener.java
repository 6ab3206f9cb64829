package ph.eltaria.recording;

/**
 * Hands over the seconds a running recording has lasted.
 */
public interface RecordingTimeListener {
    /**
     * Being an int, the value carries whole seconds only.
     */
    public  void onElapsedSeconds(int seconds);
}
