/*
 * Checks a first run: loading ends with loadIndex at 48, the layout list offers model 0, and
 * SELECT reaches the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void firstRunLoadsThenAsksForTheKeyLayoutThenShowsTheTitle() throws Exception
	{
		Phone phone = new Phone();
		phone.waitForLayoutList(30000);
		assertEquals(48, phone.num("loadIndex"));
		assertEquals(0, phone.num("phoneModel"));
		phone.key(Phone.SELECT);
		phone.waitFor("gameState", 0, 2000);
	}
}
