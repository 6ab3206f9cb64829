/*
 * Plays one recording on a screen with a seek bar, a play/pause button and mm:ss labels, and
 * requests an interstitial and a native ad on open. The play button passes the playing flag to
 * togglePlayback and then flips it: the first tap prepares a player, and later taps pause or
 * resume it. progressUpdater pushes the position to the bar and label, reposting itself every
 * second through handler while a player exists. Each path that resumes, seeks or stops removes the
 * pending post first, so only one is queued. stopPlayback releases the player on completion,
 * onPause and onDestroy, and the next tap starts over.
 */
package ph.eltaria.recording.activities;

import android.app.Activity;
import android.graphics.LightingColorFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.melnykov.fab.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import ph.eltaria.recording.MyApplication;
import ph.eltaria.recording.R;
import ph.eltaria.recording.Recording;
import ph.eltaria.recording.AppState;
import ph.eltaria.recording.widget.MobTextView;

/**
 * Plays the recording held in AppState.selectedRecording. The MediaPlayer exists only between the
 * first play, or a user seek, and stopPlayback.
 */
public class PlayerActivity extends Activity {

    MyApplication app;
    String logTag = "PlayerAct";
    private Recording recording;
    /**
     * Created on the UI thread along with the activity, so posted updates run there and may touch
     * views.
     */
    private Handler handler = new Handler();
    /**
     * Null means no player; each entry point checks it to choose between creating a player and
     * using the one it has.
     */
    private MediaPlayer mediaPlayer = null;
    private SeekBar seekBar = null;
    private FloatingActionButton playButton = null;
    private MobTextView currentProgressText = null;
    private MobTextView fileNameText = null;
    private MobTextView fileLengthText = null;
    /**
     * Flipped by the play button after each toggle and reset by stopPlayback; a seek that creates
     * a player does not change it.
     */
    private boolean playing = false;

    /**
     * Keeps the player and its position, so the next toggle goes to resumePlayback.
     */
    private void pausePlayback() {
        playButton.setImageResource(R.drawable.ic_media_play);
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.pause();
    }

