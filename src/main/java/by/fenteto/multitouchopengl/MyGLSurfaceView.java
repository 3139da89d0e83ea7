/*
 * Drives a comic reader view that turns touch gestures into page and panel changes and animates an
 * OpenGL sprite between whole-page and panel views. Touches, page loads and the stepped transition
 * run on the UI thread through one Handler, which also chains automatic panel changes. The
 * renderer thread uploads the pending page bitmap and then draws the sprite and two black bars.
 * The bitmap and its changed flag pass between the threads under the view's monitor. setReader
 * must come before setPage or any touch, and setReaderActivity before any page change, because
 * both are used without null checks.
 */
package by.fenteto.multitouchopengl;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.dorvifen.UIMethods;
import com.dorvifen.activities.ReaderActivity;
import com.dorvifen.data.ComicsPanels;
import com.dorvifen.options.OptionConsts;
import com.dorvifen.reader.LandscapePageAdapter;
import com.dorvifen.reader.PageAdapter;
import com.dorvifen.reader.PortraitPageAdapter;
import com.dorvifen.storage.ComicsReader;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Shows the comic page by page, or panel by panel in PANEL mode. All page, panel, zoom and mode
 * state lives here and changes on the UI thread; the renderer only draws it.
 */
public class MyGLSurfaceView extends GLSurfaceView implements ChangePageCallback {
    private static final String TAG = "MyGLSurfaceView";
    /**
     * Pixels of horizontal travel from down to up; a gesture must exceed this and be more
     * horizontal than vertical to count as a swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    /**
     * Serves twice: as the per-axis limit for a tap, and as the smallest finger spread at which
     * pinch ratios are applied.
     */
    private static final int TAP_MAX_DISTANCE = 10;
    // One transition step per frame; the transition speed preference is the number of steps.
    private static final int FRAME_DELAY = 20;
    /**
     * Milliseconds a panel stays still after its transition ends before automatic mode moves on.
     */
    private static final int AUTOMATIC_TRANSITION_DELAY = 3000;

    public static enum ViewMode {FULLSCREEN, PANEL}

    private ReaderActivity readerActivity;
    private PageAdapter pageAdapter;
    private ViewMode viewMode = ViewMode.FULLSCREEN;
    /**
     * Index in the adapter's own page numbering, not the real page id; getPage converts it back.
     */
    private int page;
    // -1 and panels.length show the whole page before the first and after the last panel.
    private int panel = -1;
    private final GLSprite sprite = new GLSprite();
    private final BlackSpace horizontalSpace = new BlackSpace(BlackSpace.Orientation.HORIZONTAL);
    private final BlackSpace verticalSpace = new BlackSpace(BlackSpace.Orientation.VERTICAL);
    private final Handler handler = new Handler();
    /**
     * End state of the current transition as zoomTo computed it; the last animation step snaps to
     * it.
     */
    private Transformation target;
    /**
     * Frames run since showPanel, and the total from the preference; with 10 steps the animation
     * adds velocities 9 times and snaps on the 10th run, about 180 ms.
     */
    private int step, steps;
    // Page bitmap waiting for (or kept for) the texture; guarded by this.
    private Bitmap bitmap;
    /**
     * Set by showPage and by onSurfaceCreated, so a fresh GL context uploads the kept bitmap
     * again; the renderer clears it after uploading.
     */
    private boolean bitmapChanged;
    /**
     * Start point for the tap and swipe tests at up, previous point for drag deltas, previous
     * finger spread for the pinch ratio.
     */
    private float startX, startY, lastX, lastY, lastDistance;
    /**
     * Set by a second finger and reset only by the next ACTION_DOWN, so a pinch gesture is never
     * taken as a swipe or tap.
     */
    private boolean zooming;

