package bank;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The splash screen: the application title and a news line that scrolls along the bottom.
 */
final class SplashCanvas extends Canvas {
	final Display display;
	ScreenView next;
	boolean cancelled = false;
	private String text;
	private int offset = 0;

	SplashCanvas(Display display) {
		this.display = display;
	}

	final String getText() {
		return this.text;
	}

	final void setText(String text) {
		this.text = text;
		this.offset = 0;
	}

	/**
	 * Moves the news line one step to the left, wrapping round at its end.
	 */
	final void advance() {
		if (this.text != null && ++this.offset >= this.text.length()) this.offset = 0;
	}

	protected final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		Font font = Font.getDefaultFont();
		g.drawString(MBank.appTitle, getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		if (this.text != null)
			g.drawString(this.text.substring(this.offset) + this.text, 0, getHeight() - font.getHeight(),
					Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * A key press skips the rest of the splash.
	 */
	protected final void keyPressed(int keyCode) {
		this.text = null;
	}
}
