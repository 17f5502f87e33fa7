/*
 * Shows a folders-first listing of a directory on a full-screen canvas. The user can open folders,
 * go back up, and open picture files in ImageEditorCanvas. Each paint redraws the whole frame into
 * an off-screen buffer: background, list, optional menu, title bar, and a soft-key bar with a
 * clock. That buffer is then copied to the screen either plainly, through ImageEffects.desaturate
 * at a rising level during the splash, or through a pixel effect right after a selection. Key
 * handlers only change shared state (currentPath, needsReload, selectedIndex, topIndex,
 * scrollOffset, menuOpen, menuIndex) and call repaint, so the directory is re-read on the next
 * frame. A thread started at the end of the constructor slides the title and repaints about every
 * 100 ms, which also keeps the clock current.
 */
package unnamed;

import Main.EMMidlet;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The thread made in the constructor runs run(), so title animation and repaint requests come from
 * that thread while key callbacks come from the system event thread; both touch titleScrollX.
 */
public final class FileBrowser extends Canvas implements Runnable {
    public EMMidlet midlet;
    /**
     * drawFrame paints into this buffer through bufferGraphics and paint copies it to the screen;
     * both are rebuilt when '#' toggles full-screen mode, because the canvas size changes.
     */
    public Image buffer;
    public Graphics bufferGraphics;
    public ResourceImageLoader imageBank = new ResourceImageLoader();
    /**
     * Directory being listed. Entry names containing '/' are treated as folders and appended
     * directly, and goUp strips the last segment by searching for the slash before the final
     * character.
     */
    public String currentPath;
    private Display display;
    private TextMeasurer textMeasurer;
    /**
     * Running y of the next list row inside drawFileList, in list coordinates that start below the
     * title bar.
     */
    private int drawY;
    /**
     * Pixel y of the highlighted row in list coordinates. moveUp and moveDown keep it equal to
     * (selectedIndex - topIndex) * lineHeight, and drawFileList highlights the row whose drawY
     * equals it.
     */
    private int scrollOffset;
    /**
     * Index of the first entry drawn at the top of the list area.
     */
    private int topIndex;
    /**
     * Index into entries of the highlighted item, opened by the select keys and by menu action 0.
     */
    private int selectedIndex;
    private int height;
    private int width;
    private int barHeight;
    private int lineHeight;
    /**
     * Highlighted menu row, clamped by the key handlers to 0..menuItems.length-1 and passed to
     * runMenuAction as the action number.
     */
    private int menuIndex;
    /**
     * Raw listing from FileImageLoader; entries is the folders-first String copy that all drawing
     * and navigation use.
     */
    private Vector files;
    private String[] entries;
    /**
     * Set whenever currentPath changes; drawFrame reads the directory only while it is true and
     * clears it at the end of the frame, so one change costs one listing.
     */
    private boolean needsReload;
    public boolean splashShowing;
    /**
     * Raised by 10 per splash paint; once past 250 the splash ends, which takes 26 paints starting
     * from 0.
     */
    public int splashProgress;
    /**
     * When true, the next paint shows the previous buffer through a pixel effect instead of
     * redrawing, then clears the flag.
     */
    public boolean keyPressedFlag;
    /**
     * Menu geometry, recomputed on every drawMenu call.
     */
    private int menuWidth;
    private int menuHeight;
    private int menuX;
    private int menuY;
    /**
     * Shared by all instances and overwritten by each loadImages call; if loading throws partway,
     * the remaining ones stay as they were.
     */
    public static Image iconSheet;
    public static Image folderIcon;
    public static Image imageIcon;
    public static Image unknownIcon;
    public static Image background;
    public static Image leftKey;
    public static Image rightKey;
    public static Image barFill;
    public static Image tile;
    private boolean menuOpen;
    /**
     * Lower-case extensions without the dot; hasExtension adds the dot and lower-cases the name
     * before comparing.
     */
    private String[] imageExtensions;
    /**
     * The position of each label is the action number that runMenuAction handles: 0 opens the
     * selection, 1 shows AboutScreen, 2 passes null to setCurrent, and 3 destroys the MIDlet.
     */
    public static final String[] menuItems = new String[]{"\u041e\u0442\u043a\u0440\u044b\u0442\u044c", "\u041e \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0435", "\u0421\u0432\u0435\u0440\u043d\u0443\u0442\u044c", "\u0412\u044b\u0445\u043e\u0434"};
    private Font listFont;
    private Font baseFont;
    private Font labelFont;
    private int fontHeight;
    public boolean fullScreen;
    public Calendar calendar;
    public Thread thread;
    /**
     * Horizontal x of the title text. The run loop keeps it between -maxTitleScroll and 0.
     */
    public int titleScrollX;
    private int titleY;
    private boolean scrollingLeft;
    private boolean scrollingRight;
    /**
     * How far the path text overflows the screen width. It is negative when the path fits, which
     * keeps the title still.
     */
    public int maxTitleScroll;
    /**
     * Milliseconds passed to Display.vibrate on each list navigation step.
     */
    private int vibrateDuration;

