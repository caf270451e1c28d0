/*
 * Plays the fury MIDlet end to end through Phone, which starts it in MicroEmulator's headless
 * launcher and hands key codes to GameScreen while the game's own thread ticks. Every test builds
 * a fresh Phone on the splash, the menu or the first fight, then presses keys and polls
 * screenState or other GameScreen fields with a timeout. Several tests shorten play by writing
 * fields directly, such as zeroing or capping energy, before the thread reads them. playMatch and
 * tookHit are shared: one plays three rounds and checks the KO counts, the other checks energy
 * lost against fury.damageTable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each job the game offers a player, through the real MIDlet and its thread.
 */
public class JobsTest {

    @Test
    public void splashLeavesForTheMenuByItselfThenSelectOpensTheModeChoice() {
        Phone phone = new Phone();
        // No key is pressed, so reaching screen 6 within the 20 seconds waitScreen allows shows
        // that the splash leaves for the menu by itself.
        phone.waitScreen(6);
        phone.press(Phone.SELECT);
        phone.waitScreen(7);
    }

    @Test
    public void selectSkipsTheSplash() {
        Phone phone = new Phone();
        phone.press(Phone.SELECT);
        // Two ticks are enough for SELECT to reach the menu, far less than the splash would take
        // alone.
        phone.tick();
        phone.tick();
        assertEquals(6, phone.game.screenState);
    }

    @Test
    public void mainMenuWrapsAroundItsSixItems() {
        Phone phone = Phone.atMenu();
        phone.press(Phone.LEFT);
        // LEFT from item 0 lands on 5, so the six items are 0 to 5 and wrap in both directions.
        phone.waitFor("the last item", 1, () -> phone.game.menuIndex == 5);
        phone.press(Phone.RIGHT);
        phone.waitFor("the first item", 1, () -> phone.game.menuIndex == 0);
        phone.press(Phone.DOWN);
        phone.waitFor("the second item", 1, () -> phone.game.menuIndex == 1);
        phone.press(Phone.UP);
        phone.waitFor("the first item", 1, () -> phone.game.menuIndex == 0);
    }

    /** Three rounds in a row won or lost by the player; each KO counts for the side that scored it. */
    private static void playMatch(Phone phone, boolean win) {
        GameScreen game = phone.game;
        for (int round = 1; round <= 3; round++) {
            phone.playRound(win);
            // koCounts is indexed by side, 0 for the player and 1 for the computer, and grows by
            // one each round.
            assertEquals(round, game.koCounts[win ? 0 : 1]);
            // Screen 15 is the next fight, 25 the match result.
            phone.waitFor("the next round or the result", 30,
                    () -> game.screenState == 15 || game.screenState == 25);
        }
    }

    @Test
    public void singlePlayerMatchWonGoesOnToTheSecondOpponent() {
        Phone phone = Phone.inFight(0, 0);
        GameScreen game = phone.game;
        // In mode 0 the first opponent of fighter 0 is character 2, and the second, checked below,
        // is character 1.
        assertEquals(2, game.enemyChar);
        playMatch(phone, true);
        phone.waitScreen(25);
        assertEquals(1, game.roundWins);
        phone.press(Phone.SELECT);
        // Screen 27 is the versus screen that announces the next opponent.
        phone.waitScreen(27);
        assertEquals(1, game.enemyChar);
        phone.startRound();
    }

    @Test
    public void singlePlayerMatchLostEndsInGameOverAndTheMenu() {
        Phone phone = Phone.inFight(0, 1);
        GameScreen game = phone.game;
        assertEquals(1, game.playerChar);
        assertEquals(2, game.enemyChar);
        playMatch(phone, false);
        phone.press(Phone.SELECT);
        phone.waitScreen(28);
        phone.waitScreen(6);
        // A lost single-player match goes through game over, screen 28, and leaves no ranking row
        // selected.
        assertEquals(-1, game.selectedSlot);
    }

