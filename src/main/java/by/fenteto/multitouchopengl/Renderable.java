/*
 * Shared public state for drawables: position, view size, bitmap size, zoom, pan offsets and
 * velocities, with no checks.
 */
package by.fenteto.multitouchopengl;

public abstract class Renderable {

    public float x = 0, y = 0, z = 0;
    public float width = 0, height = 0;
    public float bitmapWidth, bitmapHeight, normalizedWidth, normalizedHeight;
    public float zoomFactor = 1;
    public float dX = 0, dY = 0;
    public float velocityX, velocityY, velocityZ;

}
