/*
 * Drives the game end to end through Phone: each test starts GMidlet in the emulator, either on an
 * empty record store or keeping the saved one, then presses keys. It waits for GameScreen or
 * MissionScreen state numbers and then checks fields read by reflection, pixels of the last
 * painted frame, the saved record and the log. The static helpers chain: enterShop goes from the
 * main menu into the shop, startRace builds on it, finish forces the end of the lap, and
 * toRewardScreen moves on from the result. RulesTest reuses enterShop to reach a race.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job, through GMidlet as the phone starts it: keys in, and back what the game shows,
 * saves and logs.
 */
public class GameTest {
    /**
     * MIDP key codes of the number keys are the character codes of '0', '1' and '7'.
     */
    static final int KEY_0 = 48, KEY_1 = 49, KEY_7 = 55;
    // Record fields after the sound flag, in writeState's order.
    static final int BEST_TIME_0 = 13, MONEY = 22;

    /**
     * Runs after each test so that the next start finds no running GMidlet; Phone.stop sets
     * GameScreen.state to -1 and waits for the MIDlet to be replaced.
     */
    @After
    public void end() throws Exception {
        Phone.stop();
    }

    @Test
    public void startShowsTheSplashThenTheTitleWithTheTextsAndWritesTheRecord() throws Exception {
        Phone.start(false);
        // State 0 with that colour at the screen centre is the splash; the frame must be non-null
        // before pixel can read it.
        Phone.waitFor(() -> Phone.frame != null && Phone.state() == 0 && Phone.pixel(120, 160) == 0x202060, 5000);
        long started = System.currentTimeMillis();
        // Timing starts only once the splash is seen, so the check below proves the splash lasts
        // at least a second before the title at state 1.
        Phone.waitFor(() -> Phone.state() == 1 && Phone.pixel(120, 200) == 0x303850, 5000);
        assertTrue(System.currentTimeMillis() - started >= 1000);
        String[] texts = (String[]) Phone.get("StringTable", "strings");
        assertEquals("назад", texts[1]);
        assertEquals("еще игры", texts[86]);
        // One sound-flag byte, 29 four-byte ints and one more byte: 1 + 116 + 1 = 118 bytes.
        assertEquals(1 + 29 * 4 + 1, Phone.record().length);
        // Even on an empty store the game saves its state at start.
        assertTrue(Phone.log.contains("saveParams"));
    }

    @Test
    public void anyKeyAfterThePromptOpensTheMainMenu() throws Exception {
        Phone.start(false);
        Phone.waitFor(() -> Phone.state() == 1, 5000);
        // The first press comes before holdTimer passes 3000, so it must start no transition.
        Phone.press(KEY_7);
        Thread.sleep(300);
        assertEquals(0, Phone.get("GameScreen", "transitionMs"));
        Phone.waitFor(() -> (Integer) Phone.get("GameScreen", "holdTimer") > 3000, 5000);
        // Once holdTimer is past 3000 the same key is taken and the main menu (state 2) opens.
        Phone.press(KEY_7);
        Phone.settle(2);
    }

