/**
 * Width and height are bytes, limiting each to -128..127.
 */
class Box {
    short posX;
    short posY;
    byte width;
    byte height;

    Box(short x, short y, byte i, byte j) {
        posX = x;
        posY = y;
        width = i;
        height = j;
    }
}
