/*
 * Displays Recording objects in a RecyclerView, binding name, number, formatted date, mm:ss
 * duration, call direction icon, favorite star and selection marker for each row. Ad positions are
 * counted within the recordings, not added to them, so an ad row still shows its own recording
 * under the ad container. A star tap passes the recording to RecordingDatabase.toggleImportant and
 * then flips its in-memory flag. Long presses enter or leave selection mode, keeping the adapter
 * flag and AppState.selectionMode equal and calling MainActivity.showTools or hideTools. A tap
 * outside selection mode stores the row's position on its Recording and hands it to
 * IncomingLogsFragment.showDetails.
 */
package ph.eltaria.recording.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ph.eltaria.recording.AppState;
import ph.eltaria.recording.R;
import ph.eltaria.recording.Recording;
import ph.eltaria.recording.RecordingDatabase;
import ph.eltaria.recording.activities.MainActivity;
import ph.eltaria.recording.logs.IncomingLogsFragment;
import ph.eltaria.recording.widget.MobTextView;

/**
 * RecyclerView adapter for the recording list, opening details through IncomingLogsFragment; every fourth
 * row after the first carries a native ad when ads are enabled, and selection state lives on each
 * Recording.
 */
public class IncomingListAdapter extends RecyclerView.Adapter<IncomingListAdapter.CallViewHolder> {
    /**
     * View type code for rows that also carry an ad; onCreateViewHolder compares against this
     * value alone to decide whether to start an ad load.
     */
    int adViewType = 0;
    private Context context;
    /**
     * Backing list for every position lookup; setCalls replaces it, while selection and favorite
     * changes are written onto the Recording objects inside it.
     */
    private List<Recording> calls;
    RecordingDatabase database;
    /**
     * Read and written by the view holders as well; each place that changes it also writes
     * AppState.selectionMode.
     */
    public boolean selectionMode = false;
    int itemViewType = 1;

    /**
     * The list is stored by reference, not copied, and flagSearch is not kept.
     */
    public IncomingListAdapter(List<Recording> calls, int flagSearch, Context context, RecordingDatabase database) {
        this.calls = calls;
        this.context = context;
        this.database = database;
    }

    public static String formatDate(long millis) {
        Date dateObj = new Date();
        dateObj.setTime(millis);
        // Built per call with the default locale and time zone; hh is the 12-hour clock, so aa
        // adds the AM/PM marker.
        SimpleDateFormat dateformat = new SimpleDateFormat("dd/MM/yyyy , hh:mm aa");
        return dateformat.format(dateObj);
    }

