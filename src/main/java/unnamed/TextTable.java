/*
 * Fixed-capacity parallel arrays of text, id, position and flag, filled in order by add after
 * allocate sets the size. add drops entries once full, and size returns the capacity given to
 * allocate rather than how many were added; slots never filled hold null text and zeros.
 */
package unnamed;

final class TextTable
{

    private String[] texts;
    private short[] ids;
    private short[] xs;
    private short[] ys;
    private short[] flags;
    private int count;
    private int capacity;

    TextTable(NavMap resources)
    {
        super();
    }

    /**
     * Must run before add or any getter, since the arrays start null; calling it again discards
     * earlier entries.
     */
    public final void allocate(int size)
    {
        texts = new String[size];
        ids = new short[size];
        xs = new short[size];
        ys = new short[size];
        flags = new short[size];
        count = 0;
        capacity = size;
    }

    public final void add(String s, short label, short x, short y, short markLevel)
    {
        if (count < (texts.length))
        {
            texts[count] = s;
            ids[count] = label;
            xs[count] = x;
            ys[count] = y;
            flags[count] = markLevel;
            ++count;
        }
    }

    public final int size()
    {
        return capacity;
    }

    public final String getText(int i)
    {
        return texts[i];
    }

    public final short getId(int i)
    {
        return ids[i];
    }

    public final short getX(int i)
    {
        return xs[i];
    }

    public final short getY(int i)
    {
        return ys[i];
    }

    public final short getFlag(int i)
    {
        return flags[i];
    }
}
