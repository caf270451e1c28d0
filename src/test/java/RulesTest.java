import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked on a GameScreen without its thread: the test calls update
 * and paint itself, tick by tick.
 */
public class RulesTest {

    // MicroEmulator's context, for the record store and the images
    private static Phone phone;

    @BeforeClass
    public static void startEmulator() {
        phone = new Phone();
    }

    private static Graphics graphics() {
        return Image.createImage(128, 116).getGraphics();
    }

    /** One tick of the game's thread, with the key pressed in it (0 for none). */
    private static void tick(GameScreen game, int key) {
        game.currentKey = key;
        game.update();
    }

    /** A new match set up by the game's own screens 21 and 16; the second side is on keys too. */
    private static GameScreen fight(int playerChar, int enemyChar) {
        GameScreen game = new GameScreen(phone.midlet);
        game.playerChar = playerChar;
        game.enemyChar = enemyChar;
        game.screenState = 21;
        while (game.screenState != 15)
            game.paint(graphics());
        game.isComputer[game.enemyIdx] = 0;
        return game;
    }

    /** The combo bits of the first side after the keys, one a tick. */
    private static int combo(GameScreen game, int... keys) {
        Arrays.fill(game.inputHistoryA, 0);
        for (int key : keys)
            tick(game, key);
        return game.inputMask[0] & 0x3f00;
    }

    @Test
    public void combosMatchNewestFirstWithinTheirWindow() {
        GameScreen game = new GameScreen(phone.midlet);
        assertEquals(0x2000, combo(game, 57, 48, 57));
        assertEquals(0, combo(game, 0));
        assertEquals(0x1000, combo(game, 57, 0, 57));
        assertEquals(0x400, combo(game, 57, 0, 0, 51));
        assertEquals(0, combo(game, 57, 0, 0, 0, 51));
        assertEquals(0, combo(game, 57, 53, 51));
        assertEquals(0x100, combo(game, 53, 53));
        // while # is held the keys go to the second side
        game.poundHeld = true;
        assertEquals(0, combo(game, 54, 57, 0, 54));
        assertEquals(0x800, game.inputMask[1]);
    }

    @Test
    public void survivalWinsEnterTheRankingAboveTheRowsTheyBeat() {
        GameScreen game = new GameScreen(phone.midlet);
        int[] rows = Arrays.copyOf(game.saveData, 5);
        game.gameMode = 1;
        game.playerChar = 1;
        // no row is beaten
        game.roundWins = 0;
        game.leaveMatch(graphics());
        assertEquals(-1, game.selectedSlot);
        assertArrayEquals(rows, Arrays.copyOf(game.saveData, 5));
        // on easy a tie goes below the row it ties, and the fifth row is dropped
        game.roundWins = 7;
        game.leaveMatch(graphics());
        assertEquals(3, game.selectedSlot);
        assertArrayEquals(new int[] {rows[0], rows[1], rows[2], 0x01000007, rows[3]}, Arrays.copyOf(game.saveData, 5));
        // on hard a tie beats a row recorded on easy
        game.saveData[12] = 1;
        game.leaveMatch(graphics());
        assertEquals(2, game.selectedSlot);
        assertEquals(0x01010007, game.saveData[2]);
        assertEquals(new GameScreen(phone.midlet).saveData[2], game.saveData[2]);
        // mode 0 never enters the ranking
        game.gameMode = 0;
        game.roundWins = 99;
        game.leaveMatch(graphics());
        assertEquals(0x0a, game.saveData[0]);
    }

    @Test
    public void aKoCountsForTheAttackersSideWhileItIsStillStanding() {
        GameScreen game = fight(0, 1);
        int player = game.playerIdx;
        int enemy = game.enemyIdx;
        game.checkKo(player, enemy);
        assertEquals(15, game.screenState);
        game.energy[enemy] = -1;
        game.energy[player] = -1;
        game.checkKo(player, enemy);
        assertEquals(15, game.screenState);
        game.energy[player] = 3;
        game.checkKo(player, enemy);
        assertEquals(17, game.screenState);
        assertArrayEquals(new int[] {1, 0}, game.koCounts);
        game.gameMode = 3;
        game.checkKo(enemy, player);
        game.gameMode = 0;
        game.energy[player] = -1;
        game.energy[enemy] = 0;
        game.checkKo(enemy, player);
        assertArrayEquals(new int[] {1, 1}, game.koCounts);
    }

    private static void place(GameScreen game, int actor, int x) {
        game.x[actor] = x;
        game.xFixed[actor] = x << 16;
    }

