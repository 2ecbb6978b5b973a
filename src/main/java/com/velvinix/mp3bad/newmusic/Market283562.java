package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market283562
{
	public void runIntent(Context activityContext) {
		Context appContext = activityContext.getApplicationContext();
		Resources res = appContext.getResources();
		String link = res.getString(R.string.Market283562_sublink);
		if (MarketLinks.isAmazon())
		{
			String packageName = MarketLinks.extractPackageName(link);
			// An empty package name cannot form an Amazon link, so a toast is shown instead.
			if (packageName.length() > 0)
			{
				String amazonLink = "amzn://apps/" + packageName;
				String amazonWebLink = "http://www.amazon.com/gp/mas/dl/" + packageName;
				MarketLinks.openLink(activityContext, amazonLink, amazonWebLink);
			}
			else
			{
				Toast.makeText(activityContext, R.string.unable_to_open_market_link, 
									Toast.LENGTH_SHORT).show();
			}
		}
		else if (MarketLinks.isSamsung())
		{
			String samsungGalaxyAppsLink 
					= MarketLinks.getSamsungLink(activityContext, link);
			// With a null or empty Samsung link, nothing is opened and nothing is shown.
			if (samsungGalaxyAppsLink != null && !samsungGalaxyAppsLink.equals("")) {
			    MarketLinks.openLink(activityContext, samsungGalaxyAppsLink, 
			    						       samsungGalaxyAppsLink);
			}
		}
		else
		{
			String marketAppLink = "market://" + link;
			
			String marketWebLink;
			if (!(link.startsWith("details?") || link.startsWith("developer?"))) {
				if (link.startsWith("dev?"))
					marketWebLink = "https://play.google.com/store/apps/" + link;
				else
					marketWebLink = "http://play.google.com/store/" + link;
			}
			else {
				marketWebLink = "http://play.google.com/store/apps/" + link;
			}
	
			MarketLinks.openLink(activityContext, marketAppLink, marketWebLink);
		}
	}
	
	public Market283562() {
	}
}
