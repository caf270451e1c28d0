import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the one GameScreen, shows it and runs its thread, and holds the tables
 * that GameScreen reads.
 */
public class fury extends MIDlet {

    // Difficulty 0 easy, 1 hard; indexed by saveData[12] and by bit 16 of a ranking row
    static final String difficultyNames[] = {"\u7b80\u5355", "\u56f0\u96be"};
    // The three fighters in character order
    static final String menuNames[] = {"\u6bd4\u5229", "\u7279\u745e", "\u821e"};
    /**
     * Row chosen by the -7 script command: energy taken by a clean hit, then by a guarded hit. 75
     * is full energy. Rows 0-3, 11-14 and 22-25 are punch, kick, air punch and air kick of
     * fighters 0, 1 and 2; row 10 is a super; the other used rows are specials.
     */
    static final int damageTable[][] = {
        {10, 2}, {12, 3}, {10, 2}, {12, 3}, {16, 4}, {0, 0}, {16, 4}, {16, 4}, {0, 0}, {16, 4},
        {30, 8}, {10, 2}, {12, 3}, {10, 2}, {12, 3}, {0, 0}, {16, 4}, {0, 0}, {16, 4}, {16, 4},
        {0, 0}, {0, 0}, {10, 2}, {12, 3}, {10, 2}, {12, 3}, {16, 4}, {0, 0}, {0, 0}, {16, 4}
    };

    GameScreen gameScreen;

    public void startApp() {
        if (gameScreen == null) {
            gameScreen = new GameScreen(this);
            gameScreen.startThread();
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        gameScreen.stopThread();
    }
}
