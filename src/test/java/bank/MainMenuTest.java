package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.device.impl.ui.CommandManager;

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

	@Test
	public void anEmptySubmenusDetailsAndSelectLeaveItShown() throws Exception {
		Phone.home();
		ScriptResources script = new ScriptResources(false);
		script.screen(0, "SERV", "Services", "").n(2).back().button(3, "Details", "").n(0);
		ListScreen services = (ListScreen) script.read(MBank.rootScreen);
		services.attach(MBank.rootScreen);
		Phone.waitFor("Services");
		Phone.press("Details");
		services.commandAction(List.SELECT_COMMAND, services.list);
		Keys.settle();
		assertEquals(services.list, Phone.current());
	}

	@Test
	public void detailsShowTheSelectedEntrysTextAndTheLicenceLeadsToPersonalization() throws Exception {
		Phone.home();
		((List) Phone.current()).setSelectedIndex(0, true);
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		Phone.waitFor("Menu");
		Phone.choose("Details");
		Keys.settle();
		Alert details = (Alert) Phone.waitFor("Pay to an account by a text SMS");
		assertEquals("Details", details.getTitle());
		Phone.press(Alert.DISMISS_COMMAND.getLabel());
		Phone.waitFor("Main menu");
		Phone.choose("Licence agreement");
		Phone.waitFor("the bank's terms");
		Phone.press("Accept");
		Phone.waitFor("Choose your PIN");
	}
}
