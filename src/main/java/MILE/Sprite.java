package MILE;

import javax.microedition.lcdui.Image;

/**
 * The flipped variants may be null; drawSpriteFlipped then draws nothing for them.
 */
public class Sprite {
    int width;
    int height;
    Image image;            //holds on to sprite image
    Image imageFlipped;
    Image imageFlippedVert;
    Image imageFlippedBoth;
}
