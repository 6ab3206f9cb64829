/*
 * Adapts a shared list of Recording objects into call_list_item rows with tap and long-press
 * multi-selection. When AppState reports ads enabled, it also puts a native app-install ad in
 * every fourth row after the first. getItemViewType picks the row kind, and onCreateViewHolder
 * inflates the row; for ad rows it also starts an AdLoader whose callback fills an ad container
 * through bindAdView. onBindViewHolder then fills the row from the record at the same index.
 * Selection lives in each Recording's selected flag. The adapter's selectionMode mirrors the
 * static RecycleBinList.multiSelectMode, and toggleSelection, selectAll, deselectAll and the
 * holder's listeners set both together.
 */
package ph.eltaria.recording.adapter;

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
import ph.eltaria.recording.activities.RecycleBinList;
import ph.eltaria.recording.logs.LogsFragment;
import ph.eltaria.recording.widget.MobTextView;

public class RecycleBinAdapter extends RecyclerView.Adapter<RecycleBinAdapter.CallViewHolder> {

    /**
     * Read and written by the holder's click listeners through outerAdapter(); a plain tap toggles
     * a row only while this is true.
     */
    boolean selectionMode = false;
    private List<Recording> records;
    /**
     * View type ids: getItemViewType returns one of these two values, and onCreateViewHolder
     * compares against adViewType to choose the ad path.
     */
    int adViewType = 0;
    int contentViewType = 1;
    private Context context;

    /**
     * itemLayout and store are accepted but not kept; every holder inflates call_list_item. The
     * list is held by reference, so changes the caller makes to it show up here after a notify
     * call.
     */
    public RecycleBinAdapter(List<Recording> records, int itemLayout, Context context, RecordingDatabase store) {
        this.records = records;
        this.context = context;
    }

    /**
     * Formats as day/month/year, a comma, then a 12-hour time with an AM/PM marker, in the default
     * locale and time zone; a new SimpleDateFormat is built on each call.
     */
    public static String formatDate(long timestamp) {
        Date finaldate = new Date();
        finaldate.setTime(timestamp);
        return new SimpleDateFormat("dd/MM/yyyy , hh:mm aa").format(finaldate);
    }

    /**
     * Registers each asset view with the ad view, fills it from the ad, and calls setNativeAd
     * last, once every asset is in place. The casts require ad_app_install2 to use MobTextView for
     * headline, price and store, a Button for the call to action, an ImageView for the icon and a
     * RatingBar for the stars.
     */
    private void bindAdView(NativeAppInstallAd nativeAd, NativeAppInstallAdView adView) {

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
        // A missing price, store or rating is hidden with INVISIBLE, so it keeps its space in the
        // layout and the ad's height does not change.
        if (nativeAd.getPrice() == null) {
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

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);

        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }


    /**
     * Each builder.addTestDevice call adds one fixed device identifier string before the request is built.
     */
    private synchronized AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder.addTestDevice("2409894827B2061F63FAEFCB99717F6C");

