package bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.NameList;
import unnamed.TextValue;

/** The history screen and the favorites of an input form (Settings). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HistoryTest {
	private static void addFavorite(String userName, String favoriteName) throws Exception {
		Phone.type("Your name", userName);
		Keys.press("Favorite");
		Phone.waitFor("Save these values as a favorite");
		Phone.type("Name", favoriteName);
		Keys.press("OK");
		Phone.waitFor("Added to favorites: " + favoriteName);
		Keys.press("OK");
		Phone.waitFor("Your name=" + userName);
	}

	private static List history() throws Exception {
		Keys.menu();
		Phone.choose("History");
		return (List) Phone.waitFor("History");
	}

	@Test
	public void a_emptyThenTwoFavoritesListedUnderTheirNamesEachOpeningItsValues() throws Exception {
		Keys.menu();
		Phone.choose("History");
		Phone.waitFor("The history is empty.");
		Keys.menu();
		Phone.choose("Settings");
		Phone.waitFor("Your name=");
		addFavorite("Ann", "Ann's");
		addFavorite("Bob", "Bob's");
		assertEquals("[Bob's, Ann's]", Keys.entries(history()));
		Phone.choose("Ann's");
		Phone.waitFor("Your name=Ann");
		assertFalse("no favorites button on a favorite", Keys.commands().contains("Favorite"));
		Keys.press("Back");
		Phone.waitFor("History");
		Phone.choose("Bob's");
		Phone.waitFor("Your name=Bob");
	}

	@Test
	public void b_deleteAsksFirstAndRemovesOnlyThatFavoriteForGood() throws Exception {
		history();
		Phone.choose("Ann's");
		Phone.waitFor("Your name=Ann");
		Keys.press("Back");
		Phone.waitFor("History");
		Keys.press("Delete");
		Phone.waitFor("Delete favorite \"Ann's\"?");
		Keys.press("OK");
		assertEquals("[Bob's]", Keys.entries(history()));
		HistoryForm.loadRecords(); // what a restart reads
		assertEquals("[Bob's]", Keys.entries(history()));
	}

	@Test
	public void c_aReplyKeptBeforeTheHistoryIsReadIsListedWithTheStoredOnesAndOpensInItsForm() throws Exception {
		Field history = HistoryForm.class.getDeclaredField("history");
		history.setAccessible(true);
		history.set(null, null); // as after a restart: nothing read yet
		Vector reply = new Vector();
		reply.addElement(new TextValue("T"));
		reply.addElement(new TextValue("Paid 12.50"));
		reply.addElement(new TextValue("Ref 77"));
		HistoryForm.addRecord(new NameList(reply), true);
		HistoryForm.saveRecords();
		assertEquals("[Paid 12.50, Bob's]", Keys.entries(history()));
		Phone.choose("Paid 12.50");
		assertTrue(Phone.describe(Phone.waitFor("Result")).endsWith("| Paid 12.50 | Ref 77"));
	}

	@Test
	public void d_withFavoritesOffTheButtonIsGone() throws Exception {
		Keys.menu();
		Phone.choose("Settings");
		Phone.waitFor("Your name");
		assertTrue(Keys.commands().contains("Favorite"));
		Keys.pick("Options", "Favorites button");
		Keys.press("Save");
		Phone.waitFor("Main menu");
		Phone.choose("Settings");
		Phone.waitFor("Your name");
		assertFalse(Keys.commands().contains("Favorite"));
	}
}
