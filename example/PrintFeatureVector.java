/*
 * Reads each picture named on the command line, shrinks it with scaleDownImage, computes its DCT
 * feature vector, converts that to bytes and prints the name followed by the signed byte values. A
 * file that cannot be read gets a one-line message, and the loop moves on to the next name.
 */
import de.talrovik.lcs.feature2opt.FeatureVector2opt;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

/** Prints the 15 byte values of the colour-layout descriptor of each picture named on the command line. */
public class PrintFeatureVector {
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: java -cp target/classes example/PrintFeatureVector.java PICTURE...");
            return;
        }
        for (String name : args) {
            BufferedImage bi;
            try {
                bi = ImageIO.read(new File(name));
            } catch (Exception e) {
                bi = null;
            }
            // ImageIO.read returns null when no installed reader handles the format, so an unknown
            // format ends here just like a thrown exception.
            if (bi == null) {
                System.out.println(name + ": cannot read picture");
                continue;
            }
            byte[] bytes = FeatureVector2opt.convertFloatToByte(
                    FeatureVector2opt.getFeatureVectorDCT(FeatureVector2opt.scaleDownImage(bi)));
            StringBuilder line = new StringBuilder(name).append(':');
            for (byte b : bytes) {
                line.append(' ').append(b);
            }
            System.out.println(line);
        }
    }
}
