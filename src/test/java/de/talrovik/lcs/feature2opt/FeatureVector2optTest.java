/*
 * Builds synthetic pictures pixel by pixel and checks scaleDownImage, getFeatureVectorDCT and
 * convertFloatToByte against values worked out by hand. The picture helpers fill every pixel from
 * a colour function, and compress recomputes the non-linear mapping so each expected vector is
 * derived inside the test. The scaling tests check size, type, alpha and averaging. The feature
 * tests check which of the 15 entries a pattern moves. The byte tests check rounding, clamping and
 * that the input array is overwritten.
 */
package de.talrovik.lcs.feature2opt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.util.function.IntBinaryOperator;
import org.junit.Test;

public class FeatureVector2optTest {
    /**
     * Multiplier and exponent used by compress; every expected coefficient in these tests is built
     * from them.
     */
    private static final double A = 0.8339139;
    private static final double B = 0.8045626282691956;

    /**
     * setRGB on a TYPE_INT_RGB picture drops the alpha byte of the colour.
     */
    private static BufferedImage picture(int width, int height, int type, IntBinaryOperator colourAt) {
        BufferedImage bi = new BufferedImage(width, height, type);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bi.setRGB(x, y, colourAt.applyAsInt(x, y));
            }
        }
        return bi;
    }

    private static BufferedImage picture(int width, int height, IntBinaryOperator colourAt) {
        return picture(width, height, BufferedImage.TYPE_INT_RGB, colourAt);
    }

    /** The non-linear compression of a scaled DCT coefficient. */
    private static float compress(double v) {
        // The sign is kept and only the magnitude is raised to B, so v = -1 gives -A.
        return (float) (Math.signum(v) * A * Math.pow(Math.abs(v), B));
    }

    private static void assertEveryPixel(int argb, BufferedImage bi) {
        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                // The colours are compared as hex strings so a failure message shows them in a
                // readable form.
                assertEquals("pixel " + x + "," + y, Integer.toHexString(argb), Integer.toHexString(bi.getRGB(x, y)));
            }
        }
    }

    @Test
    public void scaleDownImageShrinksLargePictureToOpaqueRgb() {
        BufferedImage bi = picture(300, 200, BufferedImage.TYPE_INT_ARGB, (x, y) -> 0x80406080);
        BufferedImage scaled = FeatureVector2opt.scaleDownImage(bi);
        assertEquals(128, scaled.getWidth());
        // The longer edge becomes 128 and the other keeps the ratio: 200 * 128 / 300 = 85.3,
        // expected as 85.
        assertEquals(85, scaled.getHeight());
        assertEquals(BufferedImage.TYPE_INT_RGB, scaled.getType());
        // The semi-transparent 0x80 alpha is expected to come back as opaque 0xff, with the RGB
        // part unchanged.
        assertEveryPixel(0xff406080, scaled);
    }

    @Test
    public void scaleDownImageLeavesPicturesUpTo128Unchanged() {
        BufferedImage square = picture(128, 128, (x, y) -> 0);
        BufferedImage thin = picture(100, 5, (x, y) -> 0);
        assertSame(square, FeatureVector2opt.scaleDownImage(square));
        assertSame(thin, FeatureVector2opt.scaleDownImage(thin));
    }

    @Test
    public void scaleDownImageKeepsAtLeastEightPixelsAnEdge() {
        // 5 * 128 / 1000 = 0.64 would be less than one pixel; the expected height of 8 shows a
        // lower bound of eight.
        BufferedImage scaled = FeatureVector2opt.scaleDownImage(picture(1000, 5, (x, y) -> 0x406080));
        assertEquals(128, scaled.getWidth());
        assertEquals(8, scaled.getHeight());
        assertEveryPixel(0xff406080, scaled);
    }

    @Test
    public void scaleDownImageAveragesFinePatternToMidGrey() {
        // Each output pixel covers a 2x2 block of two white and two black pixels, so the average
        // is 127.5, expected as 0x80.
        BufferedImage checkerboard = picture(256, 256, (x, y) -> (x + y) % 2 == 0 ? 0xffffff : 0);
        assertEveryPixel(0xff808080, FeatureVector2opt.scaleDownImage(checkerboard));
    }

    @Test
    public void featureVectorOfLeftWhiteRightBlackPicture() {
        float[] z = FeatureVector2opt.getFeatureVectorDCT(picture(16, 16, (x, y) -> x < 8 ? 0xffffff : 0));
        // Y is 127 in the left four columns and -128 in the right four; Cb and Cr are 0.
        // Orthonormal 8x8 DCT: DC = 8 * mean, horizontal first coefficient = sqrt(2) * 255 * sum of cos((2j+1)pi/16), j < 4.
        double cosSum = 0;
        for (int j = 0; j < 4; j++) {
            cosSum += Math.cos((2 * j + 1) * Math.PI / 16);
        }
        float[] expected = new float[15];
        // The mean Y is (127 - 128) / 2 = -0.5, so DC = 8 * -0.5 = -4 before scaling; entry 3
        // holds the horizontal term and all other entries stay zero.
        expected[0] = compress(0.00032 * 8 * -0.5);
        expected[3] = compress(0.00087637 * Math.sqrt(2) * 255 * cosSum);
        assertArrayEquals(expected, z, 1e-5f);
        // A picture smaller than the grid gives each empty cell the pixel at its start.
        float[] small = FeatureVector2opt.getFeatureVectorDCT(picture(2, 1, (x, y) -> x < 1 ? 0xffffff : 0));
        assertArrayEquals(expected, small, 1e-5f);
    }

    @Test
    public void topToBottomChangeLandsInVerticalCoefficient() {
        float[] z = FeatureVector2opt.getFeatureVectorDCT(picture(16, 16, (x, y) -> y < 8 ? 0xffffff : 0));
        float[] leftRight = FeatureVector2opt.getFeatureVectorDCT(picture(16, 16, (x, y) -> x < 8 ? 0xffffff : 0));
        // A top-to-bottom step should move only entry 6, by exactly what the left-to-right step
        // puts in entry 3.
        assertEquals(0f, z[3], 1e-5f);
        assertEquals(leftRight[3], z[6], 1e-5f);
        assertEquals(0f, z[9], 1e-5f);
        assertEquals(0f, z[12], 1e-5f);
    }

    @Test
    public void midGreyGivesZeroVector() {
        // 0x80 = 128 in every channel gives Y = 0 and zero colour components, so every coefficient
        // is zero.
        assertArrayEquals(new float[15], FeatureVector2opt.getFeatureVectorDCT(picture(16, 16, (x, y) -> 0x808080)), 0f);
    }

    @Test
    public void saturatedRedGivesYCbCrWithLimitedColourComponents() {
        float[] z = FeatureVector2opt.getFeatureVectorDCT(picture(16, 16, (x, y) -> 0xff0000));
        // Y = 255/4 - 128; Cb = 1.446491 * 255 and Cr = -Cb exceed the limit 133.6 on their modulus.
        double limited = 133.6 / Math.sqrt(2);
        assertEquals(compress(0.00032 * 8 * (255 / 4.0 - 128)), z[0], 1e-5f);
        assertEquals(compress(0.00032 * 8 * limited), z[1], 1e-5f);
        assertEquals(compress(0.00032 * 8 * -limited), z[2], 1e-5f);
    }

    @Test
    public void convertFloatToByteScalesAndRounds() {
        float[] z = {0.1f, -0.2f, 0f};
        // The expected bytes fix the conversion: 0.1 gives 25, -0.2 gives -51 and 0 stays 0. The
        // second check shows that the input array is overwritten with these values.
        assertArrayEquals(new byte[] {25, -51, 0}, FeatureVector2opt.convertFloatToByte(z));
        assertArrayEquals(new float[] {25f, -51f, 0f}, z, 0f);
    }

    @Test
    public void convertFloatToByteClampsAtHalf() {
        float[] z = {0.9f, -3f};
        // Both inputs are out of range and clamp to the same magnitude, so the result is
        // symmetric: -3 gives -127, not -128.
        assertArrayEquals(new byte[] {127, -127}, FeatureVector2opt.convertFloatToByte(z));
        assertArrayEquals(new float[] {127f, -127f}, z, 0f);
    }
}
