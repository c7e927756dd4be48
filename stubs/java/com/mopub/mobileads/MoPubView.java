package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the MoPub ad SDK's banner view (an ad service, not rebuilt here). It loads no ad
 * and shows a plain placeholder banner naming its ad unit.
 */
public class MoPubView extends TextView {
	private String adUnitId;

	public MoPubView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd() {
		setText("Ad banner (" + adUnitId + ")");
	}

	/**
	 * Only clears the text; MoPub's destroy also releases the view's ad.
	 */
	public void destroy() {
		setText(null);
	}
}
