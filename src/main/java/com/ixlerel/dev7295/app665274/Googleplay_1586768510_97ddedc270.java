/*
 * Opens the store page named by a string resource, picking the Amazon, Huawei or Google Play link
 * form from StoreHelper's device checks.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1586768510_97ddedc270 {
	
	public void runIntent(Context context)  {

	    Resources res = context.getApplicationContext().getResources();
		String AppID = res.getString(R.string.Googleplay_1586768510_97ddedc270_sublink);

	        if (StoreHelper.isAmazonDevice() == true) {

	            String p = StoreHelper.extractAppId(AppID);

	            // An empty extracted id means no Amazon link can be built, so a short toast is
	            // shown instead.
	            if (p.length() > 0) {
			StoreHelper.openMarketLink(context, "amzn://apps/" + p, "http://www.amazon.com/gp/mas/dl/" + p);
	            } else {
	                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	            }

	        } else if (StoreHelper.isHuaweiDevice() == true) {

	            String myHuaweiId = StoreHelper.getHuaweiLink(context, AppID);

	            // On Huawei devices, nothing is opened and no toast is shown when the returned
	            // link is null or empty.
	            if (myHuaweiId != null && !myHuaweiId.equals("")) {
					StoreHelper.openMarketLink(context, myHuaweiId, myHuaweiId);
				}

			} else {

            String sn;
			if (AppID.startsWith("details?") || AppID.startsWith("developer?")) {
				sn = "http://play.google.com/store/apps/";
			} else if (AppID.startsWith("dev?")) {
				sn = "https://play.google.com/store/apps/";
			} else {
				sn = "http://play.google.com/store/"; }
			StoreHelper.openMarketLink(context, "market://" + AppID,  sn + AppID);

		}
	}

}
