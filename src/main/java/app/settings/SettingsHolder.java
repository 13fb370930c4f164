/*
 * Holds an AppSettings instance and an Android Context, both supplied through the constructor.
 */
package app.settings;

import android.content.Context;
import config.AppSettings;

public class SettingsHolder {

	AppSettings settings;
	Context context;
	
	public SettingsHolder(AppSettings settings, Context context) {
		this.settings=settings;
		this.context=context;
	}
	
}
