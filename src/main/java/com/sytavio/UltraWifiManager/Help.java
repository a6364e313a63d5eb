/*
 * Shows the app's help screen: it loads the help layout, fills its one text view with a fixed
 * block of guidance and makes that view scrollable.
 */
package com.sytavio.UltraWifiManager;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class Help extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The layout must contain a TextView with id TextView01; otherwise findViewById returns
		// null and the setText call below throws.
		setContentView (R.layout.help);  
		TextView mTextView=(TextView)findViewById(R.id.TextView01);
		// The text is built by joining string literals, and Java adds no space between them, so
		// any separator must be inside the strings themselves. It covers getting started, the
		// notification bar option, 'Scan while connected', autostart, and how the blacklist
		// matches networks by BSSID and is edited.
		mTextView.setText("Congratulations on your download of Ultra Wifi Manager.\n"+
				"\n"+
				"To get started, you may simply click the button on the main screen and the app will begin saving you power.  "+
				"A notification pops up on the notification bar to inform you how long the phone has been on battery and how long Ultra Wifi Manager has kept your wifi off.  "+
				"It's that simple! Do note that although Ultra Wifi Manager typically reacts"+
				"quickly, it can take up to 2 minutes to shut wifi off and 4 minutes"+
				"to turn it on.\n"+
				"\n"+
				"However, you can save even more power.  You have several options in the Prefs menu to help with this, and Ultra Wifi Manager Elite has even more.\n"+
				"\n"+
				"'Notifcation bar', 'on' shows time on battery and time wifi has been turned off."+ "THIS IS INCOMPATIBLE WITH KitKat (Android 4.4)!  'off' shows a message"+ "indicating Ultra Wifi Manager Elite is running.\n"+
				"\n"+
				"'Scan while connected', when this is unchecked Ultra Wifi Manager goes completely dormant when your wifi is connected.  This could save a little battery, but it does mean the notification bar stats and blacklist scan both stop when connected to wifi.  (Blacklist scan is an exclusive feature of Ultra Wifi Manager Elite.) Default is 'on'.\n"+
				"\n"+
				"'Enable autostart' is only available with Ultra Wifi Manager Elite, and toggles whether to start up automatically on phone bootup.  Default is 'on'.\n"+
				"\n"+
				"The Blacklist is only available with Ultra Wifi Manager Elite, and gives you further control over your power savings.  When Ultra Wifi Manager Elite sees a network on the Blacklist, it immediately turns off your wifi, saving you power in situations where ordinarily your wifi would be on, but there is no wifi that is useful to you.  On some phones, if a network is on both the blacklist and the phone's wifi connection list, the phone connects to the wifi before it informs apps (including Ultra Wifi Manager Elite) that it found any networks.  'Scan while connected' *must* be enabled in these cases for the blacklist to work, sorry.\n"+
				"\n"+
				"Although this feature is only enabled in Ultra Wifi Manager Elite, you can still see just how easy it is to set up. To do so, click Preferences->Blacklist, and you should see a list of networks.  Click 'Rescan wifi networks' if you don't see the one you want. "+ "If you click a network, it is added to your Blacklist.  This is matched by BSSID (the number shown), not by"+ "SSID (the name shown), so don't worry if the network has a common name like 'linksys'.  If you choose 'Edit existing blacklist', you can remove a network from the Blacklist, or clear the Blacklist entirely. Enjoy!\n"+
				"\n"+
				"For more wifi enjoyment, the app author also uses and recommends two apps to take care of those wifi networks that are open, but require 'clicking through' a web page. 'sbautologin' is free and specifically works with AT&T wifi (as found at StarBucks, McDonalds, Sams Club, etc.)  'Wifi Web Login' is low cost, and has worked for me for any 'click-through' wifi except AT&T wifi. It allows you to click through the page once, records your clicks, and the next time you connect to that wifi network it automatically loads and clicks through the page for you.");
		
		// A TextView does not scroll unless it has a movement method, so text longer than the
		// screen would be cut off; this lets the user drag through it.
		mTextView.setMovementMethod(new ScrollingMovementMethod());
	}
	

}
