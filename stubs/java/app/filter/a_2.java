// Stand-in for the GL filter library (a renderer): the skin filter the editor calls; filters leave the pixels as they are.
package app.filter;

public class a_2 extends BaseFilter {
    public a_2(int type) {
    }

    public void h(int a, int b, int c) {
    }
}
