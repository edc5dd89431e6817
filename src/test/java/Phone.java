import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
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

	/** First run: keeps the offered key layout and waits for the title with its menu shown. */
	void toTitle() throws Exception
	{
		if(num("gameState") != 0)
		{
			waitForLayoutList(30000);
			key(SELECT);
		}
		waitFor("gameState", 0, 5000);
		key(UP);
		waitFor("bgX", 105, 5000);
	}

	/** From the title: main menu, MODO ARCADE, the first track, and on to the race. */
	void arcade() throws Exception
	{
		key(SELECT);
		waitFor("gameState", 7, 2000);
		key(SELECT);
		waitFor("gameState", 8, 2000);
		for(int i = 0; i < 5 && num("gameState") != 1; i++)
		{
			key(SELECT);
		}
		waitRacing();
	}

	/** Waits for the start countdown to end. */
	void waitRacing() throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while(!is("racing") && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
	}

	/** In a menu panel: moves down to the entry and chooses it. */
	void choose(int entry) throws Exception
	{
		for(int i = 0; i < entry; i++)
		{
			key(DOWN);
		}
		key(SELECT);
	}

	/** Waits until the key-layout list has slid in, as a user sees it. */
	void waitForLayoutList(long millis) throws Exception
	{
		waitFor("gameState", 15, millis);
		while(num("panelWidth") < 166)
		{
			Thread.sleep(20);
		}
	}

	/** From a race: the pause menu's LASCIA, back to the title. */
	void quitRace() throws Exception
	{
		key(RIGHT_SOFT);
		key(UP);
		key(SELECT);
		waitFor("gameState", 0, 2000);
	}

	/** From the hub: the message, the story and the mission, then the level's race. */
	void playLevel() throws Exception
	{
		waitFor("messageRead", 1, 5000);
		choose(0);
		choose(0);
		choose(0);
		for(int i = 0; i < 3 && num("gameState") != 1; i++)
		{
			key(SELECT);
		}
		waitFor("gameState", 1, 2000);
		waitRacing();
	}

	/** Lets the race reach its last segment on its last lap. */
	void lastStretch() throws Exception
	{
		set("lap", num("laps"));
		set("trackOffset", num("stageStartOffsets." + (num("difficulty") - 1)) - 8);
	}

	MIDletAccess midlet()
	{
		return MIDletBridge.getMIDletAccess();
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

	/** A field of the game, or of an object the game holds: "playerCar.speed", "cars.0.state". */
	Object get(String path) throws Exception
	{
		Object obj = game;
		for(String name : path.split("\\."))
		{
			obj = obj.getClass().isArray() ? Array.get(obj, Integer.parseInt(name)) : field(obj, name).get(obj);
		}
		return obj;
	}

	int num(String path) throws Exception
	{
		return ((Number) get(path)).intValue();
	}

	boolean is(String path) throws Exception
	{
		return ((Boolean) get(path)).booleanValue();
	}

	/** Sets a field of the game, or of an object it holds, converting the number to the field's type. */
	void set(String path, Object value) throws Exception
	{
		int dot = path.lastIndexOf('.');
		Object obj = dot < 0 ? game : get(path.substring(0, dot));
		Field f = field(obj, path.substring(dot + 1));
		if(f.getType() == short.class)
		{
			f.setShort(obj, ((Number) value).shortValue());
		}
		else if(f.getType() == int.class)
		{
			f.setInt(obj, ((Number) value).intValue());
		}
		else
		{
			f.set(obj, value);
		}
	}

	/** Runs a method with no arguments of the game (path null), or of an object it holds. */
	void call(String path, String method) throws Exception
	{
		Object obj = path == null ? game : get(path);
		Method m = obj.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		m.invoke(obj);
	}

	private static Field field(Object obj, String name) throws NoSuchFieldException
	{
		Field f = obj.getClass().getDeclaredField(name);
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
				throw new AssertionError(name + " is " + num(name) + ", not " + value);
			}
			Thread.sleep(20);
		}
	}
}
