import javax.microedition.lcdui.Graphics;

/**
 * Visual flow of the game.
 */
public interface Scene
{

    /**
     * Paints the scene.
     *
     * @param g contains the graphic object for depiction
     */
    void paint(Graphics g);


    /**
     * Paints the HUD.
     *
     * @param gc contains the graphic object for depiction
     */
    void paintHud(Graphics gc);


    /**
     * Updates the state of the flow.
     */
    void update();
}
