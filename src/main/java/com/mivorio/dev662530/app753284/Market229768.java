package com.mivorio.dev662530.app753284;

import android.content.Context;
import android.widget.Toast;

public class Market229768
{
	public void runIntent(Context context)
	{
        String sublink = context.getApplicationContext().getResources().getString(com.mivorio.dev662530.app753284.R.string.Market229768_sublink);

		if(AppUtils.isAmazonBuild())
		{
			String appID = AppUtils.extractAppId(sublink);
			// An empty app id cannot form a link, so the user gets a toast instead.
			if(appID.length() > 0)
			{
				AppUtils.openLink(context, "amzn://apps/" + appID, "http://www.amazon.com/gp/mas/dl/" + appID);
			}
			else
			{
				Toast.makeText(context, com.mivorio.dev662530.app753284.R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if(AppUtils.isOtherStore())
		{
			String marketLink = AppUtils.getStoreLink(context, sublink);
			// A null or empty store link opens nothing and shows no message.
			if (marketLink != null && !marketLink.equals(""))
			{
				AppUtils.openLink(context, marketLink, marketLink);
			}
		}
		else
		{
			String fallbackUrl = "";
        	if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
        	{
        		fallbackUrl = "http://play.google.com/store/apps/" + sublink;
        	}
	        else if (sublink.startsWith("dev?"))
        	{
	        	fallbackUrl = "https://play.google.com/store/apps/" + sublink;
        	}
	        else
        	{
        		fallbackUrl = "http://play.google.com/store/" + sublink;
        	}

			AppUtils.openLink(context, "market://" + sublink, fallbackUrl);
		}
	}
}
