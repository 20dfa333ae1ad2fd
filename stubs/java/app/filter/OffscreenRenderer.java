// Stand-in for the GL filter library (a renderer): only the members the app calls; filters leave the pixels as they are.
// The renderer hands back the bitmap it was given.
package app.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class OffscreenRenderer {
    private Bitmap image;

    public void loadBitmap(Bitmap image) {
        this.image = image;
    }

    public void setFilter(BaseFilter filter) {
    }

    public void readBitmap(Bitmap dst) {
        if (dst != image) new Canvas(dst).drawBitmap(image, 0, 0, null);
    }

    public void release() {
        image = null;
    }
}