    @Test
    public void survivalCarriesEnergyOnAndEntersTheRanking() {
        Phone phone = Phone.inFight(1, 0);
        GameScreen game = phone.game;
        int[] rows = new int[5];
        // The first five saveData entries are the ranking rows, kept to compare after the run.
        System.arraycopy(game.saveData, 0, rows, 0, 5);
        for (int win = 1; win <= 3; win++) {
            phone.winRound();
            // the energy left is read when the KO screen ends
            if (win == 1)
                game.energy[game.playerIdx] = Math.min(30, game.energy[game.playerIdx]);
            // Read before the KO screen ends, since that is when the game takes it over.
            int left = game.energy[game.playerIdx];
            phone.waitScreen(27);
            phone.press(Phone.SELECT);
            phone.waitScreen(16);
            // the remaining energy plus a bonus of 20 to 30, capped at 75
            int carried = game.carriedEnergy[0];
            assertTrue(left + " carried as " + carried,
                    carried >= Math.min(75, left + 20) && carried <= Math.min(75, left + 30));
            assertEquals(carried, game.energy[game.playerIdx]);
            assertEquals(0, game.saveData[14]);
            assertEquals(win, game.saveData[15]);
            // saveData[15] counts survival wins so far and saveData[16] keeps the energy that was
            // left at the KO.
            assertEquals(left, game.saveData[16]);
        }
        phone.loseRound();
        phone.waitScreen(25);
        phone.press(Phone.SELECT);
        phone.waitScreen(28);
        // Screen 10 is the ranking, shown after game over when a row was entered.
        phone.waitScreen(10);
        // three wins beat only the last row, which is dropped
        assertEquals(4, game.selectedSlot);
        for (int row = 0; row < 4; row++)
            assertEquals(rows[row], game.saveData[row]);
        // Character 0 on easy leaves both high fields zero, so the row is just the win count 3.
        assertEquals(3, game.saveData[4]);
        // the new row's line blinks: white and orange on alternate frames
        boolean white = false;
        boolean orange = false;
        for (int i = 0; i < 6; i++) {
            phone.tick();
            // The line of row 4 at x 118, y 26 + 4 * 22 = 114, the same spot the ranking test
            // reads.
            int pixel = phone.screen()[114 * 128 + 118];
            white |= pixel == 0xffffff;
            orange |= pixel == 0xffc020;
        }
        assertTrue(white && orange);
    }

    @Test
    public void keysStartPunchKickAndSpecialButNoSuperWithoutRage() {
        Phone phone = Phone.inFight(0, 0);
        GameScreen game = phone.game;
        int me = game.playerIdx;
        // Actor state 10 is a punch and 11 a kick; pressUntil repeats the key because the fighter
        // may still be busy.
        phone.pressUntil("a punch", Phone.KEY_3, () -> game.actorState[me] == 10);
        phone.pressUntil("a kick", Phone.KEY_6, () -> game.actorState[me] == 11);
        phone.waitFor("standing", 5, () -> game.actionId[me] == 0);
        int rage = game.rage[me];
        // Typing 9 then 3 starts action 30, the special, which adds at least 2 rage; it is retried
        // because the fighter may not be standing yet.
        for (int tries = 0; game.actionId[me] != 30; tries++) {
            assertTrue("9 3 never started the special", tries < 10);
            phone.waitFor("standing", 5, () -> game.actionId[me] == 0);
            rage = game.rage[me];
            phone.type(Phone.KEY_9, Phone.KEY_3);
        }
        assertTrue(game.rage[me] >= rage + 2);
        // Rage below 42, the value at which the other test can start the super, so 9 0 9 must not
        // reach state 31 here.
        phone.waitFor("standing", 5, () -> game.actionId[me] == 0 && game.rage[me] < 42);
        phone.type(Phone.KEY_9, Phone.KEY_0, Phone.KEY_9);
        for (int i = 0; i < 3; i++) {
            assertNotEquals(31, game.actorState[me]);
            phone.tick();
        }
    }

    /**
     * Checks the energy the target lost in the last tick against the attacker's damageTable row,
     * and returns the column: 1 for a guarded hit, which leaves the guard (action 21) to resume, 0
     * for a clean one, with the computer's win bonus; -1 when no hit landed. A KO changes the
     * reaction, so hits that knock out are not checked.
     */
    private static int tookHit(GameScreen game, int attacker, int target, int energyBefore) {
        // No loss means no hit; energy below zero is a KO, whose reaction differs, so it is
        // skipped too.
        if (game.energy[target] >= energyBefore || game.energy[target] < 0)
            return -1;
        int column = game.resumeAction[target] == 21 ? 1 : 0;
        // Only clean hits by the computer add roundWins >> 2; with 5 round wins that is 1 more
        // point.
        int bonus = column == 0 && game.isComputer[attacker] == 1 ? game.roundWins >> 2 : 0;
        // damageIndex holds the attacker's row; a clean punch by fighter 0 uses row 0 and takes
        // 10.
        assertEquals(fury.damageTable[game.damageIndex[attacker]][column] + bonus, energyBefore - game.energy[target]);
        return column;
    }

