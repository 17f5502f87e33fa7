/*
 * Reduces a buffer of 3-byte pixels to a 256-entry colour table using a self-organising network of
 * 256 neurons, then maps colours onto that table. quantize runs the steps in a fixed order. learn
 * trains the neurons: contest picks a winner for each sampled pixel, and alterSingle and
 * alterNeighbours pull it and its neighbours towards the sample. unbiasNetwork scales the values
 * back to bytes and tags each neuron with its position. buildNetIndex sorts the neurons by their
 * second component and builds a lookup, and buildColormap emits the table. findClosest reads the
 * sorted network and netIndex, so its results are meaningful only after quantize.
 */
package unnamed;

// ═══════════════════════════════════════════════════════════════════════════════
//  ColorQuantizer  –  neural-network colour quantiser
// ═══════════════════════════════════════════════════════════════════════════════

public final class ColorQuantizer
{
    public int pixelLength;
    public byte[] pixels;
    public int sampleFactor;
    /**
     * Each neuron holds three colour components and, after unbiasNetwork, its position before
     * sorting at index 3. During learning the components are kept 16 times larger than byte
     * values.
     */
    public int[][] network;
    /**
     * Maps a second-component value 0..255 to the sorted position where findClosest starts its
     * search.
     */
    public int[] netIndex = new int[256];
    /**
     * Updated by contest for every neuron. bias, read as bias >> 12, is subtracted from a neuron's
     * distance, and each plain-nearest win lowers it, so a neuron that keeps winning is chosen
     * less often.
     */
    public int[] bias = new int[256];
    public int[] freq = new int[256];
    /**
     * Neighbour learning rates by distance from the winner, for indices 0..radius-1. They are
     * rebuilt whenever alpha or radius decays.
     */
    public int[] radPower = new int[32];
    /**
     * Divisor for alpha decay, set in learn from sampleFactor.
     */
    public int alphaDec;

    public ColorQuantizer(byte[] pixels, int pixelLength, int sampleFactor)
    {
        this.pixels = pixels;
        this.pixelLength = pixelLength;
        this.sampleFactor = sampleFactor;
        this.network = new int[256][];
        for (int i = 0; i < 256; i++)
        {
            this.network[i] = new int[4];
            int[] neuron = this.network[i];
            // (i << 12) / 256 equals i * 16, so neuron i starts as an even grey of level i in the
            // 16-times scale. For example, i = 100 gives 1600 for all three components.
            int initValue = (i << 12) / 256;
            neuron[2] = initValue;
            neuron[1] = initValue;
            neuron[0] = initValue;
            // A freq of 256 is below 1024, so contest's freq >> 10 decay is zero for a neuron
            // until wins lift its freq to 1024.
            this.freq[i] = 256;
            this.bias[i] = 0;
        }
    }

    private byte[] buildColormap()
    {
        byte[] colormap = new byte[768];
        int[] index = new int[256];
        for (int i = 0; i < 256; i++)
        {
            // Inverts the sort so that index[original position] = sorted position. The table
            // therefore comes out in original-index order, the same numbering findClosest returns
            // from neuron[3].
            index[this.network[i][3]] = i;
        }
        int k = 0;
        for (int i = 0; i < 256; i++)
        {
            int i2 = index[i];
            colormap[k++] = (byte) this.network[i2][0];
            colormap[k++] = (byte) this.network[i2][1];
            colormap[k++] = (byte) this.network[i2][2];
        }
        return colormap;
    }