    @Test
    public void fightersStayOnScreenAndArePushedApart() {
        GameScreen game = fight(0, 1);
        int player = game.playerIdx;
        int enemy = game.enemyIdx;
        tick(game, 0);
        // the push box keeps one pixel free on the side the fighter faces
        int[][] clamps = {{0, 0, 8}, {0, 200, 119}, {1, 0, 9}, {1, 200, 120}, {0, 60, 60}};
        for (int[] clamp : clamps) {
            game.facing[player] = clamp[0];
            place(game, player, clamp[1]);
            assertEquals(clamp[1] != clamp[2], game.keepOnScreen(player));
            assertEquals(clamp[2], game.x[player]);
            assertEquals(clamp[2] << 16, game.xFixed[player]);
        }
        game.facing[player] = 0;
        // overlapping push boxes split at the middle of the overlap
        place(game, player, 60);
        place(game, enemy, 70);
        game.pushApart();
        assertEquals(57, game.x[player]);
        assertEquals(73, game.x[enemy]);
        // unless that pushes one into the edge; the other then stands flush against it
        place(game, player, 10);
        place(game, enemy, 20);
        game.pushApart();
        assertEquals(8, game.x[player]);
        assertEquals(24, game.x[enemy]);
        // fighters that cross are put back, their body boxes meeting
        place(game, player, 60);
        place(game, enemy, 58);
        game.separateFighters();
        assertTrue(game.x[player] < game.x[enemy]);
        assertEquals(game.x[player] + game.bodyX[player] + game.bodyW[player], game.x[enemy] + game.bodyX[enemy]);
    }

    /** The first side's shot, or -1. */
    private static int shot(GameScreen game) {
        for (int actor = game.listHeads[1]; actor != -1; actor = game.nextLink[actor])
            if ((game.statusFlags[actor] & 0x20) != 0)
                return actor;
        return -1;
    }

    @Test
    public void aShotFliesIsReflectedAndIsRemoved() {
        GameScreen game = fight(1, 0);
        int player = game.playerIdx;
        int enemy = game.enemyIdx;
        tick(game, 57);
        tick(game, 51);
        assertEquals(40, game.actionId[player]);
        for (int i = 0; i < 10 && shot(game) < 0; i++)
            tick(game, 0);
        int shot = shot(game);
        assertTrue(shot >= 0);
        assertTrue((game.statusFlags[player] & 0x10) != 0);
        // 12 pixels a tick toward the opponent
        int x = game.x[shot];
        tick(game, 0);
        assertEquals(x + 12, game.x[shot]);
        // an attack frame with flag 0x400 sends it back, and the shot changes owner
        game.attackerList[0] = enemy;
        game.attackerCount = 1;
        game.targetList[0] = shot;
        game.targetCount = 1;
        game.actorFlags[enemy] = 0x404;
        game.attackX[enemy] = -100;
        game.attackW[enemy] = 200;
        game.resolveHits();
        assertEquals(-393216, game.velX[shot]);
        assertEquals(1, game.team[shot]);
        assertEquals(enemy, game.stateTimer[shot]);
        assertEquals(player, game.opponent[shot]);
        assertEquals(0, game.statusFlags[player] & 0x10);
        assertTrue((game.statusFlags[enemy] & 0x10) != 0);
        // it ends on hitting its new target, freeing its owner to fire again
        int energy = game.energy[player];
        for (int i = 0; i < 10 && shot(game) >= 0; i++)
            tick(game, 0);
        assertEquals(-1, shot(game));
        assertTrue(game.energy[player] < energy);
        assertEquals(0, game.statusFlags[enemy] & 0x10);
        // a shot that meets no target is removed past the screen edge
        game.actorState[enemy] = 20;
        game.actionId[enemy] = 11;
        game.energy[enemy] = -1;
        for (int i = 0; i < 20 && game.actionId[player] != 0; i++)
            tick(game, 0);
        tick(game, 57);
        tick(game, 51);
        for (int i = 0; i < 10 && shot(game) < 0; i++)
            tick(game, 0);
        shot = shot(game);
        int last = game.x[shot];
        for (int i = 0; (game.slotInfo[shot] & 0xff) == 0; i++) {
            assertTrue("the shot never left", i < 20);
            last = game.x[shot];
            tick(game, 0);
        }
        // marked on the tick it passes 20 pixels beyond the edge, and freed on the next
        assertTrue(last < 148 && game.x[shot] >= 148);
        tick(game, 0);
        assertEquals(-1, shot(game));
        assertEquals(0, game.statusFlags[player] & 0x10);
    }
}
