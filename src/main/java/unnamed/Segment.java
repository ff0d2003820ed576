package unnamed;

/**
 * An empty value holder; none of the construction arguments are kept.
 */
public final class Segment
{
    /// The arguments are not retained.
    public Segment(
        final short first,
        final int   time,
        final int   duration,
        final int   speaker,
        final int   length)
    {
    }
}