    /**
     * Selection-sorts the network by the second component in ascending order, swapping all four
     * entries so that index 3 follows its colour, and fills netIndex for every value 0..255. A run
     * of equal values gets the midpoint of its positions, and values missing from the network
     * point at the first position of the next run. Example: sorted values 0, 0, 5 at positions 0,
     * 1, 2 give netIndex[0] = 1 and netIndex[1..4] = 2. After the loop, netIndex[5] = (2 + 255) >>
     * 1 = 128 and 6..255 map to 255.
     */
    private void buildNetIndex()
    {
        int start = 0;
        int startVal = 0;
        for (int i = 0; i < 256; i++)
        {
            int[] neuron = this.network[i];
            int min = i;
            int minVal = neuron[1];
            for (int j = i + 1; j < 256; j++)
            {
                int[] other;
                if ((other = this.network[j])[1] < minVal)
                {
                    min = j;
                    minVal = other[1];
                }
            }
            int[] other = this.network[min];
            if (i != min)
            {
                int t0 = other[0];
                other[0] = neuron[0];
                neuron[0] = t0;
                int t1 = other[1];
                other[1] = neuron[1];
                neuron[1] = t1;
                int t2 = other[2];
                other[2] = neuron[2];
                neuron[2] = t2;
                int t3 = other[3];
                other[3] = neuron[3];
                neuron[3] = t3;
            }
            if (minVal != start)
            {
                this.netIndex[start] = (startVal + i) >> 1;
                for (int j = start + 1; j < minVal; j++)
                {
                    this.netIndex[j] = i;
                }
                start = minVal;
                startVal = i;
            }
        }
        // The last run is treated as ending at 255, and values above it map to the final position.
        this.netIndex[start] = (startVal + 255) >> 1;
        for (int i = start + 1; i < 256; i++)
        {
            this.netIndex[i] = 255;
        }
    }

    /**
     * Feeds sampleCount pixels through contest and the alter methods, walking the buffer with a
     * fixed stride that wraps around its end. The learning rate alpha starts at 1024 and radius at
     * 32, and both shrink once every delta samples, about 100 times over the run.
     */
    private void learn()
    {
        // Buffers shorter than 1509 bytes are sampled at every pixel.
        if (this.pixelLength < 1509)
        {
            this.sampleFactor = 1;
        }
        // A larger sampleFactor makes alpha decay more slowly. For example, factor 10 gives 30 + 9
        // / 3 = 33, so each decay removes 1/33 of alpha.
        this.alphaDec = 30 + ((this.sampleFactor - 1) / 3);
        byte[] pixels = this.pixels;
        int pos = 0;
        int length = this.pixelLength;
        // Three bytes per pixel. Example: 30000 bytes at factor 10 give 1000 samples and delta 10.
        int sampleCount = this.pixelLength / (3 * this.sampleFactor);
        int delta = sampleCount / 100;
        int alpha = 1024;
        int beta = 2048;
        int radius = 32;
        for (int j = 0; j < 32; j++)
        {
            // radPower[j] = alpha * ((r² - j²) * 256 / r²) in integer arithmetic. With alpha 1024
            // and r 32, j = 0 gives 262144 and j = 16 gives 1024 * 192 = 196608.
            this.radPower[j] = alpha * (((radius * radius - j * j) * 256) / (radius * radius));
        }
        int step;
        // Every stride is a multiple of 3, the size of one pixel. 1497, 1473, 1461 and 1509 are 3
        // × 499, 491, 487 and 503. The first of 499, 491 and 487 that does not divide pixelLength
        // picks the stride, and 1509 is used only when all three divide it.
        if (this.pixelLength < 1509)
        {
            step = 3;
        }
        else if (this.pixelLength % 499 != 0)
        {
            step = 1497;
        }
        else if (this.pixelLength % 491 != 0)
        {
            step = 1473;
        }
        else if (this.pixelLength % 487 != 0)
        {
            step = 1461;
        }
        else
        {
            step = 1509;
        }
        int sample = 0;
        while (sample < sampleCount)
        {
            // Multiplies each byte by 16 to match the neurons' internal range.
            int r = (pixels[pos + 0] & 255) << 4;
            int g = (pixels[pos + 1] & 255) << 4;
            int bl = (pixels[pos + 2] & 255) << 4;
            int best = this.contest(r, g, bl);
            this.alterSingle(alpha, best, r, g, bl);
            if (radius != 0)
            {
                this.alterNeighbours(radius, best, r, g, bl);
            }
            pos += step;
            if (pos >= length)
            {
                // Wraps the read position back past the start once the stride runs off the end of
                // the buffer.
                pos -= this.pixelLength;
            }
            sample++;
            // With fewer than 100 samples delta is 0. Forcing it to 1 avoids a modulo by zero and
            // makes the rates decay after every sample.
            if (delta == 0)
            {
                delta = 1;
            }
            if (sample % delta == 0)
            {
                alpha -= alpha / this.alphaDec;
                // beta starts at 2048, so the radius starts at 2048 >> 6 = 32. One decay gives
                // 2048 - 68 = 1980 and a radius of 30.
                radius = (beta -= beta / 30) >> 6;
                if (radius <= 1)
                {
                    radius = 0;
                }
                // Only entries below the new radius are rebuilt, and alterNeighbours never reads a
                // higher index.
                for (int j = 0; j < radius; j++)
                {
                    this.radPower[j] = alpha * (((radius * radius - j * j) * 256) / (radius * radius));
                }
            }
        }
    }

