// Stand-in for the GL filter library (a renderer): only the members the app calls; filters leave the pixels as they are.
package app.filter;

import android.graphics.Bitmap;

public class LookupFilter extends BaseFilter {
    public LookupFilter(Bitmap lookupTable, float intensity) {
    }

    public void setIntensity(float intensity) {
    }
}