    public MyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRenderer(new Renderer());
        // Frames are drawn only on requestRender, so each change to the sprite or bars must be
        // followed by one.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setReaderActivity(ReaderActivity readerActivity) {
        this.readerActivity = readerActivity;
    }

    public void setReader(ComicsReader reader, ComicsPanels panels) {
        // The adapter follows the orientation at the time of this call and is not rebuilt when it
        // changes.
        pageAdapter = UIMethods.isLandscapeMode(getContext())
                ? new LandscapePageAdapter(reader, panels)
                : new PortraitPageAdapter(reader, panels);
    }

    public void fitSpritesToScreen(int width, int height) {
        Log.v(TAG, "Fit sprites to " + width + "x" + height);
        sprite.width = width;
        sprite.height = height;
        horizontalSpace.setScreenWidth(width);
        horizontalSpace.setScreenHeight(height);
        verticalSpace.setScreenWidth(width);
        verticalSpace.setScreenHeight(height);
        // Before any page has loaded, bitmapWidth is 0 and fitting is skipped; showPage fits once
        // a page arrives.
        if (sprite.bitmapWidth > 0) {
            fit();
        }
    }

    /**
     * @param page the real page id, as the seek bar counts pages
     */
    public void setPage(int page) {
        // Maps the real id to an adapter index, then clamps it: with 20 pages, 25 becomes 19 and
        // -3 becomes 0. Unlike nextPage, the activity is not notified.
        this.page = Math.max(0, Math.min(pageAdapter.getPageNumber(page), pageAdapter.getPageCount() - 1));
        showPage(true);
    }

    public int getPage() {
        return pageAdapter != null ? pageAdapter.getPageId(page) : 0;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        Log.v(TAG, "Set view mode to " + viewMode);
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            // Entering PANEL starts at the first panel, and leaving it resets to -1; the same mode
            // only re-runs showPanel.
            panel = viewMode == ViewMode.PANEL ? firstPanel() : -1;
        }
        showPanel();
    }

    public int getPanelIndex() {
        return panel;
    }

    public float getZoomFactor() {
        return sprite.getZoomFactor();
    }

    public void nextPage() {
        if (page < pageAdapter.getPageCount() - 1) {
            page++;
            showPage(true);
            readerActivity.changePage(getPage());
        }
    }

    public void prevPage() {
        if (page > 0) {
            page--;
            // Going back opens the page at its last panel, so reading backwards continues where it
            // left off.
            showPage(false);
            readerActivity.changePage(getPage());
        }
    }

    private void nextPanel() {
        // At the last panel this turns the page; on the last page nextPage does nothing, so
        // automatic transitions stop there.
        if (panel < lastPanel()) {
            panel++;
            showPanel();
        } else {
            nextPage();
        }
    }

    private void prevPanel() {
        if (panel > firstPanel()) {
            panel--;
            showPanel();
        } else {
            prevPage();
        }
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    private int firstPanel() {
        boolean showBefore = preferences().getBoolean(OptionConsts.SHOW_BEFORE_TRANSITION,
                OptionConsts.DEFAULT_SHOW_BEFORE_TRANSITION);
        // A page without panels always starts at -1, so PANEL mode shows it whole.
        return showBefore || pageAdapter.getPanels(page).length == 0 ? -1 : 0;
    }

    private int lastPanel() {
        boolean showAfter = preferences().getBoolean(OptionConsts.SHOW_AFTER_TRANSITION,
                OptionConsts.DEFAULT_SHOW_AFTER_TRANSITION);
        int count = pageAdapter.getPanels(page).length;
        // With 4 panels this gives 4 (the whole page after panel 3) when showAfter is set,
        // otherwise 3; with no panels it gives -1, so every forward move turns the page.
        return showAfter && count > 0 ? count : count - 1;
    }

    private void showPage(boolean fromStart) {
        Log.v(TAG, "Show page " + page);
        try {
            Bitmap bmp = pageAdapter.loadPage(page);
            sprite.bitmapWidth = bmp.getWidth();
            sprite.bitmapHeight = bmp.getHeight();
            // powerOfTwo returns a float, so this divides in floating point: 600 pixels in a 1024
            // texture gives about 0.586.
            sprite.normalizedWidth = sprite.bitmapWidth / powerOfTwo(bmp.getWidth());
            sprite.normalizedHeight = sprite.bitmapHeight / powerOfTwo(bmp.getHeight());
            // Recycling the old bitmap inside the lock keeps it from being recycled while the
            // renderer uploads it.
            synchronized (this) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = bmp;
                bitmapChanged = true;
            }
        } catch (IOException e) {
            // On failure the sprite keeps the previous bitmap and sizes, and the panel and fit
            // steps still run.
            Log.e(TAG, "Can't load page " + page, e);
        }
        // Panels are read after loadPage: the landscape adapter shifts them when it joins pages.
        panel = viewMode != ViewMode.PANEL ? -1 : fromStart ? firstPanel() : lastPanel();
        fit();
    }

    /**
     * Shows the whole page at once, then moves to the current panel in PANEL mode.
     */
    private void fit() {
        // Pending steps would otherwise keep moving the sprite from the reset state below.
        handler.removeCallbacks(animation);
        handler.removeCallbacks(automaticTransition);
        // The whole-page transformation is applied at once, without animation, and the bars are
        // dropped.
        Transformation whole = sprite.zoomTo(0, 0, (int) sprite.bitmapWidth, (int) sprite.bitmapHeight);
        sprite.zoomFactor = whole.zoomFactor;
        sprite.dX = whole.dX;
        sprite.dY = whole.dY;
        horizontalSpace.value = 0;
        verticalSpace.value = 0;
        requestRender();
        if (viewMode == ViewMode.PANEL) {
            showPanel();
        }
    }

    /**
     * Starts the transition to the current panel, or to the whole page when there is none.
     */
    private void showPanel() {
        handler.removeCallbacks(animation);
        handler.removeCallbacks(automaticTransition);
        Rect[] panels = pageAdapter.getPanels(page);
        // r stays null outside PANEL mode and for the -1 and panels.length states, which show the
        // whole page.
        Rect r = viewMode == ViewMode.PANEL && panel >= 0 && panel < panels.length ? panels[panel] : null;
        target = r == null
                ? sprite.zoomTo(0, 0, (int) sprite.bitmapWidth, (int) sprite.bitmapHeight)
                : sprite.zoomTo(r.left, r.top, r.right, r.bottom);
        // The bars cover what zoomTo shows beside the panel to fill the screen.
        float scale = target.zoomFactor * Math.min(sprite.width / sprite.bitmapWidth,
                sprite.height / sprite.bitmapHeight);
        // horizontalSpace covers the gap above and below, verticalSpace the gap beside. For
        // example, an 800x1280 screen, a 1600x2560 page and zoomFactor 2 give a scale of 1, so a
        // panel 400 high leaves (1280-400)/2 = 440 on each side.
        horizontalSpace.setDesiredValue(r == null ? 0 : Math.max(0, (sprite.height - r.height() * scale) / 2));
        verticalSpace.setDesiredValue(r == null ? 0 : Math.max(0, (sprite.width - r.width() * scale) / 2));
        // Velocities are per-frame shares of the distance from the current state, so a transition
        // started mid-animation goes on from wherever the sprite is.
        steps = preferences().getInt(OptionConsts.TRANSITION_SPEED, OptionConsts.DEFAULT_TRANSITION_SPEED);
        step = 0;
        sprite.velocityX = (target.dX - sprite.dX) / steps;
        sprite.velocityY = (target.dY - sprite.dY) / steps;
        sprite.velocityZ = (target.zoomFactor - sprite.zoomFactor) / steps;
        horizontalSpace.velocity = (horizontalSpace.getDesiredValue() - horizontalSpace.value) / steps;
        verticalSpace.velocity = (verticalSpace.getDesiredValue() - verticalSpace.value) / steps;
        // Posted rather than run, so the first step happens on a later turn of the handler.
        handler.post(animation);
    }

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            step++;
            if (step < steps) {
                sprite.dX += sprite.velocityX;
                sprite.dY += sprite.velocityY;
                sprite.zoomFactor += sprite.velocityZ;
                horizontalSpace.value += horizontalSpace.velocity;
                verticalSpace.value += verticalSpace.velocity;
                handler.postDelayed(this, FRAME_DELAY);
            } else {
                // The last step sets the exact target values, which drops any rounding left by the
                // added velocities.
                sprite.dX = target.dX;
                sprite.dY = target.dY;
                sprite.zoomFactor = target.zoomFactor;
                horizontalSpace.value = horizontalSpace.getDesiredValue();
                verticalSpace.value = verticalSpace.getDesiredValue();
                // Each completed transition in PANEL mode schedules the next one, which chains the
                // panels until nextPanel stops.
                if (viewMode == ViewMode.PANEL && preferences().getBoolean(
                        OptionConsts.AUTOMATIC_TRANSITION, OptionConsts.DEFAULT_AUTOMATIC_TRANSITION)) {
                    handler.postDelayed(automaticTransition, AUTOMATIC_TRANSITION_DELAY);
                }
            }
            requestRender();
        }
    };

    private final Runnable automaticTransition = new Runnable() {
        @Override
        public void run() {
            nextPanel();
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask removes the pointer index that pointer-down events carry in the action.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startX = lastX = event.getX();
                startY = lastY = event.getY();
                zooming = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                zooming = true;
                lastDistance = distance(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (zooming && event.getPointerCount() > 1) {
                    float distance = distance(event);
                    // A tiny earlier spread would make the ratio jump: fingers 5 pixels apart
                    // moving to 50 would zoom by 10.
                    if (lastDistance > TAP_MAX_DISTANCE) {
                        sprite.zoom(distance / lastDistance, new PointF(
                                (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2));
                    }
                    lastDistance = distance;
                } else if (!zooming && viewMode == ViewMode.FULLSCREEN && sprite.isZoomed()) {
                    // Screen y runs down, the sprite's dY up.
                    sprite.move(event.getX() - lastX, lastY - event.getY());
                    sprite.center(true, true, false);
                }
                // The last point is updated in every branch, so drag deltas always come from the
                // previous move.
                lastX = event.getX();
                lastY = event.getY();
                requestRender();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - startX;
                float dy = event.getY() - startY;
                // dx -150 with dy 40 is a left swipe; under 10 pixels on both axes is a tap.
                boolean swipe = !zooming && Math.abs(dx) > SWIPE_MIN_DISTANCE && Math.abs(dx) > Math.abs(dy);
                boolean tap = !zooming && Math.abs(dx) < TAP_MAX_DISTANCE && Math.abs(dy) < TAP_MAX_DISTANCE;
                if (viewMode == ViewMode.PANEL) {
                    if (swipe && dx > 0) {
                        prevPanel();
                    } else if (swipe || tap) {
                        nextPanel();
                    }
                } else if (swipe && !sprite.isZoomed()) {
                    if (dx < 0) {
                        nextPage();
                    } else {
                        prevPage();
                    }
                }
                break;
        }
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Smallest power of two at least size: 600 gives 1024, 512 gives 512, and 0 or 1 gives 1.
     */
    private static float powerOfTwo(int size) {
        int result = 1;
        while (result < size) {
            result *= 2;
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callbacks stops steps and automatic transitions from running after the view
        // is detached.
        handler.removeCallbacks(animation);
        handler.removeCallbacks(automaticTransition);
        super.onDetachedFromWindow();
    }

    private class Renderer implements GLSurfaceView.Renderer {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glClearColor(0, 0, 0, 1);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            // The first texture name holds the page, and the second holds the black pixel that
            // both bars share.
            int[] names = new int[2];
            gl.glGenTextures(2, names, 0);
            sprite.setTexture(names[0]);
            // The bars are a one pixel black texture.
            Bitmap black = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            black.eraseColor(Color.BLACK);
            bindTexture(gl, names[1], new int[]{0, 1, 1, -1});
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, black, 0);
            black.recycle();
            horizontalSpace.setTextureName(names[1]);
            verticalSpace.setTextureName(names[1]);
            // A new context has no textures, so the flag makes the next frame upload the kept page
            // again.
            synchronized (MyGLSurfaceView.this) {
                bitmapChanged = true;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, final int width, final int height) {
            gl.glViewport(0, 0, width, height);
            // This is posted to the UI thread because sizes and fitting belong to that thread and
            // its handler.
            post(new Runnable() {
                @Override
                public void run() {
                    fitSpritesToScreen(width, height);
                }
            });
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (MyGLSurfaceView.this) {
                if (bitmapChanged && bitmap != null) {
                    // The page goes into the bottom left corner of a power of two texture, so
                    // GLSprite draws it at displayed size over normalized size.
                    int w = (int) powerOfTwo(bitmap.getWidth());
                    int h = (int) powerOfTwo(bitmap.getHeight());
                    // A 600x900 page gets a 1024x1024 texture; the sub-image goes at y 124, and
                    // the flipped crop spans the whole texture.
                    bindTexture(gl, sprite.getTextureName(), new int[]{0, h, w, -h});
                    int format = GLUtils.getInternalFormat(bitmap);
                    // Passing null only allocates the full texture; the sub-image below then fills
                    // its part.
                    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, w, h, 0, format, GLUtils.getType(bitmap), null);
                    GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, h - bitmap.getHeight(), bitmap);
                    bitmapChanged = false;
                }
            }
            // The bars are drawn after the sprite so that they cover it.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            sprite.draw(gl);
            horizontalSpace.draw(gl);
            verticalSpace.draw(gl);
        }

        private void bindTexture(GL10 gl, int name, int[] crop) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // Crop rectangles run bottom up; a negative height turns the top-down bitmap upright.
            ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
        }
    }
}
