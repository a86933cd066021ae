/*
 * Drawing and loading helpers for a BattleCanvas, built on MIDP Graphics and the Nokia
 * DirectGraphics extension. The constructor fills the static fixed-point sine table that sin, cos
 * and drawWave read, so an instance must exist first unless initSinTable is called directly.
 * Images load either plainly or, through readResource and replacePalette, as PNG bytes whose PLTE
 * chunk is overwritten from a second resource before decoding. Most drawing helpers set the clip
 * and leave it set; drawText and resetClip restore the fixed 176 by 208 rectangle.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
    BattleCanvas canvas;
    DirectGraphics directGraphics;
    public static final int LINE_GAP = 10;
    /**
     * Filled by initSinTable with one entry per degree (angleCount 360), scaled so that 1024
     * stands for 1.
     */
    public static short[] sinTable = null;
    public static int lastAngle = 0;
    public static int angleCount = 360;
    public static int halfCircle = 0;
    public static int quarterCircle = 0;
    public static int eighthCircle = 0;
    byte horizontalMode = 0;
    byte pixelStep = 1;
    byte tileSize = 1;
    byte[] imageData = null;
    byte[] paletteData = null;
    Random rand = new Random();

    public GraphicsUtil(BattleCanvas canvas) {
        this.canvas = canvas;
        initSinTable();
        System.out.println("MyUtil()");
    }

    /**
     * Returns null, after printing a message, when the resource can't be decoded.
     */
    public Image loadImage(String imageName) {
        Image image = null;
        try {
            image = Image.createImage(imageName);
        } catch (Exception e) {
            System.out.println("Load " + imageName + "Error! Please check!");
        }
        return image;
    }

    /**
     * Entry 0 is the source image itself; entries 1 to 3 are new w by h images drawn with
     * DirectGraphics rotation of 90, 180 and 270.
     */
    public Image[] makeRotations(Image sourceImage) {
        Image[] result = new Image[4];
        int w = sourceImage.getWidth();
        int h = sourceImage.getHeight();
        result[0] = sourceImage;
        int deg;
        for (int i = 1; i < 4; i++) {
            deg = i * 90;
            result[i] = Image.createImage(w, h);
            Graphics g = result[i].getGraphics();
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(sourceImage, 0, 0, Graphics.TOP | Graphics.LEFT, deg);
        }
        return result;
    }


    public void drawText(Graphics g, String content, int x, int y, int col) {
        resetClip(g);
        g.setColor(col);
        g.drawString(content, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * For a positive range the result is 0 to range-1. Taking abs of the remainder keeps it
     * non-negative, and a range of 0 returns 0 instead of dividing by zero.
     */
    public int randomInt(int range) {
        if (0 == range)
            return 0;
        return Math.abs(rand.nextInt() % range);
    }

    // 根据角度的单位确定采样数量,确定此函数所返回sinx值的精度
    public static void initSinTable() {
        // 初始化一个sin函数表
        // 为了更精确的插值，使用int，这里设定计算的精度
        int period = 1024;
        // With angleCount 360 these become 180, 90, 45 and 359.
        halfCircle = angleCount >> 1;quarterCircle = halfCircle >> 1;eighthCircle = quarterCircle >> 1;
        lastAngle = angleCount - 1;sinTable = new short[angleCount];
        // Integer arithmetic gives 57 here, and diff starts at 1024 * 57 = 58368.
        int tmpAngleCount = angleCount * 10000 / 2 / 31415;
        int diff = period * tmpAngleCount;
        int index = 0;
        for (int i = 0; i < angleCount; i++) {
            // Each entry feeds back into diff, which drives the next index. Trace: i 0 gives 0,
            // and index becomes 1024; i 1 gives 1024/57 = 17, diff 58351, and index 2047; i 2
            // gives 35.
            short sinx = (short) (index / tmpAngleCount);
            sinTable[i] = sinx;
            diff -= sinx;
            index += diff / tmpAngleCount;
        }
        // The fixed indices assume angleCount stays 360.
        sinTable[180] = 0; // 有偏差，进行矫正
        sinTable[270] = -1024;
    }

    public static short sin(int angle) {
        // angle must not be negative; any non-negative angle wraps modulo 360.
        return sinTable[angle % angleCount];
    }

    public static short cos(int angle) {
        // Adding quarterCircle (90) shifts the sine table by a quarter turn.
        return sinTable[(angle + quarterCircle) % angleCount];
    }

    /**
     * Draws img one tileSize-wide strip at a time, each shifted by a sine wave, inside a window
     * effectLen long. The window widens as frame nears frames while the wave's amplitude shrinks
     * to 0; waves is the number of periods down the strips. Example: w 100 and frame 1 of 4 give a
     * 25-pixel window, amplitude 18 and a starting angle of 90.
     */
    public void drawWave(Graphics g, int frame, int frames, int axis,
                         Image img, int x, int y, int waves) {
        int w, h;
        // When axis is not horizontalMode the strips run as columns, so width and height swap.
        if (axis == horizontalMode) {
            w = img.getWidth();h = img.getHeight();
        } else {
            w = img.getHeight();h = img.getWidth();
        }
        // mid centres each strip's window on the image's long side.
        int mid = w / 2;
        int cell = h / tileSize;
        int effectLen = w * frame / frames;
        int angleSpan = w * (frames - frame) / (frames * 4);
        int angle = 360 * frame / frames;
        // Example: waves 2 over 40 strips gives 18 degrees per strip, so the wave completes two
        // periods.
        int angleStep = 360 * waves / cell;
        for (int i = 0; i < cell; i++) {
            // sin is scaled by 1024, so the shift stays within plus or minus angleSpan pixels;
            // frames and cell must not be 0.
            int offSet = angleSpan * sin(angle) >> 10;
            if (axis == horizontalMode) {
                g.setClip(x + mid - effectLen / 2 + offSet, y + i * tileSize, effectLen, tileSize);
                g.drawImage(img, x + offSet, y, 0);
            } else {
                g.setClip(x + i * tileSize, y + mid - effectLen / 2 + offSet, tileSize,
                        effectLen);
                g.drawImage(img, x, y + offSet, 0);
            }
            // angle keeps growing past 360; sin wraps it.
            angle += angleStep;
        }
    }

    public void drawImageDirect(Graphics g, Image img, int x, int y) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        // directGraphics is refetched on each call, and the image is always drawn mirrored.
        directGraphics.drawImage(img, x, y, 0, DirectGraphics.FLIP_HORIZONTAL); // 水平翻转
    }

    public void drawFadeIn(Graphics g, int x, int y, int width, int height, byte level) {
        g.setClip(x, y, width, height);
        // Black with alpha 16*level in the top byte: 0 leaves the screen as is, 8 gives 128, and
        // 16 wraps back to 0.
        int a = ((level * 2 * 8) & 0xff) << 24;
        // The clip set above limits this full-rectangle fill to the given region; the RGB part of
        // the colour is 0, so the fill is black.
        fillQuad(g, 0, 0, 176, 208, a);
    }

    public void drawFadeOut(Graphics g, int x, int y, int width, int height, byte level) {
        g.setClip(x, y, width, height);
        // Alpha runs the other way: 255 at level 0, 127 at 8, 15 at 15.
        int a = ((255 - (level * 2 * 8)) & 0xff) << 24;
        fillQuad(g, 0, 0, 176, 208, a);
    }

    public void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int color) {
        // x2 and y2 are opposite corners, not a width and height, and color is ARGB, so its top
        // byte sets the transparency.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[] x = {x1, x2, x2, x1};
        int[] y = {y1, y1, y2, y2};
        dg.fillPolygon(x, 0, y, 0, 4, color);
    }

    public void resetClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    public void drawRelativeToCamera(Graphics g, Image img, int screenX, int screenY,
                                     int regionW, int regionH, int anchorX, int anchorY) {
        // World coordinates become screen ones by subtracting cameraX and cameraY; the clip
        // limits drawing to the region, and anchorX and anchorY pick which part of img lands in
        // it.
        g.setClip(screenX - canvas.cameraX, screenY - canvas.cameraY, regionW, regionH);
        g.drawImage(img, screenX - canvas.cameraX - anchorX, screenY - canvas.cameraY - anchorY, 0);
    }

    /**
     * Same as drawRelativeToCamera, but without subtracting the camera offset.
     */
    public void drawImageClipped(Graphics g, Image img, int screenX, int screenY, int regionW,
                                 int regionH, int anchorX, int anchorY) {
        g.setClip(screenX, screenY, regionW, regionH);g.drawImage(img, screenX - anchorX, screenY - anchorY, 0);
    }

    /**
     * Reads a resource made of a 4-byte big-endian length followed by that many bytes, and returns
     * only those bytes.
     */
    public byte[] readResource(String name) {
        byte[] b = null;
        InputStream is = getClass().getResourceAsStream(name);
        int length = 0;
        try {
            byte[] header;
            int offset = 0;
            int count;
            header = new byte[4];
            is.read(header);
            for (int i = 0; i < 4; i++) {
                // Example: a header of 00 00 01 02 gives 1 * 256 + 2 = 258.
                length = length * 256 + (header[i] & 0xff);
            }
            // read may return fewer bytes than asked, so the loop below keeps reading until offset
            // reaches length. An exception is printed, and the array built so far, or null, is
            // returned.
            b = new byte[length];
            while (offset < length) {count = is.read(b, offset, length - offset);offset += count;
            }
        } catch (Exception e) {System.out.println("eeeeeeeee");}
        finally {
            try {
                is.close();
            } catch (Exception e) {}
        }
        return b;
    }

    /**
     * Walks the chunks that follow the 8-byte PNG signature, each a 4-byte length, a 4-byte type,
     * the data and a 4-byte CRC. The loop ends only when it reaches a PLTE chunk.
     */
    public void replacePalette(byte[] model, byte[] palette) {
        int pos = 8; // pos = 8 指针
        int len = 0;
        while (true) {
            // len is not reset between chunks, but the four multiplications by 256 shift any
            // earlier value out of the int, so len holds only the new length.
            for (int i = 0; i < 4; i++) {len = len * 256 + (model[pos++] & 0xff);}
            if (model[pos] == 'P' && model[pos + 1] == 'L' && model[pos + 2] == 'T' && model[pos + 3] == 'E') {
                pos += 4;
                // The palette resource's first 8 bytes are skipped, and its remaining bytes
                // overwrite the PLTE data in place.
                for (int i = 8; i < palette.length; i++) {
                    model[pos++] = palette[i];
                }
                return;
            } else {
                pos += 4;pos += len;pos += 4;
            }
        }
    }

    public Image loadPalImage(String imageName, String paletteName) {
        try {
            // imageData and paletteData keep the last loaded bytes after this call returns. Any
            // failure returns null.
            imageData = readResource(imageName);
            paletteData = readResource(paletteName);
            replacePalette(imageData, paletteData);
            return Image.createImage(imageData, 0, imageData.length);
        } catch (Exception e) {
            System.out.println("getPalImage " + paletteName + " error");
            return null;
        }
    }

    public boolean rectsOverlap(int x, int y, int width, int height, int x0, int y0, int width0, int height0) {
        // The comparisons are strict, so rectangles that only touch don't overlap: (0,0,10,10) and
        // (10,0,5,5) fail because 0+10 > 10 is false.
        if (((x + width) > x0) && ((x0 + width0) > x) && ((y + height) > y0) && ((y0 + height0) > y))
            return true;
        else
            return false;
    }
}