    public FileBrowser(String path, EMMidlet midlet) {
        this.splashShowing = true;
        this.imageExtensions = new String[]{"gif", "jpeg", "jpg", "bmp", "png", "ico", "wbmp", "bmx", "tga"};
        this.listFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.fontHeight = this.baseFont.getHeight();
        this.drawY = 0;
        this.splashProgress = 0;
        this.scrollOffset = 0;
        this.topIndex = 0;
        this.selectedIndex = 0;
        this.files = new Vector();
        this.needsReload = true;
        this.menuOpen = false;
        this.fullScreen = true;
        this.thread = new Thread(this);
        this.textMeasurer = TextMeasurer.create(this.baseFont);
        this.titleScrollX = 0;
        this.titleY = 1;
        this.scrollingLeft = true;
        this.scrollingRight = false;
        this.vibrateDuration = 10;
        this.midlet = midlet;
        this.currentPath = path;
        this.display = Display.getDisplay(midlet);
        // Full-screen mode is set before the size is read, so the buffer and scaled background
        // match the full-screen canvas.
        this.setFullScreenMode(true);
        this.height = this.getHeight();
        this.width = this.getWidth();
        this.buffer = Image.createImage(this.width, this.height);
        this.bufferGraphics = this.buffer.getGraphics();
        this.loadImages();
        // Two extra pixels per row keep the highlight outline and the one-pixel text shadow from
        // touching the next row.
        this.lineHeight = this.listFont.getHeight() + 2;
        this.barHeight = this.labelFont.getHeight() + 3;
        // For example, a path 300 px wide on a 240 px screen gives 60, so the title slides to x =
        // -60 and back.
        this.maxTitleScroll = this.labelFont.stringWidth(this.currentPath) - this.getWidth();
        this.thread.start();
    }

