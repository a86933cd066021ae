/**
 * Holds a rectangle as a short position and a byte width and height.
 */
class Box {
    short posX;
    short posY;
    byte width;
    byte height;

    Box(short x, short y, byte width, byte height) {
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
    }
}