    @Test
    public void mainMenuWrapsAndOpensEachScreenAndBackReturns() throws Exception {
        Phone.toMenu(false);
        // The menu has five rows, 0 to 4: UP from row 0 wraps to 4 and DOWN from 4 wraps back to
        // 0.
        Phone.press(Phone.UP);
        assertEquals(4, Phone.get("GameScreen", "menuIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("GameScreen", "menuIndex"));
        // Pairs of menu row and the state it opens; row 2 is the sound switch and opens no screen.
        int[][] rowAndScreen = {{0, 3}, {1, 5}, {3, 8}, {4, 6}};
        for (int[] row : rowAndScreen) {
            // DOWN is pressed until the wanted row is reached, which always ends because the rows
            // wrap.
            while ((Integer) Phone.get("GameScreen", "menuIndex") != row[0]) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.settle(row[1]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.settle(2);
        }
        // RIGHT_SOFT on the main menu opens the exit screen (state 9), and a second press returns
        // from it.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle(9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle(2);
    }

    @Test
    public void soundRowSwitchesSoundAndTheSettingSurvivesARestart() throws Exception {
        Phone.toMenu(false);
        // A fresh store starts with sound off.
        assertFalse(soundOn());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue(soundOn());
        // Turning sound on starts the first player.
        Phone.waitFor(() -> soundPlayer(0).getState() == Player.STARTED, 2000);
        Phone.press(Phone.LEFT);
        assertFalse(soundOn());
        Phone.press(Phone.RIGHT);
        assertTrue(soundOn());
        // A restart that keeps the store must read the flag back; saveParams in the log shows that
        // loading has finished.
        Phone.stop();
        Phone.start(true);
        Phone.waitFor(() -> Phone.log.contains("saveParams"), 5000);
        assertTrue(soundOn());
        // The first byte of the record is the sound flag.
        assertEquals(1, Phone.record()[0]);
    }

    @Test
    public void raceSetupCyclesItsChoicesRefusesLockedOnesAndStarts() throws Exception {
        Phone.toMenu(false);
        Phone.press(Phone.FIRE);
        Phone.settle(3);
        // LEFT from weapon 0 wraps to the last one, index 4.
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.get("MissionScreen", "weaponIndex"));
        assertNull(Phone.get("GameScreen", "topMessage"));
        // Waits for the frame to show white at that pixel before select is tried on this choice.
        Phone.waitFor(() -> Phone.pixel(120, 230) == 0xffffff, 2000);
        assertRefused();
        Phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get("MissionScreen", "weaponIndex"));
        Phone.waitFor(() -> Phone.pixel(120, 230) == 0x303850, 2000);
        // DOWN moves to the car row; LEFT wraps car 0 to 3.
        Phone.press(Phone.DOWN, Phone.LEFT);
        assertEquals(3, Phone.get("MissionScreen", "carIndex"));
        assertRefused();
        // The third row is the round; LEFT wraps round 0 to 8.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.LEFT);
        assertEquals(8, Phone.get("MissionScreen", "roundNumber"));
        assertRefused();
        // A third DOWN wraps the option cursor from row 2 back to 0, and every choice is back at
        // 0.
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(0, Phone.get("GameScreen", "optionIndex"));
        assertEquals(0, Phone.get("MissionScreen", "carIndex"));
        assertEquals(0, Phone.get("MissionScreen", "roundNumber"));
        // With all choices at 0, select is accepted and the race screen (state 4) opens.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.state() == 4, 5000);
    }

    /** Select on the race setup leaves it where it is. */
    private static void assertRefused() throws Exception {
        // A select that is taken starts a transition, so transitionMs still at 0 after 200 ms
        // means nothing happened.
        Phone.press(Phone.FIRE);
        Thread.sleep(200);
        assertEquals(0, Phone.get("GameScreen", "transitionMs"));
    }

    @Test
    public void shopMovesMoneyByTheRowPriceWhenBuyingAndSelling() throws Exception {
        Phone.toMenu(false);
        // Set before entering so that every price below is paid from 100.
        Phone.set("MissionScreen", "money", 100);
        enterShop();
        int[] nitro = Phone.ints("MissionScreen", "nitroLevels");
        int[] ammo = Phone.ints("MissionScreen", "ammoLevels");
        int[] armour = Phone.ints("MissionScreen", "armourLevels");
        // Buying nitro costs 40: 100 - 40 = 60, and the level becomes 4750.
        Phone.press(Phone.RIGHT);
        assertEquals(4750, nitro[0]);
        assertEquals(60, Phone.get("MissionScreen", "money"));
        // One ammo costs 25: 60 - 25 = 35.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(1, ammo[0]);
        assertEquals(35, Phone.get("MissionScreen", "money"));
        // Armour starts at its cap of 10, so RIGHT changes neither the level nor the money.
        Phone.press(Phone.DOWN, Phone.RIGHT);
        assertEquals(10, armour[0]);
        // Selling one armour gives back 10: 35 + 10 = 45.
        Phone.press(Phone.LEFT);
        assertEquals(9, armour[0]);
        assertEquals(45, Phone.get("MissionScreen", "money"));
        // Selling the ammo refunds its full price: 45 + 25 = 70.
        Phone.press(Phone.UP, Phone.LEFT);
        assertEquals(0, ammo[0]);
        assertEquals(70, Phone.get("MissionScreen", "money"));
    }

    @Test
    public void raceFollowsTheCountdownTakesHeldKeysAndPauses() throws Exception {
        Phone.toMenu(false);
        // Two rounds of ammo are given before the shop, so that the shot below leaves one.
        Phone.ints("MissionScreen", "ammoLevels")[0] = 2;
        enterShop();
        Phone.press(Phone.FIRE);
        // Mission state 3 is the countdown and 5 the running race.
        Phone.waitFor(() -> Phone.missionState() == 3, 2000);
        Phone.waitFor(() -> Phone.missionState() == 5, 8000);
        Object car = Phone.player();
        Thread.sleep(500);
        // Still speeding up from the start, so only the brake can lower the speed.
        int speed = (Integer) Phone.get(car, "speed");
        // The speed is read half a second into the race.
        Phone.hold(Phone.DOWN, 300);
        assertTrue((Integer) Phone.get(car, "speed") < speed);
        int nitro = (Integer) Phone.get(car, "nitro");
        // Holding UP for 400 ms switches nitro on and uses some of it up.
        Phone.hold(Phone.UP, 400);
        assertEquals(true, Phone.get(car, "nitroActive"));
        assertTrue((Integer) Phone.get(car, "nitro") < nitro);
        Phone.hold(Phone.DOWN, 200);
        assertEquals(false, Phone.get(car, "nitroActive"));
        // The key is pressed with no release, so it stays held until steering turns yawRate
        // negative.
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyPressed(Phone.LEFT);
        Phone.waitFor(() -> (Integer) Phone.get(car, "yawRate") < 0, 2000);
        MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().keyReleased(Phone.LEFT);
        // FIRE spends one of the two rounds.
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.get(car, "ammo"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(true, Phone.get("MissionScreen", "paused"));
        // While paused, elapsedSeconds must not move over 1.2 s.
        int seconds = (Integer) Phone.get("MissionScreen", "elapsedSeconds");
        Thread.sleep(1200);
        assertEquals(seconds, Phone.get("MissionScreen", "elapsedSeconds"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(false, Phone.get("MissionScreen", "paused"));
        // The first RIGHT_SOFT pauses again; the second leaves to the main menu.
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.settle(2);
    }

    @Test
    public void lapEndSetsThePlaceTheRewardAndANewBestTimeAndSavesThem() throws Exception {
        Phone.toMenu(false);
        startRace();
        int money = (Integer) Phone.get("MissionScreen", "money");
        // Round 0 in first place with a new best time rewards 500.
        finish(1);
        int seconds = (Integer) Phone.get("MissionScreen", "elapsedSeconds");
        assertEquals(seconds, Phone.ints("MissionScreen", "bestTimes")[0]);
        assertEquals(money + 500, Phone.get("MissionScreen", "money"));
        // The label only fits seconds below 10, which a race ended at once gives.
        assertEquals("лучшее время 00:0" + seconds, Phone.get("MissionScreen", "bestTimeLabel").toString());
        assertEquals("награда 500", Phone.get("MissionScreen", "scoreLabel").toString());
        // The same values must also be in the saved record, so the lap end saves.
        assertEquals(seconds, Phone.recordInt(BEST_TIME_0));
        assertEquals(money + 500, Phone.recordInt(MONEY));
    }

    @Test
    public void firstWinUnlocksTheRoundsPrizeWhichOneTakesAndGoOnStartsTheNextRound() throws Exception {
        Phone.toMenu(false);
        // Setting maxRound equal to roundNumber makes this win the round's first.
        Phone.set("MissionScreen", "maxRound", 1);
        Phone.set("MissionScreen", "roundNumber", 1);
        int[] ammo = Phone.ints("MissionScreen", "ammoLevels");
        ammo[0] = 2;
        startRace();
        finish(1);
        toRewardScreen();
        // Winning round 1 unlocks weapon 1 and round 2.
        assertEquals(1, Phone.get("MissionScreen", "maxWeaponIndex"));
        assertEquals(2, Phone.get("MissionScreen", "maxRound"));
        Object mission = Phone.mission();
        // The offered prize is compared by identity with the second weapon image.
        assertTrue(Phone.get(mission, "selectedItem") == ((Object[]) Phone.get(mission, "weaponImages"))[1]);
        Phone.press(KEY_1);
        assertEquals(1, Phone.get("MissionScreen", "weaponIndex"));
        assertEquals(1, Phone.get(Phone.player(), "type"));
        // the new weapon brings its own ammo, and the old one keeps its 2
        assertArrayEquals(new int[] {2, 0}, new int[] {ammo[0], ammo[1]});
        // The newly taken weapon starts with no ammo.
        assertEquals(0, Phone.get(Phone.player(), "ammo"));
        // Select on the reward screen goes to the shop (state 2) for the next round.
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.missionState() == 2, 8000);
        assertEquals(2, Phone.get("MissionScreen", "roundNumber"));
        startRace();
        finish(1);
        toRewardScreen();
        // Round 2's prize is entry 1 of weaponIcons, and taking it sets carIndex.
        assertTrue(Phone.get(mission, "selectedItem") == ((Object[]) Phone.get(mission, "weaponIcons"))[1]);
        Phone.press(KEY_1);
        assertEquals(1, Phone.get("MissionScreen", "carIndex"));
        assertEquals(1, Phone.get(Phone.player(), "carIndex"));
    }

    @Test
    public void lostRoundIsRetriedAndBackLeavesTheRewardScreenToTheMenu() throws Exception {
        Phone.toMenu(false);
        startRace();
        // Third place loses; the reward screen shows text 35 wrapped to 200 pixels.
        finish(3);
        toRewardScreen();
        assertArrayEquals(Phone.wrap(((String[]) Phone.get("StringTable", "strings"))[35], 200), (String[]) Phone.get("MissionScreen", "messageLines"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.missionState() == 2, 8000);
        // After a loss, select retries the same round, 0.
        assertEquals(0, Phone.get("MissionScreen", "roundNumber"));
        startRace();
        finish(2);
        toRewardScreen();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle(2);
    }

    @Test
    public void bestTimesShowEachRoundAsMinutesAndSecondsWithItsRank() throws Exception {
        Phone.toMenu(false);
        int[] best = Phone.ints("MissionScreen", "bestTimes");
        // 125 s shows as 02:05 (2 × 60 + 5) and 612 s as 10:12; rounds left alone stay at the
        // default shown as 10:00.
        best[0] = 125;
        best[1] = 612;
        // UP twice from row 0 wraps to row 3, the best-times screen (state 8).
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.settle(8);
        assertArrayEquals(new String[] {"02:05", "10:12", "10:00", "10:00", "10:00", "10:00", "10:00", "10:00", "10:00"},
            (String[]) Phone.get("GameScreen", "bestTimeLines"));
        assertArrayEquals(new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9"},
            (String[]) Phone.get("GameScreen", "rankLines"));
    }

    @Test
    public void statusAndAboutWrapAndPageAndAboutOpensTheMoreGamesAddress() throws Exception {
        Phone.toMenu(false);
        // Row 1 opens the status screen (state 5).
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.settle(5);
        String[] lines = (String[]) Phone.get("GameScreen", "statusLines");
        // The text needs a second page of at most nine lines.
        assertTrue(lines.length > 9 && lines.length <= 18);
        for (String line : lines) {
            // Each line is measured in the medium font (size 1) and must fit 236 pixels.
            assertTrue(line, (Integer) Phone.call(Phone.type("BitmapFont").getConstructor(String.class, int.class)
                .newInstance(line, 1), "getWidth") <= 236);
        }
        // DOWN scrolls by a page of nine lines and stops at the last page.
        Phone.press(Phone.DOWN);
        assertEquals(9, Phone.get("GameScreen", "scrollOffset"));
        Phone.press(Phone.DOWN);
        assertEquals(9, Phone.get("GameScreen", "scrollOffset"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("GameScreen", "scrollOffset"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle(2);
        // UP twice from row 0 wraps to row 4, the about screen (state 6).
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.settle(6);
        assertEquals("версия 1.0.3", ((String[]) Phone.get("GameScreen", "rewardLines"))[1]);
        // Clearing the log makes sure the saveParams found afterwards comes from this press.
        Phone.log.clear();
        Phone.press(Phone.FIRE);
        assertSavedThenOpened("http://127.0.0.1/games");
    }

    @Test
    public void exitScreenOpensMoreGameOnZeroAndItsLeftSoftKeySavesAndQuits() throws Exception {
        Phone.toMenu(false);
        // RIGHT_SOFT on the main menu opens the exit screen (state 9).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.settle(9);
        Phone.log.clear();
        Phone.press(KEY_0);
        assertSavedThenOpened("http://127.0.0.1/game");
        Phone.log.clear();
        Phone.press(Phone.LEFT_SOFT);
        // Quitting replaces the current MIDlet, and the log shows a save before it.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5000);
        assertTrue(Phone.log.contains("saveParams"));
    }

    @Test
    public void hostPauseStopsTheLoopAndTheSoundAndResumeRestartsThem() throws Exception {
        Phone.toMenu(false);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitFor(() -> soundPlayer(0).getState() == Player.STARTED, 2000);
        // Starts the change to the exit screen, so there is a transition to freeze.
        Phone.press(Phone.RIGHT_SOFT);
        // pauseApp is called as the host would call it; the running sound must stop.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertTrue(soundPlayer(0).getState() != Player.STARTED);
        Object transition = Phone.get("GameScreen", "transitionMs");
        Thread.sleep(500);
        // The transition does not move in 500 ms, which shows the loop is halted.
        assertEquals(transition, Phone.get("GameScreen", "transitionMs"));
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        assertEquals(Player.STARTED, soundPlayer(0).getState());
        // After startApp the transition completes into the exit screen.
        Phone.settle(9);
    }

    @Test
    public void progressFromTheShopAndTheRaceIsReadBackAfterARestart() throws Exception {
        Phone.toMenu(false);
        Phone.set("MissionScreen", "money", 100);
        enterShop();
        Phone.press(Phone.RIGHT);
        startRace();
        finish(1);
        int best = Phone.ints("MissionScreen", "bestTimes")[0];
        Phone.stop();
        Phone.start(true);
        Phone.waitFor(() -> Phone.log.contains("saveParams"), 5000);
        // 100 - 40 for nitro + 500 for the win = 560.
        assertEquals(60 + 500, Phone.get("MissionScreen", "money"));
        assertEquals(4750, Phone.ints("MissionScreen", "nitroLevels")[0]);
        assertEquals(best, Phone.ints("MissionScreen", "bestTimes")[0]);
    }

    @Test
    public void aRecordShorterThanTheStateKeepsWhatItHoldsAndIsNotRewritten() throws Exception {
        // Sets up the emulator with no game running, so the store can be written before the game
        // reads it.
        Phone.host();
        RecordStore store = RecordStore.openRecordStore("roadzero", true);
        // A sound flag of 1 and then three big-endian ints, 7, 8 and 9; the record ends there,
        // with far fewer bytes than a full state.
        byte[] data = {1, 0, 0, 0, 7, 0, 0, 0, 8, 0, 0, 0, 9};
        // A new store gives its first record id 1, so either branch leaves the data in record 1.
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
        Phone.start(true);
        // Loading runs out of data and logs this error.
        Phone.waitFor(() -> Phone.log.contains("E:loadParamsnull"), 5000);
        assertTrue((Boolean) Phone.call("SoundManager", "isSoundOn"));
        // The three ints read fill the first ammo levels; the ones not read are 0 and armour keeps
        // its default of 10.
        assertArrayEquals(new int[] {7, 8, 9, 0, 0}, Phone.ints("MissionScreen", "ammoLevels"));
        assertArrayEquals(new int[] {10, 10, 10, 10}, Phone.ints("MissionScreen", "armourLevels"));
        // The record is still 13 bytes, so the failed load wrote nothing back.
        assertEquals(13, Phone.record().length);
    }

    /** The game saved, then asked the device to open the address. */
    private static void assertSavedThenOpened(String address) throws Exception {
        // The message the emulator logs when the MIDlet asks the device to handle a URL.
        String opened = "Message: info: MIDlet requests that the device handle the following URL: " + address;
        Phone.waitFor(() -> Phone.log.contains(opened), 2000);
        assertTrue(Phone.log.contains("saveParams"));
        // The save must come before the request to open the address.
        assertTrue(Phone.log.indexOf("saveParams") < Phone.log.indexOf(opened));
    }

    private static boolean soundOn() throws Exception {
        return (Boolean) Phone.call("SoundManager", "isSoundOn");
    }

    private static Player soundPlayer(int index) throws Exception {
        // Player 0 is the one that starts when sound is switched on.
        return ((Player[]) Phone.get(Phone.get("SoundManager", "instance"), "players"))[index];
    }

    /** From the main menu through the race setup into the upgrade shop. */
    static void enterShop() throws Exception {
        // Select on row 0 opens race setup (state 3), and select there accepts the current
        // choices.
        Phone.press(Phone.FIRE);
        Phone.settle(3);
        Phone.press(Phone.FIRE);
        // Mission state 2 inside race state 4 is the shop.
        Phone.waitFor(() -> Phone.state() == 4 && Phone.missionState() == 2, 10000);
    }

    /** From the main menu or the upgrade shop into the race, past the countdown. */
    static void startRace() throws Exception {
        // Skips the shop step when the race screen is already up, which here means the shop.
        if (Phone.state() != 4) {
            enterShop();
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.missionState() == 5, 10000);
    }

    /**
     * Puts place - 1 opponents past the end of the lap, the others well behind, and the player on the
     * line with no item there; the game's next frame ends the race.
     */
    static void finish(int place) throws Exception {
        Object[] racers = (Object[]) Phone.get("MissionScreen", "racers");
        // Two laps of trackPos, where a lap is 1 << 33.
        long line = 2L << 33;
        // Clears the items on the first eight segments, so none is taken at the line.
        Arrays.fill((byte[]) Phone.get("Landscape", "segmentFlags"), 0, 8, (byte) 0);
        for (int k = 1; k < racers.length; k++) {
            // Racers below place go 1 << 26 per index ahead of the line, the rest 1 << 28 per
            // index behind. For place 3, racers 1 and 2 lead, and the player comes third.
            Phone.set(racers[k], "trackPos", k < place ? line + ((long) k << 26) : line - ((long) k << 28));
        }
        // The player is placed last so that every opponent is already in place when the next frame
        // checks the lap.
        Phone.set(racers[0], "trackPos", line);
        Phone.waitFor(() -> Phone.missionState() == 6, 2000);
        assertEquals(place, Phone.get("MissionScreen", "position"));
    }

    /** From the result screen, once it takes keys, to the reward screen, until that takes keys. */
    static void toRewardScreen() throws Exception {
        Object mission = Phone.mission();
        // The result screen takes keys only once transitionTimer is back at 0.
        Phone.waitFor(() -> (Integer) Phone.get(mission, "transitionTimer") == 0, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        // Mission state 7 is the reward screen, and it also waits for its transition to end.
        Phone.waitFor(() -> Phone.missionState() == 7 && (Integer) Phone.get(mission, "transitionTimer") == 0, 5000);
    }
}