    /**
     * Each pass moves the title 2 px toward the current end and flips direction at -maxTitleScroll
     * or 0. When maxTitleScroll is negative, for example -50, both tests fail at x = 0, so the
     * flags just swap and the title stays still.
     */
    public final void run() {
        // Scrolls the title back and forth when the path is wider than the screen
        while(true) {
            if (this.scrollingLeft) {
                if (this.titleScrollX > -this.maxTitleScroll) {
                    this.titleScrollX -= 2;
                } else {
                    this.scrollingLeft = false;
                    this.scrollingRight = true;
                }
            }

            if (this.scrollingRight) {
                if (this.titleScrollX < 0) {
                    this.titleScrollX += 2;
                } else {
                    this.scrollingRight = false;
                    this.scrollingLeft = true;
                }
            }

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }

            this.repaint();
        }
    }

    /**
     * The effect and splash branches both draw from this.buffer. In the key branch, the buffer
     * still holds the frame from before the key was handled, because drawFrame is skipped.
     */
    public final void paint(Graphics g) {
        if (this.keyPressedFlag) {
            g.drawImage(ImageEffects.applyPixelEffect(this.buffer, 5), this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            this.keyPressedFlag = false;
        } else {
            this.drawFrame(this.bufferGraphics);
            if (this.splashShowing) {
                this.splashProgress += 10;
                g.drawImage(ImageEffects.desaturate(this.buffer, this.splashProgress), this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
                // Each splash frame requests the next one, so the splash advances as fast as
                // paints are served, not at the run loop's 100 ms pace.
                this.repaint();
                if (this.splashProgress > 250) {
                    this.splashShowing = false;
                }

            } else {
                g.drawImage(this.buffer, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * The list is drawn before the title and soft-key bars, so rows running past the list area are
     * covered by the bars. The menu is drawn between them, so it stays above the list but under
     * both bars.
     */
    private void drawFrame(Graphics g) {
        this.loadDirectory();
        g.drawImage(background, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        this.drawFileList(g);
        if (this.menuOpen) {
            this.drawMenu(g);
        }

        this.drawTitleBar(g);
        this.drawSoftKeys(g);
        this.needsReload = false;
    }

    /**
     * Every branch first resets menuIndex and closes the menu, so the menu reopens on its first
     * item.
     */
    private void runMenuAction(int action) {
        if (action == 0) {
            this.menuIndex = 0;
            this.menuOpen = false;

            if (this.entries.length > 0) {
                this.openEntry(this.entries[this.selectedIndex]);
            }
            // After an entry is opened the path may be longer, so the title restarts at x = 0 with
            // a fresh overflow width.
            this.titleScrollX = 0;
            this.maxTitleScroll = this.labelFont.stringWidth(this.currentPath) - this.getWidth();
        }

        if (action == 1) {
            this.menuIndex = 0;
            this.menuOpen = false;
            new AboutScreen(EMMidlet.midlet.dsp).show();
        }

        if (action == 2) {
            this.menuIndex = 0;
            this.menuOpen = false;
            // MIDP treats setCurrent(null) as a request to move the application to the background.
            this.midlet.dsp.setCurrent(null);
        }

        if (action == 3) {
            this.menuIndex = 0;
            this.menuOpen = false;
            this.midlet.destroyApp(true);
        }
    }

    /**
     * Coordinates are shifted down by barHeight for the whole list and shifted back at the end, so
     * later drawing uses screen coordinates again.
     */
    private void drawFileList(Graphics g) {
        g.setFont(this.listFont);
        g.setColor(Palette.backgroundColor);
        g.translate(0, this.barHeight);
        int row;
        int x;
        if (this.entries.length > 0) {
            // The highlight is painted as lineHeight rows of 16-px-wide tiles, each row one pixel
            // lower, starting one pixel above scrollOffset.
            for(row = 0; row < this.lineHeight; ++row) {
                for(x = 0; x < this.getWidth(); x += 16) {
                    g.drawImage(tile, x, this.scrollOffset - 1 + row, Graphics.TOP | Graphics.LEFT);
                }
            }

            g.setColor(0);
            g.drawRect(0, this.scrollOffset - 1, this.getWidth(), this.lineHeight);
        }

        this.drawY = 0;

        // Every entry from topIndex onward is drawn. Rows beyond the buffer's height simply fall
        // outside it.
        for(row = this.topIndex; row < this.entries.length; ++row) {
            g.setColor(Palette.shadowColor);
            // The selected row first gets a copy one pixel right and down in dimColor, then its
            // main text is drawn in borderColor. Other rows are drawn only in shadowColor.
            if (this.drawY == this.scrollOffset) {
                g.setColor(Palette.dimColor);
                g.drawString(this.entries[row], 19, this.drawY + 1, 0);
                g.setColor(Palette.borderColor);
            }

            if (this.entries[row].indexOf("/") != -1) {
                g.drawImage(folderIcon, 1, this.drawY + 1, 0);
            } else if (hasExtension(this.imageExtensions, this.entries[row])) {
                g.drawImage(imageIcon, 1, this.drawY + 1, 0);
            } else {
                g.drawImage(unknownIcon, 1, this.drawY + 1, 0);
            }

            // Text starts at x = 18, to the right of the icons drawn at x = 1, which are up to 16
            // px wide.
            g.drawString(this.entries[row], 18, this.drawY, 0);
            this.drawY += this.lineHeight;
        }

        g.translate(0, -this.barHeight);
    }

    private void drawMenu(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.menuWidth = 0;
        int x = 0;

        int item;
        for(item = 0; item < menuItems.length; ++item) {
            int itemWidth;
            // The width comes from textMeasurer, built from baseFont, while the items are drawn in
            // the plain small font set above.
            if ((itemWidth = this.textMeasurer.measure(menuItems[item])) > this.menuWidth) {
                this.menuWidth = itemWidth;
            }
        }

        this.menuWidth += 4;
        this.menuX = 2;
        // Example: height 320 and fontHeight 16 give 320/80 + 18*4 = 76, so menuY = 320 - 76 - 4 +
        // 1 = 241. menuHeight is used only to place menuY.
        this.menuHeight = this.height / 80 + (this.fontHeight + 2) * menuItems.length;
        this.menuY = this.height - this.menuHeight - menuItems.length + 1;

        for(item = 0; item < menuItems.length; ++item) {
            g.setColor(Palette.backgroundColor);
            // Items are spaced fontHeight - 1 apart, so the borders of neighbouring items share
            // one pixel row.
            fillTranslucentRect(g, 200, 170, this.menuX, this.menuY + item * (this.fontHeight - 1), this.menuWidth - 1, this.fontHeight);
            g.fillRect(this.menuX + 1, this.menuY + 1 + item * (this.fontHeight - 1), this.menuWidth - 1, this.fontHeight - 1);

            for(x = this.menuX + 1; x < this.menuWidth + this.menuX; ++x) {
                g.drawImage(barFill, x, this.menuY + 1 + item * (this.fontHeight - 1), Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(Palette.textColor);
            g.drawString(menuItems[item], this.menuX + 4, this.menuY + item * (this.fontHeight - 1) + this.height / 31 - this.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        }

        // The selected item is painted again on top of the plain items, with a fill, an outline
        // and a different text colour.
        g.setColor(Palette.highlightColor);
        g.fillRect(this.menuX + 1, this.menuY + 1 + this.menuIndex * (this.fontHeight - 1), this.menuWidth - 1, this.fontHeight - 1);
        g.setColor(Palette.textColor);
        g.drawRect(this.menuX + 1, this.menuY + 1 + this.menuIndex * (this.fontHeight - 1), this.menuWidth - 1, this.fontHeight - 1);
        g.setColor(Palette.selectedTextColor);
        g.drawString(menuItems[this.menuIndex], this.menuX + 4, this.menuY + this.menuIndex * (this.fontHeight - 1) + this.height / 31 - this.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
    }

    private void drawTitleBar(Graphics g) {
        g.setFont(this.labelFont);

        int i;
        // The bar texture is repeated one pixel column at a time, each image anchored by its
        // bottom edge at barHeight - 1.
        for(i = 0; i < this.getWidth(); ++i) {
            g.drawImage(barFill, i, this.barHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }

        for(i = 0; i < this.barHeight; ++i) {
            // The tiles start where the unscrolled path text ends, so a path wider than the screen
            // gets no tiles.
            for(int x = this.labelFont.stringWidth(this.currentPath); x < this.getWidth(); x += 16) {
                g.drawImage(tile, x, i, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setColor(Palette.accentColor);
        g.drawRect(0, 0, this.getWidth() - 1, this.barHeight - 1);
        g.setColor(Palette.selectedTextColor);
        // titleScrollX is zero or negative, so a long path is drawn starting off the left edge and
        // the visible part slides.
        g.drawString(this.currentPath, this.titleScrollX, this.titleY, 0);
    }

    private void drawSoftKeys(Graphics g) {
        g.setFont(this.labelFont);

        int x;
        for(x = 0; x < this.getWidth(); ++x) {
            // The bottom bar starts two pixels below height - barHeight. The key images and labels
            // are placed relative to height - barHeight.
            g.drawImage(barFill, x, this.getHeight() - this.barHeight + 2, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(Palette.accentColor);
        g.drawRect(0, this.getHeight() - this.barHeight + 2, this.getWidth() - 1, this.barHeight - 1);
        g.drawImage(leftKey, 0, this.getHeight() - this.barHeight, Graphics.TOP | Graphics.LEFT);
        // With a RIGHT anchor at x = getWidth(), the mirrored key image sits flush against the
        // right edge.
        g.drawImage(rightKey, this.getWidth(), this.getHeight() - this.barHeight, Graphics.TOP | Graphics.RIGHT);
        g.setColor(Palette.selectedTextColor);
        g.drawString("\u041c\u0435\u043d\u044e", 2, this.getHeight() - this.barHeight + 1, 0);
        g.drawString("\u041d\u0430\u0437\u0430\u0434", this.getWidth() - this.labelFont.stringWidth("\u041d\u0430\u0437\u0430\u0434") - 2, this.getHeight() - this.barHeight + 1, 0);
        x = this.getWidth() / 2;
        Font clockFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(clockFont);
        // The clock is centred on the screen's midline inside the bottom bar.
        this.drawClock(g, clockFont, x, this.getHeight() - this.barHeight + 2 + 1);
    }

    private void drawClock(Graphics g, Font font, int centerX, int y) {
        // A fresh Calendar is taken on each frame, so the time shown is the time of the latest
        // repaint.
        this.calendar = Calendar.getInstance();
        // Each field is zero-padded to two digits, e.g. "09:05:03".
        String hours = "" + this.calendar.get(Calendar.HOUR_OF_DAY);
        String minutes = "" + this.calendar.get(Calendar.MINUTE);
        String seconds = "" + this.calendar.get(Calendar.SECOND);
        if (hours.length() == 1) {
            hours = "0" + hours;
        }

        if (minutes.length() == 1) {
            minutes = "0" + minutes;
        }

        if (seconds.length() == 1) {
            seconds = "0" + seconds;
        }

        // Half the string width is subtracted from centerX, so the text is centred. For example, a
        // width of 50 at centerX 120 starts at x = 95.
        int halfWidth = font.stringWidth(hours + ":" + minutes + ":" + seconds) / 2;
        g.drawString(hours + ":" + minutes + ":" + seconds, centerX - halfWidth, y, 0);
    }

    /**
     * Each element is cast to String, so a non-String element in the Vector throws
     * ClassCastException.
     */
    private static String[] toStringArray(Vector vector) {
        String[] result = new String[vector.size()];

        for(int i = 0; i < vector.size(); ++i) {
            result[i] = (String)vector.elementAt(i);
        }

        return result;
    }

    /**
     * Two passes keep the original order within each group. For example,
     * ["a.png","docs/","b.txt","img/"] becomes ["docs/","img/","a.png","b.txt"]. Each name matches
     * exactly one pass, so the result is filled completely.
     */
    private static String[] sortFoldersFirst(String[] names) {
        String[] result = new String[names.length];
        int count = 0;

        int i;
        for(i = 0; i < names.length; ++i) {
            if (names[i].indexOf("/") != -1) {
                result[count] = names[i];
                ++count;
            }
        }

        for(i = 0; i < names.length; ++i) {
            if (names[i].indexOf("/") == -1) {
                result[count] = names[i];
                ++count;
            }
        }

        return result;
    }

    private void loadImages() {
        // iconSheet and the background are loaded outside the try, so an exception from them
        // reaches the constructor.
        iconSheet = this.imageBank.loadImage(0, 736);
        background = FileImageLoader.scaleImage(this.imageBank.loadImage(1, 4527), this.width, this.height);

        try {
            // The three icons are cut side by side from the sheet's top strip: x 0..11, 12..27 and
            // 28..38, all 15 px tall.
            imageIcon = Image.createImage(iconSheet, 0, 0, 12, 15, 0);
            folderIcon = Image.createImage(iconSheet, 12, 0, 16, 15, 0);
            unknownIcon = Image.createImage(iconSheet, 28, 0, 11, 15, 0);
            barFill = this.imageBank.loadImage(3, 157);
            tile = ImageEffects.adjustChannel(this.imageBank.loadImage(4, 117), 0, -80);
            leftKey = this.imageBank.loadImage(2, 710);
            // The right key is the left key flipped horizontally.
            rightKey = Image.createImage(leftKey, 0, 0, leftKey.getWidth(), leftKey.getHeight(), Sprite.TRANS_MIRROR);
        } catch (Exception e) {
        }

    }

    /**
     * Doing nothing unless needsReload is set lets drawFrame call this on every frame at little
     * cost.
     */
    private void loadDirectory() {
        if (this.needsReload) {
            this.files = FileImageLoader.listDirectory(this.currentPath);
            this.entries = toStringArray(this.files);
            this.entries = sortFoldersFirst(this.entries);
        }
    }

    /**
     * The search starts at length - 2 to skip the trailing slash. For "/a/b/" (length 5), it
     * starts at index 3 and finds '/' at 2, giving "/a/". For "/a/", it finds index 0, giving "/".
     * For "/", the search starts at -1 and fails, so the else branch runs.
     */
    private void goUp() {
        int slashIndex;
        if ((slashIndex = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2)) != -1) {
            this.currentPath = this.currentPath.substring(0, slashIndex + 1);
            this.needsReload = true;
            this.scrollOffset = 0;
            this.selectedIndex = 0;
            this.topIndex = 0;
        } else {
            this.currentPath = "/";
            this.scrollOffset = 0;
            this.selectedIndex = 0;
            this.topIndex = 0;
        }

    }

    /**
     * A folder name is appended directly to currentPath, so the path stays in the trailing-slash
     * form that goUp expects. GIFs are handed to the editor by path, while other image types are
     * loaded here first. Any other file, or a picture that fails to load, does nothing.
     */
    private void openEntry(String name) {
        if (name.indexOf("/") != -1) {
            this.currentPath = this.currentPath + name;
            this.needsReload = true;
            this.selectedIndex = 0;
            this.topIndex = 0;
            this.scrollOffset = 0;
        } else if (hasExtension(this.imageExtensions, name)) {
            if (name.toLowerCase().endsWith(".gif")) {
                ImageEditorCanvas gifEditor = new ImageEditorCanvas(name, this.midlet, this, this.currentPath);
                // The editor holds a first frame only when the file was read and decoded.
                if (gifEditor.imageHistory[0] != null) {
                    this.midlet.dsp.setCurrent(gifEditor);
                }
            } else {
                Image image = FileImageLoader.loadImage(this.currentPath, name);
                if (image != null) {
                    ImageEditorCanvas editor = new ImageEditorCanvas(name, image, this.midlet, this);
                    this.midlet.dsp.setCurrent(editor);
                }
            }

        }
    }

    /**
     * keyPressedFlag is set only on the keys that run an action or open an entry, so the next
     * paint shows the effect frame for that press.
     */
    public final void keyPressed(int keyCode) {
        if (this.menuOpen) {
            if (keyCode == -1 && this.menuIndex > 0) {
                --this.menuIndex;
            }

            if (keyCode == -2 && this.menuIndex < menuItems.length - 1) {
                ++this.menuIndex;
            }

            // Four different keys all confirm the highlighted menu item.
            if (keyCode == Canvas.KEY_NUM5 || keyCode == -5 || keyCode == Canvas.KEY_NUM6 || keyCode == -4) {
                this.keyPressedFlag = true;
                this.runMenuAction(this.menuIndex);
            }

            if (keyCode == Canvas.KEY_NUM2 && this.menuIndex > 0) {
                --this.menuIndex;
            }

            if (keyCode == Canvas.KEY_NUM8 && this.menuIndex < menuItems.length - 1) {
                ++this.menuIndex;
            }

            // This key also opened the menu, so pressing it again closes the menu without running
            // an action.
            if (keyCode == -6) {
                this.menuOpen = !this.menuOpen;
            }
        } else {
            switch(keyCode) {
            // The path may get shorter, so the title animation restarts from x = 0 with a new
            // overflow width.
            case -7:
                this.goUp();
                this.titleScrollX = 0;
                this.maxTitleScroll = this.labelFont.stringWidth(this.currentPath) - this.getWidth();
                break;
            case -6:
                this.menuOpen = true;
                break;
            // Falls through to the break below, so it behaves the same as KEY_NUM5.
            case -5:
                this.keyPressedFlag = true;
                if (this.entries.length > 0) {
                    this.openEntry(this.entries[this.selectedIndex]);
                }
                this.titleScrollX = 0;
                this.maxTitleScroll = this.labelFont.stringWidth(this.currentPath) - this.getWidth();
            case -4:
            case -3:
            default:
                break;
            case -2:
                this.display.vibrate(this.vibrateDuration);
                this.moveDown();
                break;
            case -1:
                this.display.vibrate(this.vibrateDuration);
                this.moveUp();
                break;
            // Switching screen mode changes the canvas size. The width, height, scaled background
            // and buffer are rebuilt to match, while lineHeight and barHeight stay as they are.
            case Canvas.KEY_POUND:
                if (this.fullScreen) {
                    this.fullScreen = false;
                } else {
                    this.fullScreen = true;
                }

                this.setFullScreenMode(this.fullScreen);
                this.width = this.getWidth();
                this.height = this.getHeight();
                background = FileImageLoader.scaleImage(this.imageBank.loadImage(1, 4527), this.width, this.height);
                this.buffer = Image.createImage(this.width, this.height);
                this.bufferGraphics = this.buffer.getGraphics();
                break;
            case Canvas.KEY_NUM2:
                this.display.vibrate(this.vibrateDuration);
                this.moveUp();
                break;
            case Canvas.KEY_NUM5:
                this.keyPressedFlag = true;
                if (this.entries.length > 0) {
                    this.openEntry(this.entries[this.selectedIndex]);
                }
                this.titleScrollX = 0;
                this.maxTitleScroll = this.labelFont.stringWidth(this.currentPath) - this.getWidth();
                break;
            case Canvas.KEY_NUM8:
                this.display.vibrate(this.vibrateDuration);
                this.moveDown();
            }
        }

        this.repaint();
    }

    /**
     * Clears the effect flag so that a key press not yet painted shows a normal frame instead.
     */
    public final void keyReleased(int keyCode) {
        this.keyPressedFlag = false;
    }

    /**
     * Repeats only move the highlight in the list or menu. Select keys are ignored here, so
     * holding one does not open entries again.
     */
    public final void keyRepeated(int keyCode) {
        this.keyPressedFlag = false;
        if (this.menuOpen) {
            if (keyCode == -1 && this.menuIndex > 0) {
                --this.menuIndex;
            }

            if (keyCode == -2 && this.menuIndex < menuItems.length - 1) {
                ++this.menuIndex;
            }

            if (keyCode == Canvas.KEY_NUM2 && this.menuIndex > 0) {
                --this.menuIndex;
            }

            if (keyCode == Canvas.KEY_NUM8 && this.menuIndex < menuItems.length - 1) {
                ++this.menuIndex;
            }
        } else {
            switch(keyCode) {
            case -2:
                this.display.vibrate(this.vibrateDuration);
                this.moveDown();
                break;
            case -1:
                this.display.vibrate(this.vibrateDuration);
                this.moveUp();
                break;
            case Canvas.KEY_NUM2:
                this.display.vibrate(this.vibrateDuration);
                this.moveUp();
                break;
            case Canvas.KEY_NUM8:
                this.display.vibrate(this.vibrateDuration);
                this.moveDown();
            }
        }

        this.repaint();
    }

    /**
     * The visible row count is (height - 2*barHeight) / lineHeight. For height 320, barHeight 16
     * and lineHeight 15 that is 19 rows. Past index 16, the highlight moves down until
     * scrollOffset reaches 320 - 32 - 30 = 258. From then on, topIndex advances so the list
     * scrolls under a fixed highlight.
     */
    private void moveDown() {
        if (this.entries.length > 0) {
            // From the last entry, the highlight wraps to the first, with the list scrolled back
            // to the top.
            if (this.selectedIndex == this.entries.length - 1) {
                this.scrollOffset = 0;
                this.selectedIndex = 0;
                this.topIndex = 0;
            } else if (this.selectedIndex > (this.getHeight() - 2 * this.barHeight) / this.lineHeight - 3) {
                if (this.scrollOffset >= this.getHeight() - 2 * this.barHeight - 2 * this.lineHeight) {
                    ++this.topIndex;
                    ++this.selectedIndex;
                } else {
                    ++this.selectedIndex;
                    this.scrollOffset += this.lineHeight;
                }
            } else {
                this.scrollOffset += this.lineHeight;
                ++this.selectedIndex;
            }

            this.repaint();
        }
    }

    /**
     * From the first entry, the highlight wraps to the last. With 30 entries and 19 visible rows,
     * topIndex becomes 30 - 19 + 1 = 12 and scrollOffset becomes (29 - 12) * 15 = 255, so the
     * highlight sits 17 rows down.
     */
    private void moveUp() {
        if (this.entries.length > 0) {
            if (this.selectedIndex == 0) {
                this.selectedIndex = this.entries.length - 1;
                if (this.entries.length > (this.getHeight() - 2 * this.barHeight) / this.lineHeight) {
                    this.topIndex = this.entries.length - (this.getHeight() - 2 * this.barHeight) / this.lineHeight + 1;
                    this.scrollOffset = (this.entries.length - 1 - this.topIndex) * this.lineHeight;
                } else {
                    this.scrollOffset = (this.entries.length - 1) * this.lineHeight;
                }
            } else if (this.scrollOffset == 0 && this.selectedIndex > 0) {
                --this.topIndex;
                --this.selectedIndex;
            } else if (this.scrollOffset > 0) {
                this.scrollOffset -= this.lineHeight;
                --this.selectedIndex;
            }

            this.repaint();
        }
    }

    /**
     * The match ignores case only on the name, and it needs the dot. For example, "Photo.JPG"
     * matches ".jpg", while a file named just "png" does not match.
     */
    private static boolean hasExtension(String[] extensions, String name) {
        for(int i = 0; i < extensions.length; ++i) {
            if (name.toLowerCase().endsWith("." + extensions[i])) {
                return true;
            }
        }

        return false;
    }

    // Draws a rectangle filled with the given RGB colour at the given alpha
    public static void fillTranslucentRect(Graphics g, int alpha, int color, int x, int y, int rectWidth, int rectHeight) {
        // A new array of rectWidth * rectHeight pixels is allocated on each call. alpha is shifted
        // into the top byte and ORed with color, so color is expected to fit in the low 24 bits.
        int[] pixels = new int[rectWidth * rectHeight];

        for(int i = 0; i < pixels.length; ++i) {
            pixels[i] = alpha << 24 | color;
        }

        // The scan length equals rectWidth and processAlpha is true, so the rectangle is blended
        // over what is already drawn rather than replacing it.
        g.drawRGB(pixels, 0, rectWidth, x, y, rectWidth, rectHeight, true);
    }
}
