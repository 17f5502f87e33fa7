/*
 * Shows a menu of four image effects (color replacement, saturation, hue and a 3x3 matrix), each
 * on its own form that holds the current image and the effect's inputs. The constructor shows the
 * menu at once, and commandAction picks a branch from the pair of command and current screen. Back
 * leaves the menu for returnScreen, or leaves a form for the menu. Preview refills the form with
 * the effect's result without storing it. Ok stores the result in sourceImage and
 * ImageEditorCanvas.currentImage and returns to returnScreen, so effects applied one after another
 * build on each other.
 */
package unnamed;

import Main.EMMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class ImageEditor implements CommandListener {
    public List menuList;
    /**
     * Screen shown on Back from the menu and after every Ok.
     */
    public Displayable returnScreen;
    /**
     * Input to every effect and preview; only replaced on Ok.
     */
    public Image sourceImage;
    
    public Form replaceColorForm = new Form("Замена цвета");
    /**
     * ANY lets non-hex text be typed; parseHexColor rejects it with an exception that the handlers
     * catch. Six characters at most, so only the RGB layout reaches the parser.
     */
    public TextField colorField = new TextField("Цвет (RRGGBB):", "000000", 6, TextField.ANY);
    /**
     * Accepts up to 8 characters; a 6-digit entry is parsed as RGB and so gives an alpha byte of
     * 0.
     */
    public TextField replaceColorField = new TextField("Меняем на (AARRGGBB):", "FF000000", 8, TextField.ANY);
    
    public Form saturationForm = new Form("Насыщенность");
    /**
     * Interactive gauge from 0 to 25, starting at 5; commandAction multiplies it by 15, giving 0
     * to 375 (75 at the start).
     */
    public Gauge saturationGauge = new Gauge("Насыщенность", true, 25, 5);
    
    public Form toneForm = new Form("Цветовой тон");
    /**
     * Range 0 to 72; times 5 it gives 0 to 360 in steps of 5 for the 'H' adjustment.
     */
    public Gauge toneGauge = new Gauge("Тон", true, 72, 0);
    
    public Form matrixForm = new Form("Матрица");
    /**
     * DECIMAL cells of up to 5 characters, each starting at "0"; they are read in row-major order
     * into a float[9].
     */
    public TextField matrixCell00 = new TextField("Верхний левый [0,0]", "0", 5, TextField.DECIMAL);
    public TextField matrixCell01 = new TextField("Верхний средний [0,1]", "0", 5, TextField.DECIMAL);
    public TextField matrixCell02 = new TextField("Верхний правый [0,2]", "0", 5, TextField.DECIMAL);
    public TextField matrixCell10 = new TextField("Средний левый [1,0]", "0", 5, TextField.DECIMAL);
    public TextField matrixCell11 = new TextField("Средний [1,1]", "0", 5, TextField.DECIMAL);
    public TextField matrixCell12 = new TextField("Средний правый [1,2]", "0", 5, TextField.DECIMAL);
    public TextField matrixCell20 = new TextField("Нижний левый [2,0]", "0", 5, TextField.DECIMAL);
    public TextField matrixCell21 = new TextField("Нижний средний [2,1]", "0", 5, TextField.DECIMAL);
    public TextField matrixCell22 = new TextField("Нижний правый [2,2]", "0", 5, TextField.DECIMAL);
    private String[] menuItems;
    private Command backCommand;
    private Command previewCommand;
    private Command okCommand;

    public ImageEditor(Displayable returnScreen, Image sourceImage) {

        menuItems = new String[] {
            "Замена цвета",
            "Насыщенность",
            "Цветовой тон",
            "Матрица"
        };        
        
        backCommand = new Command("Назад", Command.BACK, 3);
        previewCommand = new Command("Просмотреть", Command.ITEM, 2);
        okCommand = new Command("Ok", Command.ITEM, 1);
        this.returnScreen = returnScreen;
        this.sourceImage = sourceImage;
        

        // An IMPLICIT list fires List.SELECT_COMMAND when an item is chosen, and commandAction
        // treats that the same as Ok.
        menuList = new List("Меню", List.IMPLICIT, menuItems, null);
        menuList.addCommand(okCommand);
        menuList.addCommand(backCommand);
        menuList.setCommandListener(this);
        
        EMMidlet.midlet.dsp.setCurrent(menuList);
    }

    /**
     * The blocks are separate ifs rather than an else chain. Each one tests a distinct command and
     * screen pair, so one call runs at most one of them.
     */
    public final void commandAction(Command command, Displayable screen) {
    	
    	
        if (command == backCommand && screen == menuList) {
            EMMidlet.midlet.dsp.setCurrent(returnScreen);
        }
        
        if (command == backCommand && screen != menuList) {
            EMMidlet.midlet.dsp.setCurrent(menuList);
        }
        
        // Замена цвета
        if ((command == okCommand || command == List.SELECT_COMMAND) && screen == replaceColorForm) {
            int oldColor;
            int newColor;
            try {
                // Only the r, g and b channels of the old color are used, so its top byte plays no
                // part.
                oldColor = parseHexColor(colorField.getString());
                newColor = parseHexColor(replaceColorField.getString());
            } catch (RuntimeException e) {
                // Too few digits or a non-hex digit: the form stays shown.
                return;
            }
            System.out.println(newColor);
            System.out.println(ImageEffects.getChannel(newColor, 'g'));
            sourceImage = ImageEffects.replaceColor(sourceImage, 
                ImageEffects.getChannel(oldColor, 'r'), ImageEffects.getChannel(oldColor, 'g'), ImageEffects.getChannel(oldColor, 'b'),
                ImageEffects.getChannel(newColor, 'a'), ImageEffects.getChannel(newColor, 'r'), ImageEffects.getChannel(newColor, 'g'), ImageEffects.getChannel(newColor, 'b'));
            // The static field hands the edited image to the canvas before the return screen is
            // shown.
            ImageEditorCanvas.currentImage = sourceImage;
            EMMidlet.midlet.dsp.setCurrent(returnScreen);
        }
        if (command == previewCommand && screen == replaceColorForm) {
            int oldColor;
            int newColor;
            try {
                oldColor = parseHexColor(colorField.getString());
                newColor = parseHexColor(replaceColorField.getString());
            } catch (RuntimeException e) {
                // Too few digits or a non-hex digit: the form stays shown.
                return;
            }
            System.out.println(newColor);
            System.out.println(ImageEffects.getChannel(newColor, 'g'));
            // Removing and re-adding items puts the new preview image above the same field
            // objects, so typed values survive. Commands stay on the form, because deleteAll only
            // removes items.
            replaceColorForm.deleteAll();
            Image image = ImageEffects.replaceColor(sourceImage, 
                ImageEffects.getChannel(oldColor, 'r'), ImageEffects.getChannel(oldColor, 'g'), ImageEffects.getChannel(oldColor, 'b'),
                ImageEffects.getChannel(newColor, 'a'), ImageEffects.getChannel(newColor, 'r'), ImageEffects.getChannel(newColor, 'g'), ImageEffects.getChannel(newColor, 'b'));
            replaceColorForm.append(image);
            replaceColorForm.append(colorField);
            replaceColorForm.append(replaceColorField);
            replaceColorForm.setCommandListener(this);
            EMMidlet.midlet.dsp.setCurrent(replaceColorForm);
        }
        
        // Насыщенность
        if ((command == okCommand || command == List.SELECT_COMMAND) && screen == saturationForm) {
            int saturation = saturationGauge.getValue();
            // For example, a gauge value of 5 passes 75 to desaturate.
            sourceImage = ImageEffects.desaturate(sourceImage, saturation * 15);
            ImageEditorCanvas.currentImage = sourceImage;
            EMMidlet.midlet.dsp.setCurrent(returnScreen);
        }
        if (command == previewCommand && screen == saturationForm) {
            int saturation = saturationGauge.getValue();
            saturationForm.deleteAll();
            Image image = ImageEffects.desaturate(sourceImage, saturation * 15);
            saturationForm.append(image);
            saturationForm.append(saturationGauge);
            saturationForm.setCommandListener(this);
            EMMidlet.midlet.dsp.setCurrent(saturationForm);
        }
        
        // Цветовой тон
        if ((command == okCommand || command == List.SELECT_COMMAND) && screen == toneForm) {
            int tone = toneGauge.getValue();
            // For example, a gauge value of 36 passes 180 as the 'H' amount.
            sourceImage = ImageEffects.adjustHsv(sourceImage, tone * 5, 'H');
            ImageEditorCanvas.currentImage = sourceImage;
            EMMidlet.midlet.dsp.setCurrent(returnScreen);
        }
        if (command == previewCommand && screen == toneForm) {
            int tone = toneGauge.getValue();
            toneForm.deleteAll();
            Image image = ImageEffects.adjustHsv(sourceImage, tone * 5, 'H');
            toneForm.append(image);
            toneForm.append(toneGauge);
            toneForm.setCommandListener(this);
            EMMidlet.midlet.dsp.setCurrent(toneForm);
        }
        
        // Матрица
        if ((command == okCommand || command == List.SELECT_COMMAND) && screen == matrixForm) {
            // Cells go in row-major order: [0,0] is index 0 and [2,2] is index 8. A cell that is
            // empty or holds no number keeps the form shown and applies nothing.
            float[] matrix = new float[9];
            // A DECIMAL field still allows an empty string or a lone "-", and parseFloat throws on
            // both.
            try {
                matrix[0] = Float.parseFloat(matrixCell00.getString());
                matrix[1] = Float.parseFloat(matrixCell01.getString());
                matrix[2] = Float.parseFloat(matrixCell02.getString());
                matrix[3] = Float.parseFloat(matrixCell10.getString());
                matrix[4] = Float.parseFloat(matrixCell11.getString());
                matrix[5] = Float.parseFloat(matrixCell12.getString());
                matrix[6] = Float.parseFloat(matrixCell20.getString());
                matrix[7] = Float.parseFloat(matrixCell21.getString());
                matrix[8] = Float.parseFloat(matrixCell22.getString());
            } catch (NumberFormatException e) {
                return;
            }
            sourceImage = ImageEffects.convolveImage(sourceImage, matrix);
            ImageEditorCanvas.currentImage = sourceImage;
            EMMidlet.midlet.dsp.setCurrent(returnScreen);
        }
        if (command == previewCommand && screen == matrixForm) {
            float[] matrix = new float[9];
            try {
                matrix[0] = Float.parseFloat(matrixCell00.getString());
                matrix[1] = Float.parseFloat(matrixCell01.getString());
                matrix[2] = Float.parseFloat(matrixCell02.getString());
                matrix[3] = Float.parseFloat(matrixCell10.getString());
                matrix[4] = Float.parseFloat(matrixCell11.getString());
                matrix[5] = Float.parseFloat(matrixCell12.getString());
                matrix[6] = Float.parseFloat(matrixCell20.getString());
                matrix[7] = Float.parseFloat(matrixCell21.getString());
                matrix[8] = Float.parseFloat(matrixCell22.getString());
            } catch (NumberFormatException e) {
                return;
            }
            // The preview shows the convolved result but leaves sourceImage unchanged until Ok.
            matrixForm.deleteAll();
            Image image = ImageEffects.convolveImage(sourceImage, matrix);
            matrixForm.append(image);
            matrixForm.append(matrixCell00);
            matrixForm.append(matrixCell01);
            matrixForm.append(matrixCell02);
            matrixForm.append(matrixCell10);
            matrixForm.append(matrixCell11);
            matrixForm.append(matrixCell12);
            matrixForm.append(matrixCell20);
            matrixForm.append(matrixCell21);
            matrixForm.append(matrixCell22);
            matrixForm.setCommandListener(this);
            EMMidlet.midlet.dsp.setCurrent(matrixForm);
        }
        
        // Обработка выбора меню
        if ((command == okCommand || command == List.SELECT_COMMAND) && screen == menuList) {
            // Indexes follow the order of menuItems. A value outside 0 to 3, such as -1 when
            // nothing is selected, matches no case and does nothing.
            switch (menuList.getSelectedIndex()) {
                case 0: // Замена цвета
                    showReplaceColorForm(sourceImage);
                    break;
                case 1: // Насыщенность
                    showSaturationForm(sourceImage);
                    break;
                case 2: // Цветовой тон
                    showToneForm(sourceImage);
                    break;
                case 3: // Матрица
                    showMatrixForm(sourceImage);
                    break;
            }
        }
    }

    /**
     * Each show method starts with deleteAll so that reopening a form from the menu does not stack
     * a second image. Adding a command that is already on a Displayable has no effect, so repeat
     * visits do not duplicate Ok, Preview or Back.
     */
    private void showReplaceColorForm(Image image) {
        replaceColorForm.deleteAll();
        replaceColorForm.append(image);
        replaceColorForm.append(colorField);
        replaceColorForm.append(replaceColorField);
        replaceColorForm.addCommand(okCommand);
        replaceColorForm.addCommand(previewCommand);
        replaceColorForm.addCommand(backCommand);
        replaceColorForm.setCommandListener(this);
        EMMidlet.midlet.dsp.setCurrent(replaceColorForm);
    }

    /**
     * After trimming, exactly 6 characters give RGB with a zero top byte, and any other length is
     * read as 8-digit ARGB. Fewer than 8 then throws StringIndexOutOfBoundsException, and
     * characters past the eighth are ignored. For example, "FF336699" gives 0xFF<<24 | 0x33<<16 |
     * 0x66<<8 | 0x99 = 0xFF336699, which is a negative int, while "336699" gives 0x00336699.
     */
    private static int parseHexColor(String hex) {
        hex = hex.trim();
        if (hex.length() == 6) {
            // RGB
            return (Integer.parseInt(hex.substring(0,2), 16) << 16) |
                   (Integer.parseInt(hex.substring(2,4), 16) << 8) |
                   Integer.parseInt(hex.substring(4,6), 16);
        } else {
            // ARGB
            return (Integer.parseInt(hex.substring(0,2), 16) << 24) |
                   (Integer.parseInt(hex.substring(2,4), 16) << 16) |
                   (Integer.parseInt(hex.substring(4,6), 16) << 8) |
                   Integer.parseInt(hex.substring(6,8), 16);
        }
    }

    /**
     * Shows the current gauge value, so the last chosen saturation carries over between visits.
     */
    private void showSaturationForm(Image image) {
        saturationForm.deleteAll();
        saturationForm.append(image);
        saturationForm.append(saturationGauge);
        saturationForm.addCommand(okCommand);
        saturationForm.addCommand(previewCommand);
        saturationForm.addCommand(backCommand);
        saturationForm.setCommandListener(this);
        EMMidlet.midlet.dsp.setCurrent(saturationForm);
    }

    /**
     * The gauge keeps its last value, so the tone chosen before shows again when the form reopens.
     */
    private void showToneForm(Image image) {
        toneForm.deleteAll();
        toneForm.append(image);
        toneForm.append(toneGauge);
        toneForm.addCommand(okCommand);
        toneForm.addCommand(previewCommand);
        toneForm.addCommand(backCommand);
        toneForm.setCommandListener(this);
        EMMidlet.midlet.dsp.setCurrent(toneForm);
    }

    /**
     * Cells are appended in row-major order, matching the indices 0 to 8 that commandAction reads
     * them into.
     */
    private void showMatrixForm(Image image) {
        matrixForm.deleteAll();
        matrixForm.append(image);
        matrixForm.append(matrixCell00);
        matrixForm.append(matrixCell01);
        matrixForm.append(matrixCell02);
        matrixForm.append(matrixCell10);
        matrixForm.append(matrixCell11);
        matrixForm.append(matrixCell12);
        matrixForm.append(matrixCell20);
        matrixForm.append(matrixCell21);
        matrixForm.append(matrixCell22);
        matrixForm.addCommand(okCommand);
        matrixForm.addCommand(previewCommand);
        matrixForm.addCommand(backCommand);
        matrixForm.setCommandListener(this);
        EMMidlet.midlet.dsp.setCurrent(matrixForm);
    }

    
}
