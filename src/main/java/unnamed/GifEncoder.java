package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

// ═══════════════════════════════════════════════════════════════════════════════
//  GifEncoder  –  GIF89a writer, one image or an animation
// ═══════════════════════════════════════════════════════════════════════════════

public final class GifEncoder
{
    /**
     * Loop count of the animation: 0 loops for ever, -1 writes no loop block (a single picture).
     * Read when the first image is written.
     */
    public int loopCount;
    private OutputStream out;
    private int sampleFactor;
    // Delay of the following images in hundredths of a second, as the GIF stores it.
    private int delay;
    private boolean headerDone;

    public final void begin(OutputStream out)
    {
        this.out = out;
        this.delay = 0;
        this.headerDone = false;
    }

    // The sample factor of the quantizer is the save form's quality, 80 for frames.
    public final void setSampleFactor(int sampleFactor)
    {
        this.sampleFactor = sampleFactor;
    }

    // The delay is in milliseconds for the images that follow.
    public final void setDelay(int delay)
    {
        this.delay = delay / 10;
    }

    /**
     * Returns false when the stream fails. The first image also sets the logical screen size and
     * its palette becomes the global colour table; later images carry a local one.
     */
    public final boolean writeImage(Image image)
    {
        try
        {
            int width = image.getWidth();
            int height = image.getHeight();
            int count = width * height;
            int[] argb = new int[count];
            image.getRGB(argb, 0, width, 0, 0, width, height);
            byte[] rgb = new byte[count * 3];
            int k = 0;
            for (int i = 0; i < count; i++)
            {
                int c = argb[i];
                rgb[k++] = (byte) (c >> 16);
                rgb[k++] = (byte) (c >> 8);
                rgb[k++] = (byte) c;
            }
            argb = null;
            ColorQuantizer quantizer = new ColorQuantizer(rgb, rgb.length, this.sampleFactor);
            byte[] palette = quantizer.quantize();
            byte[] indices = new byte[count];
            k = 0;
            for (int i = 0; i < count; i++)
            {
                indices[i] = (byte) quantizer.findClosest(rgb[k] & 255, rgb[k + 1] & 255, rgb[k + 2] & 255);
                k += 3;
            }
            rgb = null;
            OutputStream out = this.out;
            boolean first = !this.headerDone;
            if (first)
            {
                out.write('G');
                out.write('I');
                out.write('F');
                out.write('8');
                out.write('9');
                out.write('a');
                writeShort(out, width);
                writeShort(out, height);
                // 0xF7: global table present, 8 bits per primary, unsorted, 2^(7+1) = 256
                // entries.
                out.write(0xF7);
                out.write(0);
                out.write(0);
                out.write(palette);
                if (this.loopCount >= 0)
                {
                    // The loop block is an application extension that must follow the global
                    // colour table.
                    out.write(0x21);
                    out.write(0xFF);
                    out.write(11);
                    out.write("NETSCAPE2.0".getBytes());
                    out.write(3);
                    out.write(1);
                    writeShort(out, this.loopCount);
                    out.write(0);
                }
                this.headerDone = true;
            }
            // Graphic control extension: no disposal, no user input, no transparent colour.
            out.write(0x21);
            out.write(0xF9);
            out.write(4);
            out.write(0);
            writeShort(out, this.delay);
            out.write(0);
            out.write(0);
            // Image descriptor at the top left corner, not interlaced.
            out.write(0x2C);
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, width);
            writeShort(out, height);
            if (first)
            {
                out.write(0);
            }
            else
            {
                out.write(0x87);
                out.write(palette);
            }
            new LzwEncoder(width, height, indices, 8).compress(out);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public final void finish()
    {
        try
        {
            this.out.write(0x3B);
            this.out.flush();
        }
        catch (IOException e)
        {
        }
        this.out = null;
    }

    // GIF numbers are 16 bits, low byte first.
    private static void writeShort(OutputStream out, int value) throws IOException
    {
        out.write(value & 255);
        out.write((value >> 8) & 255);
    }
}
