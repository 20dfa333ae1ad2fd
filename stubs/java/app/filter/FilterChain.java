// Stand-in for the GL filter library (a renderer): only the members the app calls; filters leave the pixels as they are.
package app.filter;

public class FilterChain extends BaseFilter {
    public void addFilter(BaseFilter filter) {
    }

    public void prepareExtraTexCoords() {
    }
}
