/*
 * Shows one image, or one frame of an animation file, full screen and lets the user pan it, edit
 * it through a key-driven overlay menu and save the result. Key presses either pan the image or
 * move through the menu; a confirmed entry goes to runMenuAction, which usually pushes the current
 * image onto a three-slot undo buffer, replaces currentImage with a new copy from ImageEffects or
 * the platform, and appends a four-character command to scriptText. Rotation is kept as a separate
 * number and applied only when the image is drawn, added as a frame or saved. paint rereads
 * currentImage on every call, so any assignment to that static field shows on the next repaint.
 */
package unnamed;

import Main.EMMidlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Both constructors put the starting image in undo slot 0 and centre it; after that, everything is
 * driven by keyPressed and paint.
 */
public final class ImageEditorCanvas extends Canvas {

    // ── Undo Buffer ───────────────────────────────
    public Image[]  imageHistory    = new Image[3];
    /**
     * Number of filled undo slots, from 0 to 3; Undo decrements it and restores the slot at the
     * new value, so the next push overwrites that restored slot.
     */
    public int      historyCount    = 0;

    // ── Script Generation ─────────────────────────
    public  String         scriptText   = "EMS\n//EffectMasterScript v1\n{\n";
    /**
     * Sum of the ±2 steps from the rotate entries; it never changes currentImage's pixels and is
     * passed to ImageEffects.rotateImage whenever the image is drawn, added as a frame or saved.
     */
    private int            rotation     = 0;
    /**
     * Handed to SaveImageForm instead of an image once at least one frame has been added.
     */
    public  FileExporter   exporter     = new FileExporter();
    /**
     * Counts presses of the frame entry; zero means no export has started, and any value above
     * zero sends both save entries to the exporter.
     */
    public  int            frameCount   = 0;
    /**
     * Set only by the animation constructor; keys 7 and 9 step through frames only when it is
     * non-null.
     */
    public  AnimatedImage  animation;
    /**
     * Index of the frame shown, kept between 0 and frameTotal - 1 by the wrapping frame
     * navigation.
     */
    public  int            frameIndex   = 0;
    public  int            frameTotal;

    // ── MIDlet ────────────────────────────────────
    private EMMidlet    midlet;
    /**
     * Screen shown again when key -7 is pressed outside the menu.
     */
    private Displayable returnScreen;

    // ── Display Dimensions ────────────────────────
    private int screenWidth;
    private int screenHeight;

    // ── Image Transform ───────────────────────────
    public static Image currentImage;
    /**
     * Refreshed from currentImage on every paint and after each resize; the panning limits in
     * keyPressed use them.
     */
    private int      imageWidth;
    private int      imageHeight;

    // ── Pan State ─────────────────────────────────
    private int offsetX;
    /**
     * Screen centre, used only for the first offsets; centerView computes the centre again from
     * getWidth and getHeight.
     */
    private int centerX;
    private int stepX;
    /**
     * Pan distance in pixels per key press or repeat, copied into stepX and stepY.
     */
    private int defaultStep;
    private int offsetY;
    private int centerY;
    private int stepY;

    // ── Info Bar Text ─────────────────────────────
    public static String fileName;

    // ── Menu State ────────────────────────────────
    private boolean menuOpen           = false;
    private boolean rotateMenuOpen     = false;
    private boolean effectMenuOpen     = false;
    private boolean negativeMenuOpen   = false;

    // ── Menu Layout ───────────────────────────────
    private int  menuWidth;
    private int  menuHeight;
    private int  menuX;
    private int  menuY;
    /**
     * Index of the highlighted row in menuItems; reset to 0 whenever a different list is entered.
     */
    private int  menuSelection  = 0;
    private Font menuFont       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Measures item widths with menuFont so drawMenu can size the menu to its widest entry.
     */
    private TextMeasurer textMeasurer = TextMeasurer.create(menuFont);
    /**
     * Row pitch of the menu; rows are laid out fontHeight - 1 apart, so neighbouring rows share
     * one pixel line.
     */
    private int  fontHeight     = menuFont.getHeight();
    /**
     * The list drawn last; keyPressed bounds the selection by its length and passes it to
     * runMenuAction, which tells lists apart by the prefix of entry 1.
     */
    public  String menuItems[];

