package bank;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Splash timer task, run at a fixed rate: advances the news text
 * until the timeout expires, then shows the next screen.
 * @see Timer#scheduleAtFixedRate
 */
final class SplashTask extends TimerTask {
    private final SplashCanvas owner;

    private long deadline;

    private Timer timer;
   
    /**
     * Constructor
     * @param owner_ splash canvas
     * @param canvas canvas to show
     */
    SplashTask(SplashCanvas owner_, Canvas canvas) {
        this.owner = owner_;
        int timeout;
        try {
            timeout = MBank.parseInt(MBank.settings.getValueOrDefault("_logotimeout", "3"), 3) * 1000;
        } catch (NumberFormatException e) {
            timeout = 3000;
        }
        owner.setText (MBank.settings.getValueOrDefault ("news", null));
        if ("".equals(owner.getText())) {
            owner.setText (null);
        } else if (owner.getText() != null) {
            owner.setText (owner.getText() + " * ");    
        }
        owner.display.setCurrent(canvas);
        deadline = System.currentTimeMillis() + timeout;
        (timer = new Timer()).scheduleAtFixedRate(this, 0, 50);
    }
    
    /**
     * @see TimerTask#run
     */
    public void run() {
        if (owner.cancelled) {
            timer.cancel();
            return;
        }
        
        if ((owner.next != null)
                && ((System.currentTimeMillis() >= deadline) || (owner.getText() == null))) {
            timer.cancel();
            try {
                if (owner.cancelled) {
                    return;
                }
                owner.next.show();
            } catch (Exception e) {
            }
            return;
        }
        owner.advance();
        if (owner.getText() != null) {
            owner.repaint(); 
        }
    }
}
