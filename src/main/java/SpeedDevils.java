import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SpeedDevils extends MIDlet {

    private Game gameScreen = null;
    private boolean dejaLance = false;
    private static boolean released = false;
    static long    INSTALLID=21395969L;
   
    public SpeedDevils() {
	released = false;
	gameScreen = new Game(this);
	dejaLance=true;
    }


    public final void startApp() {
        // dejaLance is false after destroyApp, so a later startApp does not restart the game.
        if (gameScreen!=null&&dejaLance) gameScreen.resume();
    }

    public final void pauseApp() {
		if (gameScreen!=null) gameScreen.pause();
    }
	
    public final void destroyApp(boolean unconditional) {
	// released is static, so the release runs only once even if destroyApp is called again.
	if (released) return;
	released = true;
	if (gameScreen!=null) gameScreen.releaseResources();
	Display.getDisplay(this).setCurrent(null);
	notifyDestroyed();
	dejaLance=false;
    }
}