    // ── Menu Item Arrays ──────────────────────────
    public static final String inversionMenuItems[] = {
        "<<", "Негатив", "Инверсия R", "Инверсия G", "Инверсия B"
    };
    /**
     * In each list, entry 0 is the back item and each position equals a case label in
     * runMenuAction, so reordering entries changes which action runs.
     */
    public static final String rotateMenuItems[] = {
        "<<", "Повернуть >", "Повернуть <", "Увеличить", "Уменьшить",
        "Вписать", "Отразить гориз.", "Отразить верт."
    };
    public static final String effectMenuItems[] = {
        "<<", "Обесцветить", "Негатив >", "Затемнение", "Осветление",
        "Сепия", "Сглаживание", "Искажение", "Черно-белый",
        "Постеризация", "Соляризация", "Еще"
    };
    /**
     * Main list: its entry 1 matches none of the submenu prefixes, so runMenuAction handles it by
     * index alone.
     */
    private static final String mainMenuItems[] = {
        "Рендер  >", "Эффекты  >", "Отменить", "Кадр",
        "Сохранить скрипт", "Открыть скрипт", "Сохранить все", "Сохранить текущ"
    };

    // ────────────────────────────────────────────────────
    // Constructors
    // ────────────────────────────────────────────────────

    /** Open a single image for editing (full-screen preview). */
    public ImageEditorCanvas(String path, Image image, EMMidlet midlet, Displayable returnScreen) {
        setFullScreenMode(true);
        fileName       = path;
        this.midlet    = midlet;
        this.returnScreen = returnScreen;
        // Slot 0 holds the opened image while historyCount stays 0, so the first push stores the
        // same image there again.
        imageHistory[0] = image;
        currentImage   = image;

        setFullScreenMode(true);
        // The screen size is read after full-screen mode is set, so the pan limits and the menu
        // use the whole display.
        screenWidth  = getWidth();
        screenHeight = getHeight();
        imageWidth   = image.getWidth();
        imageHeight  = image.getHeight();
        // The image starts centred, with both offsets equal to the screen centre.
        centerX      = screenWidth  / 2;
        centerY      = screenHeight / 2;
        offsetX      = centerX;
        offsetY      = centerY;
        defaultStep  = 10;
        stepX        = defaultStep;
        stepY        = defaultStep;
    }

    /** Open an animation file for frame-by-frame editing. */
    public ImageEditorCanvas(String path, EMMidlet midlet, Displayable returnScreen, String storagePath) {
        InputStream stream = null;

        try {
            setFullScreenMode(true);
            fileName       = path;
            // Reset before loading; the info bar adds the "*" prefix only when this status is '*'.
            FileImageLoader.loadStatus = '0';
            this.midlet    = midlet;
            this.returnScreen = returnScreen;
            // Created before the file is opened, so animation is non-null even when loading fails.
            animation      = new AnimatedImage();

            stream = Connector.openInputStream("file://" + storagePath + path);
            animation.load(stream);
            stream.close();

            // Frame 0 becomes both the shown image and undo slot 0.
            currentImage = imageHistory[0] = animation.getFrame(frameIndex);
            setFullScreenMode(true);
            screenWidth  = getWidth();
            screenHeight = getHeight();
            imageWidth   = currentImage.getWidth();
            imageHeight  = currentImage.getHeight();
            centerX      = screenWidth  / 2;
            centerY      = screenHeight / 2;
            offsetX      = centerX;
            offsetY      = centerY;
            defaultStep  = 10;
            stepX        = defaultStep;
            stepY        = defaultStep;
        } catch (Exception ex) {
            // A file that cannot be read or decoded leaves imageHistory[0] null, and the browser
            // then does not show this editor.
            ex.printStackTrace();
        } finally {
            // Also runs after an early failure, so a stream that was opened before an exception
            // still gets closed.
            try { if (stream != null) stream.close(); } catch (IOException ex) { ex.printStackTrace(); }
        }
    }

