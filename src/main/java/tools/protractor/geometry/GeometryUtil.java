package tools.protractor.geometry;

/**
 * Plane geometry of the protractor: where two lines cross and the angle between two rays.
 */
public class GeometryUtil {

    /**
     * Where the line through (x1,y1)-(x2,y2) crosses the line through (x3,y3)-(x4,y4); the point
     * goes into out[0], out[1]. Returns -1 when the lines are parallel (or a line has no length),
     * 1 when the point lies on both segments and 0 when it lies on their extensions.
     */
    public int lineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4,
            double[] out) {
        double denominator = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        if (Math.abs(denominator) < 1e-9) {
            return -1;
        }
        double a = x1 * y2 - y1 * x2;
        double b = x3 * y4 - y3 * x4;
        out[0] = (a * (x3 - x4) - (x1 - x2) * b) / denominator;
        out[1] = (a * (y3 - y4) - (y1 - y2) * b) / denominator;
        return onSegment(x1, y1, x2, y2, out[0], out[1]) && onSegment(x3, y3, x4, y4, out[0], out[1]) ? 1 : 0;
    }

    private static boolean onSegment(double x1, double y1, double x2, double y2, double x, double y) {
        return x >= Math.min(x1, x2) - 1e-6 && x <= Math.max(x1, x2) + 1e-6 && y >= Math.min(y1, y2) - 1e-6
                && y <= Math.max(y1, y2) + 1e-6;
    }

    /**
     * The angle, in radians from 0 to pi, at the vertex between the rays towards a and towards b
     * (points of two or three coordinates).
     */
    public static double angleBetween(double[] vertex, double[] a, double[] b) {
        double dot = 0;
        double lengthA = 0;
        double lengthB = 0;
        for (int i = 0; i < Math.min(vertex.length, Math.min(a.length, b.length)); i++) {
            double da = a[i] - vertex[i];
            double db = b[i] - vertex[i];
            dot += da * db;
            lengthA += da * da;
            lengthB += db * db;
        }
        if (lengthA == 0 || lengthB == 0) {
            return 0;
        }
        double cos = dot / Math.sqrt(lengthA * lengthB);
        return Math.acos(Math.max(-1, Math.min(1, cos)));
    }
}
