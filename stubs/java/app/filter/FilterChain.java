// Stand-in for the GL filter library (a renderer): only the members the app calls; filters leave the pixels as they are and keep the settings they are given.
package app.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterChain extends BaseFilter {
    public final List<BaseFilter> filters = new ArrayList<>();

    public void addFilter(BaseFilter filter) {
        filters.add(filter);
    }

    public void prepareExtraTexCoords() {
    }
}