        // A fresh request is built for every load, including each retry from onAdFailedToLoad.
        return builder.build();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return (null != records ? records.size() : 0);
    }


    @Override
    public void onBindViewHolder(final CallViewHolder holder, int position) {

        // Positions map straight to list indices with no offset for ad rows, and the view type is
        // not checked here, so an ad row at position 4 still shows the record at index 4 in its
        // text views.
        final Recording call = records.get(position);


        holder.cardView.setTag(holder);
        holder.favIcon.setTag(holder);
        holder.nameView.setText(call.getRecordingName());
        holder.numberView.setText(call.getMobileNumber());
        // Any call type other than the exact string INCOMING, including a different letter case,
        // gets the outgoing icon.
        int resourceID = 0;
        if (call.getCallType().equals("INCOMING")) {
            resourceID = R.drawable.incoming_ic;
        } else {
            resourceID = R.drawable.outgoing_ic;
        }
        holder.dateView.setText(formatDate(call.getTimeAdded()));
        long length = call.getLength();
        // Example: a length of 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as
        // 02:05. Past 99 minutes the minute field just grows wider, so 6000000 ms shows 100:00.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(length);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(length) - TimeUnit.MINUTES.toSeconds(minutes);
        holder.durationView.setText(String.format("%02d:%02d", minutes, seconds));
        holder.typeIcon.setImageResource(resourceID);
        // The image is set here, but the holder constructor makes favIcon INVISIBLE, so it does
        // not show unless that visibility is changed.
        holder.favIcon.setImageResource(call.getImportant() == 1 ? R.drawable.fav_ic_fill : R.drawable.fav_ic);
        // Selection is shown by swapping the avatar image, which is what the notifyItemChanged in
        // toggleSelection refreshes.
        holder.contactImage.setImageResource(call.isSelected() ? R.drawable.dr_select : R.drawable.contact_placeholder);
    }


    @Override
    public int getItemViewType(int position) {
        // Example with ads on: positions 0 to 3 are content and 4 and 8 are ads; position 0 is
        // excluded because 0 % 4 is also 0. Ad rows take the place of ordinary positions rather
        // than being inserted, so getItemCount is unchanged.
        if (AppState.isAdsEnabled(context)) {
            //Every fourth item after the first one renders the ad view.
            if ((position % 4 == 0 && position != 0)) {
                return adViewType;
            }
            //Otherwise render the normal view.
            return contentViewType;
        } else {
            return contentViewType;
        }
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        CallViewHolder holder;
        //If this is the ad view type then...
        if (viewType == adViewType) {
            //Create an ad request, load the ad, and return the ad holder.
            // The ad callbacks below capture adContainer and swap in the loaded ad view.
            final RelativeLayout adContainer = new RelativeLayout(context);
            adContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            // The loader is built with the string resource R.string.nt. The builder is final so
            // the failure listener can add a listener to it and build a new loader from it.
            final AdLoader.Builder builder = new AdLoader.Builder(context, context.getResources().getString(R.string.nt));

            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                          @Override
                          public void onAppInstallAdLoaded(NativeAppInstallAd nativeAd) {

                              // The inflater comes from context cast to MainActivity, so this
                              // adapter must be constructed with a MainActivity context or a
                              // loaded ad throws ClassCastException. removeAllViews before addView
                              // keeps only the newest ad in the container.
                              NativeAppInstallAdView adView = (NativeAppInstallAdView) ((MainActivity) context).getLayoutInflater().inflate(R.layout.ad_app_install2, null);
                              RecycleBinAdapter.this.bindAdView(nativeAd, adView);
                              adContainer.removeAllViews();
                              adContainer.addView(adView);
                          }
                      }

            );

            //assign the listener to the loader
            AdListener adListener = new AdListener() {

                // The failure code is ignored. This registers another load listener on the
                // builder and loads again through a new loader.
                @Override
                public void onAdFailedToLoad(int i) {
                    builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                                  @Override
                                  public void onAppInstallAdLoaded(NativeAppInstallAd nativeAd) {

                                      NativeAppInstallAdView adView = (NativeAppInstallAdView) ((MainActivity) context).getLayoutInflater().inflate(R.layout.ad_app_install2, null);
                                      RecycleBinAdapter.this.bindAdView(nativeAd, adView);
                                      adContainer.removeAllViews();
                                      adContainer.addView(adView);
                                  }
                              }
                    );
                    builder.build().loadAd(buildAdRequest());
                }

            };
            // The retry in onAdFailedToLoad builds from this same builder, so its loader is built
            // with this listener too.
            builder.withAdListener(adListener);

            // start the load of the ad
            builder.build().loadAd(buildAdRequest());

            //inflate the list item that hosts the ad
            holder = new CallViewHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.call_list_item, parent, false
                    )
            );

            // Checked again at creation time; if it is false, the container is not attached and
            // lay_ads keeps the visibility its layout gives it, even though the load was already
            // started above.
            if (AppState.isAdsEnabled(context)) {
                //show the ad container inside the item
                holder.adLayout.setVisibility(View.VISIBLE);
                holder.adLayout.addView(adContainer);
            }
        } else {
            //inflate the regular view and return it
            holder = new CallViewHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.call_list_item, parent, false
                    )
            );
        }
        return holder;
    }

    /**
     * Collects selected records in list order; with none selected the result is an empty list,
     * never null. Unlike getItemCount, this needs records to be non-null.
     */
    public ArrayList<Recording> getSelectedRecords() {
        final ArrayList<Recording> list = new ArrayList<>();
        if (this.records.size() > 0) {
            for (int x = 0; x < this.records.size(); x++) {
                if (this.records.get(x).isSelected()) {
                    list.add(this.records.get(x));
                }
            }
        }
        return list;
    }

    /**
     * Clears every selected flag and both mode flags, but does not notify the adapter, so callers
     * must redraw, as the long-press handler does with notifyDataSetChanged. On an empty list the
     * mode flags are left as they were. The returned list is the adapter's own list, not a copy.
     */
    public List<Recording> deselectAll() {
        if (this.records.size() > 0) {
            for (int x = 0; x < this.records.size(); x++) {
                this.records.get(x).setSelected(false);
            }
            this.selectionMode = false;
            RecycleBinList.multiSelectMode = false;
        }
        return this.records;
    }

    /**
     * Selecting an item stores its current adapter position in the record via setPosition, so that
     * later callers can find its row. Deselecting leaves multi-select mode on even if it was the
     * last selected item.
     */
    public void toggleSelection(int position) {
        // Reads the public selected field directly, while writing goes through setSelected.
        if (this.records.get(position).selected) {
            this.records.get(position).setSelected(false);
        } else {
            this.records.get(position).setSelected(true);
            records.get(position).setPosition(position);
            this.selectionMode = true;
            RecycleBinList.multiSelectMode = true;
        }
        // Rebinds only this row, so its avatar switches between the selected and placeholder
        // images.
        notifyItemChanged(position);
    }

    /**
     * Mirrors deselectAll: marks every record selected and turns both mode flags on, again without
     * notifying, and leaves the flags alone when the list is empty.
     */
    public List<Recording> selectAll() {
        if (this.records.size() > 0) {
            for (int x = 0; x < this.records.size(); x++) {
                this.records.get(x).setSelected(true);
            }
            this.selectionMode = true;
            RecycleBinList.multiSelectMode = true;
        }
        return this.records;
    }


    /**
     * Holds the views of one call_list_item row and wires its card's click and long-press to the
     * enclosing adapter's selection methods; the same holder class serves both ad and content
     * rows.
     */
    public class CallViewHolder extends RecyclerView.ViewHolder {

        public MobTextView nameView;
        public MobTextView numberView;
        public MobTextView dateView;
        public MobTextView durationView;
        public ImageView typeIcon;
        public ImageView favIcon;
        public CardView cardView;
        public CircleImageView contactImage;
        public RelativeLayout adLayout;


        public CallViewHolder(View itemView) {
            super(itemView);
            // lay_ads is looked up in every row, but only ad rows get a child added to it in
            // onCreateViewHolder.
            adLayout=(RelativeLayout)itemView.findViewById(R.id.lay_ads);
            nameView = (MobTextView) itemView.findViewById(R.id.contactName);
            numberView = (MobTextView) itemView.findViewById(R.id.phone_number);
            dateView = (MobTextView) itemView.findViewById(R.id.call_dated);
            durationView = (MobTextView) itemView.findViewById(R.id.call_duration);
            typeIcon = (ImageView) itemView.findViewById(R.id.imgCalltype);
            favIcon = (ImageView) itemView.findViewById(R.id.star);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            contactImage = (CircleImageView) itemView.findViewById(R.id.selectimg);
            favIcon.setVisibility(View.INVISIBLE);
            cardView.setOnLongClickListener(
                    new View.OnLongClickListener() {

                        // Long-press enters selection mode with the pressed row toggled. When
                        // already in selection mode, it leaves the mode and clears every row's
                        // selection, whichever row was pressed. Returning true consumes the event,
                        // so the plain click listener does not also fire.
                        public boolean onLongClick(View v) {
                            final CallViewHolder holder = CallViewHolder.this;
                            final RecycleBinAdapter callAdapter = holder.outerAdapter();

                            if (!callAdapter.selectionMode) {
                                callAdapter.selectionMode = true;
                                RecycleBinList.multiSelectMode = true;
                                // selectionMode is already true here, so toggleSelection only
                                // flips this item. getAdapterPosition() is read as the holder's current position.
                                callAdapter.toggleSelection(holder.getAdapterPosition());
                                // Stores the row position in the record again after the toggle,
                                // whether the toggle selected or deselected it.
                                records.get(getAdapterPosition()).setPosition(getAdapterPosition());
                                RecycleBinList.showTools();

                            } else {
                                // The flags are cleared before deselectAll, so they end false even
                                // on an empty list, where deselectAll leaves them untouched.
                                RecycleBinList.multiSelectMode = false;
                                callAdapter.selectionMode = false;
                                callAdapter.deselectAll();

                                // Needed because deselectAll changes the records without notifying
                                // the adapter.
                                RecycleBinAdapter.this.notifyDataSetChanged();
                                RecycleBinList.hideTools();
                            }

                            return true;
                        }
                    }

            );

            cardView.setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {
                            final CallViewHolder holder = CallViewHolder.this;
                            final RecycleBinAdapter callAdapter = holder.outerAdapter();
                            // In selection mode a tap toggles the row. Outside it, a tap does
                            // nothing.
                            if (callAdapter.selectionMode) {

                                callAdapter.toggleSelection(holder.getAdapterPosition());

                            }
                        }
                    }

            );

        }

        /**
         * Gives the anonymous listeners access to the enclosing adapter instance.
         */
        final RecycleBinAdapter outerAdapter() {
            return RecycleBinAdapter.this;
        }
    }
}
