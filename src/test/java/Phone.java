import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless phone and drives it as the device does. */
class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, RIGHT_SOFT = -7;

	Object game;

	/** Starts the MIDlet through MicroEmulator's own MIDlet class loader; extra args go before the class. */
	Phone(String... args) throws Exception
	{
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "SpeedDevils";
		Headless.main(all);
		long end = System.currentTimeMillis() + 20000;
		while(game == null && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			if(display != null && display.getCurrent() != null)
			{
				game = display.getCurrent();
			}
		}
		if(game == null)
		{
			throw new AssertionError("the MIDlet showed no screen");
		}
	}

	void press(int key) throws InterruptedException
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(150);
	}

	void release(int key) throws InterruptedException
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(150);
	}

	void key(int key) throws InterruptedException
	{
		press(key);
		release(key);
	}

	Object get(String name) throws Exception
	{
		return field(name).get(game);
	}

	int num(String name) throws Exception
	{
		return ((Number) get(name)).intValue();
	}

	void set(String name, Object value) throws Exception
	{
		field(name).set(game, value);
	}

	private Field field(String name) throws NoSuchFieldException
	{
		Field f = game.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits until the numeric field has the value; fails after the timeout. */
	void waitFor(String name, int value, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while(num(name) != value)
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError(name + " is " + num(name) + ", not " + value + " li=" + num("loadIndex") + " paused=" + get("paused"));
			}
			Thread.sleep(20);
		}
	}
}