    @Test
    public void cleanHitsTakeDamageAndFillRageForTheSuper() {
        Phone phone = Phone.inFight(0, 0);
        GameScreen game = phone.game;
        int me = game.playerIdx;
        int foe = game.enemyIdx;
        int cleanHits = 0;
        // A two-minute wall-clock limit, as rounds may end and restart before rage reaches 42.
        long end = System.currentTimeMillis() + 120000;
        while (game.rage[me] < 42) {
            assertTrue("rage never filled", System.currentTimeMillis() < end);
            // A KO ends the round while rage is still filling, so the next round is started and
            // the loop goes on.
            if (game.screenState != 15) {
                phone.startRound();
                continue;
            }
            int energy = game.energy[foe];
            int rage = game.rage[me];
            // the staff reaches 64 pixels, beyond the 50 that warn the opponent to guard
            phone.step(60, true);
            if (tookHit(game, me, foe, energy) == 0) {
                // Each clean hit adds 4 rage, capped at 42: 40 becomes 42, not 44.
                assertEquals(Math.min(42, rage + 4), game.rage[me]);
                cleanHits++;
            }
        }
        assertTrue(cleanHits > 0);
        for (int tries = 0; game.actorState[me] != 31; tries++) {
            assertTrue("9 0 9 never started the super", tries < 10);
            phone.waitFor("standing in the fight", 30, () -> game.screenState == 15 && game.actionId[me] == 0);
            phone.type(Phone.KEY_9, Phone.KEY_0, Phone.KEY_9);
        }
        // Starting the super, actor state 31, empties the rage bar.
        assertEquals(0, game.rage[me]);
    }

    @Test
    public void holdingAwayGuardsAndAGuardedHitTakesLess() {
        Phone phone = Phone.inFight(0, 2);
        GameScreen game = phone.game;
        int me = game.playerIdx;
        int foe = game.enemyIdx;
        // KEY_4 stays pressed for the whole loop, across any rounds the computer wins.
        game.keyPressed(Phone.KEY_4);
        long end = System.currentTimeMillis() + 60000;
        boolean guarded = false;
        while (!guarded) {
            assertTrue("no guarded hit", System.currentTimeMillis() < end);
            // a round the computer wins first is followed by the next, the key still held
            if (game.screenState != 15)
                phone.startRound();
            int energy = game.energy[me];
            phone.tick();
            // The loop ends at the first hit the player takes while guarding.
            guarded = tookHit(game, foe, me, energy) == 1;
        }
        game.keyReleased(Phone.KEY_4);
    }

    @Test
    public void selectPausesTheFightAndTheMenuResumesOrLeaves() {
        Phone phone = Phone.inFight(0, 0);
        GameScreen game = phone.game;
        phone.press(Phone.SELECT);
        assertTrue(game.paused);
        int ticks = game.elapsedTicks;
        int x = game.x[game.enemyIdx];
        phone.tick();
        phone.tick();
        // While paused neither the tick count nor the opponent's position changes.
        assertEquals(ticks, game.elapsedTicks);
        assertEquals(x, game.x[game.enemyIdx]);
        phone.press(Phone.BACK);
        phone.waitFor("resume", 1, () -> !game.paused);
        phone.tick();
        assertTrue(game.elapsedTicks > ticks);
        // Hiding the canvas pauses the fight the same way SELECT does.
        game.hideNotify();
        assertTrue(game.paused);
        phone.press(Phone.SELECT);
        phone.waitFor("continue", 1, () -> !game.paused);
        phone.press(Phone.SELECT);
        phone.press(Phone.DOWN);
        // SELECT pauses again, DOWN moves to the pause menu's second item, and SELECT on it leaves
        // for the main menu.
        phone.press(Phone.SELECT);
        phone.waitScreen(6);
        assertTrue(!game.paused);
    }

    @Test
    public void settingsToggleTheDifficultyAndBackSavesIt() {
        Phone phone = Phone.atMenu();
        phone.press(Phone.RIGHT);
        // Menu item 1 opens the settings, screen 9, with easy, 0, as the default.
        phone.press(Phone.SELECT);
        phone.waitScreen(9);
        assertEquals(0, phone.game.saveData[12]);
        phone.press(Phone.KEY_1);
        phone.waitFor("hard", 1, () -> phone.game.saveData[12] == 1);
        phone.press(Phone.BACK);
        phone.waitScreen(6);
        // A new GameScreen loads saveData from the record store, so this shows BACK wrote the hard
        // setting.
        assertEquals(1, new GameScreen(phone.midlet).saveData[12]);
    }

