/**
 * The hero of a stage: where it stands on the map and what the status
 * screen shows of it.
 */
final class Hero
{

    //position on the map, in tiles
    public int col, row;

    public int level, experience, maxHealth;

    public final Stats stats = new Stats();


    /** The hero's current values. */
    static final class Stats
    {
        public int health;
    }
}
