/*
 * Holds a graph node's coordinates, its outgoing links as two parallel arrays, and the mutable
 * bookkeeping a path search reads and writes: a status byte, a distance and the previous node's
 * id.
 */
package unnamed;

public final class GraphNode {
    private byte status;
    private int distance;
    private short previous;
    public final short x;
    public final short y;
    /**
     * Parallel to values: entry i of indices and entry i of values describe the same link, and
     * both arrays have the links length given at construction.
     */
    public final short[] indices;
    public final short[] values;

    public GraphNode(short id, short x, short y, byte data, short links) {
        this.x = x;
        this.y = y;
        this.indices = new short[links];
        this.values = new short[links];
        this.status = 0;
        // Stands for an unreached node
        this.distance = 2000000000;
        // -1 marks that no predecessor has been recorded yet.
        this.previous = -1;
    }

    public final void setStatus(byte status) {
        this.status = status;
    }

    public final byte getStatus() {
        return this.status;
    }

    public final void setDistance(int distance) {
        this.distance = distance;
    }

    public final int getDistance() {
        return this.distance;
    }

    public final void setPrevious(short previous) {
        this.previous = previous;
    }

    public final short getPrevious() {
        return this.previous;
    }
}
