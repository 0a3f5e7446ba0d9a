package de.talrovik.lcs.feature2opt;

import java.awt.image.BufferedImage;

public class FeatureVector2opt {
    /**
     * Konvertiert einen Feature-Vektor aus Floats nach Bytes, um Speicherplatz zu sparen. Der Vektor wird
     * vorher auf +-0,5 eingegrenzt.
     * @param z Der Feature-Vektor, der konvertiert werden soll. Er erh&auml;lt die gerundeten Werte.
     * @return Ein Byte-Array, das dem &uuml;bergebenen Feature-Vektor entspricht.
     */
    public static byte[] convertFloatToByte(float[] z) {
        // The input array is modified in place: after the call each entry holds the rounded byte
        // value as a float.
        byte[] zb = new byte[z.length];
        for (int i = 0; i<z.length; i++){
            //Wert auf +-0.5 einegegrenzen
            if (z[i]>0.5f){
                z[i]=0.5f;
            }else
                if (z[i]<-0.5f){
                    z[i]=-0.5f;
                }
            //Wert auf 1 normalisieren und mit 127 multiplizieren, um Wertebereich einer Byte zu nutzen
            z[i]= 2* z[i]*127;
            //runden und auf Byte typecasten, um Speicherplatz zu sparen
            z[i] = zb[i] = (byte) Math.round(z[i]);
        }
        // The results lie in -127..127, so the cast never wraps.
        return zb;
    }
    /**
     * Skaliert ein Bild runter auf maximale Gr&ouml;sse von 128 Pixeln pro Kante.
     * @param bi Das zu bearbeitenden Bild.
     * @return Das verkleinerter Bild.
     */
    public static BufferedImage scaleDownImage(BufferedImage bi){
        //ermittle Breite und Hoehe des Bildes
        int width = bi.getWidth(null);
        int height = bi.getHeight(null);
        int max = Math.max(width,height);
        //Bild muss skaliert werden?
        float scaling = (max>128f) ? 128f/max : 1f;
        //Wenn ja, sind width und height des Bildes nun die Breite und Hoehe des verkleinerten Bildes
        width = Math.round(Math.max(8f, width*scaling));
        height = Math.round(Math.max(8f, height*scaling));

        // Images with both edges at or below 128 are returned unchanged. Such an image may then be
        // smaller than 8 pixels on one edge.
        if (scaling < 1.0) {
            // Bestimme Dimensionen von Bild und Zielbild
            int srcWidth  = bi.getWidth();
            int srcHeight = bi.getHeight();
            int destWidth  = width;
            int destHeight = height;

            // Initialisiere Rasterdaten
            int[] pixels = new int[srcWidth * srcHeight];
            // The source is read as packed ARGB ints in row-major order with stride srcWidth. The
            // sample index below relies on this layout.
            bi.getRGB(0, 0, srcWidth, srcHeight, pixels, 0, srcWidth);
            double xFactor = (double)srcWidth / (double)destWidth;
            double yFactor = (double)srcHeight / (double)destHeight;

            // Die Gewichte eines Zielpixels summieren sich zur Pixelanzahl des
            // Quellbildes; die Haelfte davon dient zum Runden
            int numPixels = srcWidth * srcHeight;
            // Adding half the divisor before the integer division rounds to the nearest value
            // instead of truncating.
            int halfNumPixels = numPixels / 2;

            int[] dest = new int[destWidth * destHeight];


            for (int x = 0; x < destWidth; x++){
                for (int y = 0; y < destHeight; y++){
                    // Definiere Kasten in zu verkleinernde Bild, das auf den
                    // Pixel im Zielbild abgebildet werden soll
                    double startX = x * xFactor;
                    double startY = y * yFactor;
                    int    startIX = (int)startX;
                    int    startIY = (int)startY;

                    double endX = (x + 1) * xFactor;
                    double endY = (y + 1) * yFactor;
                    // The nearly-1 addend rounds the end up, so a partly covered last source pixel
                    // is still sampled, while an exactly integral end adds no extra pixel.
                    int    endIX = (int)(endX + 0.9999999);
                    int    endIY = (int)(endY + 0.9999999);

                    long sumRed = 0, sumGreen = 0, sumBlue = 0;

                    for (int sampleX = startIX; sampleX < endIX; sampleX++){
                        for (int sampleY = startIY; sampleY < endIY; sampleY++){
                            // Bestimme Ueberlappungsfaktoren, um zu ermitteln, wieviel
                            // Beitrag die einzelnen Sample-Pixel zum Endpixel beisteuern
                            int overlapFactor = overlapWeight(destWidth,srcWidth,x, startIX,sampleX)*
                                    overlapWeight(destHeight,srcHeight,y, startIY,sampleY);

                            int srcIndex  = sampleY * srcWidth + sampleX;
                            int sampleRGB = pixels[srcIndex];

                            sumRed   += ((sampleRGB >> 16) & 0x0ff) * overlapFactor;
                            sumGreen += ((sampleRGB >> 8)  & 0x0ff) * overlapFactor;
                            sumBlue  +=  (sampleRGB & 0x0ff) * overlapFactor;
                        }
                    }

                    // Bestimme mittlere Farbe der Ueberlappung der Pixel in
                    // zu verkleinernden Bild und dem einzelnen Pixel im
                    // Zielbild
                    int mixedRed   = (int)((sumRed   + halfNumPixels) / numPixels);
                    int mixedGreen = (int)((sumGreen + halfNumPixels) / numPixels);
                    int mixedBlue  = (int)((sumBlue  + halfNumPixels) / numPixels);

                    // Alpha is forced opaque. The source alpha is discarded, since only the low 24
                    // bits of each sample are read.
                    int mixedRGB = 0xff000000 | (mixedRed << 16) | (mixedGreen << 8) | mixedBlue;
                    int destIndex = y * destWidth + x;
                    // Setze Pixel im Zielbild mit Farbwert, der aus dem gemittelten
                    // Farbwert des Eingabebildes gewonnen wurde
                    dest[destIndex] = mixedRGB;
                }
            }
            // The scaled image is always TYPE_INT_RGB, regardless of the input type.
            BufferedImage biScaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            biScaled.setRGB(0, 0, width, height, dest, 0, width);
            bi = biScaled;
        }

        return bi;
    }
    /**
     * Erzeugt einen Feature-Vektor aus einem Bild mittels 8x8 DCT Transformation.
     * Der Feature-Vektor enth&auml;lt je Koeffizient die Werte in der Reihenfolge Y, Cb und Cr.
     * @param bi Das zu transformierende Bild.
     * @return Float[] mit Y, Cb und Cr entsprechenden Koeffizienten von Feature-Vektor.
     */
    public static float[] getFeatureVectorDCT (BufferedImage bi){

        // Extrahiere Rasterdaten aus dem Bild und bestimme Dimensionen
        int width  = bi.getWidth();
        int height = bi.getHeight();

        int[] pixels = new int[width * height];
        bi.getRGB(0, 0, width, height, pixels, 0, width);

        // Initialisiere 3D-Array: 3 Farbkomponenten mit je 8x8 Rechtecken
        float[][][] A = new float[3][8][8];

        // Bearbeite jedes 8x8 Rechteck
        for (int i = 0; i < 8; i++) {
            // Integer division spreads the remainder over the cells. With height 10, the rows
            // split as 0-1,1-2,2-3,3-5,... Below 8, a cell that would be empty takes the row at its start.
            int startY = (int) (i * height / 8);
            int endY = Math.max(startY + 1, (int) ((i + 1) * height / 8));
            for (int j = 0; j < 8; j++) {
                int startX = (int) (j * width / 8);
                int endX = Math.max(startX + 1, (int) ((j + 1) * width / 8));

                float Y, Cr, Cb;
                float avgRed, avgGreen, avgBlue;
                int rgb;

                avgRed = avgGreen = avgBlue = 0.0f;
                int count = 0;
                // Bearbeite jede Zeile
                for (int y = startY; y < endY; ++y) {
                    // Bearbeite alle Pixel in jeder Zeile des Rechtecks
                    for (int x = startX; x < endX; ++x) {
                        // Lese Pixelinformation aus Rasterdaten und berechne die mittelere Rot-, Gruen- und Blausumme,
                        // die auf Pixel abgebildet werden.
                        rgb = pixels[y * width + x];
                        avgRed += (rgb >> 16) & 0xff;
                        avgGreen += (rgb >> 8) & 0xff;
                        avgBlue += rgb & 0xff;
                        ++count;
                    }
                }
                // Multipliziere Summe mit dem Kehrwert der Pixelanzahl, um mittleres RGB zu erhalten
                float invCount = 1.0f / count;
                avgRed *= invCount;
                avgGreen *= invCount;
                avgBlue *= invCount;

                // Berechne Y, Cr und Cb Komponenten des Pixels
                Y = 0.25f * (avgRed + 2 * avgGreen + avgBlue) - 128.0f;
                Cr = 1.446491f * (- avgRed + 2 * avgGreen - avgBlue);
                Cb = 1.446491f * (avgRed - avgBlue);

                // Begrenze den Betrag des Vektors (Cr, Cb) auf 133.6

                float modulus = Cr * Cr + Cb * Cb;
                // 17848.96 is 133.6 squared, so the check compares squared values and avoids a
                // square root for vectors inside the limit.
                if (modulus > 17848.96f) {
                    float scaling = 133.6f / ((float) Math.sqrt(modulus));
                    Cr *= scaling;
                    Cb *= scaling;
                }

                // Befuelle 3D-Array
                A[0][i][j] =Y;
                A[1][i][j] =Cr;
                A[2][i][j] =Cb;

            }
        }
        // Berechne DCT-Koeffizienten der 3 Farbkomponenten
        float[][][] R = new float[3][8][8];
        transformBlock(A[0], R[0]);
        transformBlock(A[1], R[1]);
        transformBlock(A[2], R[2]);
        float[][] zY = R[0];
        float[][] zCr = R[1];
        float[][] zCb = R[2];
        //Eindimensionales Float-Array
        float[] z = new float[]{
                0.00032f * zY[0][0],
                0.00032f * zCb[0][0],
                0.00032f * zCr[0][0],
                0.00087637f * zY[0][1],
                0.00087637f * zCb[0][1],
                0.00087637f * zCr[0][1],
                0.00087637f * zY[1][0],
                0.00087637f * zCb[1][0],
                0.00087637f * zCr[1][0],
                0.00087637f * zY[2][0],
                0.00087637f * zCb[2][0],
                0.00087637f * zCr[2][0],
                0.00087637f * zY[0][2],
                0.00087637f * zCb[0][2],
                0.00087637f * zCr[0][2] };
        float a = 0.8339139f;
        double b = 0.8045626282691956;
        // Nichtlineare Kompression: Vorzeichen bleibt erhalten,
        // der Betrag wird mit dem Exponenten b potenziert und mit a skaliert.
        for (int i=0; i<z.length; i++){
            // The sign is kept and magnitudes are compressed with exponent below 1. Zero stays
            // zero, because signum(0) is 0.
            z[i]=(float)(Math.signum(z[i])*a*Math.pow(Math.abs(z[i]), b));
        }
        return z;
    }
    /**
     * Diese Hilfsfunktion berechnet, wie stark ein Pixel des Eingabebildes einen Pixel des Ausgabebildes
     * ueberdeckt, gemessen in Einheiten der Groesse des Ausgabebildes.
     * @param destSize Breite (bzw. Hoehe) des Ausgabebildes.
     * @param srcSize Breite (bzw. Hoehe) des Eingabebildes.
     * @param x Position des Pixels im Ausgabebild.
     * @param origin Position des ersten Eingabepixels, das den Ausgabepixel ueberdeckt.
     * @param sample Position des Pixels im Eingabebild.
     * @return int - das Gewicht der Ueberdeckung.
     */
    private static int overlapWeight(int destSize, int srcSize, int x, int origin, int sample){
        // The origin pixel is the first source column or row touched by this destination pixel. It
        // is treated like any other pixel when the destination pixel starts exactly on its left edge.
        boolean notAtOrigin = (sample != origin || sample*destSize == x*srcSize); // Ist Position nicht am Origin (oder buendig)?
        // Positions are measured in units where one source pixel spans destSize and one destination
        // pixel spans srcSize. Example with destSize=2, srcSize=5, x=0, sample=2: pos = 4+2-5 = 1, so
        // the sample reaches 1 unit past the end of the destination pixel and its weight is 2-1 = 1.
        int pos =  sample*destSize+destSize-(x+(notAtOrigin ? 1: 0))*srcSize;
        // Ragt der Pixel ueber das Ende des Ausgabepixels hinaus?
        int weight = (pos > 0) ? destSize - pos : destSize;
        // Am Origin zaehlt nur der Anteil ab dem Anfang bis hoechstens zum Ende (srcSize) des Ausgabepixels
        if (!notAtOrigin) weight = Math.min(pos, srcSize);


        return weight;
    }

