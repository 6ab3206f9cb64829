package ph.eltaria.recording;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.h;

public class MyApplication extends Application {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// This runs before any other application code, right after the base context is attached.
		a.n.a_2.d(this);
	}

	public h interstitialAd;

	/**
	 * Must run before showInterstitial or isAdLoaded, which use interstitialAd without checking
	 * for null.
	 */
	public void initAds() {
		interstitialAd = new h(this);
		interstitialAd.a(getResources().getString(R.string.iid));
		interstitialAd
				.a(new com.google.android.gms.ads.b_2() {
					@Override
					public void a() {
						loadAd();
						super.a();
					}
				});
	}

	public void showInterstitial() {
		interstitialAd.d();
	}

	public boolean isAdLoaded() {
		if (interstitialAd.b()) {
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
		if (interstitialAd.c() || interstitialAd.b()) {

		} else {
			com.google.android.gms.ads.d adRequest = new com.google.android.gms.ads.d.a_2()
					.a();
			interstitialAd.a(adRequest);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
