// Stand-in for the GL filter library (a renderer): only the members the app calls; filters leave the pixels as they are and keep the settings they are given.
package app.filter;

public class BeautyFilter extends BaseFilter {
    public final float level;
    public int strength;

    public BeautyFilter(float level) {
        this.level = level;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }
}
