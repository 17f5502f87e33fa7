/*
 * Draws a full-screen progress display over FileBrowser's background: a label, a bar whose width
 * is progress / max of the screen width, and the progress value followed by a percent sign.
 * setProgress stores new values, repaints only the bar's 20-pixel strip and waits for that paint
 * to finish.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// ═══════════════════════════════════════════════════════════════════════════════
//  ProgressCanvas
// ═══════════════════════════════════════════════════════════════════════════════

public final class ProgressCanvas extends Canvas
{
    private int progress;
    private String label;
    private int max;
    /**
     * The screen size is read once, at construction.
     */
    private int width = this.getWidth();
    private int height = this.getHeight();
    private int barY;

    public final void paint(Graphics graphics)
    {
        graphics.drawImage(FileBrowser.background, this.width / 2, this.height / 2, Graphics.HCENTER | Graphics.VCENTER);
        // A max of 0 is treated as 1 to avoid dividing by zero. Example: progress 50 of 100 on a
        // 240-pixel screen gives a 120-pixel bar.
        if (this.max == 0)
        {
            this.max = 1;
        }
        int barWidth = (this.progress * this.width) / this.max;
        this.barY = (this.height / 2) + 0x14;
        FileBrowser.fillTranslucentRect(graphics, 0x78, 0xAAAA, 0, 0, this.width, this.height);
        FileBrowser.fillTranslucentRect(graphics, 200, 170, 0, this.barY + 0x14, barWidth, 0x14);
        graphics.setColor(0);
        graphics.drawString(this.label, this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(" " + String.valueOf(this.progress) + "%", this.width / 2, this.barY + 0x14, Graphics.TOP | Graphics.LEFT);
    }

    public final void setProgress(int progress, int max, String label)
    {
        this.max = max;
        this.progress = progress;
        this.label = label;
        // barY is set in paint, so before the first paint the strip is at y 20.
        this.repaint(0, this.barY + 0x14, this.width, 0x14);
        this.serviceRepaints();
    }
}
