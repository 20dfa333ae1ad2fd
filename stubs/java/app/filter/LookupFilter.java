// Stand-in for the GL filter library (a renderer): only the members the app calls; filters leave the pixels as they are and keep the settings they are given.
package app.filter;

import android.graphics.Bitmap;

public class LookupFilter extends BaseFilter {
    public float intensity;

    public LookupFilter(Bitmap lookupTable, float intensity) {
        this.intensity = intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }
}
