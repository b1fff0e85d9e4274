/*
 * Lets the user draw freehand strokes onto a bitmap and saves the result as a PNG at the path in
 * src. The bitmap is either a blank screen-sized sheet or the image decoded from src.
 * initializeInkView must run first, and surfaceChanged then fits the bitmap to the screen and
 * records the size touches may use. Each stroke lives in path, previewed by onDraw, until the
 * finger lifts and it is painted into the bitmap; a pixel snapshot taken as each stroke starts
 * feeds undo.
 */
package ellefen.forms.uiHelpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.user.CurrentUser;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class InkView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Result of preparing the bitmap: OUT_OF_MEMORY when decoding or scaling ran out of memory,
     * OTHERS for any other exception, including a file that could not be decoded.
     */
    public enum BitmapError {

        NONE, OUT_OF_MEMORY, OTHERS

    }

    /**
     * Held as an Activity rather than a plain Context because surfaceChanged finishes it when the
     * bitmap cannot be prepared.
     */
    private Activity context;
    private String src;
    private Paint paint;
    /**
     * Size of the image as decoded from the file, or the screen size for a blank sheet; save
     * scales back to it and every refit starts from it.
     */
    private int backgroundWidth, backgroundHeight;
    /**
     * Size of the bitmap as currently shown, set in surfaceChanged; touches to the right of or
     * below it are ignored.
     */
    private int currentBackgroundWidth, currentBackgroundHeight;
    private Bitmap backgroundBitmap;
    private Canvas canvas;
    private Paint inkViewPaint;
    private boolean inEraserMode;
    private int screenWidth;
    private int screenHeight;
    private SurfaceHolder surfaceHolder;
    private float x;
    private float y;
    private Path path;
    /**
     * isInsideBitmap is true only from a down event that fell on the image to the next up event,
     * so a stroke that starts off the image is dropped entirely.
     */
    private boolean isInsideBitmap, imageExists;

    /**
     * Pixel snapshots of the bitmap taken before each stroke, oldest first, capped at MAX_ARRAY
     * entries.
     */
    private ArrayList<ByteBuffer> bitmapList;
    private static int MAX_ARRAY = 3;
    private boolean isAnnotation;

    public boolean isAnnotation() {
        return isAnnotation;
    }

    public void setAnnotation(boolean annotation) {
        isAnnotation = annotation;
    }

    // Flag simulates the toggle effect to enable or disable eraser mode
    public boolean isInEraserMode() {
        return inEraserMode;
    }

    public void setInEraserMode(boolean inEraserMode) {
        this.inEraserMode = inEraserMode;
    }

    public int getColor() {
        return inkViewPaint.getColor();
    }

    public void setColor(int color) {
        inkViewPaint.setColor(color);
    }

    public float getPenWidth() {
        return inkViewPaint.getStrokeWidth();
    }

    public void setPenWidth(float strokeWidth) {
        inkViewPaint.setStrokeWidth(strokeWidth);
    }

    public Paint getInkViewPaint() {
        return inkViewPaint;
    }

    public void setInkViewPaint(Paint inkViewPaint) {
        this.inkViewPaint = inkViewPaint;
    }

    public InkView(Activity context, String src, boolean imageExists, boolean isAnnotation) {
        super(context);
        this.src = src;
        this.context = context;
        this.imageExists = imageExists;
        this.isAnnotation = isAnnotation;
    }

    /**
     * Must run before the view is drawn or touched; path, paints and canvas are built only when
     * the result is NONE, so on any other result they stay null and the view cannot draw.
     */
    public BitmapError initializeInkView() {

        bitmapList = new ArrayList<ByteBuffer>();
        BitmapError error = BitmapError.NONE;
        screenWidth = Utils.getScreenWidth(context);
        screenHeight = Utils.getScreenHeight(context);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        if (!imageExists) {
            setBackgroundColor(Color.WHITE);
            // A blank sheet matches the screen, so its original and shown sizes coincide and save
            // writes a screen-sized PNG.
            backgroundBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            backgroundWidth = screenWidth;
            backgroundHeight = screenHeight;
        } else {
            error = initialize();
        }
        if (error.equals(BitmapError.NONE)) {
            path = new Path();
            paint = new Paint(Paint.DITHER_FLAG);
            canvas = new Canvas(backgroundBitmap);
            createDefaultInkViewPaint(context);
        }
        return error;
    }

    /**
     * A stored pen color of 0 counts as unset: the pen is then red for annotations and black
     * otherwise, and the width falls back to 7 even if a width was stored, because the width
     * choice also keys on the color.
     */
    private void createDefaultInkViewPaint(Activity context) {

        CurrentUser user = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();

        inkViewPaint = new Paint();
        inkViewPaint.setAntiAlias(true);
        inkViewPaint.setDither(true);

        if (user.getPenColor() == 0) {
            if (isAnnotation) {

                inkViewPaint.setColor(Color.RED);
            } else {
                inkViewPaint.setColor(Color.BLACK);
            }
        } else {
            inkViewPaint.setColor(user.getPenColor());
        }

        inkViewPaint.setStyle(Paint.Style.STROKE);
        inkViewPaint.setStrokeJoin(Paint.Join.ROUND);
        inkViewPaint.setStrokeCap(Paint.Cap.ROUND);

        if (user.getPenColor() == 0) {
            inkViewPaint.setStrokeWidth(7);

        } else {
            inkViewPaint.setStrokeWidth(user.getPenWidth());
        }

    }

    @Override
    public void onDraw(Canvas canvas) {
        // draw the background bitmap
        this.canvas.drawColor(0x00FFFFFF);
        canvas.drawBitmap(backgroundBitmap, 0, 0, paint);
        canvas.drawPath(path, inkViewPaint);
    }

    /**
     * Always returns true so the view keeps getting the move and up events of a gesture it chose
     * to ignore.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                if (x <= currentBackgroundWidth && y <= currentBackgroundHeight) {
                    isInsideBitmap = true;
                    // The snapshot is taken before the new stroke reaches the bitmap, so undo
                    // returns to the state just before this stroke.
                    addBitmapToList();
                    path.reset();
                    path.moveTo(x, y);
                    this.x = x;
                    this.y = y;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:

                if (x <= currentBackgroundWidth && y <= currentBackgroundHeight && isInsideBitmap) {
                    float dx = Math.abs(this.x - x);
                    float dy = Math.abs(this.y - y);
                    // Moves under 4 pixels on both axes are skipped to smooth jitter. Example:
                    // from (10,10) to (20,14), dx is 10, so a curve with control point (10,10)
                    // ends at the midpoint (15,12).
                    if (dx >= 4 || dy >= 4) {
                        path.quadTo(this.x, this.y, (x + this.x) / 2,
                                (y + this.y) / 2);
                        this.x = x;
                        this.y = y;

                    }
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (isInsideBitmap) {
                    // Ending at the last accepted point closes the gap left by curves that stop at
                    // midpoints; the stroke is then painted permanently into the bitmap.
                    path.lineTo(this.x, this.y);
                    canvas.drawPath(path, inkViewPaint);
                    // free up path resources
                    path.reset();

                    invalidate();
                }
                isInsideBitmap = false;
                break;
        }
        return true;
    }

    /**
     * Once MAX_ARRAY snapshots are held, each shifts one slot toward the front and the newest
     * takes the last slot, so with room for three, [A,B,C] plus D becomes [B,C,D].
     */
    private void addBitmapToList() {
        ByteBuffer buffer = ByteBuffer
                .allocate(backgroundBitmap.getRowBytes()
                        * backgroundBitmap.getHeight());
        backgroundBitmap.copyPixelsToBuffer(buffer);

        if (bitmapList.size() == MAX_ARRAY) {

            for (int i = 0; i < bitmapList.size() - 1; i++) {
                bitmapList.set(i, bitmapList.get(i + 1));
            }
            bitmapList.set(bitmapList.size() - 1, buffer);
        } else {
            bitmapList.add(buffer);
        }
    }

    /**
     * Restores the newest snapshot and drops it, undoing one stroke per call. Needs at least one
     * snapshot (see isUndoAvailable); on an empty list get throws IndexOutOfBoundsException.
     */
    public void undo() {
        ByteBuffer buffer = bitmapList.get(bitmapList.size() - 1);
        // copyPixelsToBuffer left the position at the end, so it is reset before the pixels are
        // read back.
        buffer.rewind();
        backgroundBitmap.copyPixelsFromBuffer(buffer);
        bitmapList.remove(bitmapList.size() - 1);
        invalidate();

    }

    public boolean isUndoAvailable() {

        return bitmapList.size() > 0;
    }

    /**
     * The eraser paints opaque white with a wider stroke, covering ink rather than making pixels
     * transparent.
     */
    private void createEraser() {

        inkViewPaint = new Paint();
        inkViewPaint.setAntiAlias(true);
        inkViewPaint.setDither(true);
        inkViewPaint.setColor(Color.WHITE);
        inkViewPaint.setStyle(Paint.Style.STROKE);
        inkViewPaint.setStrokeJoin(Paint.Join.ROUND);
        inkViewPaint.setStrokeCap(Paint.Cap.ROUND);
        inkViewPaint.setStrokeWidth(18);

    }

    /**
     * Unlike setInEraserMode, this also swaps the paint. Leaving eraser mode rebuilds the pen from
     * the user's stored settings, so a color or width set through setColor or setPenWidth is not
     * kept.
     */
    public void drawInEraserMode() {
        // Toggle eraser mode
        inEraserMode = !inEraserMode;


        if (inEraserMode == true) {
            createEraser();
        } else {
            createDefaultInkViewPaint(context);
        }

    }

    /**
     * Scales back to the dimensions decoded from the file, so the saved image keeps its original
     * size. Failures are printed and shown to the user, and the caller is not told.
     */
    public void save() {

        Bitmap b1 = Bitmap.createScaledBitmap(backgroundBitmap,
                backgroundWidth, backgroundHeight, false);


        FileOutputStream out;
        try {

            out = new FileOutputStream(src);

            b1.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            CustomToast.create(context, context.getString(R.string.ink_error_encountered),
                    CustomToast.ToastType.Error, true);
        } catch (IOException e) {
            e.printStackTrace();
            CustomToast.create(context, context.getString(R.string.ink_error_encountered),
                    CustomToast.ToastType.Error, true);
        }

    }

    /**
     * Records the decoded size before fitting the image to the screen. decodeFile returns null for
     * a file it cannot decode, and the NullPointerException that follows is reported as OTHERS.
     */
    private BitmapError initialize() {

        BitmapError error;
        try {
            setBackgroundColor(Color.WHITE);
            backgroundBitmap = BitmapFactory.decodeFile(src);
            backgroundWidth = backgroundBitmap.getWidth(); // copying the original height and width of the bitmap file
            backgroundHeight = backgroundBitmap.getHeight();

            // Decoded bitmaps are immutable, so a mutable copy is made for the Canvas to draw on;
            // a null config falls back to ARGB_8888.
            Bitmap.Config config = backgroundBitmap.getConfig();
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }
            backgroundBitmap = backgroundBitmap.copy(config, true);
            calculateBitmapSize();
            error = BitmapError.NONE;
        } catch (OutOfMemoryError e) {
            error = BitmapError.OUT_OF_MEMORY;
        } catch (Exception e) {
            error = BitmapError.OTHERS;
        }
        return error;
    }

    // method to scale the bitmap image according to screen size
    private void calculateBitmapSize() {
        // Fits the bitmap to the screen keeping its aspect ratio: match the screen's shorter side,
        // then, if the other side overflows, match that side using the original size. Example on a
        // 1280x800 screen with a 2000x1000 image: ratio 0.8 gives 1600x800; 1600 exceeds 1280, so
        // ratio 0.64 gives 1280x640.
        screenWidth = Utils.getScreenWidth(context);
        screenHeight = Utils.getScreenHeight(context);

        if (screenWidth > screenHeight) {
            double ratio = (double) screenHeight / backgroundHeight;
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                    (int) (backgroundBitmap.getWidth() * ratio),
                    screenHeight, false);
            if (backgroundBitmap.getWidth() > screenWidth) {
                ratio = (double) screenWidth / backgroundWidth;
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                        screenWidth, (int) (backgroundHeight * ratio), false);
            }
        } else {
            double ratio = (double) screenWidth / backgroundWidth;
            backgroundBitmap = Bitmap
                    .createScaledBitmap(backgroundBitmap, screenWidth,
                            (int) (backgroundBitmap.getHeight() * ratio), false);
            if (backgroundBitmap.getHeight() > screenHeight) {
                ratio = (double) screenHeight / backgroundHeight;
                backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                        (int) (backgroundWidth * ratio), screenHeight, false);
            }
        }
    }

    /**
     * Scaling back to the original size first makes every refit start from the same dimensions;
     * the canvas and touch bounds then follow the new bitmap. On failure the user is told and the
     * activity closes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        try {
            backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
                    backgroundWidth, backgroundHeight, false);
            calculateBitmapSize();
            canvas = new Canvas(backgroundBitmap);
            currentBackgroundWidth = backgroundBitmap.getWidth();
            currentBackgroundHeight = backgroundBitmap.getHeight();

        } catch (OutOfMemoryError e) {
            CustomToast.create(context, context.getString(R.string.ink_error_image_big),
                    CustomToast.ToastType.Error, true);
            context.finish();
        } catch (Exception e) {
            CustomToast.create(context, context.getString(R.string.ink_error_encountered),
                    CustomToast.ToastType.Error, true);
            context.finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


}
