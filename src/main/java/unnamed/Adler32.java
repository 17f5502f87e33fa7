package unnamed;

// ═══════════════════════════════════════════════════════════════════════════════
//  Adler32  –  checksum of the zlib stream trailer
// ═══════════════════════════════════════════════════════════════════════════════

public final class Adler32
{
    /**
     * Adds len bytes of buf from index to the running sum adler (1 for an empty stream) and
     * returns the new sum: the low 16 bits are 1 plus the byte sum, the high 16 bits the sum of
     * those running values, both modulo 65521.
     */
    public static long update(long adler, byte[] buf, int index, int len)
    {
        long s1 = adler & 0xffff;
        long s2 = (adler >>> 16) & 0xffff;
        while (len > 0)
        {
            // 5552 bytes is the longest run whose sums cannot overflow before the modulo.
            int n = len < 5552 ? len : 5552;
            len -= n;
            while (n-- > 0)
            {
                s1 += buf[index++] & 0xff;
                s2 += s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        return (s2 << 16) | s1;
    }
}
