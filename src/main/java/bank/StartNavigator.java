package bank;

import javax.microedition.lcdui.Displayable;

/**
 * Navigator above the first screen: showing it or going back opens dialog 0.
 */
final class StartNavigator implements ScreenView {
 
	StartNavigator(MBank midlet) {}

	public final void show() {
		new ConfirmScreen(MBank.instance, 0);
	}

	public final void goBack() {
		show();
	}

	public final Displayable getDisplayable() {
		return null;
	}
}