    /**
     * Returns the original index of the neuron nearest to a byte-range colour, by sum of absolute
     * differences. It searches outward from netIndex[green] in both directions of the sorted
     * network. A direction stops once its second-component gap alone reaches the best distance,
     * because entries further along differ more in that component. bestDist starts at 1000, above
     * the largest possible sum of 765, so the first neuron examined is always accepted. green must
     * be 0..255 because it indexes netIndex.
     */
    public final int findClosest(int red, int green, int blue)
    {
        int bestDist = 1000;
        int bestIndex = -1;
        int upper;
        int lower = (upper = this.netIndex[green]) - 1;
        while (upper < 256 || lower >= 0)
        {
            if (upper < 256)
            {
                int[] neuron;
                int dg;
                if ((dg = (neuron = this.network[upper])[1] - green) >= bestDist)
                {
                    upper = 256;
                }
                else
                {
                    upper++;
                    if (dg < 0)
                    {
                        dg = -dg;
                    }
                    int dr;
                    if ((dr = neuron[0] - red) < 0)
                    {
                        dr = -dr;
                    }
                    int dist;
                    // The third component is computed only when the first two alone can still beat
                    // the best distance.
                    if ((dist = dg + dr) < bestDist)
                    {
                        int db;
                        if ((db = neuron[2] - blue) < 0)
                        {
                            db = -db;
                        }
                        int total;
                        if ((total = dist + db) < bestDist)
                        {
                            bestDist = total;
                            bestIndex = neuron[3];
                        }
                    }
                }
            }
            if (lower >= 0)
            {
                int[] neuron = this.network[lower];
                int dg;
                if ((dg = green - neuron[1]) >= bestDist)
                {
                    lower = -1;
                    continue;
                }
                // The lower side mirrors the upper one: the gap is taken as green minus the
                // neuron's value, so it grows as lower moves down.
                lower--;
                if (dg < 0)
                {
                    dg = -dg;
                }
                int dr;
                if ((dr = neuron[0] - red) < 0)
                {
                    dr = -dr;
                }
                int dist;
                if ((dist = dg + dr) < bestDist)
                {
                    int db;
                    if ((db = neuron[2] - blue) < 0)
                    {
                        db = -db;
                    }
                    int total;
                    if ((total = dist + db) < bestDist)
                    {
                        bestDist = total;
                        bestIndex = neuron[3];
                    }
                }
            }
        }
        return bestIndex;
    }

    /**
     * The order matters. unbiasNetwork writes index 3 before buildNetIndex's swaps carry it along,
     * and buildColormap relies on both. The result is 768 bytes.
     */
    public final byte[] quantize()
    {
        this.learn();
        this.unbiasNetwork();
        this.buildNetIndex();
        return this.buildColormap();
    }

    private void unbiasNetwork()
    {
        for (int i = 0; i < 256; i++)
        {
            int[] neuron = this.network[i];
            // Shifting right by 4 undoes the 16-times scale, giving byte values again.
            neuron[0] >>= 4;
            neuron[1] >>= 4;
            neuron[2] >>= 4;
            neuron[3] = i;
        }
    }

