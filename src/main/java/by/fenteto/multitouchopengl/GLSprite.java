/*
 * Draws one bitmap as a textured rectangle that fits the view and can be zoomed between 1 and 5
 * times and panned. Its displayed size depends on whether the bitmap fits the view's width or its
 * height. zoom rescales the offsets dX and dY about a midpoint, and center then pulls the image
 * back to the view edges. zoomTo builds a Transformation for a bitmap-pixel rectangle. getResetDX
 * and getResetDY run it over the full bitmap to centre a letterboxed image, and draw applies those
 * offsets whenever the zoom factor is exactly 1.
 */
package by.fenteto.multitouchopengl;

import android.graphics.PointF;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

public class GLSprite extends Renderable {

    private static final String TAG = "GLSprite";
    private int mTextureName;
    private static final float MAX_ZOOM_FACTOR = 5.0f;
    private static final float MIN_ZOOM_FACTOR = 1.0f;

    public void setTexture(int name) {
        this.mTextureName = name;
    }

    public int getTextureName() {
        return mTextureName;
    }

    public void draw(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureName);
        // At zoom 1 any pan from move is replaced on every draw, so an unzoomed image sits at its
        // reset position.
        if (zoomFactor == 1.0f) {
            dX = getResetDX();
            dY = getResetDY();
        }
        float width, height;
        // A zero normalizedWidth or normalizedHeight gives an infinite float size here.
        width = getDisplayedWidth() / normalizedWidth;
        height = getDisplayedHeight() / normalizedHeight;
        ((GL11Ext) gl).glDrawTexfOES(getDisplayedX(), getDisplayedY(), z, width, height);
    }

    /**
     * True when the bitmap is wider in proportion than the view, so it fills the width with space
     * above and below: a 1000x500 bitmap in a 480x800 view gives 0.5 < 1.67.
     */
    private boolean isHorizontalInscribed() {
        return bitmapHeight / bitmapWidth < height / width;
    }

    private boolean isVerticalInscribed() {
        return bitmapWidth / bitmapHeight < width / height;
    }

    void zoom(final float zoomFactor, final PointF midPoint) {
        // The exact comparisons hold because the clamp below stores exactly MAX_ZOOM_FACTOR or
        // MIN_ZOOM_FACTOR.
        if ((this.zoomFactor == MAX_ZOOM_FACTOR && zoomFactor > 1) || (this.zoomFactor == MIN_ZOOM_FACTOR && zoomFactor < 1)) {
            return;
        }
        // Past the maximum only the part of the factor that the clamp keeps applies.
        final float factor = Math.min(zoomFactor, MAX_ZOOM_FACTOR / this.zoomFactor);
        this.zoomFactor *= factor;
        // Scales each offset about a fixed point so that point stays still on screen; for y the
        // fixed point is height minus midPoint.y.
        dX = (dX - midPoint.x) * factor + midPoint.x;
        dY = (dY - height + midPoint.y) * factor + height - midPoint.y;
        if (this.zoomFactor >= MAX_ZOOM_FACTOR) {
            this.zoomFactor = MAX_ZOOM_FACTOR;
        } else if (this.zoomFactor < MIN_ZOOM_FACTOR) {
            this.zoomFactor = MIN_ZOOM_FACTOR;
            dX = 0;
            dY = 0;

        }
        center(true, true, true);
    }

    public void zoom(float x1, float y1, float x2, float y2)  //expected pixel coords
    {
        PointF midPoint = new PointF();
        // The rectangle centre is converted from bitmap pixels to view units.
        midPoint.set((x1 + x2) * width / (bitmapWidth * 2), (y1 + y2) * height / (bitmapHeight * 2));
        float zoomFactorX = bitmapWidth / (x2 - x1);
        float zoomFactorY = bitmapHeight / (y2 - y1);
        // The smaller ratio is taken so the whole rectangle fits after zooming.
        float zoomFactor = Math.min(zoomFactorX, zoomFactorY);
        zoom(zoomFactor, midPoint);
    }

    /**
     * Adds to the offsets with no clamping.
     */
    public void move(float dX, float dY) {
        this.dX += dX;
        this.dY += dY;
    }

    /**
     * A bottom or left edge that has moved in past 0 is pulled back to 0; otherwise a top or right
     * edge that falls short of the view is pushed out to it. For height 800, displayedY -100 and
     * displayed height 600, deltaY is 300.
     */
    protected void center(boolean horizontally, boolean vertically, final boolean fromZoom) {
        float deltaX = 0, deltaY = 0;
        if (vertically) {
            if (getDisplayedY() > 0) {
                deltaY = -getDisplayedY();
            } else if (getDisplayedY() + getDisplayedHeight() < height) {
                deltaY = (height - getDisplayedY() - getDisplayedHeight());
            }
        }
        if (horizontally) {
            if (getDisplayedX() > 0) {
                deltaX = -getDisplayedX();
            } else if (getDisplayedX() + getDisplayedWidth() < width) {
                deltaX = (width - getDisplayedX() - getDisplayedWidth());
            }
        }
        dX += deltaX;
        dY += deltaY;
    }

    /**
     * Same edge rule as the instance center, but applied to a Transformation and using the view
     * size times its zoom rather than the letterbox-aware displayed size.
     */
    private static void center(GLSprite sprite, Transformation transformation) {
        float deltaX = 0, deltaY = 0;
        if (sprite.y + transformation.dY > 0) {
            deltaY = -sprite.y - transformation.dY;
        } else if (sprite.y + transformation.dY + sprite.height * transformation.zoomFactor < sprite.height) {
            deltaY = (sprite.height - sprite.y - transformation.dY - sprite.height * transformation.zoomFactor);
        }
        if (sprite.x + transformation.dX > 0) {
            deltaX = -sprite.x - transformation.dX;
        } else if (sprite.x + transformation.dX + sprite.width * transformation.zoomFactor < sprite.width) {
            deltaX = (sprite.width - sprite.x - transformation.dX - sprite.width * transformation.zoomFactor);
        }
        transformation.dX += deltaX;
        transformation.dY += deltaY;
    }

    Transformation zoomTo(int x1, int y1, int x2, int y2) //expected pixel coords
    {
        float zoomFactorX = this.bitmapWidth / (x2 - x1);
        float zoomFactorY = this.bitmapHeight / (y2 - y1);
        // For a letterboxed bitmap, the spare axis is measured against the bitmap span that the
        // view covers, not against the bitmap itself.
        if (isHorizontalInscribed()) {
            float height = computeInscribedHeight(this.bitmapWidth);
            zoomFactorY = height / (y2 - y1);
        } else if (isVerticalInscribed()) {
            float width = computeInscribedWidth(this.bitmapHeight);
            zoomFactorX = width / (x2 - x1);
        }
        Transformation transformation = new Transformation();
        transformation.zoomFactor = Math.min(zoomFactorX, zoomFactorY);
        {
            // Widens the rectangle about its centre to the view's aspect; only the y2 or x1 it
            // moves is read below.
            float h = y2 - y1;
            float w = x2 - x1;
            if (h / w < (this.height / this.width)) {
                float h1 = this.height * w / this.width;
                y2 = (int) ((y2 + y1 + h1) / 2);
            } else if (w / h < this.width / this.height) {
                float w1 = this.width * h / this.height;
                x1 = (int) ((x2 + x1 - w1) / 2);
            }
        }
        // The min term is view units per bitmap pixel at zoom 1. dY measures from the bitmap
        // bottom, hence bitmapHeight - y2.
        transformation.dX = -x1 * transformation.zoomFactor * Math.min(
                this.width / this.bitmapWidth,
                this.height / this.bitmapHeight);
        transformation.dY = -(this.bitmapHeight - y2) * transformation.zoomFactor *
                Math.min(this.width / this.bitmapWidth,
                        this.height / this.bitmapHeight);
        return transformation;
    }

    private float computeInscribedWidth(float bitmapHeight) {
        return this.width * bitmapHeight / this.height;
    }

    private float computeInscribedHeight(float bitmapWidth) {
        return this.height * bitmapWidth / this.width;
    }

    public float getDisplayedX() {
        return x + dX;
    }

    public float getDisplayedY() {
        return y + dY;
    }

    public float getDisplayedHeight() {
        if (isHorizontalInscribed()) {
            return (zoomFactor * bitmapHeight * width / bitmapWidth);
        } else {
            return height * zoomFactor;
        }
    }

    public float getDisplayedWidth() {
        if (isVerticalInscribed()) {
            return (zoomFactor * bitmapWidth * height / bitmapHeight);
        } else {
            return width * zoomFactor;
        }
    }

    public boolean isZoomed() {
        float zoomFactor = getZoomFactor();
        return (zoomFactor < 0.9f || zoomFactor > 1.1f);
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public float getResetDX() {
        // For a 480x800 view and a 400x1000 bitmap, zoomTo gives zoom 1, widens x1 to -100 and
        // uses scale 0.8, so dX is 80, which is (480 - 320) / 2 for the 320-wide image.
        return isVerticalInscribed() ? zoomTo(0, 0, (int) bitmapWidth, (int) bitmapHeight).dX : 0;
    }

    public float getResetDY() {
        return isHorizontalInscribed() ? zoomTo(0, 0, (int) bitmapWidth, (int) bitmapHeight).dY : 0;
    }
}
