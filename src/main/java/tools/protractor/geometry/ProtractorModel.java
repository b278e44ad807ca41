package tools.protractor.geometry;

/**
 * The two lines of the protractor's two-line mode, each through two handles, and the point where
 * they cross.
 */
public class ProtractorModel {
    private int x1, y1, x2, y2, x3, y3, x4, y4;
    private int intersectionX, intersectionY;
    private final GeometryUtil geometry = new GeometryUtil();

    public ProtractorModel(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        setLines(x1, y1, x2, y2, x3, y3, x4, y4);
    }

    public void setLines(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.x3 = x3;
        this.y3 = y3;
        this.x4 = x4;
        this.y4 = y4;
    }

    /**
     * Works out the crossing of the two lines; false when they are parallel, and the last
     * crossing stays.
     */
    public boolean computeIntersection() {
        double[] point = new double[2];
        if (geometry.lineIntersection(x1, y1, x2, y2, x3, y3, x4, y4, point) < 0) {
            return false;
        }
        intersectionX = (int) Math.round(point[0]);
        intersectionY = (int) Math.round(point[1]);
        return true;
    }

    public int getIntersectionX() {
        return intersectionX;
    }

    public int getIntersectionY() {
        return intersectionY;
    }
}
