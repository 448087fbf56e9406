import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

/**
 * The phone of the tests: MicroEmulator's headless host on the 240x320 device, starting GMidlet by
 * class name with the attributes of game.jad, so that the game's classes come from its MIDlet class
 * loader. Keys go in through the display as the device sends them; the game is read back through
 * its fields, the frames it paints, its record store and what it logs.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final List<String> log = new Vector<String>();
    static volatile int[] frame;
    static MIDlet midlet;
    private static Common emulator;

    static {
        Logger.addAppender(event -> log.add(String.valueOf(event.getMessage())));
    }

    /** Starts the game as the phone does, on an empty record store unless keepRecords. */
    static void start(boolean keepRecords) throws Exception {
        host();
        if (!keepRecords) {
            try {
                RecordStore.deleteRecordStore("roadzero");
            } catch (RecordStoreNotFoundException e) {
            }
        }
        log.clear();
        frame = null;
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        emulator.initMIDlet(true);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GMidlet"), 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Sets up the emulator once, with no game running yet; any running game is stopped. */
    static void host() throws Exception {
        stop();
        if (emulator == null) {
            Headless host = new Headless();
            emulator = (Common) field(Headless.class, "emulator").get(host);
            ((EmulatorContext) field(Headless.class, "context").get(host)).getDisplayComponent()
                .addDisplayRepaintListener(image -> frame = ((BufferedImage) ((J2SEMutableImage) image).getImage())
                    .getRGB(0, 0, 240, 320, null, 0, 240));
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", "target/test-classes/game.jad", "GMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        }
    }

    /** Ends the running game through its own exit: the loop stops, saves and destroys the MIDlet. */
    static void stop() throws Exception {
        final MIDlet running = MIDletBridge.getCurrentMIDlet();
        if (running != null && running.getClass().getName().equals("GMidlet")) {
            field(running.getClass().getClassLoader().loadClass("GameScreen"), "state").set(null, -1);
            waitFor(() -> MIDletBridge.getCurrentMIDlet() != running, 10000);
        }
    }

    /** Starts the game and goes from the title to the main menu. */
    static void toMenu(boolean keepRecords) throws Exception {
        start(keepRecords);
        waitFor(() -> state() == 1 && (Integer) get("GameScreen", "holdTimer") > 3000, 10000);
        press(FIRE);
        settle(2);
    }

    /** Waits until the game shows screen s with its slide-in done. */
    static void settle(int s) throws Exception {
        waitFor(() -> state() == s && (Integer) get("GameScreen", "subState") > 0
            && (Integer) get("GameScreen", "delayMs") == 0 && (Integer) get("GameScreen", "transitionMs") == 0, 10000);
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object get(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    static int[] ints(String type, String name) throws Exception {
        return (int[]) get(type, name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The lines GameScreen.wrapText makes of text in the medium font. */
    static String[] wrap(String text, int width) throws Exception {
        return (String[]) call("GameScreen", "wrapText", text, width, 1);
    }

    static int state() throws Exception {
        return (Integer) get("GameScreen", "state");
    }

    static Object screen() throws Exception {
        return get("GMidlet", "gameScreen");
    }

    static Object mission() throws Exception {
        return get(screen(), "subScreen");
    }

    static int missionState() throws Exception {
        return (Integer) get("MissionScreen", "state");
    }

    static Object player() throws Exception {
        return get("Car", "playerCar");
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            hold(key, 120);
        }
    }

    static void hold(int key, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(ms);
        display.keyReleased(key);
        Thread.sleep(120);
    }

    /** The colour of a pixel of the last frame the game painted. */
    static int pixel(int x, int y) {
        return frame[y * 240 + x] & 0xffffff;
    }

    /** Field index of the saved state after the sound flag, as writeState writes it, all ints. */
    static int recordInt(int index) throws Exception {
        return ByteBuffer.wrap(record()).getInt(1 + 4 * index);
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("roadzero", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void waitFor(Check condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
