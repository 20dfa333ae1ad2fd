// Stand-in for the GL filter library (a renderer): the lookup-table filter the editor holds; filters leave the pixels as they are.
package app.filter;

import android.graphics.Bitmap;

public class j_2 extends LookupFilter {
    public j_2(Bitmap lookupTable, float intensity) {
        super(lookupTable, intensity);
    }
}
