import java.io.DataInputStream;

/**
 * A named point (an anchor) or polygon (a part) of a vector shape.
 */
final class Marker
{

    /** Is the part drawn? */
    public boolean visible = true;

    /** RGB colour of the part. */
    public int color;

    final String name;

    /* points in design units */
    final short[] xs, ys;

    private final Sprite owner;


    /**
     * Reads an anchor (name, x, y) or a part (name, colour, point count, points).
     */
    Marker(Sprite owner, DataInputStream dis, boolean part) throws Exception
    {
        this.owner = owner;
        name = dis.readUTF();
        int count = 1;
        if (part) {
            color = dis.readInt();
            count = dis.readByte();
        }
        xs = new short[count];
        ys = new short[count];
        for (int i = 0; i < count; i++) {
            xs[i] = dis.readShort();
            ys[i] = dis.readShort();
        }
    }


    /** X of the (first) point on the screen, as the shape is scaled and placed. */
    public int getX()
    {
        return owner.screenX(xs[0]);
    }


    /** Y of the (first) point on the screen, as the shape is scaled and placed. */
    public int getY()
    {
        return owner.screenY(ys[0]);
    }
}
