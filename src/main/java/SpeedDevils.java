/*
 * MIDlet entry point: the constructor creates the Game, startApp resumes it, and pauseApp pauses
 * it. destroyApp releases the game's resources, clears the display and signals destruction. The
 * static released flag makes later destroyApp calls return at once.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpeedDevils extends MIDlet {

    private Game gameScreen = null;
    private boolean launched = false;
    private static boolean released = false;
    static long    INSTALLID=21395969L;
   
    public SpeedDevils() {
	released = false;
	gameScreen = new Game(this);
	launched=true;
    }


    public final void startApp() {
        // launched is false after destroyApp, so a later startApp does not restart the game.
        if (gameScreen!=null&&launched) gameScreen.resume();
    }

    public final void pauseApp() {
		if (gameScreen!=null) gameScreen.pause();
    }
	
    public final void destroyApp(boolean unconditional) {
	if (released) return;
	released = true;
	if (gameScreen!=null) gameScreen.releaseResources();
	Display.getDisplay(this).setCurrent(null);
	notifyDestroyed();
	launched=false;
    }
}
