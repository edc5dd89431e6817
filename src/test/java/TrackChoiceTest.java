/*
 * Checks the track choice (state 8) on a first run. LEFT from Miami Beach wraps to track 4,
 * Hollywood, and two RIGHTs reach Area 51 Nevada. That track is locked while unlockedLevel is 1,
 * so SELECT stays in state 8, and 0 returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrackChoiceTest
{
	@Test
	public void leftAndRightCycleTheTracksALockedOneDoesNotStartAndZeroGoesBack() throws Exception
	{
		Phone phone = new Phone();
		phone.toTitle();
		phone.key(Phone.SELECT);
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 8, 2000);
		assertEquals("Miami Beach", phone.get("trackName"));
		phone.key(Phone.LEFT);
		phone.waitFor("turnLeft", 0, 3000);
		assertEquals(4, phone.num("difficulty"));
		assertEquals("Hollywood", phone.get("trackName"));
		phone.key(Phone.RIGHT);
		phone.waitFor("turnRight", 0, 3000);
		phone.key(Phone.RIGHT);
		phone.waitFor("turnRight", 0, 3000);
		assertEquals("Area 51 Nevada", phone.get("trackName"));
		assertEquals(1, phone.num("unlockedLevel"));
		phone.key(Phone.SELECT);
		assertEquals(8, phone.num("gameState"));
		phone.key('0');
		assertEquals(7, phone.num("gameState"));
		assertEquals(0, phone.num("menuState"));
	}
}
