/*
 * Draws a start screen from style parameters and leaves it for the start page on any key press,
 * pointer press or a 9-second timer. The constructor publishes the canvas as the static instance
 * that SplashTimerTask uses to call dismiss from the timer thread. showNotify schedules that timer
 * each time the canvas becomes visible, and dismiss cancels it before showing the start page.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Splash screen structure.
 */
public final class SplashCanvas extends Canvas {
	
    private Timer timer = new Timer();
    private static SplashCanvas instance;
        
    static SplashCanvas getInstance() { return instance; }
        
    public SplashCanvas() {
        instance = this;
    }

    private static Font titleFont     = Font.getFont(Font.FACE_SYSTEM,
                                                     Font.STYLE_BOLD,
                                                     Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                                                     Font.STYLE_ITALIC,
                                                     Font.SIZE_SMALL);
    /**
     * Base for the footer band, which spans fontHeight + 3 pixels starting at getHeight() -
     * fontHeight - 1.
     */
    private static int fontHeight = smallFont.getHeight();
	
    protected final void keyPressed(int keyCode) {
        dismiss();
    }

    protected final void paint(Graphics g) {
        String text;

        if ((text = WAY4Mobile.getInstance()
                .getStyleParam("start_text")) == null ||
                "".equals(text)) {
            text = "WAY4 Mobile";
        }
        // A NullPointerException, such as one from drawing a missing icon image, abandons the rest
        // of the frame.
        try {
            // The body is drawn only when the clip starts above the footer band, so a repaint
            // limited to the footer redraws just the band; e.g. with height 320 and fontHeight 14,
            // the body is drawn only for clip tops below 304.
            if (g.getClipY() < getHeight() - fontHeight - 2) {
                // Colours are parsed as integers from style parameter text.
                g.setColor(Integer.parseInt(
                        WAY4Mobile.getInstance().getStyleParam("start_screen")));
                g.fillRect(0, 0, getWidth(), getHeight());

                g.setColor(Integer.parseInt(
                        WAY4Mobile.getInstance().getStyleParam("start_textcol")));
                
                g.setFont(titleFont);
                // The title falls back to the small font when it is wider than the screen width
                // minus 2 pixels.
                if (titleFont.stringWidth(text) > getWidth() - 2) {
                    g.setFont(smallFont);
                }
                // Icon centred 32 pixels above the middle, with the text baseline 15 pixels below
                // it.
                g.drawImage(WAY4Mobile.getInstance().warnIcon, 
                        getWidth() / 2, 
                        getHeight() / 2 - 32, 
                        g.HCENTER | g.VCENTER);
                g.drawString(text, 
                        getWidth() / 2, 
                        getHeight() / 2 + 15, 
                        g.HCENTER | g.BASELINE);
                
                g.setFont(smallFont);
                if (WAY4Mobile.getInstance().openIcon != null) {
                    g.drawImage(WAY4Mobile.getInstance().openIcon, 
                            getWidth() / 2, 
                            2, 
                            g.HCENTER | g.TOP);
                }
            }

            g.setColor(Integer.parseInt(
                    WAY4Mobile.getInstance().getStyleParam("start_screen")));
            g.fillRect(0, 
                    getHeight() - fontHeight - 1,
                    getWidth(), 
                    fontHeight + 3);
            g.setColor(Integer.parseInt(WAY4Mobile.getInstance()
                    .getStyleParam("start_press")));
            g.setStrokeStyle(Graphics.DOTTED);
            // Dotted separator 4 pixels above the footer band.
            g.drawLine(0, getHeight() - fontHeight - 1 - 4, 
                            getWidth(), 
                            getHeight() - fontHeight - 1 - 4);
            g.setColor(Integer.parseInt(WAY4Mobile.getInstance()
                    .getStyleParam("start_press")));
            g.setFont(smallFont);
            g.drawString("Press any key", 
                    getWidth() / 2, 
                    getHeight() - 4, 
                    g.HCENTER | g.BOTTOM);

        } catch (NullPointerException e) {
        }
    }

    protected final void pointerPressed(int x, int y) {
        dismiss();
    }

    protected final void showNotify() {
        // Calls dismiss after 9000 ms unless a key or pointer press dismisses the canvas first.
        timer.schedule(new SplashTimerTask(), 9000);
    }

    final void dismiss() {
        // Cancelled first so that a pending task does not dismiss a second time.
        timer.cancel();
        Screen start = WAY4Mobile.getInstance()
                    .settings.getStartPage();
        WAY4Mobile.getInstance().showPage(
                start, 
                true);
    }
}
