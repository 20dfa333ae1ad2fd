/*
 * A debug view that stretches an image over the whole view and marks detected faces on it, scaling
 * face coordinates from the source size to the view. Faces come packed in faceData, eight ints per
 * face, faceCount of them. Each face gets a box, an eye circle, a label with its eye distance and
 * an inner box coloured by score. A draw with a face count of zero or more also counts a frame and
 * shows a header with the count, the scale and the average frame rate. Every draw ends with two
 * border rectangles.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.prinotra.android.BestieCam.libapi.AppUtil;

public class FaceView extends View
{
    private Bitmap image;
    private int faceCount, faceData[];
    private float sourceWidth, sourceHeight;
    /**
     * Construction time; the frame rate is averaged over the whole span since then.
     */
    private long startTime;
    private int frameCount;
    private Paint bitmapPaint, boxPaint, textPaint;

    Paint labelPaint;

    public FaceView(Context context)
    {
        super(context);

        bitmapPaint = new Paint();
        boxPaint = new Paint();
        boxPaint.setStyle(Paint.Style.STROKE);
        textPaint = new Paint();
        labelPaint = new Paint();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        try
        {
            int view_width = this.getWidth();
            int view_height = this.getHeight();

            if(image != null)
            {
                Rect srcRect = new Rect(0, 0, image.getWidth(), image.getHeight());
                // The image fills the whole view.
                Rect dstRect = new Rect(0, 0, view_width, view_height);
                canvas.drawBitmap(image, srcRect, dstRect, bitmapPaint);
            }

            if(faceCount >= 0)
            {
                // E.g. a 640x480 source in a 1280x960 view gives a scale of 2.0 on both axes, so a
                // face at x 100 is drawn at x 200.
                float scaleX = view_width/sourceWidth;
                float scaleY = view_height/sourceHeight;

                // draw rect around each detected face
                for(int f=0; f<faceCount; f++)
                {
                    int offs_idx = f*8;     // each face has 8 fields (x, y, w, h, eye x, eye y, eye distance, score)
                    float x1 = faceData[offs_idx]*scaleX;
                    float y1 = faceData[offs_idx+1]*scaleY;
                    float x2 = x1+faceData[offs_idx+2]*scaleX;
                    float y2 = y1+faceData[offs_idx+3]*scaleY;

                    canvas.drawRect(x1, y1, x2, y2, boxPaint);

                    // draw eyes
                    float eye_cx = faceData[offs_idx+4]*scaleX;
                    float eye_cy = faceData[offs_idx+5]*scaleY;
                    canvas.drawCircle(eye_cx, eye_cy, 5, boxPaint);

                    // draw text
                    int eye_dist = faceData[offs_idx+6];
                    String text = String.format("Face %d [%d]", f, eye_dist);
                    textPaint.setColor(Color.YELLOW);
                    textPaint.setTextSize(30.0f);
                    canvas.drawText(text, eye_cx, eye_cy-15, textPaint);

                    // draw inner rect colored by score
                    int score = faceData[offs_idx+7];
                    // The inner box is inset by a twentieth of the outer width on every side, e.g.
                    // a 10 px inset for a 200 px box. Score 1 draws it green, any other value
                    // blue.
                    float width = (x2-x1)/20.0f;
                    boxPaint.setColor(score == 1 ? Color.GREEN : Color.BLUE);
                    canvas.drawRect(x1+width, y1+width, x2-width, y2-width, boxPaint);
                }

                // compute FPS
                frameCount++;
                // This is an average since construction, e.g. 120 frames over 4000 ms gives 30
                // fps. Draws with a negative face count are not counted.
                long timeDiff = System.currentTimeMillis()-startTime;
                float elapseInSecs = timeDiff/1000.0f;
                float fps = frameCount / elapseInSecs;

                // draw number of faces, scale factor and frames per second
                String text = String.format("Faces = %d, Scale: %.1f, %.1f. FPS: %.2f", faceCount, scaleX, scaleY, fps);
                textPaint.setColor(Color.YELLOW);
                textPaint.setTextSize(50.0f);
                labelPaint.setStyle(Paint.Style.FILL);
                labelPaint.setColor(Color.BLUE);
                // A filled blue band across the top, behind the header text.
                canvas.drawRect(5.0f, 5.0f, view_width-5, 70.0f, labelPaint);
                canvas.drawText(text, view_width/2, 50.0f, textPaint);
            }

            // draw rect around image
            boxPaint.setColor(Color.BLUE);
            // Drawn on every call, even with no image and no faces.
            canvas.drawRect(5.0f, 5.0f, view_width-10, view_height-10, boxPaint);

            // draw back rect
            boxPaint.setColor(Color.GREEN);
            canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), boxPaint);
        }
        catch(Exception e)
        {
            AppUtil.handleException(e);
        }
    }
}
