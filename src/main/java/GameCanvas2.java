/*
 * Implements a single full-screen canvas that holds a stack of Task screens plus an optional
 * off-screen image buffer, all in static state shared by every caller. start() must run first,
 * since it creates the instance, records the screen size and resets that state. Screens are pushed
 * and popped in stack order. Paints draw the buffer and then each running screen from bottom to
 * top, and key events go only to the top screen. A frame lock keeps drawScreen's overlay drawing
 * and the paint-time blit of the buffer apart.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends FullCanvas
{

    public static final void start() {


        // The instance and its state are built once; later calls only make the existing canvas
        // current again.
        if ( m_instance == null ) {



            m_instance = new GameCanvas2();


            setSize( m_instance.getWidth(), m_instance.getHeight() );


            m_screens = new Task[10];
            m_screenCount = 0;


            m_firstFrame = true;


            m_buffer = null;
            m_gBuffer = null;
            m_bufferX = 0;
            m_bufferY = 0;


            m_frameLock = false;
            m_bufferEnabled = false;


            m_rotated = false;
            m_rotatedBuffer = null;
            m_gRotated = null;


        }

        Display.getDisplay( AppLink.instance ).setCurrent( m_instance );

    }




    /**
     * Centres use integer division, so a 176 by 208 canvas gives centerX 88 and centerY 104.
     */
    private static void setSize( int w, int h ) {

        width = w;
        centerX = w / 2;

        height = h;
        centerY = h / 2;

    }




    /**
     * The array holds up to ten screens, and the last one pushed is painted last and receives key
     * input.
     */
    public static final void pushScreen( Task screen ) {

        m_screens[ m_screenCount++ ] = screen;

    }


    public static final void popScreen() {

        // The slot is nulled so the popped Task is no longer referenced from the stack.
        m_screens[ --m_screenCount ] = null;

    }




    public static final void repaintNow() {

        m_instance.repaint();
        // serviceRepaints blocks until the queued paint has finished, so the frame is on screen
        // when this returns.
        m_instance.serviceRepaints();

    }





    public static final void createBuffer() throws Exception {


        // A buffer that already exists is kept, so repeated calls allocate at most one full-screen
        // image.
        if ( m_buffer == null ) {


            // Garbage is collected and the thread pauses before the allocation, to free memory for
            // an image the size of the whole screen.
            System.gc();
            SystemUtil.sleep( 250 );


            m_buffer = Image.createImage( width, height );
            m_gBuffer = m_buffer.getGraphics();



            setBufferEnabled( true );


        }


    }




    public static final void releaseBuffer() {


        // The lock is cleared first so no later acquireFrame sees a held frame after the buffer is
        // gone.
        releaseFrame();


        m_buffer = null;
        m_gBuffer = null;


        System.gc();


    }





    private static Image m_buffer;
    private static Graphics m_gBuffer;
    private static int m_bufferX;
    private static int m_bufferY;
    private static boolean m_bufferEnabled;




    public static final boolean hasBuffer() {


        return m_buffer != null;


    }






    /**
     * Static synchronized makes the test and the set of the lock one step, so at most one caller
     * holds the frame; it fails when there is no buffer or the lock is taken.
     */
    public static final synchronized boolean acquireFrame() {


        if ( hasBuffer() && !m_frameLock ) {

            m_frameLock = true;


            return true;


        }


        return false;


    }

    private static boolean m_frameLock;


    public static final void releaseFrame() {


        m_frameLock = false;


    }





    public static final Graphics getBufferGraphics() {
    	return m_gBuffer;
    }






    public static final void setBufferEnabled( boolean enabled ) {
    	m_bufferEnabled = enabled;
    }






    public static final void drawScreen( Task screen ) {


        // Without a buffer there is nothing to draw into, so the overlay is skipped rather than
        // spinning forever.
        if ( m_buffer == null ) {
        	return;
        }


        // spin until the off-screen buffer is free
        do {


            System.currentTimeMillis();


        } while ( !acquireFrame() );




            // Exceptions from the overlay are printed so that releaseFrame below still runs and
            // the lock is not left held.
            try
            {
                screen.onOverlay( getBufferGraphics() );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }




        releaseFrame();


    }






    protected final void hideNotify() {

        for ( int i = 0; i < m_screenCount; ++i ) {
            System.out.println( "Hide " + i );
            m_screens[i].onStop();
        }

        // Marks the next paint as a first frame, so screens get true from render after the canvas
        // is shown again.
        m_firstFrame = true;
    }




    protected final void showNotify() {

        for ( int i = 0; i < m_screenCount; ++i ) {
            System.out.println( "Show " + i );
            m_screens[i].onStart();
        }

    }

    private static GameCanvas2 m_instance;




    public static int width, height, centerX, centerY;

    private static Task[]  m_screens;

    private static int     m_screenCount;

    private static boolean m_firstFrame;





    private static final void onPaintOrUpdate( Graphics g ) throws Exception {


            g.setClip( 0, 0, width, height );
            



            // If drawScreen holds the lock, the buffer is skipped for this paint instead of
            // blitting a half-drawn image.
            if ( m_buffer != null && m_bufferEnabled && acquireFrame() ) {
            	

                g.drawImage( m_buffer, m_bufferX, m_bufferY, Graphics.TOP | Graphics.LEFT );
            	

                // The offset applies to a single blit and then returns to the origin.
                m_bufferX = 0;
                m_bufferY = 0;


                releaseFrame();


            }




            for ( int i = 0; i < m_screenCount; ++i ) {


                // Stopped screens stay on the stack but are not drawn.
                if ( m_screens[i].isRunning() ) {
                    m_screens[i].render( g, m_firstFrame );
                }


            }


    }



    private static boolean m_rotated;

    private static Image m_rotatedBuffer;

    private static Graphics m_gRotated;

    private static String s_debugString;


    public final synchronized void paint( Graphics g ) {

        try {
            final Graphics screen = g;

            // when rotated, draw into the off-screen buffer and blit it turned
            if ( m_rotated ) {
                g = m_gRotated;
            }


            onPaintOrUpdate( g );

            if ( m_rotated ) {
                // The frame built in the rotated image is copied to the real screen turned by 270
                // degrees.
                DirectUtils.getDirectGraphics( screen ).drawImage( m_rotatedBuffer, 0, 0, Graphics.TOP|Graphics.LEFT, DirectGraphics.ROTATE_270 );
            }

            // Cleared only after a paint completes without an exception, so a failed frame is
            // retried as a first frame.
            m_firstFrame = false;
        } catch ( Exception e ) {
            e.printStackTrace();
        }


        if ( s_debugString != null ) {

            // Debug text sits on a 25-pixel strip at the top, filled with colour 0 and written in
            // colour 255.
            g.setColor( 0 );
            g.fillRect( 0, 0, width, 25 );
            g.setColor( 255 );

            g.drawString( s_debugString, 5, 5, Graphics.TOP | Graphics.LEFT );

        }

    }






    public final void keyPressed( int keyCode ) {

        try {
            // Presses reach the top screen through update(), and only while it is running.
            if ( m_screenCount > 0 && m_screens[ m_screenCount - 1 ].isRunning() ) {
                m_screens[ m_screenCount - 1 ].update( mapKey( keyCode ) );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }




    public final void keyReleased( int keyCode ) {

        try {
            if ( m_screenCount > 0 && m_screens[ m_screenCount - 1 ].isRunning() ) {
                // Releases reach the top screen through onKey() rather than update().
                m_screens[ m_screenCount - 1 ].onKey( mapKey( keyCode ) );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

    }




    // digits, '*', '#', 'c' and soft keys keep their absolute code;
    // directions become the game's own key codes
    private int mapKey( int keyCode ) {

        // Negative codes are folded to positive, so keyCode -6 becomes 6 and is returned by the
        // case below.
        int code = keyCode < 0 ? -keyCode : keyCode;

        switch ( code ) {

            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '*':
            case '#':
            case 'c':
            case '\005':
            case '\b':
                return code;

            case '\006':
            case '\007':
                return code;

            default:
                // Other keys are looked up as game actions, so a key the platform reports as UP
                // returns 12288.
                switch ( getGameAction( keyCode ) ) {

                    case UP:
                        return 12288;

                    case LEFT:
                        return 4096;

                    case RIGHT:
                        return 8192;

                    case DOWN:
                        return 16384;

                }

                switch ( keyCode ) {

                    case -5:
                        return 5;

                    case -6:
                        return 6;

                    case -7:
                        return 7;

                }

        }

        // Keys matching none of the cases map to 0.
        return 0;

    }


}