    /**
     * Called for each loaded ad on a freshly inflated ad_app_install2 view; asset views are
     * registered before any text is set, and setNativeAd comes last.
     */
    private void bindAdView(NativeAppInstallAd nativeAd, NativeAppInstallAdView adView) {

        // Set the ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));
        ((MobTextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon()
                .getDrawable());

        // These assets aren't guaranteed to be in every NativeAppInstallAd, so it's important to
        // check before trying to display them.
        if (nativeAd.getPrice() == null) {
            // INVISIBLE keeps the missing asset's space, so the ad's layout stays the same with or
            // without a price.
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((MobTextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);

            ((MobTextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // A rating is converted from its Number form to the float RatingBar needs.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {


            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);


    }

    /**
     * A new request per load, with the same two test-device IDs added; synchronized on the adapter
     * since both the first load and the failure retry call it.
     */
    private synchronized AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder.addTestDevice("243DD597077B5136BD89687F9F590F1A");
        return builder.build();
    }

    /**
     * A null list counts as empty here, but getSelectedCalls, clearSelection, removeCall and
     * selectAll need a list to be set.
     */
    @Override
    public int getItemCount() {
        return calls == null ? 0 : calls.size();
    }

    /**
     * Copies the items into a fresh ArrayList, so the caller's list can change afterwards without
     * affecting positions here; array must be non-null.
     */
    public void setCalls(List<Recording> array) {
        calls = new ArrayList<>();
        calls.addAll(array);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(CallViewHolder holder, final int position) {
        // Runs for ad rows too, since ad rows are counted among the recordings: position 8 shows
        // calls.get(8) as well as the ad.
        Recording currentCall = calls.get(position);
        holder.cardView.setTag(holder);
        holder.starIcon.setTag(holder);
        holder.nameText.setText(currentCall.getRecordingName());
        holder.numberText.setText(currentCall.getMobileNumber());
        // Only the exact string INCOMING selects the incoming icon; every other value shows the
        // outgoing one.
        int drawable = currentCall.getCallType().equals("INCOMING") ?
                R.drawable.incoming_ic : R.drawable.outgoing_ic;
        holder.dateText.setText(formatDate(currentCall.getTimeAdded()));
        long milliseconds = currentCall.getLength();
        // Example: 61500 ms gives totalSeconds 61 and minutes 1, so seconds is 61 - 60 = 1 and the
        // text is 01:01; the fractional 500 ms is dropped.
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long seconds = totalSeconds - TimeUnit.MINUTES.toSeconds(minutes);
        holder.durationText.setText(String.format("%02d:%02d", minutes, seconds));
        holder.typeIcon.setImageResource(drawable);
        // The star is filled only when important equals 1.
        int favIcon = currentCall.getImportant() == 1 ? R.drawable.fav_ic_fill : R.drawable.fav_ic;
        holder.starIcon.setImageResource(favIcon);
        // Set on every bind so a recycled holder does not keep another row's selection marker.
        int contactImg = currentCall.isSelected() ? R.drawable.dr_select : R.drawable.contact_placeholder;
        holder.contactImage.setImageResource(contactImg);

    }

    /**
     * With ads on, positions 4, 8, 12 and so on get type 0 and position 0 stays type 1; with ads
     * off, every position is type 1.
     */
    @Override
    public int getItemViewType(int i) {
        if (AppState.isAdsEnabled(context)) {
            return i % 4 == 0 && i != 0 ? adViewType : itemViewType;

        }
        return itemViewType;
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The ad load begins when the holder is created, so each ad holder loads once and keeps
        // that ad as it is recycled to other ad positions.
        if (i == adViewType) {
            RelativeLayout layAd = new RelativeLayout(context);
            layAd.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams layAdParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layAdParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The ad unit ID comes from the string resource nt.
            AdLoader.Builder builder = new AdLoader.Builder(context,
                    context.getResources().getString(R.string.nt));

            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @SuppressLint("InflateParams")
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd nativeAd) {
                    // Show the app install ads here.
                    NativeAppInstallAdView adView = (NativeAppInstallAdView) ((MainActivity) context).getLayoutInflater()
                            .inflate(R.layout.ad_app_install2, null);
                    // The inflater comes from casting context to MainActivity, so the adapter must
                    // be built with that activity for the ad to display.
                    bindAdView(nativeAd, adView);
                    // Removing old children first keeps a single ad in the wrapper.
                    layAd.removeAllViews();
                    layAd.addView(adView);
                }
            });
            // On failure a new loaded-callback is registered on the builder, and a new loader is
            // built from it to load again.
            builder.withAdListener(new AdListener() {
                // The retry loader is built from the same builder, which still holds this
                // listener, so each failure starts another load.
                @Override
                public void onAdFailedToLoad(int i) {
                    // Registers the app install ad callback again on the builder.
                    builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @SuppressLint("InflateParams")
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAd) {
                            // Show the app install ads here.
                            NativeAppInstallAdView adView = (NativeAppInstallAdView) ((MainActivity) context).getLayoutInflater()
                                    .inflate(R.layout.ad_app_install2, null);
                            bindAdView(nativeAd, adView);
                            layAd.removeAllViews();
                            layAd.addView(adView);
                        }
                    });
                    builder.build().loadAd(buildAdRequest());
                }
            });
            // The loader is built after both callbacks are registered on the builder.
            AdLoader adLoader = builder.build();
            adLoader.loadAd(buildAdRequest());
            // Ad rows use the normal card layout, and the ad wrapper goes into its lay_ads
            // container.
            CallViewHolder adViewHolder = new CallViewHolder(inflater.inflate(R.layout.call_list_item, parent, false));
            // If ads were turned off after the view type was chosen, the wrapper is not attached
            // and the loaded ad is never shown.
            if (AppState.isAdsEnabled(context)) {
                adViewHolder.adContainer.setVisibility(View.VISIBLE);
                adViewHolder.adContainer.addView(layAd);
            }
            return adViewHolder;
        }
        CallViewHolder viewHolder = new CallViewHolder(inflater.inflate(
                R.layout.call_list_item, parent, false));


        return viewHolder;
    }

    /**
     * Inner so the listeners can read the adapter's calls list and database directly and reach the
     * adapter through getOuter.
     */
    @SuppressLint("StaticFieldLeak")
    public class CallViewHolder extends RecyclerView.ViewHolder {
        public MobTextView nameText;
        public MobTextView numberText;
        public MobTextView dateText;
        public MobTextView durationText;
        public ImageView typeIcon;
        public CardView cardView;
        public CircleImageView contactImage;
        public ImageView starIcon;
        public RelativeLayout adContainer;

        /**
         * Views are looked up once per holder; listeners resolve the row through
         * getAdapterPosition at event time, not at bind time.
         */
        public CallViewHolder(View itemView) {
            super(itemView);
            adContainer = (RelativeLayout) itemView.findViewById(R.id.lay_ads);
            nameText = (MobTextView) itemView.findViewById(R.id.contactName);
            numberText = (MobTextView) itemView.findViewById(R.id.phone_number);
            dateText = (MobTextView) itemView.findViewById(R.id.call_dated);
            durationText = (MobTextView) itemView.findViewById(R.id.call_duration);
            typeIcon = (ImageView) itemView.findViewById(R.id.imgCalltype);
            starIcon = (ImageView) itemView.findViewById(R.id.star);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            contactImage = (CircleImageView) itemView.findViewById(R.id.selectimg);
            // The database call gets the recording with its old important value; toggleFavorite
            // then flips it in memory and redraws the row.
            starIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Recording recording = calls.get(getAdapterPosition());
                    database.toggleImportant(recording);
                    getOuter().toggleFavorite(getAdapterPosition());
                }
            });
            // The first long press enters selection mode and selects the pressed row; any long
            // press during selection mode clears all rows and leaves it.
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    IncomingListAdapter adapter = getOuter();
                    if (!adapter.selectionMode) {
                        adapter.selectionMode = true;
                        AppState.selectionMode = true;
                        adapter.toggleSelection(getAdapterPosition());
                        // Stores the position again after toggleSelection; the value is the same
                        // one toggleSelection stores when it selects the row.
                        calls.get(getAdapterPosition()).setPosition(getAdapterPosition());
                        MainActivity.showTools();
                    } else {
                        // Set here as well because clearSelection resets the flags only for a
                        // non-empty list.
                        getOuter().selectionMode = false;
                        AppState.selectionMode = false;
                        getOuter().clearSelection();
                        MainActivity.hideTools();
                    }

                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IncomingListAdapter adapter = getOuter();
                    // While selecting, a tap toggles the row rather than opening details.
                    if (adapter.selectionMode) {
                        adapter.toggleSelection(getAdapterPosition());
                    } else {
                        try {
                            Recording recording = adapter.calls.get(getAdapterPosition());
                            recording.setPosition(getAdapterPosition());
                            // Goes to the static fragment method directly; a missing position (-1)
                            // throws in get above and is logged below instead of being thrown on.
                            IncomingLogsFragment.showDetails(recording);
                        } catch (Exception e) {
                            Log.e("PlayError", "exception", e);
                        }
                    }
                }
            });
        }

        final IncomingListAdapter getOuter() {
            return IncomingListAdapter.this;
        }
    }

    /**
     * Builds a new list of the selected Recording objects in list order, without changing their
     * flags.
     */
    public ArrayList<Recording> getSelectedCalls() {
        ArrayList<Recording> selectedCalls = new ArrayList<>();
        if (calls.size() > 0) {
            for (int i = 0; i < calls.size(); i++) {
                Recording recording = calls.get(i);
                if (recording.isSelected()) {
                    selectedCalls.add(calls.get(i));
                }

            }
        }
        return selectedCalls;
    }

    /**
     * Unmarks all rows without a notify call, so selection markers stay on screen until those rows
     * are rebound; returns the adapter's own list.
     */
    public List<Recording> clearSelection() {
        if (calls.size() > 0) {
            for (int i = 0; i < calls.size(); i++) {
                Recording recording = calls.get(i);
                recording.setSelected(false);
            }
            // These flags are left unchanged when the list is empty.
            selectionMode = false;
            AppState.selectionMode = false;
        }
        return calls;
    }

    /**
     * The non-empty check does not cover out-of-range positions; remove throws for those.
     */
    public void removeCall(int position) {
        if (calls.size() > 0) {

            calls.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Marks rows and stores their positions only; selectionMode and row views are left unchanged.
     */
    public List<Recording> selectAll() {
        // Each stored position is the row's current list index, and the list returned is the
        // adapter's own.
        if (calls.size() > 0) {
            for (int i = 0; i < calls.size(); i++) {
                Recording recording = calls.get(i);
                recording.setSelected(true);
                recording.setPosition(i);
            }
        }
        return calls;
    }

    /**
     * Selecting a row turns both selection flags on and stores its position; unselecting leaves
     * them on, so selection mode ends only through clearSelection or a long press.
     */
    public void toggleSelection(int position) {
        Recording recording = calls.get(position);

        if (recording.selected) {

            recording.setSelected(false);
        } else {
            recording.setSelected(true);
            recording.setPosition(position);
            AppState.selectionMode = true;
            selectionMode = true;
        }
        // Rebinding swaps the contact image between the selection marker and the placeholder.
        notifyItemChanged(position);
    }

    /**
     * Always sets important to 1 and redraws, and leaves the database unchanged.
     */
    public void markFavorite(int position) {
        Recording recording = calls.get(position);
        recording.setImportant(1);
        notifyItemChanged(position);
    }

    /**
     * 0 becomes 1, and any other value becomes 0; only the in-memory Recording changes.
     */
    public void toggleFavorite(int position) {
        Recording recording = calls.get(position);
        if (recording.getImportant() == 0) {
            recording = calls.get(position);
            recording.setImportant(1);
        } else {
            recording = calls.get(position);
            recording.setImportant(0);
        }

        notifyItemChanged(position);
    }

}