    @Test
    public void helpShowsEachCharactersDemoPageByPage() {
        Phone phone = Phone.atMenu();
        GameScreen game = phone.game;
        // Menu item 2 opens help, screen 8, starting with character 0's demo.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        phone.waitScreen(8);
        assertEquals(0, game.charType[game.playerIdx]);
        phone.press(Phone.RIGHT);
        phone.waitFor("page 2", 1, () -> game.subSubIndex == 1);
        phone.press(Phone.RIGHT, Phone.RIGHT);
        phone.waitFor("character 1", 1, () -> game.screenState == 8 && game.charType[game.playerIdx] == 1);
        assertEquals(1, game.subIndex);
        assertEquals(0, game.subSubIndex);
        // SELECT skips the rest of character 1's pages and goes to character 2.
        phone.press(Phone.SELECT);
        phone.waitFor("character 2", 1, () -> game.screenState == 8 && game.charType[game.playerIdx] == 2);
        assertEquals(2, game.subIndex);
        phone.pressUntil("a punch in the demo", Phone.KEY_3, () -> game.actorState[game.playerIdx] == 10);
        phone.press(Phone.BACK);
        phone.waitScreen(6);
    }

    @Test
    public void rankingShowsTheFiveRowsOfTheRecord() {
        Phone phone = Phone.atMenu();
        // Three LEFTs from item 0 wrap to item 3, the ranking, screen 10.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.SELECT);
        phone.waitScreen(10);
        int[] pixels = phone.screen();
        int[] colours = {0xd03030, 0x30b030, 0xd0a020};
        for (int row = 0; row < 5; row++) {
            // A row's top byte holds its character, which picks the icon colour.
            int character = phone.game.saveData[row] >> 24;
            assertEquals("icon of row " + row, colours[character], pixels[(10 + row * 22) * 128 + 15]);
            // With no new row selected, every row's line is orange.
            assertEquals("line of row " + row, 0xffc020, pixels[(26 + row * 22) * 128 + 118]);
        }
        phone.press(Phone.BACK);
        phone.waitScreen(6);
    }

    @Test
    public void aboutReturnsToTheMenuOnTheSameItem() {
        Phone phone = Phone.atMenu();
        // Two LEFTs reach item 4, the about screen 13, and BACK returns to the same item.
        phone.press(Phone.LEFT, Phone.LEFT, Phone.SELECT);
        phone.waitScreen(13);
        phone.press(Phone.BACK);
        phone.waitScreen(6);
        assertEquals(4, phone.game.menuIndex);
    }

    @Test
    public void exitDestroysTheMidlet() throws Exception {
        Phone phone = Phone.atMenu();
        Thread thread = phone.game.gameThread;
        // Item 5 is exit; the game clears its midlet and gameThread references, and its thread
        // must end within five seconds.
        phone.press(Phone.LEFT, Phone.SELECT);
        phone.waitFor("the MIDlet to end", 5, () -> phone.game.midlet == null);
        assertNull(phone.game.gameThread);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void firstStartWritesTheDefaultRecordAndWritesReadBack() throws Exception {
        Phone phone = new Phone();
        // Opened without creating, so the first start must already have written record 1.
        RecordStore store = RecordStore.openRecordStore("kf", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // 84 bytes hold the 21 saveData values at four bytes each.
        assertEquals(84, record.length);
        // row 6, 0x0100000c: 12 wins of character 1, seven bits a byte
        assertEquals(12, record[24]);
        assertEquals(0, record[25]);
        assertEquals(0, record[26]);
        // Bytes go lowest first, seven bits each: 0x0100000c gives 12, 0, 0, then 0x01000000 >> 21
        // = 8.
        assertEquals(8, record[27]);
        GameScreen game = phone.game;
        for (int i = 0; i < 21; i++)
            game.saveData[i] = i * 0x00c0ffee + 1;
        game.writeSaveData();
        // A new GameScreen reads the record back, so equal values prove the write and the read
        // agree.
        GameScreen again = new GameScreen(phone.midlet);
        for (int i = 0; i < 21; i++)
            assertEquals(game.saveData[i], again.saveData[i]);
    }
}