    //Wurzel 2 und deren Kehrwert
    private static final double SQRT2 = Math.sqrt(2);
    private static final double INV_SQRT2 = 1/SQRT2;

    // Halbe Kosinuswerte der Vielfachen von pi/16
    private static final double COS_1_PI_16_HALF = Math.cos(Math.PI/16)/2;
    private static final double COS_2_PI_16_HALF = Math.cos(2*Math.PI/16)/2;
    private static final double COS_3_PI_16_HALF = Math.cos(3*Math.PI/16)/2;
    private static final double COS_4_PI_16_HALF = Math.cos(4*Math.PI/16)/2;
    private static final double COS_5_PI_16_HALF = Math.cos(5*Math.PI/16)/2;
    private static final double COS_6_PI_16_HALF = Math.cos(6*Math.PI/16)/2;
    private static final double COS_7_PI_16_HALF = Math.cos(7*Math.PI/16)/2;

    //Differenzen und Summen als Konstanten ausdrucken
    private static final double DIFF_I_C = COS_7_PI_16_HALF-COS_1_PI_16_HALF;
    private static final double SUM_I_C = COS_7_PI_16_HALF+COS_1_PI_16_HALF;
    private static final double DIFF_E_G = COS_3_PI_16_HALF-COS_5_PI_16_HALF;
    private static final double SUM_E_G = COS_3_PI_16_HALF+COS_5_PI_16_HALF;
    private static final double DIFF_H_D = COS_6_PI_16_HALF-COS_2_PI_16_HALF;
    private static final double SUM_H_D = COS_6_PI_16_HALF+COS_2_PI_16_HALF;

