/*
 * Shows a FileBrowser opened at the static path, which is set to "/" when SettingsStore reports a
 * first start; on destroy it copies the browser's current path back into path before saving
 * settings and exiting.
 */
package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SettingsStore;
import unnamed.FileBrowser;

public class EMMidlet extends MIDlet
{
	public Display dsp;
	public static EMMidlet midlet;
	public static SettingsStore rms;
	public static FileBrowser browser;
	public static String path;
	public EMMidlet()
	{
		midlet=this;
	}
	public void startApp()
	{
		SettingsStore.loadSettings();
		if(SettingsStore.firstStart)
		{
			path="/";
			SettingsStore.firstStart=false;
		}
		dsp=Display.getDisplay(this);
		browser=new FileBrowser(path,this);
		dsp.setCurrent(browser);
	}
	public void pauseApp()
	{
	}
	public void destroyApp(boolean unconditional)
	{
		path=browser.currentPath;
		SettingsStore.saveSettings();
		notifyDestroyed();
	}
}
