/*
 * Mutable float pair with in-place set and add, length, and a signed angle between two vectors.
 */
package unnamed;

/**
 * A 2-D vector of floats, used for positions, moves and the line between two fingers.
 */
public class Vector2D {

    public float x;
    public float y;

    public Vector2D() {
    }

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Changes this vector in place and leaves other unchanged.
     */
    public void add(Vector2D other) {
        x += other.x;
        y += other.y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float length() {
        // Euclidean length. It is 0 for the zero vector.
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Signed angle in radians that turns a onto b, between -PI and PI. In screen coordinates
     * (y down) it is positive when b lies clockwise of a.
     */
    public static float angleBetween(Vector2D a, Vector2D b) {
        float cross = a.x * b.y - a.y * b.x;
        float dot = a.x * b.x + a.y * b.y;
        // atan2 of the cross and dot products gives the signed angle directly. For example, a
        // (1,0) and b (0,1) give cross 1 and dot 0, so the result is PI/2. With a zero vector both
        // are 0 and the result is 0.
        return (float) Math.atan2(cross, dot);
    }
}
