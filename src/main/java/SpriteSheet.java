import java.io.DataInputStream;

/**
 * A vector scene: the named shapes of one intro, read from a ".vgg" stream.
 * <p>
 * The stream holds the art's design width (short), the shape count (short)
 * and each shape: its name (UTF), anchor count (byte) and anchors (name UTF,
 * x short, y short), part count (byte) and parts (name UTF, RGB colour int,
 * point count byte, points as x and y shorts).
 */
public final class SpriteSheet
{

    private int      designWidth;
    private Sprite[] shapes;


    public SpriteSheet(DataInputStream dis) throws Exception
    {
        designWidth = dis.readShort();
        // The count is a signed short, so a negative value throws when the array is made.
        shapes = new Sprite[dis.readShort()];
        for (int i = 0; i < shapes.length; i++)
            shapes[i] = new Sprite(dis.readUTF(), dis);
    }


    /** The art's design width plus 2. */
    public final int size()
    {
        return designWidth + 2;
    }


    /** Sets the scale (16.16 fixed point) from design units to screen pixels. */
    public final void setScale(int scale)
    {
        for (int i = 0; i < shapes.length; i++)
            shapes[i].setScale(scale);
    }


    public final Sprite getSprite(String name)
    {
        // Names are compared exactly. The first match wins, and null comes back when none matches.
        for (int i = 0; i < shapes.length; i++)
            if (shapes[i].getName().equals(name))
                return shapes[i];
        return null;
    }
}
