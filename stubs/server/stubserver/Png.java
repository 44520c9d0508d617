/*
 * Builds placeholder PNG images in memory instead of real pictures: the colour comes from the
 * text's hash, so the same text always gives the same 8-bit RGB image, with a darker two-pixel
 * border and a lighter diagonal band.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/** Plain placeholder images: a tinted square with a lighter diagonal band, made on request. */
final class Png {

    private Png() {
    }

    /** A width x height RGB PNG whose colour comes from the given text. */
    static byte[] placeholder(String text, int width, int height) {
        int h = text == null ? 0 : text.hashCode();
        int r = 60 + ((h >>> 16) & 0x7f);
        int g = 60 + ((h >>> 8) & 0x7f);
        int b = 60 + (h & 0x7f);
        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                boolean band = Math.abs(x * height - y * width) < Math.max(width, height) * 4;
                boolean border = x < 2 || y < 2 || x >= width - 2 || y >= height - 2;
                int rr = border ? r / 2 : band ? Math.min(255, r + 80) : r;
                int gg = border ? g / 2 : band ? Math.min(255, g + 80) : g;
                int bb = border ? b / 2 : band ? Math.min(255, b + 80) : b;
                raw[i++] = (byte) rr;
                raw[i++] = (byte) gg;
                raw[i++] = (byte) bb;
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeInt(ihdr, width);
            writeInt(ihdr, height);
            ihdr.write(8);  // bit depth
            ihdr.write(2);  // colour type: RGB
            ihdr.write(0);
            ihdr.write(0);
            ihdr.write(0);
            chunk(out, "IHDR", ihdr.toByteArray());
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                int n = deflater.deflate(buf);
                z.write(buf, 0, n);
            }
            deflater.end();
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
