/*
 * Draws a pair of textured bars of thickness value along opposite screen edges: top and bottom, or
 * left and right, depending on the orientation fixed at construction. Screen size and texture name
 * are set from outside before draw is called. desiredValue is only stored and logged here.
 */
package by.fenteto.multitouchopengl;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11Ext;

public class BlackSpace {
    private static final String TAG = "BlackSpace";
    public static enum Orientation {HORIZONTAL, VERTICAL}

    ;
    private Orientation orientation = Orientation.HORIZONTAL;
    /**
     * Both sizes start at 0, so until they are set the strips have zero length and the second
     * strip sits at the origin.
     */
    private float screenWidth = 0;
    private float screenHeight = 0;
    private float desiredValue;
    public float value = 0f;
    public float velocity;

    public BlackSpace(Orientation orientation) {
        this.orientation = orientation;
    }

    public void setScreenWidth(float width) {
        this.screenWidth = width;
    }

    public void setScreenHeight(float height) {
        this.screenHeight = height;
    }

    public float getDesiredValue() {
        return desiredValue;
    }

    public void setDesiredValue(float desiredValue) {
        Log.d(TAG, "Desired value is " + desiredValue);
        this.desiredValue = desiredValue;
    }

    /**
     * Nothing is drawn while value is 0. With screenHeight 800 and value 50 in horizontal mode,
     * the strips span y 0 to 50 and 750 to 800, each the full screen width.
     */
    public void draw(GL10 gl) {
        if (value != 0) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureName);
            if (orientation == Orientation.HORIZONTAL) {
                ((GL11Ext) gl).glDrawTexfOES(0,
                        0,
                        0,
                        screenWidth,
                        value);
                ((GL11Ext) gl).glDrawTexfOES(0,
                        screenHeight - value,
                        0,
                        screenWidth,
                        value);
            } else {
                ((GL11Ext) gl).glDrawTexfOES(0,
                        0,
                        0,
                        value,
                        screenHeight);
                ((GL11Ext) gl).glDrawTexfOES(screenWidth - value,
                        0,
                        0,
                        value,
                        screenHeight);
            }
        }
    }

    /**
     * Stays 0 until setTextureName is called; draw binds it before drawing each pair of strips.
     */
    private int mTextureName;

    public void setTextureName(int name) {
        Log.d(TAG, "Set texture name to " + name);
        this.mTextureName = name;
    }

    public int getTextureName() {
        return mTextureName;
    }
}
