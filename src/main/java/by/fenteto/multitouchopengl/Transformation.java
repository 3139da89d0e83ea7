/*
 * Holds a zoom factor and pan offsets that GLSprite.zoomTo returns without changing the sprite.
 */
package by.fenteto.multitouchopengl;

public class Transformation {
    float dX = 0;
    float dY = 0;
    float zoomFactor = 0;

}
