package ph.eltaria.recording;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class MyApplication extends Application {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// This runs before any other application code, right after the base context is attached.
		MultiDex.install(this);
	}

	public InterstitialAd interstitialAd;

	/**
	 * Must run before showInterstitial or isAdLoaded, which use interstitialAd without checking
	 * for null.
	 */
	public void initAds() {
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId(getResources().getString(R.string.iid));
		interstitialAd
				.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						loadAd();
						super.onAdClosed();
					}
				});
	}

	public void showInterstitial() {
		interstitialAd.show();
	}

	public boolean isAdLoaded() {
		if (interstitialAd.isLoaded()) {
			return true;
		} else {
			return false;
		}
	}

	public void loadAd() {
		if (interstitialAd == null) {
			initAds();
		}
		// A new request is sent only when neither check on the current ad is true.
		if (interstitialAd.isLoading() || interstitialAd.isLoaded()) {

		} else {
			AdRequest adRequest = new AdRequest.Builder()
					.build();
			interstitialAd.loadAd(adRequest);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
