/*
 * Drives the game's menus on one emulated phone shared by all tests, which run in name order so
 * each starts where the last one left it. Test a ends in the title's main menu with the sound back
 * on. Test b plays and quits a race, and c and d go back to the title themselves. Test d leaves an
 * arcade race running, which e pauses through the host, and f quits that race and ends the MIDlet
 * from the title. Screen text and sound states are read straight from the game's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus from the title, the pause menu, the host's pause and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
	/**
	 * Static because the tests share one MIDlet, so its state carries over from test to test.
	 */
	static Phone phone;

	@BeforeClass
	public static void start() throws Exception
	{
		phone = new Phone();
		phone.toTitle();
	}

	/** The stand-in sound device's state of each sound: 0 playing, 1 stopped. */
	static String soundStates() throws Exception
	{
		// Appends one digit per sound in index order, so eighteen stopped sounds read as eighteen
		// 1s.
		StringBuilder states = new StringBuilder();
		for(int i = 0; i < phone.num("soundCount"); i++)
		{
			states.append(phone.num("sounds." + i + ".state"));
		}
		return states.toString();
	}

	@Test
	public void a_theMainMenuTurnsTheSoundOffAndOn() throws Exception
	{
		// SELECT opens the main menu and DOWN moves its cursor, which plays the menu click;
		// choose(1) then moves one more entry down before selecting.
		phone.key(Phone.SELECT);
		phone.key(Phone.DOWN);
		assertTrue("the menu click plays", soundStates().contains("0"));
		phone.choose(1);
		assertEquals(0, phone.num("soundOn"));
		Thread.sleep(100);
		assertEquals("SPENTO", phone.get("menuLines.4"));
		// With the sound off every sound is stopped, and the DOWN press after it starts none.
		assertEquals("111111111111111111", soundStates());
		phone.key(Phone.DOWN);
		assertEquals("111111111111111111", soundStates());
		phone.choose(2);
		assertEquals(1, phone.num("soundOn"));
	}

	@Test
	public void b_thePauseMenuResumesTogglesTheSoundAndQuits() throws Exception
	{
		phone.key(Phone.UP);
		phone.key(Phone.UP);
		phone.key(Phone.SELECT);
		// State 8 is the track choice; SELECT is repeated because the screens before the race may
		// take more than one press.
		phone.waitFor("gameState", 8, 1000);
		phone.key(Phone.SELECT);
		for(int i = 0; i < 5 && phone.num("gameState") != 1; i++)
		{
			phone.key(Phone.SELECT);
		}
		phone.waitRacing();
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(2, phone.num("gameState"));
		int tick = phone.num("tick");
		phone.choose(1);
		assertEquals(0, phone.num("soundOn"));
		phone.key(Phone.SELECT);
		assertEquals(1, phone.num("soundOn"));
		// The tick count does not move while the pause menu is open, even across two sound
		// toggles.
		assertEquals(tick, phone.num("tick"));
		phone.key(Phone.UP);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 1, 1000);
		Thread.sleep(200);
		assertTrue(phone.num("tick") > tick);
		phone.quitRace();
	}

	@Test
	public void c_theControlsTipsAndCreditsOpenFromTheTitle() throws Exception
	{
		phone.toTitle();
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 10, 1000);
		Thread.sleep(100);
		assertEquals("CONTROLLI", phone.get("menuLines.0"));
		assertEquals("Sinistra: Gira sinistra", phone.get("menuLines.1"));
		phone.key(Phone.SELECT);
		assertEquals("CONSIGLI", phone.get("menuLines.0"));
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 0, 1000);
		phone.toTitle();
		phone.key(Phone.RIGHT);
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 14, 1000);
		Thread.sleep(100);
		assertEquals("SPEED DEVILS", phone.get("menuLines.0"));
		Object second = phone.get("menuLines.1");
		phone.key(Phone.UP);
		assertEquals("the last line wraps to the top", "SPEED DEVILS", phone.get("menuLines.1"));
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		assertEquals(second, phone.get("menuLines.0"));
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 0, 1000);
	}

	@Test
	public void d_theKeyLayoutChosenFromTheTitleSetsTheControlsAndTheRaceKeys() throws Exception
	{
		phone.toTitle();
		phone.key(Phone.LEFT);
		phone.key(Phone.LEFT);
		phone.key(Phone.SELECT);
		phone.waitForLayoutList(1000);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 0, 1000);
		// Two DOWNs in the layout list set phoneModel to 2, whose controls page and race keys the
		// rest of the test checks: 4 turns left and 2 fires, while 0 does not.
		assertEquals(2, phone.num("phoneModel"));
		phone.toTitle();
		phone.key(Phone.RIGHT);
		phone.key(Phone.SELECT);
		Thread.sleep(100);
		assertEquals("4,5: Sinistra", phone.get("menuLines.1"));
		phone.key(Phone.SELECT);
		phone.key(Phone.SELECT);
		phone.toTitle();
		phone.arcade();
		phone.press('4');
		assertEquals(1, phone.num("turnLeft"));
		phone.release('4');
		assertEquals(0, phone.num("turnLeft"));
		phone.key('0');
		assertEquals("0 is not fire in this layout", 0, phone.num("shotsFired"));
		phone.key('2');
		assertEquals(1, phone.num("shotsFired"));
	}

	@Test
	public void e_theHostsPauseBringsThePauseMenuAndTheGameGoesOnAfterItsResume() throws Exception
	{
		phone.midlet().pauseApp();
		assertEquals(2, phone.num("gameState"));
		assertTrue(phone.is("paused"));
		phone.midlet().startApp();
		Thread.sleep(300);
		assertTrue(!phone.is("paused"));
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 1, 1000);
		int tick = phone.num("tick");
		Thread.sleep(300);
		assertTrue(phone.num("tick") > tick);
	}

	@Test
	public void f_theTitlesLastEntryEndsTheMidlet() throws Exception
	{
		phone.quitRace();
		phone.toTitle();
		phone.key(Phone.LEFT);
		phone.key(Phone.SELECT);
		Thread.sleep(300);
		assertTrue(phone.is("destroyed"));
	}
}
