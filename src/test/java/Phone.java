import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real fury MIDlet in MicroEmulator's headless launcher and plays it the way the phone
 * does: key codes given to the canvas, results read once the game's own thread has ticked.
 */
class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, BACK = -21;
    static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_9 = 57;

    final fury midlet;
    final GameScreen game;

    /** A new MIDlet with an empty record store, on the splash screen. */
    Phone() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "fury"});
        midlet = (fury) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameScreen;
        waitScreen(2);
    }

    /** A new MIDlet, past the splash on the main menu. */
    static Phone atMenu() {
        Phone phone = new Phone();
        phone.press(SELECT);
        phone.waitScreen(6);
        return phone;
    }

    /** A new MIDlet in the first fight of a match: mode 0 or 1, the player's character. */
    static Phone inFight(int mode, int character) {
        Phone phone = atMenu();
        phone.press(SELECT);
        phone.waitScreen(7);
        if (mode == 1)
            phone.press(DOWN);
        phone.press(SELECT);
        phone.waitScreen(19);
        for (int i = 0; i < character; i++)
            phone.press(RIGHT);
        phone.press(SELECT);
        phone.startRound();
        return phone;
    }

    void waitFor(String what, double seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (screen " + game.screenState + ")");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void waitScreen(int screen) {
        waitFor("screen " + screen, 20, () -> game.screenState == screen);
    }

    /** Waits until the game's thread has finished one more tick. */
    void tick() {
        int frame = game.frameCounter;
        waitFor("a tick", 2, () -> game.frameCounter != frame);
    }

    /** Keys each held for one tick, two ticks apart, as a player steps through a menu. */
    void press(int... keys) {
        for (int key : keys) {
            tick();
            game.keyPressed(key);
            tick();
            game.keyReleased(key);
        }
    }

    /** Keys pressed on consecutive ticks, as a combo is typed. */
    void type(int... keys) {
        tick();
        for (int key : keys) {
            game.keyPressed(key);
            tick();
            game.keyReleased(key);
        }
    }

    /** Presses the key until the condition holds after a tick; the fighter may be busy at first. */
    void pressUntil(String what, int key, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("key " + key + " never gave " + what);
            press(key);
        }
    }

    /** Skips the versus screen and waits through the round intro until the fight runs. */
    void startRound() {
        waitFor("versus or fight", 20, () -> game.screenState == 27 || game.screenState == 15);
        if (game.screenState == 27)
            press(SELECT);
        waitScreen(15);
    }

    // walking key held down, or 0; a walk key pressed again within three ticks would dash
    private int held;

    /**
     * One tick of play: a walk at the opponent while it is farther than reach, then a punch, or
     * nothing when the player is not attacking.
     */
    void step(int reach, boolean attacking) {
        int gap = game.x[game.enemyIdx] - game.x[game.playerIdx];
        int key = Math.abs(gap) > reach ? (gap > 0 ? KEY_5 : KEY_4) : attacking ? KEY_3 : 0;
        if (key != held) {
            game.keyReleased(held);
            held = key == KEY_3 ? 0 : key;
            if (key != 0)
                game.keyPressed(key);
        }
        tick();
        if (key == KEY_3)
            game.keyReleased(key);
    }

    /**
     * Lowers the opponent's energy and attacks until it is knocked out. Played with fighter 0, whose
     * staff reaches 64 pixels, beyond the 50 at which the opponent is warned to guard.
     */
    void winRound() {
        playRound(true);
    }

    /** Lowers the player's energy and stays close to the computer until it knocks the player out. */
    void loseRound() {
        playRound(false);
    }

    void playRound(boolean win) {
        waitScreen(15);
        game.energy[win ? game.enemyIdx : game.playerIdx] = 0;
        long end = System.currentTimeMillis() + 60000;
        while (game.screenState == 15 && System.currentTimeMillis() < end)
            step(win ? 60 : 30, win);
        game.keyReleased(held);
        held = 0;
        waitFor("the KO", 1, () -> game.screenState == 17);
        tick();
    }

    /** Paints the current screen into a 128 x 116 image and returns its pixels, RGB only. */
    int[] screen() {
        Image image = Image.createImage(128, 116);
        game.paint(image.getGraphics());
        int[] pixels = new int[128 * 116];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 116);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] &= 0xffffff;
        return pixels;
    }
}
