// Stand-in for the GL filter library (a renderer): only the members the app calls; filters leave the pixels as they are.
package app.filter;

public class BeautyFilter extends BaseFilter {
    public BeautyFilter(float level) {
    }

    public void setStrength(int strength) {
    }
}
