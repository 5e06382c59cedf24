/*
 * Checks Utf8Decoder on one sample of each UTF-8 length: the lead byte must give the sequence
 * length, and decoding from offset 0 must give the code point.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Utf8DecoderTest
{
    @Test
    public void decodesOneToFourByteSequences()
    {
        byte[][] sequences = {{0x41}, {(byte) 0xC3, (byte) 0xA9}, {(byte) 0xE2, (byte) 0x82, (byte) 0xAC},
            {(byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80}};
        int[] codePoints = {0x41, 0xE9, 0x20AC, 0x1F600};
        for (int i = 0; i < sequences.length; i++)
        {
            assertEquals(i + 1, Utf8Decoder.sequenceLength(sequences[i][0]));
            assertEquals(codePoints[i], Utf8Decoder.decodeSequence(sequences[i], 0));
        }
    }
}
