// Stand-in for the GL filter library (a renderer): only the members the app calls; filters leave the pixels as they are.
// Draws nothing: the preview surface keeps its clear colour. Keeps the output stage it is given.
package app.filter;

import java.nio.FloatBuffer;

public class GlTextureRenderer {
    public BaseFilter outputStage;
    public boolean useOutputStage = true;

    public GlTextureRenderer(int width, int height) {
    }

    public void draw(int textureId, FloatBuffer texCoords) {
    }

    public void setOutputStage(BaseFilter filter) {
        outputStage = filter;
    }

    public void setUseOutputStage(boolean use) {
        useOutputStage = use;
    }

    public void release() {
    }
}
