package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void startsOnTheBundledMainMenuAndComesBackFromAnEntry() throws Exception {
		Phone.home();
		List menu = (List) Phone.current();
		assertEquals("Payment", menu.getString(0));
		assertTrue(menu.size() >= 9);
		Phone.choose("Settings");
		Phone.waitFor("Settings");
		Phone.press("Back");
		Phone.waitFor("Main menu");
		Phone.press("Exit");
		Phone.waitFor("Exit?");
		Phone.press("Back");
		Phone.waitFor("Main menu");
	}
}
