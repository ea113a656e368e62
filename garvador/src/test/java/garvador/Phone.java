package garvador;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: runs a reader jar in the headless MicroEmulator, the reader's host, as a phone
 * would: it presses keys and commands through the emulator's display and reads what the canvas
 * paints. The MIDlet lives in the emulator's class loader, so its members are reached by name.
 */
public class Phone {
    public final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Lines "P00000" to "P(n-1)", 7 chars each with their '\n', so line k starts at char 7k. */
    public static String numbered(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(String.format("P%05d\n", i));
        return b.toString();
    }

    /** Writes target/books/NAME.jar with the text in ISO-8859-1 and its Book-Size. */
    public static File book(String name, String text, boolean cover, String... manifest) throws Exception {
        String[] all = new String[manifest.length + 1];
        all[0] = "Book-Size: " + text.length();
        System.arraycopy(manifest, 0, all, 1, manifest.length);
        return jar(new File("target/books"), name, text.getBytes("ISO-8859-1"), cover, all);
    }

    /** Writes NAME.jar: the reader's classes and icon, book.txt, the manifest lines and a cover. */
    public static File jar(File dir, String name, byte[] book, boolean cover, String... manifest) throws Exception {
        dir.mkdirs();
        File jar = new File(dir, name + ".jar");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            StringBuilder mf = new StringBuilder("Manifest-Version: 1.0\nMIDlet-Name: " + name
                + "\nMIDlet-Version: 2.8\nMIDlet-Vendor: test\nMIDlet-1: " + name
                + ", /icon.png, garvador.GarvaDor\nMicroEdition-Profile: MIDP-1.0\nMicroEdition-Configuration: CLDC-1.0\n");
            for (String line : manifest) mf.append(line).append('\n');
            put(zip, "META-INF/MANIFEST.MF", mf.toString().getBytes("UTF-8"));
            put(zip, "book.txt", book);
            File classes = new File("target/classes");
            put(zip, "icon.png", Files.readAllBytes(new File(classes, "icon.png").toPath()));
            if (cover) put(zip, "cover.png", Files.readAllBytes(new File(classes, "icon.png").toPath()));
            for (File f : new File(classes, "garvador").listFiles())
                put(zip, "garvador/" + f.getName(), Files.readAllBytes(f.toPath()));
        }
        return jar;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** Starts a new emulator (new memory record stores) on a jar or jad, as "strict" or "relaxed". */
    public static Phone start(File jarOrJad, String classLoader) throws Exception {
        System.setProperty("java.awt.headless", "true");
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--appclassloader", classLoader, jarOrJad.getAbsolutePath()});
        return started(old);
    }

    /** Opens the jar again in the same emulator, which keeps the record stores, and starts it. */
    public static Phone resume(File jarOrJad) throws Exception {
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        Common.openMIDletUrlSafe(jarOrJad.toURI().toString());
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof javax.microedition.lcdui.List);
        Phone launcher = new Phone(MIDletBridge.getCurrentMIDlet());
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) launcher.current();
        list.setSelectedIndex(list.size() - 1, true);
        launcher.choose("Start");
        return started(old);
    }

    private static Phone started(MIDlet old) throws Exception {
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet() != null
            && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("garvador.GarvaDor"));
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.idle().paint(); // the first paint fills the page from the stream
        return phone;
    }

    /** The user's exit: the host destroys the MIDlet. */
    public void exit() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls the condition for at most 20 s. */
    public static void waitFor(Check condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Waits until the reader thread has nothing left to do and the host has shown its result. */
    public Phone idle() throws Exception {
        onHost(() -> { });
        Object drawer = drawer();
        Thread reader = (Thread) get(drawer, "threadReader");
        waitFor(() -> ((Integer) get(drawer, "currentRun")) == 0 && reader.getState() == Thread.State.WAITING);
        onHost(() -> { });
        return this;
    }

    /** Runs on the host's event thread, after the events queued so far. */
    private void onHost(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("host did not answer");
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Presses and releases a key through the host, then waits for the reader. */
    public Phone key(int keyCode) throws Exception {
        press(keyCode);
        return idle();
    }

    /** Presses and releases a key through the host, without waiting for the reader. */
    public void press(int keyCode) throws Exception {
        onHost(() -> {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        });
        onHost(() -> { });
    }

    public Phone keys(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) key(keyCode);
        return this;
    }

    /** Chooses the command with this label on the current screen, as the soft keys do. */
    public Phone command(String label) throws Exception {
        choose(label);
        return idle();
    }

    private void choose(String label) throws Exception {
        Displayable d = current();
        Command chosen = null;
        for (Object c : (List<?>) call(d, Displayable.class, "getCommands"))
            if (((Command) c).getLabel().equals(label)) chosen = (Command) c;
        if (chosen == null && "SELECT".equals(label)) chosen = javax.microedition.lcdui.List.SELECT_COMMAND;
        if (chosen == null) throw new AssertionError("no command " + label + " on " + d);
        Command c = chosen;
        CommandListener l = (CommandListener) call(d, Displayable.class, "getCommandListener");
        onHost(() -> l.commandAction(c, d));
    }

    /** Dismisses the alert on screen. */
    public Phone dismiss() throws Exception {
        return command(Alert.DISMISS_COMMAND.getLabel());
    }

    /** The position in the settings record. */
    public static int position(byte[] settings) {
        return java.nio.ByteBuffer.wrap(settings).getInt();
    }

    /** The text of the alert on screen. */
    public String alertText() {
        return ((Alert) current()).getString();
    }

    public Form form() {
        return (Form) current();
    }

    /** The strings the current canvas paints, top to bottom; an image paints as "[image]". */
    public List<String> screen() throws Exception {
        return paint().lines;
    }

    public String top() throws Exception {
        return screen().get(0);
    }

    public Recorder paint() throws Exception {
        Recorder g = new Recorder();
        onHost(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().paint(g));
        return g;
    }

    /** Saves the settings as the reader does and returns the record it reads at start. */
    public byte[] settings() throws Exception {
        call(midlet, "saveSettings");
        return record("GarvaDor", -1);
    }

    /** A record of the MIDlet's record store, -1 for the last. */
    public byte[] record(String store, int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        return rs.getRecord(id == -1 ? rs.getNextRecordID() - 1 : id);
    }

    public Object drawer() throws Exception {
        return get(midlet, "txtCanvasDrawer");
    }

    public static Object get(Object target, String name) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(target);
                }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of the target's own class by name. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        return call(target, target.getClass(), name, args);
    }

    /** Calls a method by name, declared on the given class, with int or String arguments. */
    public static Object call(Object target, Class<?> on, String name, Object... args) throws Exception {
        for (Method m : on.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** Records what is painted: the strings with their colour, and images. */
    public static class Recorder extends Graphics {
        public final List<String> lines = new ArrayList<>();
        public final List<Integer> colors = new ArrayList<>();
        private int color;
        private Font font;

        public void drawString(String s, int x, int y, int anchor) {
            lines.add(s);
            colors.add(color);
        }

        public void drawImage(Image img, int x, int y, int anchor) {
            lines.add("[image]");
            colors.add(color);
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public int getColor() {
            return color;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public Font getFont() {
            return font;
        }

        public void fillRect(int x, int y, int w, int h) {
        }
    }
}
