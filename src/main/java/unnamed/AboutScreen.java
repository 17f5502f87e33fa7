/*
 * Shows a form with a fixed description of the image features and a back command, and puts the
 * browser screen back on the display when that command fires.
 */
package unnamed;

import Main.EMMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The browser menu's "О программе" screen; "Назад" goes back to the browser.
 */
public final class AboutScreen implements CommandListener
{
  private Display display;
  private Form form = new Form("О программе");
  
  public AboutScreen(Display display) {
    this.display = display;
  }
  
  public final void show() {
    form.append("Просмотр и обработка изображений (png, jpg, bmp, gif): поворот, масштаб, отражение, "
      + "эффекты и отмена, скрипты эффектов, кадры анимации. Сохранение в JPG, BMP, PNG и GIF.");
    form.addCommand(new Command("Назад", Command.BACK, 1));
    form.setCommandListener(this);
    display.setCurrent(form);
  }
  
  public final void commandAction(Command command, Displayable displayable) {
    // The form carries only the back command, so this does not check which command fired.
    display.setCurrent(EMMidlet.browser);
  }
}