    // Pulls the neurons within the radius on both sides of pos towards the sample colour
    private void alterNeighbours(int radius, int pos, int r, int g, int bl)
    {
        // lo and hi are exclusive bounds clamped to -1 and 256. k counts the distance from pos, so
        // it reaches at most radius - 1 and stays inside radPower's 32 entries. rate / 262144
        // (1024 × 256) equals alpha / 1024 scaled by 1 - k²/r². For example, with alpha 1024,
        // radius 32 and k 16 the rate is 196608, so the neuron moves three quarters of the way to
        // the sample.
        int lo;
        if ((lo = pos - radius) < -1)
        {
            lo = -1;
        }
        int hi;
        if ((hi = pos + radius) > 256)
        {
            hi = 256;
        }
        int upper = pos + 1;
        int lower = pos - 1;
        int k = 1;
        while (upper < hi || lower > lo)
        {
            int rate = this.radPower[k++];
            if (upper < hi)
            {
                int[] neuron = this.network[upper++];
                try
                {
                    // rate is at most 262144 and the difference at most 4080 in size, so the
                    // product stays below 2^31.
                    neuron[0] -= (rate * (neuron[0] - r)) / 262144;
                    neuron[1] -= (rate * (neuron[1] - g)) / 262144;
                    neuron[2] -= (rate * (neuron[2] - bl)) / 262144;
                }
                catch (Exception e)
                {
                }
            }
            if (lower > lo)
            {
                int[] neuron = this.network[lower--];
                try
                {
                    neuron[0] -= (rate * (neuron[0] - r)) / 262144;
                    neuron[1] -= (rate * (neuron[1] - g)) / 262144;
                    neuron[2] -= (rate * (neuron[2] - bl)) / 262144;
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private void alterSingle(int alpha, int pos, int r, int g, int bl)
    {
        int[] neuron = this.network[pos];
        // alpha / 1024 is the fraction of the gap moved. At the start alpha is 1024, so the winner
        // jumps exactly to the sample. For example, 100 moving towards 200 becomes 200, and with
        // alpha 512 it becomes 150.
        neuron[0] -= (alpha * (neuron[0] - r)) / 1024;
        neuron[1] -= (alpha * (neuron[1] - g)) / 1024;
        neuron[2] -= (alpha * (neuron[2] - bl)) / 1024;
    }

    /**
     * Scans every neuron for two winners: the plain nearest by sum of absolute differences, and
     * the one whose distance minus bias >> 12 is lowest. It returns the biased winner, while the
     * freq and bias credit goes to the plain nearest.
     */
    private int contest(int r, int g, int bl)
    {
        int bestDist = Integer.MAX_VALUE;
        int bestBiasDist = Integer.MAX_VALUE;
        int bestIndex = -1;
        int bestBiasIndex = -1;
        for (int j = 0; j < 256; j++)
        {
            int[] neuron;
            int dr;
            if ((dr = (neuron = this.network[j])[0] - r) < 0)
            {
                dr = -dr;
            }
            int dg;
            if ((dg = neuron[1] - g) < 0)
            {
                dg = -dg;
            }
            int dRG = dr + dg;
            int db;
            if ((db = neuron[2] - bl) < 0)
            {
                db = -db;
            }
            int dist;
            if ((dist = dRG + db) < bestDist)
            {
                bestDist = dist;
                bestIndex = j;
            }
            int biasDist;
            if ((biasDist = dist - (this.bias[j] >> 12)) < bestBiasDist)
            {
                bestBiasDist = biasDist;
                bestBiasIndex = j;
            }
            // Every neuron's freq loses freq >> 10, and that amount times 1024 is added to its
            // bias. While freq is under 1024, both change by zero.
            int beta = this.freq[j] >> 10;
            this.freq[j] -= beta;
            this.bias[j] += beta << 10;
        }
        // After one win bias is -65536, so bias >> 12 is -16 and that neuron's biased distance is
        // 16 higher on the next call.
        this.freq[bestIndex] += 64;
        this.bias[bestIndex] -= 65536;
        return bestBiasIndex;
    }
}
