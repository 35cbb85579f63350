/*
 * Plays one of five scripted cutscenes, chosen by the index passed to the constructor, by
 * advancing a frame counter through fixed frame ranges per scene. doWork first runs setup, which
 * loads the subtitle strings, font and the scene's sprite sheet, and may show subtitle cards that
 * wait for a key. It then loops: each update fetches sprites and paints static backgrounds into
 * the shared buffer graphics on the first frame of a stage, and moves animated parts. render,
 * which draws only while state is 2, paints those animated parts on top, then the letterbox bars
 * and the skip prompt. The finished, fadingIn and fadingOut flags are shared between the loop,
 * render and update(key), which ends waits or skips the scene.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class IntroScene
        extends Task {
    /**
     * Sheet resource per scene, indexed by the scene number.
     */
    private static final String frameFiles[] = { "m0.vgg", "m1.vgg", "m2.vgg", "m3.vgg", "m4.vgg" };
    /**
     * Subtitle string index shown as a full-screen card before loading the sheet, or -1 for none;
     * only scene 0 has one.
     */
    private static final int startStrings[] = { 3, -1, -1, -1, -1 };
    /**
     * Subtitle card index shown after loading, or -1; paired with startStrings to pick a setup
     * path.
     */
    private static final int endStrings[] = { 4, -1, -1, -1, -1 };
    
    /**
     * state is 0 when idle or done, 1 during setup and 2 while playing; render draws nothing
     * unless it is 2. scale is a 16.16 fixed-point factor mapping sheet units to screen width.
     */
    private int state=0, scene, scale;
    /**
     * offsetY centres a square scene area on a portrait screen; barHeight is the current height of
     * each black letterbox bar, animated by the fades.
     */
    private int frame, offsetY, barHeight;
    private boolean fadingIn, fadingOut;
    private Graphics graphics;
    private String strings[];
    private FrameTimer timer;
    
    /**
     * Ends the main loop and also the wait inside showLoadingPrompt; set by a skip key or when the
     * fade-out completes.
     */
    private boolean finished;
    
    private SpriteSheet sprites;
    
    private Sprite gibson;
    private int gibsonX, gibsonY;
    
    private Sprite town, ship;
    private int shipX, shipY, shipDir, shipMax;
    private Sprite shadow;
    private int shadowX, shadowY;
    private Marker shadowFrom, shadowTo;
    
    private Sprite stripFrames[];
    /**
     * stripIndex cycles 0 to 9 once per update, stripTick counts full passes through index 9,
     * pulseCount drives the accelerated frame skip in the fourth town stage.
     */
    private int stripIndex, stripTick, pulseCount;
    
    private Sprite shine, leds;
    private Sprite hand1, hand2;
    
    private Sprite gate;
    private Sprite rope;
    
    private Marker pointFrom, pointTo;
    
    private Sprite ykz, arm, door;
    /**
     * Corners of the door reveal area taken from anchors c0 and c1; clipW and clipH hold right and
     * bottom coordinates rather than sizes, and clipWidth is how much of that width is revealed so
     * far.
     */
    private int clipX, clipY, clipW, clipH, clipWidth;
    private Sprite cornerBg;
    
    /**
     * Animation counter reused by several scenes and never reset between stages, so its phase
     * carries over.
     */
    private int tick;
    private Sprite hair, foreground, light;
    private int lightY, bandY, bandHeight;
    
    private Sprite motorbike, smoke;
    private int roadX, roadY;
    
    private Sprite mouth, eyes;
    
    /**
     * Sprite name prefix, "s0" or "s1", selecting which face the night city dialogue uses.
     */
    private String prefix;

    public IntroScene(int s) throws Exception {
        scene = s;
    }

    /**
     * setup leaves finished true after any key-waited card, so it is cleared here or the scene
     * would end after one frame.
     */
    protected final void doWork() throws Exception {
        setup();
        state = 2;
        finished = false;
        do {
            timer.reset();
            updateScene();
            endFrame();
            ++frame;
            // frame advances after each update, so update branches that test frame == N run their
            // one-time initialisation exactly once per stage.
            timer.waitFor(60);
        } while (!finished);
        finish();
    }

    private void updateScene() {
        switch (scene) {
        case 0:
            updateTownIntro();
            break;
        case 1:
            updateYkzIntro();
            break;
        case 2:
            updateGibsonIntro();
            break;
        case 3:
            updateRoadChase();
            break;
        case 4:
            updateNightCity();
            break;
        }
        // Fade in shrinks both bars from centerY toward offsetY by height/25 per frame; on a 320
        // pixel tall screen that is 12 pixels a frame.
        if (fadingIn) {
            if ((barHeight -= GameCanvas2.height / 25) < offsetY) {
                barHeight = offsetY;
                fadingIn = false;
            }
        }
        else if (fadingOut && (barHeight += GameCanvas2.height / 25) > GameCanvas2.centerY) {
            finished = true;
            fadingOut = false;
        }
    }

    private void setup()
            throws Exception {
        state = 1;
        timer = new FrameTimer();
        frame = 0;
        // On a portrait screen the square scene area sits in the middle; a 240 by 320 screen gives
        // offsetY = 40, and landscape or square screens get 0 and no bars.
        offsetY = GameCanvas2.height > GameCanvas2.width ?
                (GameCanvas2.height - GameCanvas2.width) / 2 : 0;
        // Bars start covering to the centre so the first frames are hidden until the fade in opens
        // them.
        barHeight = GameCanvas2.centerY;
        running = true;
        strings = Text.readResource("subtitles.str");
        Text.loadFont("subtitles");
        Text.useFont("subtitles");
        graphics = GameCanvas2.getBufferGraphics();
        graphics.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
        int start = startStrings[scene];
        int end = endStrings[scene];
        // Only scene 0 takes this path: card 3, load the sheet, wait for a key, card 4, compute
        // scale, wait again.
        if (start > 0 && end > 0) {
            showSubtitle(start);
            DataInputStream stream = SystemUtil.openResource(frameFiles[scene]);
            sprites = new SpriteSheet(stream);
            stream.close();
            showLoadingPrompt();
            showSubtitle(end);
            // Width shifted left 16 over size() - 2 gives a 16.16 ratio; for width 240 and size()
            // 242 the result is 65536, which is 1.0.
            sprites.setScale(scale = (GameCanvas2.width << 16) / (sprites.size() - 2));
            showLoadingPrompt();
        }
        else if (end < 0) {
            if (start < 0) {
                timer.reset();
            }
            else {
                showSubtitle(start);
            }
            DataInputStream stream = SystemUtil.openResource(frameFiles[scene]);
            sprites = new SpriteSheet(stream);
            stream.close();
            sprites.setScale(scale = (GameCanvas2.width << 16) / (sprites.size() - 2));
            if (start > 0) {
                showLoadingPrompt();
            }
            else {
                timer.waitFor(1500);
            }
        }
        // All later drawing into the buffer is shifted down by offsetY so scene code works in
        // scene coordinates; finish removes this shift.
        graphics.translate(0, offsetY);
        // Subtitle text palette for in-scene bars, replacing the yellow card palette set by
        // showSubtitle.
        Text.setPalette(new int[] { 0, 0xFFFFFFFF, 0xFF000000, 0 });
        state = 2;
        fadingIn = true;
    }

    /**
     * Blacks out the buffer, undoes the setup translation and returns state to 0 so render stops
     * drawing this scene.
     */
    private void finish() throws Exception {
        Text.unloadFont("subtitles");
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
        graphics.translate(0, -offsetY);
        state = 0;
    }

    /**
     * Draws a full-screen subtitle card directly into the buffer while setup runs, since render is
     * inactive until state reaches 2.
     */
    private void showSubtitle(int s) throws Exception {
        // spin until the canvas hands out the frame buffer
        do {
            System.currentTimeMillis();
        } while (!GameCanvas2.acquireFrame());
        graphics.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
        Text.setPalette(new int[] { 0, 0xFFFFE000, 0xFF000000, 0 });
        System.out.println("stringId: " + s + " strings: " + strings.length);
        // Text wraps at 90 percent of screen width and is centred on the screen.
        Text.drawString(graphics, GameCanvas2.centerX, GameCanvas2.centerY, Graphics.HCENTER | Graphics.VCENTER,
                Text.wrap(strings[s], GameCanvas2.width * 9 / 10)
            );
        // Purple rules sit one and a half font heights from the top and bottom edges; a 12 pixel
        // font puts them at y = 18 and height - 18.
        int i = Text.fontHeight() * 3 / 2;
        graphics.setColor(0xAF00FF);
        graphics.fillRect(0, i, GameCanvas2.width, 1);
        graphics.fillRect(0, GameCanvas2.height - i, GameCanvas2.width, 1);
        GameCanvas2.releaseFrame();
        endFrame();
    }

    /**
     * Draws prompt string 1 at the bottom right and then blocks, repeating endFrame every 100 ms,
     * until update(key) sets finished.
     */
    private void showLoadingPrompt() throws Exception {
        // Cleared first so an earlier key press cannot skip this wait; while state is 1 any of the
        // skip keys ends it.
        finished = false;
        Text.setPalette(new int[] { 0, 0xFF90FF00, 0xFF000000, 0 });
        Text.drawString(graphics, GameCanvas2.width - 2, GameCanvas2.height,
                Graphics.BOTTOM | Graphics.RIGHT, strings[1]);
        while (!finished) {
            endFrame();
            SystemUtil.sleep(100);
        }
    }

    public final void render(Graphics g, boolean firstFrame) throws Exception {
        if (state != 2) {
            return;
        }
        // Matches the translation applied to the buffer graphics so animated parts line up with
        // the painted backgrounds.
        g.translate(0, offsetY);
        switch (scene) {
        case 0:
            drawTownIntro(g);
            break;
        case 1:
            drawYkzIntro(g);
            break;
        case 2:
            drawGibsonIntro(g);
            break;
        case 3:
            drawRoadChase(g);
            break;
        case 4:
            drawNightCity(g);
            break;
        }
        g.translate(0, -offsetY);
        // Scene drawing may narrow the clip, as the town and door stages do, so it is reset before
        // the bars and prompt.
        g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
        if (offsetY > 0) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas2.width, barHeight);
            g.fillRect(0, GameCanvas2.height - barHeight, GameCanvas2.width, barHeight);
        }
        // The skip prompt, string 0, shows only while the scene is fully open and still running.
        if (!fadingIn && !fadingOut && !finished) {
            Text.drawString(g, GameCanvas2.width - 2, GameCanvas2.height - 2,
                    Graphics.BOTTOM | Graphics.RIGHT, strings[0]);
        }
    }

    /**
     * Draws a grey subtitle box whose bottom meets the bottom of the scene area; the caller's
     * graphics is already shifted down by offsetY, so height - 2 * offsetY lands at the screen row
     * height - offsetY.
     */
    private void drawSubtitleBar(Graphics g, int s) {
        try {
            String string = Text.wrap(strings[s], GameCanvas2.width * 9 / 10);
            int height = Text.textHeight(string);
            int lineHeight = Text.fontHeight();
            g.setColor(0x444444);
            // The box runs from x = -1 over width + 2 so its outline's side edges fall just off
            // screen.
            g.fillRect(-1, GameCanvas2.height - offsetY * 2 - height - lineHeight / 2,
                    GameCanvas2.width + 2, height + lineHeight / 2);
            g.setColor(0);
            g.drawRect(-1, GameCanvas2.height - offsetY * 2 - height - lineHeight / 2,
                    GameCanvas2.width + 2, height + lineHeight / 2);
            // Text starts a quarter line below the box top, leaving half a line of padding split
            // above and below.
            Text.drawString(g, GameCanvas2.centerX, GameCanvas2.height - offsetY * 2 - height - lineHeight / 4,
                    Graphics.TOP | Graphics.HCENTER, string);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keys 7, 0 and 35 request the end of the current wait or scene; 35 matches the MIDP code for
     * the pound key.
     */
    public final void update(int key) {
        switch (key) {
        case 7:
        case 0:
        case 35:
            // During playback a skip is ignored while a fade is running, so the bars always finish
            // their motion.
            if (state == 2 && (fadingIn || fadingOut)) {
                break;
            }
            finished = true;
        }
    }

    /**
     * Town intro in stages: ship approach, close-up fly past, bobbing ship with light strip, ship
     * zoom, two cockpit shots, gate and rope descent, then fade out.
     */
    private void updateTownIntro() {
        int x0, y0, x1, y1;
        if (frame < 80) {
            if (frame == 0) {
                town = sprites.getSprite("s0town");
                ship = sprites.getSprite("s0sship");
                pointFrom = town.anchor("cu0");
                pointTo = town.anchor("cu1");
                shadow = sprites.getSprite("s0shadow");
                shadowFrom = town.anchor("cd0");
                shadowTo = town.anchor("cd1");
                graphics.setColor(50, 25, 75);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                town.draw(graphics, 0, 0);
            }
            x0 = pointFrom.getX();
            y0 = pointFrom.getY();
            x1 = pointTo.getX();
            y1 = pointTo.getY();
            // Linear interpolation between anchors cu0 and cu1 over 80 frames; at frame 40 the
            // ship is halfway.
            shipX = x0 + (x1 - x0) * frame / 80;
            shipY = y0 + (y1 - y0) * frame / 80;
            x0 = shadowFrom.getX();
            y0 = shadowFrom.getY();
            x1 = shadowTo.getX();
            y1 = shadowTo.getY();
            shadowX = x0 + (x1 - x0) * frame / 80;
            shadowY = y0 + (y1 - y0) * frame / 80;
            // Horizontal and vertical scale shrink linearly toward scale/8 and scale/10; with
            // scale 65536 the step is 57344 / 80 = 716, so frame 40 gives 65536 - 28640 = 36896.
            int i = scale - (scale - scale / 8) / 80 * frame;
            int j = scale - (scale - scale / 10) / 80 * frame;
            ship.setScale(i, j, ship.anchor(0));
            shadow.setScale(i, j, shadow.anchor(0));
            return;
        }
        if (frame < 150) {
            if (frame < 130) {
                if (frame == 80) {
                    town = sprites.getSprite("s1townbg");
                    ship = sprites.getSprite("s1sshipA");
                    pointFrom = town.anchor("cA");
                    pointTo = town.anchor("cB");
                    graphics.setColor(50, 25, 75);
                    graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                    town.draw(graphics, 0, 0);
                    // town is left pointing at the foreground sprite; its anchor cC is used next
                    // and render later draws it over the ship.
                    town = sprites.getSprite("s1townfg");
                    town.draw(graphics, 0, 0);
                }
                x0 = pointFrom.getX();
                y0 = pointFrom.getY();
                x1 = pointTo.getX();
                y1 = pointTo.getY();
                shipX = x0 + (x1 - x0) * (frame - 80) / 50;
                shipY = y0 + (y1 - y0) * (frame - 80) / 50;
                // Same shrink toward scale/8, now over 50 frames counted from frame 80.
                int k = scale - (scale - scale / 8) / 50 * (frame - 80);
                ship.setScale(k, ship.anchor(0));
            }
            else {
                if (frame == 130) {
                    ship = sprites.getSprite("s1sshipB");
                    // The second ship leg starts where the first ended and runs to cC over 20
                    // frames at a fixed third scale.
                    pointFrom = pointTo;
                    pointTo = town.anchor("cC");
                    ship.setScale(scale / 3);
                }
                x0 = pointFrom.getX();
                y0 = pointFrom.getY();
                x1 = pointTo.getX();
                y1 = pointTo.getY();
                shipX = x0 + (x1 - x0) * (frame - 130) / 20;
                shipY = y0 + (y1 - y0) * (frame - 130) / 20;
            }
            return;
        }
        if (frame < 205) {
            if (frame == 150) {
                ship = sprites.getSprite("s2sship");
                shipY = 0;
                shipDir = 1;
                // Bob range in pixels, 4 at scale 1.0.
                shipMax = (4 * scale) >> 16;
                stripFrames = new Sprite[10];
                for (int idx = 0; idx < 10; ++idx) {
                    stripFrames[idx] = sprites.getSprite("s2t" + idx);
                }
                stripIndex = 0;
                graphics.setColor(100, 50, 150);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s2town").draw(graphics, 0, 0);
            }
            // The direction flips only after shipY has stepped one past either limit, so it ranges
            // from -1 to shipMax + 1.
            if ((shipY += shipDir) < 0 || shipY > shipMax) {
                shipDir = -shipDir;
            }
            stripIndex = ++stripIndex % 10;
            return;
        }
        if (frame < 255) {
            if (frame == 205) {
                town = sprites.getSprite("s3town");
                ship = sprites.getSprite("s3sship");
                shipY = 0;
                pointFrom = town.anchor(0);
                pulseCount = 0;
                graphics.setColor(100, 50, 150);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                town.draw(graphics, 0, 0);
            }
            int x = 0;
            x1 = frame - 205;
            // Cubic zoom from scale/15 toward eight times scale over 50 frames; with scale 65536
            // the coefficient truncates to 519919 / 125000 = 4, so x1 = 20 gives 4369 + 32000 =
            // 36369.
            int k = scale / 15 + (scale * 8 - scale / 15) / (50 * 50 * 50) * x1 * x1 * x1;
            ship.setScale(k, ship.anchor(0));
            // After 16 frames the stage speeds up by adding 1, 2 and then 3 extra frames per
            // update; it is clamped to 254 so the frame increment lands exactly on 255 and that
            // stage still initialises.
            if (x1 > 16 && (frame += (++pulseCount < 3 ? pulseCount : 3)) >= 255) {
                frame = 254;
            }
            // The ship drifts down one pixel per frame for the first 25 frames of this stage.
            if (x1 < 25) {
                ++shipY;
            }
            return;
        }
        // The two cockpit stages only paint a background here; their flicker, hands and subtitles
        // are all drawn in render.
        if (frame < 405) {
            if (frame == 255) {
                shine = sprites.getSprite("s4shine");
                leds = sprites.getSprite("s4leds");
                graphics.setColor(15, 30, 60);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s4sship").draw(graphics, 0, 0);
            }
        }
        else if (frame < 555) {
            if (frame == 405) {
                shine = sprites.getSprite("s5shine");
                hand1 = sprites.getSprite("s5hand1");
                hand2 = sprites.getSprite("s5hand2");
                graphics.setColor(15, 30, 60);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s5sship").draw(graphics, 0, 0);
            }
        }
        else if (frame < 629) {
            if (frame < 575) {
                if (frame == 555) {
                    town = sprites.getSprite("s6town");
                    gate = sprites.getSprite("s6gate");
                    ship = sprites.getSprite("s6sship");
                    pointFrom = town.anchor("cA6");
                    pointTo = town.anchor("cB6");
                    graphics.setColor(0, 32, 128);
                    graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                    town.draw(graphics, 0, 0);
                }
                x0 = pointFrom.getX();
                y0 = pointFrom.getY();
                x1 = pointTo.getX();
                y1 = pointTo.getY();
                // Ship moves from cA6 to cB6 over 20 frames.
                shipX = x0 + (x1 - x0) * (frame - 555) / 20;
                shipY = y0 + (y1 - y0) * (frame - 555) / 20;
            }
            else if (frame < 595) {
                if (frame == 575) {
                    // At frame 575 the ship's markers are painted into the buffer once, anchored
                    // at the end point.
                    ship.drawMarkers(graphics, pointTo, ship.anchor(1));
                }
                // Gate height shrinks by scale/20 per frame, reaching about zero after 20 frames.
                gate.setScale(scale, scale - scale / 20 * (frame - 575));
            }
            else if (frame < 599) {
                if (frame == 595) {
                    rope = sprites.getSprite("s6rope");
                }
                for (int idx = 0; idx < 4; ++idx) {
                    // Frames 595 to 598 show rope marker 0, 1, 2 and 3 in turn, one at a time.
                    rope.marker(idx).visible = (idx == frame - 595);
                }
            }
            else if (frame >= 609) {
                if (frame == 609) {
                    gibson = sprites.getSprite("s6gibson");
                    gibson.setScale(scale / 2);
                    pointFrom = rope.anchor("c0r6");
                    pointTo = rope.anchor("c1r6");
                }
                x0 = pointFrom.getX();
                y0 = pointFrom.getY();
                x1 = pointTo.getX();
                y1 = pointTo.getY();
                // Gibson slides between the rope anchors over 20 frames at half scale; frames 600
                // to 608 hold still.
                gibsonX = x0 + (x1 - x0) * (frame - 609) / 20;
                gibsonY = y0 + (y1 - y0) * (frame - 609) / 20;
            }
            else if (frame == 599) {
                // The rope is baked into the buffer on frame 599, after its last marker is made
                // visible.
                rope.draw(graphics, 0, 0);
            }
        }
        else if (frame == 629) {
            // No stage covers frames after 629, so the fade out runs over the last painted buffer.
            fadingOut = true;
        }
    }

    private void drawTownIntro(Graphics g) {
        if (frame < 80) {
            ship.drawFrame(g, shipX, shipY, ship.anchor(0));
            shadow.drawFrame(g, shadowX, shadowY, shadow.anchor(0));
        }
        else if (frame < 150) {
            if (frame < 130) {
                ship.drawFrame(g, shipX, shipY, ship.anchor(0));
            }
            else {
                ship.drawFrame(g, shipX, shipY, ship.anchor(0));
                // Drawing the foreground after the ship puts the ship behind it for this leg.
                town.draw(g, 0, 0);
            }
        }
        else if (frame < 205) {
            Sprite sprite = stripFrames[stripIndex];
            // stripTick stays fixed for a whole 10-frame cycle, so every third cycle skips the
            // strip and the two coloured rectangles, giving a flicker.
            if (stripTick % 3 != 1) {
                Marker p0, p1;
                int x0, y0, x1, y1;
                // Index 0 has no cA or cB anchors; for others the names are the prefix plus the
                // index, such as cA03 and cA13.
                if (stripIndex > 0) {
                    p0 = sprite.anchor("cA0" + stripIndex);
                    p1 = sprite.anchor("cA1" + stripIndex);
                    x0 = p0.getX();
                    y0 = p0.getY();
                    x1 = p1.getX();
                    y1 = p1.getY();
                    g.setColor(8, 1, 35);
                    g.fillRect(x0, y0, x1 - x0, y1 - y0);
                    p0 = sprite.anchor("cB0" + stripIndex);
                    p1 = sprite.anchor("cB1" + stripIndex);
                    x0 = p0.getX();
                    y0 = p0.getY();
                    x1 = p1.getX();
                    y1 = p1.getY();
                    g.setColor(0, 125, 250);
                    g.fillRect(x0, y0, x1 - x0, y1 - y0);
                }
                // AudioManager.mode is set to 2 only around this draw and is back at 1 afterwards,
                // the same bracketing used for the smoke and gibson draws.
                AudioManager.mode = 2;
                sprite.draw(g, 0, 0);
                AudioManager.mode = 1;
                // Ship markers rA and rB are hidden on the strip's first frame and shown on the
                // other nine.
                ship.marker("rA").visible = (stripIndex != 0);
                ship.marker("rB").visible = (stripIndex != 0);
            }
            if (stripIndex == 9) {
                ++stripTick;
            }
            ship.draw(g, 0, shipY);
        }
        else if (frame < 255) {
            // Ship is drawn at the fixed start anchor plus the downward drift accumulated in
            // shipY.
            ship.drawFrame(g, pointFrom.getX(), pointFrom.getY() + shipY, ship.anchor(0));
        }
        else if (frame < 405) {
            // LEDs and shine colour are chosen randomly on each render, so they flicker
            // independently of the frame count.
            if (SystemUtil.randomRange(0, 1) == 0) {
                leds.draw(g, 0, 0);
            }
            shine.marker(0).color = (SystemUtil.randomRange(0, 2) == 0 ? 0xC8C864 : 0xE0FF7F);
            shine.draw(g, 0, 0);
            // Subtitle 5 shows for stage frames 18 to 74 and subtitle 6 for 75 to 130.
            int f = frame - 255;
            if (f >= 18) {
                if (f < 75) {
                    drawSubtitleBar(g, 5);
                }
                else if (f < 131) {
                    drawSubtitleBar(g, 6);
                }
            }
        }
        else if (frame < 555) {
            // Hands alternate every two frames.
            if (frame % 4 < 2) {
                hand1.draw(g, 0, 0);
            }
            else {
                hand2.draw(g, 0, 0);
            }
            // One random choice sets all four shine markers so they brighten and dim together.
            boolean flag = SystemUtil.randomRange(0, 2) == 0;
            shine.marker(0).color = (flag ? 0xE0E0A0 : 0xF9F9B9);
            shine.marker(1).color = (flag ? 0xC0C060 : 0xE9F979);
            shine.marker(2).color = (flag ? 0xC0C060 : 0xE9F979);
            shine.marker(3).color = (flag ? 0xC0C060 : 0xE9F979);
            shine.draw(g, 0, 0);
            // Subtitles 7, 8 and 9 cover stage frames 15 to 59, 60 to 89 and 90 to 134.
            int f = frame - 405;
            if (f >= 15) {
                if (f < 60) {
                    drawSubtitleBar(g, 7);
                }
                else if (f < 90) {
                    drawSubtitleBar(g, 8);
                }
                else if (f < 135) {
                    drawSubtitleBar(g, 9);
                }
            }
        }
        else if (frame < 629) {
            if (frame < 575) {
                ship.drawFrame(g, shipX, shipY, ship.anchor(1));
                // The gate is drawn at the ship's position so it moves with it.
                gate.drawFrame(g, shipX, shipY, ship.anchor(1));
            }
            else if (frame < 595) {
                gate.drawMarkers(g, ship.anchor(0), gate.anchor(0));
            }
            else if (frame < 599) {
                rope.draw(g, 0, 0);
            }
            else {
                if (frame < 609) {
                    return;
                }
                // Clipping at the cClip row hides the part of gibson below it; render resets the
                // clip afterwards.
                g.setClip(0, 0, GameCanvas2.width, town.anchor("cClip").getY());
                gibson.drawFrame(g, gibsonX, gibsonY, gibson.anchor(0));
            }
        }
    }

    /**
     * Sequence of pose swaps at frames 20, 21, 26 and 27, then a four-frame door reveal, then a
     * held shot and fade out.
     */
    private void updateYkzIntro() {
        if (frame < 20) {
            if (frame == 0) {
                ykz = sprites.getSprite("s0ykz0");
                graphics.setColor(0x474797);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s0bg").draw(graphics, 0, 0);
                sprites.getSprite("s0bgcorner").draw(graphics, 0, 0);
            }
        }
        else if (frame < 21) {
            if (frame == 20) {
                ykz = sprites.getSprite("s0ykz1");
            }
        }
        else if (frame < 26) {
            if (frame == 21) {
                ykz = sprites.getSprite("s0ykz2");
                arm = sprites.getSprite("s0arm0");
            }
        }
        else if (frame < 27) {
            if (frame == 26) {
                arm = sprites.getSprite("s0arm1");
            }
        }
        else if (frame < 32) {
            if (frame == 27) {
                arm = sprites.getSprite("s0arm2");
            }
        }
        else if (frame < 36) {
            if (frame == 32) {
                Sprite sprite = sprites.getSprite("s0bg");
                gibson = sprites.getSprite("s0gibson0");
                door = sprites.getSprite("s0door");
                cornerBg = sprites.getSprite("s0bgcorner");
                clipX = sprite.anchor("c0").getX();
                clipY = sprite.anchor("c0").getY();
                clipW = sprite.anchor("c1").getX();
                clipH = sprite.anchor("c1").getY();
                // Arm and ykz are baked into the buffer so they stay visible once render stops
                // drawing them.
                arm.draw(graphics, 0, 0);
                ykz.draw(graphics, 0, 0);
                // The revealed width grows in quarters over frames 32 to 35; with a width of 80 it
                // goes 20, 40, 60, 80.
                clipWidth = (clipW - clipX) / 4;
            }
            else {
                if (frame == 33) {
                    gibson = sprites.getSprite("s0gibson1");
                    clipWidth = (clipW - clipX) * 2 / 4;
                }
                else if (frame == 34) {
                    gibson = sprites.getSprite("s0gibson2");
                    clipWidth = (clipW - clipX) * 3 / 4;
                }
                else {
                    clipWidth = clipW - clipX;
                }
            }
            // Repaints background over the revealed part of the door area each frame so the
            // sliding door is drawn on a clean patch.
            graphics.setColor(0x474797);
            graphics.fillRect(clipX, clipY, clipWidth, clipH - clipY);
        }
        else if (frame < 56) {
            if (frame == 36) {
                // On frame 36 the final door, corner and gibson are baked into the buffer for the
                // held shot.
                door.draw(graphics, 0, 0);
                cornerBg.draw(graphics, 0, 0);
                gibson.draw(graphics, 0, 0);
            }
        }
        else if (frame == 56) {
            fadingOut = true;
        }
    }

    private void drawYkzIntro(Graphics g) {
        if (frame < 32) {
            if (frame >= 21) {
                arm.draw(g, 0, 0);
            }
            ykz.draw(g, 0, 0);
        }
        else if (frame < 36) {
            g.setClip(clipX, clipY, clipW - clipX, clipH - clipY);
            // The door is shifted left by the unrevealed width, so with a width of 80 it sits at
            // -60, -40, -20 and 0, sliding into place inside the clip.
            door.draw(g, -(clipW - clipX - clipWidth), 0);
            g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
            cornerBg.draw(g, 0, 0);
            AudioManager.mode = 2;
            gibson.draw(g, 0, 0);
            AudioManager.mode = 1;
        }
    }

    /**
     * Runs three shots: gibson animation, face with moving hair, a dragon still, then fades out at
     * frame 120.
     */
    private void updateGibsonIntro() {
        if (frame < 50) {
            if (frame == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s0bg").draw(graphics, 0, 0);
            }
            // tick cycles 0 to 5, so tick / 2 picks sprite 0, 1 or 2, each held for two frames.
            ++tick;
            tick %= 6;
            gibson = sprites.getSprite("s0gibson" + tick / 2);
        }
        else if (frame < 90) {
            if (frame == 50) {
                graphics.setColor(0x271747);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s1gibsonface").draw(graphics, 0, 0);
            }
            ++tick;
            tick %= 6;
            hair = sprites.getSprite("s1gibsonhair" + tick / 2);
        }
        else if (frame < 120) {
            if (frame == 90) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s2dragon").draw(graphics, 0, 0);
            }
        }
        else if (frame == 120) {
            fadingOut = true;
        }
    }

    private void drawGibsonIntro(Graphics g) {
        if (frame < 50) {
            gibson.draw(g, 0, 0);
        }
        else if (frame < 90) {
            hair.draw(g, 0, 0);
        }
    }

    /**
     * Runs four shots: a blue wipe over a foreground, a moving light and band with hair, a rising
     * motorbike, a still, then fades out at frame 155.
     */
    private void updateRoadChase() {
        if (frame < 35) {
            if (frame == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s0background").draw(graphics, 0, 0);
                foreground = sprites.getSprite("s0foreground");
            }
        }
        else if (frame < 95) {
            if (frame == 35) {
                graphics.setColor(0x302050);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                Sprite sprite = sprites.getSprite("s1background");
                sprite.draw(graphics, 0, 0);
                light = sprites.getSprite("s1light");
                lightY = sprite.anchor("l0").getY();
                bandY = sprite.anchor("b0").getY();
                bandHeight = sprite.anchor("b1").getY() - bandY;
            }
            // Hair alternates between two sprites each frame.
            hair = sprites.getSprite("s1hair" + frame % 2);
        }
        else if (frame < 125) {
            if (frame == 95) {
                graphics.setColor(0x405060);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                Sprite sprite = sprites.getSprite("s2road");
                sprite.draw(graphics, 0, 0);
                roadX = sprite.anchor(0).getX();
                roadY = sprite.anchor(0).getY();
                motorbike = sprites.getSprite("s2motorbike");
            }
            smoke = sprites.getSprite("s2smoke" + frame % 2);
        }
        else if (frame < 155) {
            if (frame == 125) {
                graphics.setColor(0x506040);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s3scene").draw(graphics, 0, 0);
            }
        }
        else if (frame == 155) {
            fadingOut = true;
        }
    }

    private void drawRoadChase(Graphics g) {
        if (frame < 35) {
            g.setColor(0x3050A0);
            // A blue fill covers the scene for frames 0 to 9, then shrinks upward by a fifth of
            // the height per frame; at height 320 frame 12 leaves 192 pixels, and from frame 15
            // none.
            if (frame < 10) {
                g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
            }
            else if (frame < 15) {
                g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height - (GameCanvas2.height * (frame - 10)) / 5);
            }
            foreground.draw(g, 0, 0);
        }
        else if (frame < 95) {
            // Despite its name, y is the light's horizontal position, stepping from width down to
            // 0 in quarters over a 5-frame cycle.
            int y = GameCanvas2.width - (frame - 35) % 5 * GameCanvas2.width / 4;
            light.drawFrame(g, y, lightY, light.anchor(0));
            hair.draw(g, 0, 0);
            int bandWidth = GameCanvas2.width / 4;
            // The band sweeps from the right to just off the left over an 8-frame cycle; at width
            // 240 the band is 60 wide and moves from x = 360 at step 0 to x = -60 at step 7.
            y = (GameCanvas2.width << 1) - bandWidth - (frame - 35) % 8 * ((GameCanvas2.width << 1) - bandWidth) / 7 - bandWidth;
            g.setColor(0x303030);
            g.fillRect(y, bandY, bandWidth, bandHeight);
        }
        else if (frame < 125) {
            // The bike rises from a full screen height below the road anchor to the anchor over 30
            // frames; at height 320 frame 110 leaves it 160 pixels below.
            int bikeY = roadY + GameCanvas2.height - (GameCanvas2.height * (frame - 95)) / 30;
            AudioManager.mode = 2;
            smoke.drawFrame(g, roadX, bikeY, smoke.anchor(0));
            AudioManager.mode = 1;
            motorbike.drawFrame(g, roadX, bikeY, motorbike.anchor(0));
        }
    }

    /**
     * Runs the city shot, two talking faces switched at frames 240 and 400, a two-person shot, the
     * city again, then fades out at frame 910.
     */
    private void updateNightCity() {
        if (frame < 240) {
            if (frame == 0) {
                graphics.setColor(0x30);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s3nightcity").draw(graphics, 0, 0);
            }
        }
        else if (frame < 530) {
            // Both face stages share this branch; the prefix picks which face sheet is painted and
            // animated.
            if (frame == 240 || frame == 400) {
                prefix = frame == 240 ? "s0" : "s1";
                graphics.setColor(0xA02060);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite(prefix + "face").draw(graphics, 0, 0);
            }
            ++tick;
            tick %= 5;
            // Mouth picks a random sprite each frame, giving a talking motion.
            mouth = sprites.getSprite(prefix + "mouth" + SystemUtil.randomRange(0, 2));
            // Eyes may close only when tick wraps to 0, so a blink lasts one frame and comes at
            // most once per five frames.
            eyes = sprites.getSprite(tick == 0 && SystemUtil.randomRange(0, 2) == 0 ?
                    prefix + "eyeclosed" : prefix + "eyeopen");
        }
        else if (frame < 750) {
            if (frame == 530) {
                graphics.setColor(0x903060);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s2gibsonandka").draw(graphics, 0, 0);
            }
        }
        else if (frame < 910) {
            if (frame == 750) {
                graphics.setColor(0x30);
                graphics.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);
                sprites.getSprite("s3nightcity").draw(graphics, 0, 0);
            }
        }
        else if (frame == 910) {
            fadingOut = true;
        }
    }

    private void drawNightCity(Graphics g) {
        int f;
        // Subtitles 10, 11 and 12 cover frames 34 to 101, 102 to 136 and 137 to 204; the empty
        // branch leaves the first 34 frames without text.
        if (frame < 240) {
            if (frame < 34) {
            }
            else if (frame < 102) {
                drawSubtitleBar(g, 10);
            }
            else if (frame < 137) {
                drawSubtitleBar(g, 11);
            }
            else if (frame < 205) {
                drawSubtitleBar(g, 12);
            }
        }
        else if (frame < 530) {
            // Mouth and eyes are redrawn every render over the face baked into the buffer.
            mouth.draw(g, 0, 0);
            eyes.draw(g, 0, 0);
            if (frame < 400) {
                // First face: subtitle 13 for stage frames 40 to 79 and 14 for 80 to 119.
                f = frame - 240;
                if (f >= 40) {
                    if (f < 80) {
                        drawSubtitleBar(g, 13);
                    }
                    else if (f < 120) {
                        drawSubtitleBar(g, 14);
                    }
                }
            }
            else {
                f = frame - 400;
                // Second face: subtitle 15 for stage frames 21 to 85.
                if (f >= 21 && f < 86) {
                    drawSubtitleBar(g, 15);
                }
            }
        }
        else if (frame < 750) {
            // Subtitles 16, 17 and 18 cover stage frames 27 to 81, 82 to 136 and 137 to 191.
            f = frame - 530;
            if (f >= 27) {
                if (f < 82) {
                    drawSubtitleBar(g, 16);
                }
                else if (f < 137) {
                    drawSubtitleBar(g, 17);
                }
                else if (f < 192) {
                    drawSubtitleBar(g, 18);
                }
            }
        }
        else if (frame < 910) {
            f = frame - 750;
            // Final city shot: no text for 26 frames, then subtitle 19 until stage frame 105.
            if (f < 26) {
            }
            else if (f < 106) {
                drawSubtitleBar(g, 19);
            }
        }
    }
}
