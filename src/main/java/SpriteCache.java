/**
 * Very simple fixed-size cache of sprites loaded by path.
 */
final class SpriteCache
{

    /**
     * Parallel arrays indexed by slot: a key, the sprite loaded from it, and a count.
     */
    private static String[] keys         = new String[20];
    private static Sprite[] sprites    = new Sprite[20];
    private static int[]    refCounts = new int[20];


    private SpriteCache() { }


    public static final Sprite load(String key) throws Exception
    {
        int emptySlot = -1;
        // Slots fill from index 0 upward and are only cleared together by releaseAll, so the scan
        // can stop at the first empty slot; a key already present returns its shared sprite.
        for (int i = 0; i < 20; i++) {
            if (keys[i] == null) {
                emptySlot = i;
                break;
            } else if (keys[i].equals(key)) {
                return sprites[i];
            }
        }
        // Fixed size cache can only contain 20 sprites
        sprites[emptySlot] = new Sprite(key);
        keys[emptySlot] = key;
        ++refCounts[emptySlot];
        return sprites[emptySlot];
    }


    public static final void releaseAll()
    {
        for (int i = 0; i < 20; i++) {
            if (sprites[i] != null) {
                System.out.println("Liberando " + keys[i]);
                sprites[i].release();
            }
            // Clearing every slot leaves the cache as at startup, so load fills from slot 0 again.
            sprites[i] = null;
            keys[i]    = null;
            refCounts[i] = 0;
        }
    }
}
