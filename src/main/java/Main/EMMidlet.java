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
	public static FileBrowser cpu1;
	public static String path;
	public EMMidlet()
	{
		midlet=this;
	}
	public void startApp()
	{
		SettingsStore.loadSettings();
		// A set flag makes browsing start at the root, and the flag is then cleared.
		if(SettingsStore.ico)
		{
			path="/";
			SettingsStore.ico=false;
		}
		dsp=Display.getDisplay(this);
		cpu1=new FileBrowser(path,this);
		dsp.setCurrent(cpu1);
	}
	public void pauseApp()
	{
	}
	public void destroyApp(boolean unconditional)
	{
		// Copies the browser's current folder into path before saveSettings runs.
		path=cpu1.currentPath;
		SettingsStore.saveSettings();
		notifyDestroyed();
	}
}
