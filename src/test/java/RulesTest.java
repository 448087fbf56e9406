import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * The rules the jobs rest on, run in the game's own classes inside the emulator. The race ones use
 * a race whose loop the host has paused, so the test is the only one moving it.
 */
public class RulesTest {
    static final long LAP = 1L << 33;

    @AfterClass
    public static void end() throws Exception {
        Phone.stop();
    }

    /**
     * The running race, or a new one when the game was stopped: the host pauses the game's loop, and
     * the shop's start and the countdown go through MissionScreen.onKey.
     */
    static Object race() throws Exception {
        if (Phone.midlet != null && MIDletBridge.getCurrentMIDlet() == Phone.midlet && Phone.get("MissionScreen", "level") != null) {
            return Phone.mission();
        }
        Phone.toMenu(false);
        GameTest.enterShop();
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        Object mission = Phone.mission();
        Phone.call(mission, "onKey", 0, 0, 0x80, 0);
        Phone.call(mission, "onKey", 5001, 0, 0, 0);
        assertEquals(5, Phone.missionState());
        return mission;
    }

    static String repeat(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    @Test
    public void wrapTextBreaksAtNewlinesSpacesAndMidWordAndLetsPunctuationRunPast() throws Exception {
        race();
        assertNull(Phone.wrap(null, 100));
        assertEquals(0, Phone.wrap("", 100).length);
        String a10 = repeat("а", 10);
        assertArrayEquals(new String[] {"аб", "вг"}, Phone.wrap("аб\nвг\n", 100));
        assertArrayEquals(new String[] {a10, a10}, Phone.wrap(a10 + " " + a10, 100));
        assertArrayEquals(new String[] {repeat("а", 12), repeat("а", 12), repeat("а", 6)}, Phone.wrap(repeat("а", 30), 100));
        assertArrayEquals(new String[] {repeat("а", 12) + ".", "аа"}, Phone.wrap(repeat("а", 12) + ".аа", 100));
        assertArrayEquals(new String[] {repeat("а", 12), "."}, Phone.wrap(repeat("а", 12) + ".", 100));
        // 'а' (0x430) and '0' (0x30) share a low byte but not their width.
        assertArrayEquals(new String[] {"а", repeat("0", 16), repeat("0", 16)}, Phone.wrap("а\n" + repeat("0", 32), 100));
        // The big font's letters end before 'f', which takes the space's width.
        Object f = Phone.type("BitmapFont").getConstructor(String.class, int.class).newInstance("f", 0);
        assertEquals(Phone.call("BitmapFont", "charAdvance", ' ', 0), Phone.call(f, "getWidth"));
    }

    @Test
    public void keyEdgesCountATapShorterThanAFrameAReleaseAfterOneAndARepeatedSoftKey() throws Exception {
        race();
        Object screen = Phone.screen();
        for (String keys : new String[] {"currentKeys", "previousKeys", "pendingReleases"}) {
            Phone.set("GameScreen", keys, 0);
        }
        Phone.call(screen, "keyPressed", Phone.FIRE);
        Phone.call(screen, "keyReleased", Phone.FIRE);
        assertEdges(screen, 128, 0);
        assertEquals(0, Phone.get("GameScreen", "currentKeys"));
        assertEdges(screen, 0, 128);
        Phone.call(screen, "keyPressed", Phone.UP);
        assertEdges(screen, 1, 0);
        Phone.call(screen, "keyReleased", Phone.UP);
        assertEquals(0, Phone.get("GameScreen", "currentKeys"));
        assertEdges(screen, 0, 1);
        Phone.call(screen, "keyPressed", Phone.LEFT_SOFT);
        assertEdges(screen, 16, 0);
        Phone.call(screen, "keyPressed", Phone.LEFT_SOFT);
        assertEdges(screen, 16, 0);
        Phone.call(screen, "keyPressed", Phone.LEFT);
        assertEdges(screen, 4, 16);
        // The loop counts the lock down on every pass, paused or not, so a few ticks can run out first.
        Phone.set("GameScreen", "inputLockTicks", Integer.MAX_VALUE);
        Phone.call(screen, "keyPressed", Phone.RIGHT);
        Phone.set("GameScreen", "inputLockTicks", 0);
        assertEquals(4, Phone.get("GameScreen", "currentKeys"));
    }

    private static void assertEdges(Object screen, int pressed, int released) throws Exception {
        Phone.call(screen, "paint", (Object) null);
        assertEquals(pressed, Phone.get("GameScreen", "justPressed"));
        assertEquals(released, Phone.get("GameScreen", "justReleased"));
    }

    @Test
    public void stringTableRefusesAMissingResourceAndAWrongCount() throws Exception {
        race();
        File folder = new File("target/texts");
        folder.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "two-texts")))) {
            out.writeUTF("аб");
            out.writeUTF("\u0001\u0001");
        }
        ((MIDletClassLoader) Phone.midlet.getClass().getClassLoader()).addURL(folder.toURI().toURL());
        String[] before = ((String[]) Phone.get("StringTable", "strings")).clone();
        for (String[] resourceAndError : new String[][] {{"/two-texts", "Wrong string count: 2"}, {"/none", "/none: File not found"}}) {
            try {
                Phone.call("StringTable", "loadStrings", resourceAndError[0]);
                fail();
            } catch (IOException e) {
                assertEquals(resourceAndError[1], e.getMessage());
            }
        }
        assertArrayEquals(before, (String[]) Phone.get("StringTable", "strings"));
    }

    @Test
    public void shopNeedsMoreMoneyThanThePriceStopsAtTheCapsAndSellsDownToZero() throws Exception {
        Object mission = race();
        int[] nitro = Phone.ints("MissionScreen", "nitroLevels");
        int[] ammo = Phone.ints("MissionScreen", "ammoLevels");
        int[] armour = Phone.ints("MissionScreen", "armourLevels");
        Phone.set(mission, "selectedRow", 0);
        Phone.call(mission, "moveCursor", 0x201);
        assertEquals(2, Phone.get(mission, "selectedRow"));
        Phone.call(mission, "moveCursor", 0x8002);
        assertEquals(0, Phone.get(mission, "selectedRow"));
        nitro[0] = 5000;
        Phone.set("MissionScreen", "money", 40);
        Phone.call(mission, "moveCursor", 8);
        assertEquals(5000, nitro[0]);
        Phone.set("MissionScreen", "money", 41);
        Phone.call(mission, "moveCursor", 8);
        assertEquals(6000, nitro[0]);
        assertEquals(1, Phone.get("MissionScreen", "money"));
        Phone.set("MissionScreen", "money", 1000);
        // row, its values, a value at the cap (armour's is in GameTest), a value too low to sell
        Object[][] refused = {{0, nitro, 30000, 999}, {1, ammo, 20, 0}, {2, armour, null, 0}};
        for (Object[] row : refused) {
            int[] values = (int[]) row[1];
            Phone.set(mission, "selectedRow", row[0]);
            if (row[2] != null) {
                values[0] = (Integer) row[2];
                Phone.call(mission, "moveCursor", 8);
                assertEquals(row[2], values[0]);
            }
            values[0] = (Integer) row[3];
            Phone.call(mission, "moveCursor", 4);
            assertEquals(row[3], values[0]);
        }
        assertEquals(1000, Phone.get("MissionScreen", "money"));
    }

    @Test
    public void rewardIsByPlaceAndRoundPlus200ForANewBestTimeInFirstPlace() throws Exception {
        Object mission = race();
        Object[] racers = (Object[]) Phone.get("MissionScreen", "racers");
        int[] best = Phone.ints("MissionScreen", "bestTimes");
        // place, round, seconds, best time before, reward, best time after
        int[][] cases = {{1, 2, 50, 40, 320, 40}, {3, 0, 50, 600, 100, 600}, {4, 2, 50, 600, 30, 600}};
        for (int[] c : cases) {
            Phone.set("MissionScreen", "roundNumber", c[1]);
            Phone.set("MissionScreen", "elapsedSeconds", c[2]);
            best[c[1]] = c[3];
            Phone.set("MissionScreen", "money", 0);
            Phone.set("MissionScreen", "state", 5);
            for (int k = 0; k < racers.length; k++) {
                Phone.set(racers[k], "trackPos", 2 * LAP + (k == 0 ? 0 : k < c[0] ? 1000 : -1000));
            }
            Phone.call(mission, "finishRound");
            assertEquals(c[0], Phone.get("MissionScreen", "position"));
            assertEquals(c[4], Phone.get("MissionScreen", "money"));
            assertEquals(6, Phone.missionState());
            assertEquals(c[5], best[c[1]]);
        }
        Phone.set("MissionScreen", "state", 5);
        Phone.set(racers[0], "trackPos", 2 * LAP - 1);
        Phone.call(mission, "finishRound");
        assertEquals(5, Phone.missionState());
        Phone.set("MissionScreen", "roundNumber", 0);
    }

    @Test
    public void firstWinsUnlockWeaponsOnOddRoundsCarsOnEvenOnesAndEndAtRoundEight() throws Exception {
        Object mission = race();
        String[] texts = (String[]) Phone.get("StringTable", "strings");
        Phone.set("MissionScreen", "maxWeaponIndex", 0);
        Phone.set("MissionScreen", "maxCarIndex", 0);
        Phone.set("MissionScreen", "endingShown", false);
        Phone.set("MissionScreen", "position", 1);
        int[] weapons = {0, 1, 1, 2, 2, 3, 3, 4, 4};
        int[] cars = {0, 0, 1, 1, 2, 2, 3, 3, 3};
        for (int round = 1; round <= 8; round++) {
            Phone.set("MissionScreen", "roundNumber", round);
            Phone.set("MissionScreen", "maxRound", round);
            Phone.call(mission, "prepareNextTurn");
            assertEquals(weapons[round], Phone.get("MissionScreen", "maxWeaponIndex"));
            assertEquals(cars[round], Phone.get("MissionScreen", "maxCarIndex"));
            assertArrayEquals(Phone.wrap(texts[25 + round], 200), (String[]) Phone.get("MissionScreen", "messageLines"));
            assertEquals(round == 8, Phone.get("MissionScreen", "gaveUp"));
        }
        assertEquals(8, Phone.get("MissionScreen", "maxRound"));
        assertEquals(true, Phone.get("MissionScreen", "endingShown"));
        Phone.set("MissionScreen", "roundNumber", 3);
        Phone.call(mission, "prepareNextTurn");
        assertArrayEquals(Phone.wrap(texts[46], 200), (String[]) Phone.get("MissionScreen", "messageLines"));
        Phone.set("MissionScreen", "maxRound", 5);
        Phone.call(mission, "prepareNextTurn");
        String message = String.join(" ", (String[]) Phone.get("MissionScreen", "messageLines"));
        assertTrue(message.equals(texts[43]) || message.equals(texts[44]) || message.equals(texts[45]));
        assertEquals(5, Phone.get("MissionScreen", "maxRound"));
        Phone.set("MissionScreen", "gaveUp", false);
        Phone.set("MissionScreen", "roundNumber", 0);
    }

    @Test
    public void collisionGivesTheFrontCarTheRearSpeedAndHalvesTheRearOneUnlessApartOrAlikeAndPushesSidewaysApart() throws Exception {
        race();
        Object[] racers = (Object[]) Phone.get("MissionScreen", "racers");
        Object rear = racers[1], front = racers[2];
        int[][] cases = {{50, 60000, 30000, 1, 15000, 60000}, {200, 60000, 30000, 0, 60000, 30000}, {65536, 60000, 30000, 0, 60000, 30000},
            {50, 30000, 30000, 0, 30000, 30000}};
        for (int[] c : cases) {
            Phone.set(rear, "trackPos", 3 * LAP);
            Phone.set(front, "trackPos", 3 * LAP + ((long) c[0] << 16));
            for (Object car : new Object[] {rear, front}) {
                Phone.set(car, "lateralPos", 0);
                Phone.set(car, "lateralForce", 0);
            }
            Phone.set(rear, "speed", c[1]);
            Phone.set(front, "speed", c[2]);
            assertEquals(c[3] == 1, Phone.call(rear, "collide", front, 16));
            assertEquals(c[4], Phone.get(rear, "speed"));
            assertEquals(c[5], Phone.get(front, "speed"));
        }
        // the front car ahead and to the left of the rear one
        Phone.set(front, "trackPos", 3 * LAP + (40 << 16));
        Phone.set(front, "lateralPos", -60 << 16);
        Phone.set(front, "speed", 0);
        assertEquals(true, Phone.call(rear, "collide", front, 16));
        assertTrue((Integer) Phone.get(rear, "lateralForce") > 0);
        assertTrue((Integer) Phone.get(front, "lateralForce") < 0);
    }

    @Test
    public void manualShotTargetsTheNearestRacerInRangeOnTheTrack() throws Exception {
        race();
        Object[] racers = (Object[]) Phone.get("MissionScreen", "racers");
        Object car = Phone.player();
        for (int k = 1; k < racers.length; k++) {
            Phone.set(racers[k], "trackPos", 3 * LAP + (k == 2 ? 1000L << 16 : k == 3 ? LAP / 2 + (500L << 16) : 5000L << 16));
        }
        Phone.set(car, "trackPos", 3 * LAP);
        Phone.set(car, "type", 0);
        Phone.set(car, "ammo", 1);
        Phone.set(car, "chaseCooldown", 0);
        Phone.call(car, "step", 16, 0, 0x80);
        assertTrue(Phone.get(car, "target") == racers[2]);
        Phone.set(car, "target", null);
    }

    @Test
    public void wallBounceMirrorsTheCarInsideReversesYawIntoTheWallAndCostsASixteenthOfSpeed() throws Exception {
        race();
        Object car = ((Object[]) Phone.get("MissionScreen", "racers"))[1];
        int half = (Integer) Phone.get(car, "halfWidth");
        int limit = 19660800 - half - 655360;
        int cruise = (Integer) Phone.get(car, "cruiseSpeed");
        // side, yaw into the wall, yaw after, speed, speed after, arrow cell
        int[][] cases = {{-1, -100, 50, 40000, 37500, 0}, {1, 100, -50, 40000, 37500, 2}, {1, 100, -50, 0, cruise / 10, 2}};
        for (int[] c : cases) {
            Phone.set(car, "lateralPos", c[0] * (limit + (5 << 16)));
            Phone.set(car, "yawRate", c[1]);
            Phone.set(car, "lateralForce", c[0] * 200);
            Phone.set(car, "speed", c[3]);
            Phone.set(car, "arrowIndex", -1);
            Phone.call(car, "bounceOnEdges");
            assertEquals(c[0] * (limit - (5 << 16)), Phone.get(car, "lateralPos"));
            assertEquals(c[0] * -200, Phone.get(car, "lateralForce"));
            assertEquals(c[2], Phone.get(car, "yawRate"));
            assertEquals(c[4], Phone.get(car, "speed"));
            assertEquals(c[5], Phone.get(car, "arrowIndex"));
            assertEquals(500, Phone.get(car, "arrowTimer"));
        }
        Phone.set(car, "lateralPos", 0);
        Phone.set(car, "arrowTimer", 0);
        Phone.call(car, "bounceOnEdges");
        assertEquals(0, Phone.get(car, "arrowTimer"));
    }

    @Test
    public void pickupsActByTypeOnlyInTheirLaneAndGoBackOnTheRoad() throws Exception {
        race();
        Object level = Phone.get("MissionScreen", "level");
        Object car = Phone.player();
        byte[] flags = (byte[]) Phone.get("Landscape", "segmentFlags");
        long onSegment100 = 2 * LAP + (100L * 128 << 16) + (64 << 16) - (Integer) Phone.get(car, "hitboxDepth");
        // item, lane bit, lateral units, taken
        int[][] lanes = {{4, 0x10, 0, 0}, {4, 0x10, -80, 1}, {4, 0x20, 80, 1}, {4, 0x40, -80, 0}, {4, 0x40, 0, 1}};
        for (int[] c : lanes) {
            Phone.set(car, "armour", 0);
            int taken = take(level, car, flags, onSegment100, c[0] | c[1], c[2]);
            assertEquals(c[3] == 1 ? 10 : 0, Phone.get(car, "armour"));
            assertEquals(c[3] == 1 ? c[0] | c[1] : 0, taken);
        }
        Phone.set(car, "nitro", 28000);
        take(level, car, flags, onSegment100, 2 | 0x40, 0);
        assertEquals(30000, Phone.get(car, "nitro"));
        Phone.set(car, "nitro", 1000);
        take(level, car, flags, onSegment100, 5 | 0x40, 0);
        assertEquals(10000, Phone.get(car, "nitro"));
        Phone.set(car, "type", 0);
        Phone.set(car, "ammo", 15);
        take(level, car, flags, onSegment100, 6 | 0x40, 0);
        assertEquals(20, Phone.get(car, "ammo"));
        Phone.set("MissionScreen", "money", 0);
        take(level, car, flags, onSegment100, 3 | 0x40, 0);
        int coins = (Integer) Phone.get("MissionScreen", "money");
        assertTrue(coins >= 10 && coins <= 19);
        take(level, car, flags, onSegment100, 1 | 0x40, 0);
        assertEquals(onSegment100 + 0x2000000L, Phone.get(car, "trackPos"));
        Phone.set(car, "speed", 30000);
        take(level, car, flags, onSegment100, 7 | 0x40, 0);
        assertEquals(onSegment100 - 0x2000000L, Phone.get(car, "trackPos"));
        assertEquals(0, Phone.get(car, "speed"));
        assertEquals(4 | 0x40, take(level, car, flags, onSegment100 - (90L * 128 << 16), 4 | 0x40, 0));
    }

    /** Puts an item on the car's segment and lets the car pass it; returns the flag put back. */
    private static int take(Object level, Object car, byte[] flags, long trackPos, int item, int lateral) throws Exception {
        int segment = (int) ((trackPos + (Integer) Phone.get(car, "hitboxDepth")) % LAP >> 16) / 128;
        int back = segment > 64 ? segment - 32 : 1023 - segment;
        flags[segment] = (byte) item;
        flags[back] = 0;
        Phone.set(car, "trackPos", trackPos);
        Phone.set(car, "lateralPos", lateral << 16);
        Phone.call(level, "collectItem", car);
        if (flags[segment] != 0) {
            flags[segment] = 0;
            return 0;
        }
        return flags[back];
    }

    @Test
    public void fixedMathSinSqrtAndDivInSixteenDotSixteen() throws Exception {
        race();
        int[][] sines = {{0, 0}, {51471, 46341}, {154415, 46341}, {308830, -65536}, {360302, -46341}};
        for (int[] s : sines) {
            assertEquals(s[1], (Integer) Phone.call("FixedMath", "sin", s[0]), 150);
        }
        assertEquals(131072, (Integer) Phone.call("FixedMath", "sqrt", 262144), 2);
        assertEquals(98304, Phone.call("FixedMath", "div", 3 << 16, 2 << 16));
        assertEquals(-6 << 16, Phone.call("FixedMath", "mul", -2 << 16, 3 << 16));
    }
}