    // Konstanten in floats konvertieren
    private static final float INV_SQRT2_F = (float)INV_SQRT2;
    private static final float COS_3_PI_16_F = (float)COS_3_PI_16_HALF;
    private static final float COS_4_PI_16_F = (float)COS_4_PI_16_HALF;
    private static final float COS_6_PI_16_F = (float)COS_6_PI_16_HALF;
    private static final float COS_7_PI_16_F = (float)COS_7_PI_16_HALF;
    private static final float DIFF_I_C_F = (float)DIFF_I_C;
    private static final float DIFF_E_G_F = (float)DIFF_E_G;
    private static final float DIFF_H_D_F = (float)DIFF_H_D;
    private static final float SUM_I_C_F = (float)SUM_I_C;
    private static final float SUM_E_G_F =  (float)SUM_E_G;
    private static final float SUM_H_D_F = (float)SUM_H_D;


    /**
     * Optimierte 8x8 DCT (Typ 2), zeilen- und spaltenweise mit einem 1D-Algorithmus berechnet.
     * @param input Rohdaten.
     * @param output Ausgabedaten.
     */
    private static void transformBlock(float[][] input, float[][] output){

        //Hilfsvariablen
        float x0,x1,x2,x3,x4,x5,x6,x7;
        float s0,s1,s2,s3,s4,s5,s6,s7;
        float z0,z1,z2,z3;

        //Erste 1D-DCT entlang der Zeilen
        for (int x=0; x<8; x++){
            //Summen und Differenzen symmetrischer Eingabewerte
            x0 = input[x][0] + input[x][7];
            x1 = input[x][0] - input[x][7];
            x2 = input[x][1] + input[x][6];
            x3 = input[x][1] - input[x][6];
            x4 = input[x][2] + input[x][5];
            x5 = input[x][2] - input[x][5];
            x6 = input[x][3] + input[x][4];
            x7 = input[x][3] - input[x][4];
            // Zweite Stufe
            s0 = x0 + x6;
            s1 = x2 + x4;
            s2 = x2 - x4;
            s3 = x0 - x6;
            s4 = x7;
            s5 = INV_SQRT2_F*(x3-x5);
            s6 = INV_SQRT2_F*(x3+x5);
            s7 = x1;
            //Koeffizienten schreiben
            output[x][0] = COS_4_PI_16_F*(s0+s1);
            output[x][4] = COS_4_PI_16_F*(s0-s1);
            z1 = COS_6_PI_16_F*(s2+s3);
            output[x][2] = z1 - DIFF_H_D_F*s3;
            output[x][6] = z1 - SUM_H_D_F*s2;
            z2 = s4+s5;
            z3 = s7+s6;
            z0 = s4-s5;
            z1 = s7-s6;
            output[x][1] = COS_7_PI_16_F*(z2+z3)-DIFF_I_C_F*z3;
            output[x][7] = COS_7_PI_16_F*(z2+z3)-SUM_I_C_F*z2;
            output[x][5] = COS_3_PI_16_F*(z0+z1)-DIFF_E_G_F*z1;
            output[x][3] = COS_3_PI_16_F*(z0+z1)-SUM_E_G_F*z0;
        }

        //Zweite 1D-DCT entlang der Spalten

        for (int x=0; x<8; x++){
            //Summen und Differenzen symmetrischer Eingabewerte
            x0 = output[0][x] + output[7][x];
            x1 = output[0][x] - output[7][x];
            x2 = output[1][x] + output[6][x];
            x3 = output[1][x] - output[6][x];
            x4 = output[2][x] + output[5][x];
            x5 = output[2][x] - output[5][x];
            x6 = output[3][x] + output[4][x];
            x7 = output[3][x] - output[4][x];
            // Zweite Stufe
            s0 = x0 + x6;
            s1 = x2 + x4;
            s2 = x2 - x4;
            s3 = x0 - x6;
            s4 = x7;
            s5 = INV_SQRT2_F*(x3-x5);
            s6 = INV_SQRT2_F*(x3+x5);
            s7 = x1;
            //Koeffizienten schreiben
            output[0][x] = COS_4_PI_16_F*(s0+s1);
            output[4][x] = COS_4_PI_16_F*(s0-s1);
            z1 = COS_6_PI_16_F*(s2+s3);
            output[2][x] = z1 - DIFF_H_D_F*s3;
            output[6][x] = z1 - SUM_H_D_F*s2;
            z2 = s4+s5;
            z3 = s7+s6;
            z0 = s4-s5;
            z1 = s7-s6;
            output[1][x] = COS_7_PI_16_F*(z2+z3)-DIFF_I_C_F*z3;
            output[7][x] = COS_7_PI_16_F*(z2+z3)-SUM_I_C_F*z2;
            output[5][x] = COS_3_PI_16_F*(z0+z1)-DIFF_E_G_F*z1;
            output[3][x] = COS_3_PI_16_F*(z0+z1)-SUM_E_G_F*z0;
        }
    }
}