    // ────────────────────────────────────────────────────
    // Frame Navigation (animated images)
    // ────────────────────────────────────────────────────
    private void nextFrame() {
        // Steps forward and wraps from the last frame to frame 0, reading frameTotal again each
        // time. The new frame replaces the shown image and undo slot 0, while historyCount,
        // rotation and scriptText stay as they are.
        frameTotal = animation.frameCount;
        if (frameIndex < frameTotal - 1) frameIndex++;
        else                             frameIndex = 0;
        imageHistory[0] = animation.getFrame(frameIndex);
        currentImage    = imageHistory[0];
        repaint();
    }

    private void previousFrame() {
        // Mirror of nextFrame: stepping back from frame 0 wraps to frameTotal - 1.
        frameTotal = animation.frameCount;
        if (frameIndex > 0) frameIndex--;
        else                frameIndex = frameTotal - 1;
        imageHistory[0] = animation.getFrame(frameIndex);
        currentImage    = imageHistory[0];
        repaint();
    }

    // ────────────────────────────────────────────────────
    // Painting
    // ────────────────────────────────────────────────────
    public final void paint(Graphics graphics) {
        setFullScreenMode(true);
        // Undo, a loaded script and the effect forms replace currentImage without resizing these.
        imageWidth   = currentImage.getWidth();
        imageHeight  = currentImage.getHeight();
        // Clearing to black first hides the old picture wherever the image leaves the screen
        // uncovered, for example around a 100x80 image on a 240x320 display.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Draw image (rotated or original)
        if (rotation == 0) {
            graphics.drawImage(currentImage, offsetX, offsetY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // A rotated copy is built on every paint while rotation is non-zero; currentImage
            // itself stays unrotated.
            graphics.drawImage(ImageEffects.rotateImage(currentImage, rotation),
                               offsetX, offsetY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Info bar overlay
        if (SettingsStore.debugMode) drawInfoBar(graphics);

        // On-screen menu overlay
        if (menuOpen) {
            // The main list is skipped while a submenu is open, because drawMenu places every list
            // at the same bottom-left position and keeps only the last one drawn as menuItems.
            if (!rotateMenuOpen && !effectMenuOpen && !negativeMenuOpen) {
                drawMenu(graphics, mainMenuItems);
            }
            if (rotateMenuOpen)    drawMenu(graphics, rotateMenuItems);
            if (effectMenuOpen)    drawMenu(graphics, effectMenuItems);
            if (negativeMenuOpen)  drawMenu(graphics, inversionMenuItems);
        }
    }

    // ────────────────────────────────────────────────────
    // Menu Action Dispatcher
    // ────────────────────────────────────────────────────
    private void runMenuAction(int index, String[] items) {

        // ── Rotation / Resize Menu ────────────────
        if (items[1].startsWith("Повер")) {  // "Повер"
            // The rotate list is recognised by its entry 1. Its actions return without a repaint
            // because keyPressed repaints after every confirm.
            switch (index) {
                case 0:  // Back
                    // Back clears only the submenu flag, so the main list is shown again with row
                    // 0 selected.
                    menuSelection  = 0;
                    rotateMenuOpen = false;
                    break;
                case 1:  // Rotate CW
                    // Script commands are exactly four characters ("&r2+", "&e10") because Undo
                    // strips the last four characters, and each one pushes one undo image.
                    pushHistory();
                    // Only the angle changes; pushing the unchanged image keeps exactly one undo
                    // slot for each script command.
                    rotation += 2;
                    scriptText += "&r2+";
                    break;
                case 2:  // Rotate CCW
                    pushHistory();
                    rotation -= 2;
                    scriptText += "&r2-";
                    break;
                case 3:  // Enlarge
                    pushHistory();
                    // Recentres before resizing, so the old offsets are not kept against the new
                    // size.
                    centerView();
                    // Portrait images gain 10 pixels of height. Landscape images get the height
                    // that keeps their ratio for a width 10 larger: 200x100 gives 100 * 210 / 200
                    // = 105.
                    if (imageHeight > imageWidth) {
                        currentImage = ImageEffects.resizeImage(currentImage, 0, imageHeight + 10);
                        System.gc();
                        // Width and height are read from the returned image, not from the
                        // requested height.
                        imageWidth  = currentImage.getWidth();
                        imageHeight = currentImage.getHeight();
                    } else {
                        int scaledH = imageHeight * (imageWidth + 10) / imageWidth;
                        currentImage = ImageEffects.resizeImage(currentImage, 0, scaledH);
                        System.gc();
                        imageWidth  = currentImage.getWidth();
                        imageHeight = currentImage.getHeight();
                    }
                    scriptText += "&sc+";
                    break;
                case 4:  // Shrink
                    pushHistory();
                    centerView();
                    // Same rule as enlarge with 10 subtracted: a 200x100 image asks for height 100
                    // * 190 / 200 = 95.
                    if (imageHeight > imageWidth) {
                        currentImage = ImageEffects.resizeImage(currentImage, 0, imageHeight - 10);
                        System.gc();
                        imageWidth  = currentImage.getWidth();
                        imageHeight = currentImage.getHeight();
                    } else {
                        int scaledH = imageHeight * (imageWidth - 10) / imageWidth;
                        currentImage = ImageEffects.resizeImage(currentImage, 0, scaledH);
                        System.gc();
                        imageWidth  = currentImage.getWidth();
                        imageHeight = currentImage.getHeight();
                    }
                    scriptText += "&sc-";
                    break;
                case 5:  // Fit to screen
                    // Fit closes the whole menu, unlike the other rotate entries, and recentres
                    // before pushing history.
                    menuSelection = 0;
                    menuOpen      = false;
                    centerView();
                    pushHistory();
                    // Portrait images take the screen height. Landscape images get the height that
                    // matches a screen-wide width: 480x320 on a 240-wide screen gives 320 * 240 /
                    // 480 = 160.
                    if (imageHeight > imageWidth) {
                        currentImage = ImageEffects.resizeImage(currentImage, 0, screenHeight);
                        System.gc();
                        imageWidth  = currentImage.getWidth();
                        imageHeight = currentImage.getHeight();
                    } else {
                        int scaledH = imageHeight * screenWidth / imageWidth;
                        currentImage = ImageEffects.resizeImage(currentImage, 0, scaledH);
                        System.gc();
                        imageWidth  = currentImage.getWidth();
                        imageHeight = currentImage.getHeight();
                    }
                    scriptText += "&vp0";
                    break;
                case 6:  // Flip horizontal
                    pushHistory();
                    // createImage with a transform returns a new immutable copy; TRANS_MIRROR
                    // flips it left to right.
                    currentImage = Image.createImage(currentImage, 0, 0,
                                                     currentImage.getWidth(), currentImage.getHeight(),
                                                     Sprite.TRANS_MIRROR);
                    scriptText += "&lr0";
                    break;
                case 7:  // Flip vertical
                    pushHistory();
                    // TRANS_MIRROR_ROT180, a mirror followed by a half turn, amounts to flipping
                    // top to bottom.
                    currentImage = Image.createImage(currentImage, 0, 0,
                                                     currentImage.getWidth(), currentImage.getHeight(),
                                                     Sprite.TRANS_MIRROR_ROT180);
                    scriptText += "&ud0";
                    break;
            }
            return;
        }

        // ── Color-Effect Menu ─────────────────────
        if (items[1].startsWith("Обесц")) {  // "Обесц"
            // Entry n passes effect number n - 1 to ImageEffects.applyPixelEffect. Number 1, which
            // this list skips, is used by the full negative in the negative sub-menu.
            switch (index) {
                case 0:  // Back
                    menuSelection = 0;
                    effectMenuOpen = false;
                    break;
                case 1:  // Grayscale
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 0);
                    scriptText += "&eo1";
                    System.gc();
                    break;
                case 2:  // Negative sub-menu
                    // Switches lists rather than stacking them: the effect flag is cleared, the
                    // negative flag is set and row 0 is selected.
                    menuSelection  = 0;
                    effectMenuOpen     = false;
                    negativeMenuOpen   = true;
                    break;
                case 3:  // Darken
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 2);
                    scriptText += "&ez3";
                    System.gc();
                    break;
                case 4:  // Lighten
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 3);
                    scriptText += "&el4";
                    System.gc();
                    break;
                case 5:  // Sepia
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 4);
                    scriptText += "&es5";
                    System.gc();
                    break;
                case 6:  // Smoothing
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 5);
                    scriptText += "&er6";
                    System.gc();
                    break;
                case 7:  // Distortion
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 6);
                    scriptText += "&ei7";
                    System.gc();
                    break;
                case 8:  // Black and white
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 7);
                    scriptText += "&ec8";
                    System.gc();
                    break;
                case 9:  // Posterize
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 8);
                    scriptText += "&ep9";
                    System.gc();
                    break;
                case 10:  // Solarize
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 9);
                    scriptText += "&e10";
                    System.gc();
                    break;
                case 11:  // More
                    // Hands this canvas and the current image to ImageEditor; no undo slot or
                    // script command is added here.
                    new ImageEditor(this, currentImage);
                    break;
            }
            repaint();
            return;
        }

        // ── Channel-Inversion sub-menu ────────────
        if (items[1].startsWith("Нег")) {  // "Нег"
            switch (index) {
                case 0:  // Back
                    // Back returns to the effect list, not the main list, by setting
                    // effectMenuOpen again.
                    menuSelection  = 0;
                    negativeMenuOpen = false;
                    effectMenuOpen   = true;
                    break;
                case 1:  // Full negative
                    pushHistory();
                    currentImage = ImageEffects.applyPixelEffect(currentImage, 1);
                    scriptText += "&na1";
                    System.gc();
                    break;
                case 2:  // Invert R
                    pushHistory();
                    // invertChannels takes one flag per channel; in these calls the second, third
                    // and fourth select R, G and B, and the first is false every time.
                    currentImage = ImageEffects.invertChannels(currentImage, false, true, false, false);
                    scriptText += "&nr2";
                    System.gc();
                    break;
                case 3:  // Invert G
                    pushHistory();
                    currentImage = ImageEffects.invertChannels(currentImage, false, false, true, false);
                    scriptText += "&ng3";
                    System.gc();
                    break;
                case 4:  // Invert B
                    pushHistory();
                    currentImage = ImageEffects.invertChannels(currentImage, false, false, false, true);
                    scriptText += "&nb4";
                    System.gc();
                    break;
            }
            repaint();
            return;
        }

        // ── Main menu items (index 0-7) ───────────
        if (index == 0) {  // Render sub-menu
            // Opening a submenu only sets its flag; paint then draws that list and drawMenu makes
            // it menuItems.
            menuSelection  = 0;
            rotateMenuOpen = true;
        }
        if (index == 1) {  // Effects
            menuSelection = 0;
            effectMenuOpen = true;
        }
        if (index == 2) {  // Undo
            // Does nothing when the buffer is empty. After two edits the count is 2; Undo sets it
            // to 1 and shows slot 1, the image from before the second edit.
            if (historyCount > 0) {
                historyCount--;
                currentImage  = imageHistory[historyCount];
                // A rotation is kept apart from the image, so undoing one turns it back.
                if (scriptText.endsWith("&r2+")) rotation -= 2;
                if (scriptText.endsWith("&r2-")) rotation += 2;
                scriptText    = scriptText.substring(0, scriptText.length() - 4);  // strip last &cmd
            }
        }
        if (index == 3) {  // Add frame to animation
            // The first press only starts the export. Each later press writes a one-second delay and
            // then the current image, with rotation applied.
            if (frameCount == 0) {
                FileExporter.start(80, 0);
            } else {
                FileExporter.setDelay(1000);
                if (rotation == 0) {
                    FileExporter.writeImage(currentImage);
                } else {
                    FileExporter.writeImage(ImageEffects.rotateImage(currentImage, rotation));
                }
            }
            // Counts presses, so after n presses n - 1 frames have been written and the info bar
            // shows n.
            frameCount++;
        }
        if (index == 4) {  // Save script
            // Only the saved copy gets the closing trailer; scriptText stays open for later edits.
            ScriptFileScreen scriptScreen = new ScriptFileScreen(this);
            scriptScreen.showSaveForm(scriptText + "\n}\nEOS");
        }
        if (index == 5) {  // Load script
            // The current image is pushed before the load form opens. It stays on screen when the
            // static ScriptFileScreen.previewImage is null after showLoadForm returns.
            pushHistory();
            ScriptFileScreen scriptScreen = new ScriptFileScreen(this);
            scriptScreen.showLoadForm(getWidth(), getHeight());
            if (ScriptFileScreen.previewImage != null) {
                currentImage = ScriptFileScreen.previewImage;
            }
        }
        if (index == 6) {  // Save image / animation
            menuSelection = 0;
            menuOpen      = false;
            // When frames have been added, the exporter is saved instead of a single image;
            // otherwise a non-zero rotation is built into the saved copy, as on screen.
            if (frameCount > 0) {
                midlet.dsp.setCurrent(new SaveImageForm(this, exporter));
            } else if (rotation == 0) {
                midlet.dsp.setCurrent(new SaveImageForm(this, currentImage));
            } else {
                midlet.dsp.setCurrent(new SaveImageForm(this, ImageEffects.rotateImage(currentImage, rotation)));
            }
            System.gc();
        }
        if (index == 7) {  // Save current screen view
            menuSelection = 0;
            menuOpen      = false;
            // Returns early, so no snapshot is built while frames exist.
            if (frameCount > 0) {
                midlet.dsp.setCurrent(new SaveImageForm(this, exporter));
                return;
            }
            // Saves only the visible area: a screen-sized mutable image, which MIDP fills with
            // white, gets the picture at the current pan offsets. Anything outside the screen is
            // cut off, and uncovered areas stay white instead of black.
            Image snapshot    = Image.createImage(screenWidth, screenHeight);
            Graphics snapGfx  = snapshot.getGraphics();
            if (rotation == 0) {
                snapGfx.drawImage(currentImage, offsetX, offsetY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                snapGfx.drawImage(ImageEffects.rotateImage(currentImage, rotation),
                                 offsetX, offsetY, Graphics.HCENTER | Graphics.VCENTER);
            }
            System.gc();
            midlet.dsp.setCurrent(new SaveImageForm(this, snapshot));
        }
    }

    // ────────────────────────────────────────────────────
    // Menu Renderer
    // ────────────────────────────────────────────────────
    private void drawMenu(Graphics graphics, String[] items) {
        menuItems = items;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The width is the widest item plus 4, and the text starts 4 pixels in from menuX.
        menuWidth = 0;
        for (int i = 0; i < menuItems.length; i++) {
            int itemWidth = textMeasurer.measure(menuItems[i]);
            if (itemWidth > menuWidth) menuWidth = itemWidth;
        }
        menuWidth += 4;
        menuX      = 2;
        menuHeight = fontHeight * menuItems.length;
        // Anchors the list to the bottom: with fontHeight 14 and 8 items on a 320-high screen,
        // menuHeight is 112 and menuY is 320 - 112 - 8 + 1 = 201.
        menuY      = screenHeight - menuHeight - menuItems.length + 1;

        for (int i = 0; i < menuItems.length; i++) {
            graphics.setColor(Palette.backgroundColor);
            // Each row is filled with the background colour, then FileBrowser.barFill is drawn at
            // every x across the row's width.
            graphics.fillRect(menuX + 1, menuY + 1 + i * (fontHeight - 1), menuWidth - 1, fontHeight - 1);
            for (int x = menuX + 1; x < menuWidth + menuX; x++) {
                graphics.drawImage(FileBrowser.barFill, x, menuY + 1 + i * (fontHeight - 1),
                                   Graphics.LEFT | Graphics.TOP);
            }
            graphics.setColor(Palette.textColor);
            graphics.drawString(menuItems[i], menuX + 4,
                                menuY + i * (fontHeight - 1) + screenHeight / 31 - fontHeight / 2,
                                Graphics.LEFT | Graphics.TOP);
        }
        // The selected row is painted after all the others, so its highlight, outline and
        // selectedTextColor text cover the plain row beneath.
        graphics.setColor(Palette.highlightColor);
        graphics.fillRect(menuX + 1, menuY + 1 + menuSelection * (fontHeight - 1), menuWidth - 1, fontHeight - 1);
        graphics.setColor(Palette.textColor);
        graphics.drawRect(menuX + 1, menuY + 1 + menuSelection * (fontHeight - 1), menuWidth - 1, fontHeight - 1);
        graphics.setColor(Palette.selectedTextColor);
        graphics.drawString(menuItems[menuSelection], menuX + 4,
                             menuY + menuSelection * (fontHeight - 1) + screenHeight / 31 - fontHeight / 2,
                             Graphics.LEFT | Graphics.TOP);
    }

    // ────────────────────────────────────────────────────
    // Info Bar (debug mode)
    // ────────────────────────────────────────────────────
    private void drawInfoBar(Graphics graphics) {
        Font font  = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        int   height = font.getHeight();
        // One ARGB pixel for each point of the band: a 240-wide screen with font height 16 needs
        // 240 * 27 entries, allocated on every paint.
        int[] buf    = new int[screenWidth * (height * 2 - 5)];
        // drawRGB is called with processAlpha true, so the top byte of this value acts as alpha
        // and the image shows through the band.
        for (int i = 0; i < buf.length; i++) buf[i] = 0xA05394A6;
        graphics.drawRGB(buf, 0, screenWidth, 0, screenHeight - height * 2 + 5,
                         screenWidth, height * 2 - 5, true);

        graphics.setColor(0x000000);
        // The animation constructor sets the status to '0'; only '*' adds the prefix.
        String name = FileImageLoader.loadStatus == '*' ? "*  " + fileName : fileName;
        String dims = imageWidth + " x " + imageHeight;
        graphics.drawString(name,                        2, screenHeight - height * 2 + 2, Graphics.LEFT  | Graphics.TOP);
        // Rotation is printed as the raw accumulated value followed by an apostrophe,
        // right-aligned at the screen edge.
        graphics.drawString(rotation + "'",             screenWidth,    screenHeight - height * 2 + 2, Graphics.RIGHT | Graphics.TOP);
        graphics.drawString(dims,                        2, screenHeight - height,         Graphics.LEFT  | Graphics.TOP);
        graphics.drawString("" + frameCount + " Frames",   screenWidth, screenHeight - height,            Graphics.RIGHT| Graphics.TOP);
    }

    // ────────────────────────────────────────────────────
    // Input
    // ────────────────────────────────────────────────────
    public final void keyPressed(int key) {
        // While the menu is open, every key is consumed here and the panning keys below never run.
        // The negative values are raw device key codes. -3 closes every
        // open submenu, while '4' closes only the one that is open. -6 or -7 closes the menu.
        if (menuOpen) {
            // Navigate up
            if ((key == -1 || key == '2') && menuSelection > 0) { menuSelection--; repaint(); }
            // Navigate down
            if ((key == -2 || key == '8') && menuSelection < menuItems.length - 1) { menuSelection++; repaint(); }
            // Back from rotate
            if ((key == -3 || (key == '4' && rotateMenuOpen))) { rotateMenuOpen = false; menuSelection = 0; repaint(); }
            // Back from effects
            if ((key == -3 || (key == '4' && effectMenuOpen)))  { effectMenuOpen  = false; menuSelection = 0; repaint(); }
            // Back from negative
            if ((key == -3 || (key == '4' && negativeMenuOpen))) { negativeMenuOpen = false; menuSelection = 0; repaint(); }
            // Confirm
            if (key == Canvas.KEY_NUM5 || key == -5 || key == Canvas.KEY_NUM6 || key == -4) { runMenuAction(menuSelection, menuItems); repaint(); }
            // Toggle menu
            if (key == -6 || key == -7) { menuOpen = !menuOpen; repaint(); return; }
            // Closing with -6 or -7 leaves any submenu flag and the selection as they are, so
            // reopening shows that same list again.
            return;
        }

        // Normal mode — not in menu
        if (key == Canvas.KEY_POUND) { SettingsStore.debugMode = !SettingsStore.debugMode; repaint(); }
        // Frame keys act only when an animation was loaded; 9 steps forward and 7 steps back, each
        // wrapping around.
        if (key == Canvas.KEY_NUM9 && animation != null) nextFrame();
        if (key == Canvas.KEY_NUM7 && animation != null) previousFrame();
        // -7 shows returnScreen; -6 opens the menu with whatever list and selection were last set.
        if (key == -7) {
            System.gc();
            Display.getDisplay(midlet).setCurrent(returnScreen);
        }
        if (key == -6) { menuOpen = true; repaint(); }
        // '2' moves the image down until its top edge reaches y = 0 (offsetY = imageHeight / 2),
        // shortening the last step to land exactly there. With imageHeight 400, offsetY 195 and
        // step 10, 205 is not below 200, so offsetY becomes 200.
        if (key == '2' && offsetY < imageHeight / 2) {
            offsetY = (offsetY + stepY) < imageHeight / 2
                      ? offsetY + stepY
                      : offsetY + (imageHeight / 2 - offsetY);
            repaint(); return;
        }
        // '8' moves it up until its bottom edge meets the screen bottom. An image shorter than the
        // screen, such as 100 high on a 320 screen centred at 160, fails both tests (160 < 50 and
        // 160 > 270), so it cannot be panned vertically.
        if (key == '8' && offsetY > screenHeight - imageHeight / 2) {
            offsetY = (offsetY - stepY) > screenHeight - imageHeight / 2
                      ? offsetY - stepY
                      : offsetY + (screenHeight - imageHeight / 2 - offsetY);
            repaint(); return;
        }
        // '4' and '6' apply the same limits horizontally, using imageWidth and screenWidth.
        if (key == '4' && offsetX < imageWidth / 2) {
            offsetX = (offsetX + stepX) < imageWidth / 2
                      ? offsetX + stepX
                      : offsetX + (imageWidth / 2 - offsetX);
            repaint(); return;
        }
        if (key == '6' && offsetX > screenWidth - imageWidth / 2) {
            offsetX = (offsetX - stepX) > screenWidth - imageWidth / 2
                      ? offsetX - stepX
                      : offsetX + (screenWidth - imageWidth / 2 - offsetX);
            repaint(); return;
        }
        // '5' recentres the image after any amount of panning.
        if (key == '5') centerView();
    }

    /**
     * With slots A, B, C full (count 3), pushing D shifts them to B, C, C, lowers the count to 2,
     * stores D in slot 2 and sets the count back to 3, giving B, C, D.
     */
    private void pushHistory() {
        if (historyCount > 2) {
            imageHistory[0] = imageHistory[1];
            imageHistory[1] = imageHistory[2];
            historyCount--;
        }
        imageHistory[historyCount] = currentImage;
        // Leaves historyCount between 1 and 3 after any push.
        historyCount = historyCount > 2 ? 0 : historyCount + 1;
    }

    /**
     * Reads the canvas size again instead of using centerX and centerY, and repaints so callers
     * need not.
     */
    private void centerView() {
        offsetX = getWidth()  / 2;
        offsetY = getHeight() / 2;
        repaint();
    }

    /**
     * A held key repeats its press action, so holding a pan key scrolls continuously and holding a
     * menu key keeps moving the selection.
     */
    public final void keyRepeated(int key) { keyPressed(key); }
}
