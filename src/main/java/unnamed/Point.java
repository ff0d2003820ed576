/*
 * Immutable pair of short map coordinates.
 */
package unnamed;

public final class Point
{

    public final short x, y;

    public Point(short x, short y)
    {
        this.x = x;
        this.y = y;
    }
}