    /**
     * Builds a player positioned at pos milliseconds; reached when the user drags the bar while no
     * player exists.
     */
    private void startPlayback(int pos) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(recording.getFilePath());
            mediaPlayer.prepare();
            // The bar's range is the duration in milliseconds, so bar progress and player
            // positions share one unit.
            seekBar.setMax(mediaPlayer.getDuration());
            mediaPlayer.seekTo(pos);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback();
                }
            });
        } catch (IOException e) {
            Log.e(logTag, "prepare() failed");
            // No unprepared player is kept, so the next play tap prepares the file again.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * Receives the flag's value from before the click flips it: false asks for a start or resume,
     * true for a pause.
     */
    private void togglePlayback(boolean playing) {
        if (!playing) {
            if (mediaPlayer == null)
                preparePlayback();
            else
                resumePlayback();
        } else {
            pausePlayback();
        }
    }


    private void resumePlayback() {
        playButton.setImageResource(R.drawable.ic_media_pause);
        // Removing first keeps a single pending update even if one was already queued.
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.start();
        scheduleProgressUpdate();
    }

    /**
     * The file is checked first; a missing file shows a message and leaves the screen without
     * trying to prepare it.
     */
    private void preparePlayback() {
        playButton.setImageResource(R.drawable.ic_media_pause);
        mediaPlayer = new MediaPlayer();
        if (new File(recording.getFilePath()).exists()) {
            try {
                mediaPlayer.setDataSource(recording.getFilePath());
                // prepare() is synchronous, so the duration is already known on the next line.
                mediaPlayer.prepare();
                seekBar.setMax(mediaPlayer.getDuration());
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
            } catch (IOException e) {
                Log.e(logTag, "prepare() failed");
                // A file that cannot be prepared closes the screen, as a missing one does.
                mediaPlayer.release();
                mediaPlayer = null;
                Toast.makeText(this, "This Recording Can't Be Played!", Toast.LENGTH_LONG).show();
                onBackPressed();
                return;
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback();
                }
            });
            // Starts the once-a-second refresh of the bar and label.
            scheduleProgressUpdate();
        } else {
            Toast.makeText(this, "This Recording May Removed From The File Directory Path!", Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    /**
     * Needs a non-null player; onPause and onDestroy check for one, and the completion listener is
     * registered only on a live player.
     */
    private void stopPlayback() {
        playButton.setImageResource(R.drawable.ic_media_play);
        handler.removeCallbacks(progressUpdater);
        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        // Clearing the field makes the next play tap go through preparePlayback and stops
        // progressUpdater from reposting.
        mediaPlayer = null;
        seekBar.setProgress(seekBar.getMax());
        // Reset here because completion does not pass through the play button, which would
        // otherwise be left expecting a pause.
        playing = false;
        currentProgressText.setText(fileLengthText.getText());
        seekBar.setProgress(seekBar.getMax());
    }

    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // A null player ends the chain: the runnable returns without reposting.
            if (mediaPlayer != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                seekBar.setProgress(currentPosition);
                // Whole minutes and the remaining seconds. For example, 125000 ms is shown as
                // "02:05".
                long minutes = TimeUnit.MILLISECONDS.toMinutes(currentPosition);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(currentPosition) - TimeUnit.MINUTES.toSeconds(minutes);
                currentProgressText.setText(String.format("%02d:%02d", minutes, seconds));
                scheduleProgressUpdate();
            }
        }
    };

    private void scheduleProgressUpdate() {
        // One-second delay between refreshes of the bar and label.
        handler.postDelayed(progressUpdater, 1000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        app = (MyApplication) getApplication();
        app.loadAd();
        // An interstitial appears only if one is already loaded at this point; otherwise nothing
        // is shown on this opening.
        if (app.isAdLoaded()){
            app.showInterstitial();
        }

        final NativeExpressAdView adView = (NativeExpressAdView) this.findViewById(R.id.adView);
        AdRequest.Builder adRequest = new AdRequest.Builder();
        adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
        adView.loadAd(adRequest.build());
        // Every failed load starts another request from inside the listener.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AdRequest.Builder adRequest = new AdRequest.Builder();
                adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
                adView.loadAd(adRequest.build());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

            }

        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The recording comes from shared static state set before this screen starts, not from the
        // intent.
        recording = AppState.selectedRecording;
        fileNameText = (MobTextView) findViewById(R.id.file_name_text_view);
        fileLengthText = (MobTextView) findViewById(R.id.file_length_text_view);
        currentProgressText = (MobTextView) findViewById(R.id.current_progress_text_view);
        long length = recording.getLength(); // recording length in millisecond
        long minutes = TimeUnit.MILLISECONDS.toMinutes(length);
        // Minutes are not wrapped into hours: 3725000 ms gives 62 minutes and 3725 - 3720 = 5
        // seconds, shown as "62:05".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(length) - TimeUnit.MINUTES.toSeconds(minutes);
        fileLengthText.setText(String.format("%02d:%02d", minutes, seconds));
        fileNameText.setText(recording.getRecordingName());
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // With the same colour as multiplier and addend, the filter tints the bar towards
        // colorPrimary.
        LightingColorFilter lighting = new LightingColorFilter(getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary));
        seekBar.getProgressDrawable().setColorFilter(lighting);
        // SeekBar.getThumb() exists only from API 16, so on older releases the thumb keeps its
        // default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            seekBar.getThumb().setColorFilter(lighting);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int progress, boolean byUser) {
                // Only user drags act here. Changes made by progressUpdater arrive with byUser
                // false and return early; otherwise each update would queue another one.
                if (mediaPlayer != null && byUser) {
                    mediaPlayer.seekTo(progress);
                    // The queued update is dropped before the one scheduled below, keeping a
                    // single pending post.
                    handler.removeCallbacks(progressUpdater);
                    long m = TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getCurrentPosition());
                    long s = TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(m);
                    currentProgressText.setText(String.format("%02d:%02d", m, s));
                } else if (mediaPlayer == null && byUser) {
                    // Dragging with no player builds one at the dragged position; if preparing
                    // fails, the player stays null and the update scheduled below does nothing.
                    startPlayback(progress);
                } else {
                    return;
                }
                scheduleProgressUpdate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
                // Stops updates during the drag so the thumb is not pulled back under the finger.
                if (mediaPlayer != null) {
                    handler.removeCallbacks(progressUpdater);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                if (mediaPlayer != null) {
                    handler.removeCallbacks(progressUpdater);
                    // Seeks to where the drag ended, then refreshes the label from the player's
                    // own position.
                    mediaPlayer.seekTo(sb.getProgress());
                    long m = TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getCurrentPosition());
                    long s = TimeUnit.MILLISECONDS.toSeconds(mediaPlayer.getCurrentPosition()) - TimeUnit.MINUTES.toSeconds(m);
                    currentProgressText.setText(String.format("%02d:%02d", m, s));
                    scheduleProgressUpdate();
                }
            }
        });

        playButton = (FloatingActionButton) findViewById(R.id.fab_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback(playing);
                playing = !playing;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player may already be gone after completion, a pause or a failed prepare, hence the
        // null check.
        if (mediaPlayer != null) {
            stopPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ensuring we are not leaking anything
        if (mediaPlayer != null) {
            // Leaving the foreground ends playback entirely; on return, the next tap prepares the
            // file afresh.
            stopPlayback();
        }
    }


}
