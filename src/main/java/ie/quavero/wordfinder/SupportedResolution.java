package ie.quavero.wordfinder;

/**
 * One preview size offered by MainActivity's spinner, shown as width x height.
 */
public class SupportedResolution {
    private final int width;
    private final int height;

    public SupportedResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
