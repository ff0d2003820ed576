/*
 * Holds one map entry read from a ByteReader: a level, three style values, a position and a list
 * of link ids that hasLink searches linearly. The constructor is private, so read builds every
 * instance and fills the public fields after construction.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/** A named map entry with a position and a list of linked ids. */
public final class NamedEntry extends TreeNode
{

    // -- constructors --------------------------------------------------------
    private NamedEntry(String text, short id, short level)
    {
        super((byte) 2, id, (short) 0, level);
    }

    // style properties
    public byte kind;
    public short index;
    public short count;

    public Point position;
    public short links[];

    /**
     * Stays 0 unless more than one link was read, in which case it holds the link count.
     */
    private short linkIndex = 0;

    public final short getIndex()
    {

        return linkIndex;
    }

    public final boolean hasLink(short childId)
    {
        for (int i = 0; i < links.length; i++)
        {
            if (links[i] == childId)
            {
                return true;
            }
        }
        return false;
    }

    public static NamedEntry read(short id, ByteReader dis) throws UnsupportedEncodingException
    {

        String name = dis.readString();

        short level;

        level = dis.readShort();
        NamedEntry label = new NamedEntry(name, id, level);


        // read styles
        byte kind = dis.readByte();
        short index = dis.readShort();
        short count = dis.readShort();
        label.kind = kind;
        label.index = index;
        label.count = count;
        short x;
        short y;
        x = dis.readShort();
        y = dis.readShort();
        label.position = new Point(x, y);
        short nkids;

        nkids = dis.readShort();
        short totalSize = nkids;
        if (nkids > 1)
        {
            totalSize += 1; // one extra entry is stored when there is more than one link

            // Example: with nkids 3, four shorts are read and getIndex returns 3, the position of
            // the extra entry, which hasLink also scans; with nkids 0 or 1 getIndex returns 0.
            label.linkIndex = nkids;
        }
        short[] links = new short[totalSize];
        for (short i = 0; i < totalSize; ++i)
        {
            links[i] = dis.readShort();
        }
        label.links = links;
        return label;
    }
}
