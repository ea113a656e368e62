/*
 * Drives the packer's MainFrame as a user would. Its private fields are set by reflection, its
 * buttons are clicked on the Swing event thread, and the test thread answers each dialog the click
 * opens until the click returns. The jars, jads and manifests written to the out folder are then
 * read back and compared with the input. p4 also runs a packed book in the reader through
 * garvador's Phone. Each test gets a new frame and temporary folder, so option ticks carry over
 * only within one test.
 */
package ixlevia.mobookpacker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import garvador.Phone;

/** The packer's jobs (P1-P9) and the rules they rest on, driven through MainFrame's own window. */
public class PackerTest {
    /**
     * Holds the input books, covers and the out folder; it is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    MainFrame frame;
    File out;

    @Before
    public void open() throws Exception {
        // The frame is built on the event thread, and its target directory points at out, so
        // packed(name) finds what it writes.
        SwingUtilities.invokeAndWait(() -> frame = new MainFrame());
        out = tmp.newFolder("out");
        text("jtfMidletFilesPath").setText(out.getPath());
    }

    @After
    public void close() throws Exception {
        SwingUtilities.invokeAndWait(() -> frame.dispose());
    }

    /**
     * Reads a private field of MainFrame. The unchecked cast lets the caller choose the type; a
     * wrong type fails with a ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        Field f = MainFrame.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(frame);
    }

    JTextField text(String name) throws Exception {
        return field(name);
    }

    void tick(String name) throws Exception {
        ((AbstractButton) field(name)).setSelected(true);
    }

    /**
     * Writes the bytes unchanged under tmp and puts their path into the book field.
     */
    File book(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        text("jtfBookPath").setText(f.getPath());
        return f;
    }

    /** Random words with single spaces and a '\n' now and then: no packer rule changes it. */
    static String words(int size) {
        // Seeded with the size, so each size gives the same text on every run. Words are 2 to 10
        // letters long, and about one separator in 12 is a newline.
        Random r = new Random(size);
        StringBuilder b = new StringBuilder();
        while (b.length() < size) {
            for (int i = 2 + r.nextInt(9); i > 0; i--) b.append((char) ('a' + r.nextInt(26)));
            b.append(r.nextInt(12) == 0 ? '\n' : ' ');
        }
        return b.toString();
    }

    /**
     * Clicks the button on the event thread, as a user does, and answers every dialog that it
     * opens: Yes/OK in message and confirm dialogs, the next file in file choosers, the button in
     * split dialogs, after putting the caret at the next Integer if any. Returns the messages, or
     * the titles of the other dialogs.
     */
    List<String> click(String button, Object... choices) throws Exception {
        // The choices are used in order: a File for each file chooser, an Integer caret for a
        // split dialog.
        AbstractButton b = field(button);
        Deque<Object> files = new ArrayDeque<>(Arrays.asList(choices));
        List<String> seen = new ArrayList<>();
        Set<Window> answered = new HashSet<>();
        AtomicBoolean done = new AtomicBoolean();
        // A modal dialog blocks doClick on the event thread until it closes, so done turns true
        // only after every dialog has been answered.
        SwingUtilities.invokeLater(() -> {
            b.doClick();
            done.set(true);
        });
        long end = System.currentTimeMillis() + 120000;
        while (!done.get()) {
            // Each new showing JDialog is answered once; answered stops a dialog that is still
            // closing from being answered again. invokeAndWait still runs during a modal dialog,
            // because its loop keeps dispatching events.
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && answered.add(w))
                    SwingUtilities.invokeAndWait(() -> answer((JDialog) w, files, seen));
            // A click and all its dialogs get two minutes.
            assertTrue("still busy", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return seen;
    }

    static void answer(JDialog dialog, Deque<Object> files, List<String> seen) {
        JOptionPane pane = find(dialog, JOptionPane.class);
        JFileChooser chooser = find(dialog, JFileChooser.class);
        // YES_OPTION closes message, confirm and OK dialogs alike; the message text is what
        // callers compare.
        if (pane != null) {
            seen.add(String.valueOf(pane.getMessage()));
            pane.setValue(JOptionPane.YES_OPTION);
        } else if (chooser != null) {
            seen.add(dialog.getTitle());
            // If a chooser opens with no choices left, pop throws, and invokeAndWait passes that
            // failure to the test.
            chooser.setSelectedFile((File) files.pop());
            chooser.approveSelection();
        } else {
            seen.add(dialog.getTitle());
            // Any other dialog is taken as the split dialog: an Integer choice sets the caret in
            // its text area, then the first button found is clicked.
            if (!files.isEmpty()) find(dialog, JTextArea.class).setCaretPosition((Integer) files.pop());
            find(dialog, JButton.class).doClick();
        }
    }

    /**
     * Depth-first: returns c itself if it matches, otherwise the first match among its children in
     * order, or null if there is none.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        return null;
    }

    File packed(String name) {
        return new File(out, name);
    }

    /**
     * The bytes are read inside the try, before the jar closes.
     */
    static byte[] bookOf(File jar) throws Exception {
        try (JarFile j = new JarFile(jar)) {
            return j.getInputStream(j.getEntry("book.txt")).readAllBytes();
        }
    }

    static Attributes manifestOf(File jar) throws Exception {
        try (JarFile j = new JarFile(jar)) {
            return j.getManifest().getMainAttributes();
        }
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Packs with the options ticked and returns the packed book.txt as text. */
    String pack(String text, String... options) throws Exception {
        // The file is always rules.txt, so each pack overwrites rules.jar.
        book("rules.txt", text.getBytes(StandardCharsets.ISO_8859_1));
        // Ticks are never cleared, so later packs in one test keep the earlier options.
        for (String option : options) tick(option);
        click("jbtnCreate");
        return new String(bookOf(packed("rules.jar")), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void p1MainOpensTheWindow() throws Exception {
        // main opens its own frame, which is found by its title and by not being this test's
        // frame.
        SwingUtilities.invokeAndWait(() -> MainFrame.main(new String[0]));
        Frame shown = null;
        for (Frame f : Frame.getFrames())
            if (f != frame && f.isShowing() && f.getTitle().equals("GarvaDorPacker")) shown = f;
        assertTrue(shown instanceof MainFrame);
        shown.dispose();
    }

    @Test
    public void p2HelpShowsTheHelpText() throws Exception {
        // Help shows one message, which starts with the name and version.
        assertTrue(click("jbtnHelp").get(0).startsWith("GarvaDorPacker ver. 2.8\n"));
    }

    @Test
    public void p3SetButtonsChooseFiles() throws Exception {
        File cover = tmp.newFile("cover.png");
        File book = tmp.newFile("novel.txt");
        // Each Set button opens a file chooser; answer selects the given file, and the field then
        // shows its absolute path.
        click("jbtnCoverPath", cover);
        click("jbtnMidletFilesPath", tmp.getRoot());
        click("jbtnBookPath", book);
        assertEquals(cover.getAbsolutePath(), text("jtfCoverPath").getText());
        assertEquals(tmp.getRoot().getAbsolutePath(), text("jtfMidletFilesPath").getText());
        assertEquals(book.getAbsolutePath(), text("jtfBookPath").getText());
    }

    @Test
    public void p4PacksOneBookWithCoverAndJadThatTheReaderOpens() throws Exception {
        String text = "First line of the novel\nsecond line\n";
        book("novel.txt", text.getBytes());
        File cover = tmp.newFile("cover.png");
        // The reader's icon serves as a real PNG cover.
        Files.write(cover.toPath(), Files.readAllBytes(new File("../garvador/src/main/resources/icon.png").toPath()));
        text("jtfCoverPath").setText(cover.getPath());
        tick("jchbCreateJadFiles");
        // Finnished! is the only message.
        assertEquals(Arrays.asList("Finnished!"), click("jbtnCreate"));

        File jar = packed("novel.jar");
        // The book bytes go into book.txt unchanged.
        assertArrayEquals(text.getBytes(), bookOf(jar));
        try (JarFile j = new JarFile(jar)) {
            for (String entry : new String[] {"garvador/GarvaDor.class", "garvador/TxtCanvasDrawer.class", "icon.png", "cover.png"})
                assertTrue(entry, j.getEntry(entry) != null);
        }
        Attributes mf = manifestOf(jar);
        assertEquals("novel", mf.getValue("MIDlet-Name"));
        // The name comes from the text file's name, novel.
        assertEquals("novel, /icon.png, garvador.GarvaDor", mf.getValue("MIDlet-1"));
        assertEquals(String.valueOf(text.length()), mf.getValue("Book-Size"));
        // Book-Autosave is 10, though no field was set for it here.
        assertEquals("10", mf.getValue("Book-Autosave"));
        assertEquals("2.8", mf.getValue("MIDlet-Version"));

        String jad = read(packed("novel.jad"));
        assertTrue(jad, jad.startsWith("MIDlet-Name: novel\nMIDlet-Version: 2.8\n"));
        assertTrue(jad, jad.contains("MIDlet-Jar-URL: novel.jar\nMIDlet-Jar-Size: " + jar.length() + "\n"));
        // The jad ends with the book lines, then two empty lines.
        assertTrue(jad, jad.endsWith("Book-Size: " + text.length() + "\nBook-Autosave: 10\n\n\n"));

        // The reader opens the jad under the strict loader: the cover shows first, and '5' brings
        // up the first line.
        Phone reader = Phone.start(packed("novel.jad"), "strict");
        assertEquals("[image]", reader.top());
        assertEquals("First line of the novel", reader.key('5').top());
    }

    @Test
    public void p5TextOptions() throws Exception {
        String text = "a\r\nb  c\n\n\n\nd\ne";
        // Even with no option, \r\n becomes \n and two spaces become one.
        assertEquals("a\nb c\n\n\n\nd\ne", pack(text));
        // Max1Blank keeps one of the three blank lines.
        assertEquals("a\nb c\n\nd\ne", pack(text, "jchbMax1Blank"));
        // Max1Blank is still ticked here. SkipSingleNewline turns single newlines into spaces and
        // leaves one newline where the blank line was.
        assertEquals("a b c \nd e", pack(text, "jchbSkipSingleNewline"));
    }

    @Test
    public void p6BookSizeInCharsOfTheEncoding() throws Exception {
        // 7 chars but 10 bytes in UTF-8, since ž, č and í take two bytes each; Book-Size counts
        // chars.
        String text = "Mo\u017e\u010d\u00edk\n";
        book("utf.txt", text.getBytes(StandardCharsets.UTF_8));
        text("jtfBookEncoding").setText("UTF-8");
        click("jbtnCreate");
        assertEquals("7", manifestOf(packed("utf.jar")).getValue("Book-Size"));
        assertEquals("UTF-8", manifestOf(packed("utf.jar")).getValue("Book-Encoding"));

        text("jtfBookEncoding").setText("no-such-encoding");
        // An unknown encoding gives a single message, the encoding's name, and no Finnished!.
        assertEquals(Arrays.asList("no-such-encoding"), click("jbtnCreate"));
    }

    @Test
    public void p7PacksEveryMatchingFileAfterAConfirm() throws Exception {
        File dir = tmp.newFolder("books");
        for (String name : new String[] {"one.txt", "two.txt", "notes.md"})
            Files.write(new File(dir, name).toPath(), name.getBytes());
        // The path ends in the wildcard *.txt.
        text("jtfBookPath").setText(dir.getPath() + File.separator + "*.txt");
        List<String> said = click("jbtnCreate");
        // A confirm listing the files comes first; answering YES starts packing.
        assertTrue(said.get(0).startsWith("Are you sure you want to create books from files:"));
        assertEquals("Finnished!", said.get(1));
        assertArrayEquals("one.txt".getBytes(), bookOf(packed("one.jar")));
        assertArrayEquals("two.txt".getBytes(), bookOf(packed("two.jar")));
        // notes.md does not match *.txt, so no jar is made for it.
        assertFalse(packed("notes.jar").exists());
    }

    @Test
    public void p8SplitsIntoPartsUnderTheLimit() throws Exception {
        // 220000 bytes of words with a 64 KB limit, so 65536 B per jar.
        String text = words(220000);
        book("long.txt", text.getBytes());
        split("64", 1);
        List<String> said = click("jbtnCreate");
        // No Integer is given, so each split dialog is answered at its default caret.
        assertTrue(said.contains("select split position"));
        assertEquals(text, joinedParts("long", 65536));
        // No unsplit jar is written, and each part's jad carries its own numbered name.
        assertFalse(packed("long.jar").exists());
        assertTrue(read(packed("long2.jad")).contains("MIDlet-Name: long2\n"));

        // under the size of an empty book: a message, splitting off, one jar
        tick("jchbSplitJarJadFiles");
        // The unit is still KB, so 30 KB is 30720 B, which is under the 36000 B minimum.
        text("jtfMaxJarFileSize").setText("30");
        said = click("jbtnCreate");
        assertEquals("Maximum jar file size have to be at least 36000 B!\nDisabling splitting.", said.get(0));
        assertFalse(((AbstractButton) field("jchbSplitJarJadFiles")).isSelected());
        // Splitting is off, so a single long.jar holds the whole text.
        assertArrayEquals(text.getBytes(), bookOf(packed("long.jar")));
    }

    /** Ticks jad files and splitting at the size in unit B (0), KB (1) or MB (2). */
    void split(String size, int unit) throws Exception {
        tick("jchbCreateJadFiles");
        tick("jchbSplitJarJadFiles");
        text("jtfMaxJarFileSize").setText(size);
        ((JComboBox<?>) field("jcbMaxJarFileSizeUnits")).setSelectedIndex(unit);
    }

    /** The parts NAME1.jar, NAME2.jar … with their jads: each under the limit, none empty. */
    String joinedParts(String name, long limit) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        int part = 1;
        // part counts up from 1 until a jar is missing, so it ends one past the last part: with
        // long1 to long4 it ends at 5.
        for (File jar = packed(name + part + ".jar"); jar.exists(); jar = packed(name + ++part + ".jar")) {
            byte[] book = bookOf(jar);
            // The words are ASCII, so Book-Size in chars equals the byte count checked below.
            assertTrue(jar + " " + jar.length(), jar.length() <= limit && book.length > 0);
            assertTrue(read(packed(name + part + ".jad")).contains("MIDlet-Jar-Size: " + jar.length() + "\n"));
            assertEquals(String.valueOf(book.length), manifestOf(jar).getValue("Book-Size"));
            all.write(book);
        }
        // There must be at least two parts.
        assertTrue(part > 2);
        return all.toString(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void p9ErrorPaths() throws Exception {
        text("jtfMidletFilesPath").setText(new File(out, "missing").getPath());
        // A target directory that does not exist stops packing with a single message.
        assertEquals(Arrays.asList("please select target directory!"), click("jbtnCreate"));

        text("jtfMidletFilesPath").setText(out.getPath());
        text("jtfBookPath").setText(new File(out, "missing.txt").getPath());
        // A missing text file also stops packing with one message.
        assertEquals(Arrays.asList("please select text file to pack!"), click("jbtnCreate"));

        book("plain.txt", "text".getBytes());
        text("jtfCoverPath").setText(new File(out, "missing.png").getPath());
        // A missing cover gives only a warning; the book is still packed, without cover.png.
        assertEquals(Arrays.asList("wrong cover file path, skipping cover file!", "Finnished!"), click("jbtnCreate"));
        try (JarFile j = new JarFile(packed("plain.jar"))) {
            assertEquals(null, j.getEntry("cover.png"));
        }
    }

    @Test
    public void bytesAndNamesOutsideAsciiSurvive() throws Exception {
        String text = "\u041c\u043e\u044f \u0441\u0435\u043c\u044c\u044f, \u044f \u0438 \u0442\u044b. \u00ff";
        byte[] cp1251 = text.getBytes("windows-1251");
        // The text is encoded in a one-byte charset, and the MIDlet name has letters outside
        // ASCII.
        book("cyr.txt", cp1251);
        text("jtfBookEncoding").setText("windows-1251");
        text("jtfMidletName").setText("K\u016f\u0148");
        tick("jchbCreateJadFiles");
        click("jbtnCreate");
        File jar = packed("K\u016f\u0148.jar");
        assertArrayEquals(cp1251, bookOf(jar));
        // Book-Size is the char count of the decoded text.
        assertEquals(String.valueOf(text.length()), manifestOf(jar).getValue("Book-Size"));
        assertEquals("K\u016f\u0148", manifestOf(jar).getValue("MIDlet-Name"));
        // The jad names the jar by the same non-ASCII name.
        assertTrue(read(packed("K\u016f\u0148.jad")).contains("MIDlet-Jar-URL: K\u016f\u0148.jar\n"));
    }

    @Test
    public void splitJustOverTheEmptyBookSizeEnds() throws Exception {
        String text = words(30000);
        book("tight.txt", text.getBytes());
        // 36001 B is one byte over the minimum, so each part has little room for text; the split
        // must still finish and lose nothing.
        split("36001", 0);
        click("jbtnCreate");
        assertEquals(text, joinedParts("tight", 36001));
    }

    @Test
    public void aLastPartThatFillsTheLimitEndsTheSplit() throws Exception {
        // words(2000) and words(50000) each use their own seed, so the two texts differ.
        String head = words(2000), tail = words(50000);
        book("tail.txt", tail.getBytes());
        // book9 is as long as the part names book1 and book2, so this jar of the tail alone
        // matches the size of a part that holds only the tail.
        text("jtfMidletName").setText("book9");
        click("jbtnCreate");
        // 300 bytes of room over that jar.
        long limit = packed("book9.jar").length() + 300; // a part with the tail alone fills it

        book("book.txt", (head + tail).getBytes());
        // With the name field empty, the parts are named from book.txt: book1, book2.
        text("jtfMidletName").setText("");
        split(String.valueOf(limit), 0);
        // The first split dialog gets the caret at head.length(), so part 1 ends where head ends.
        // The second dialog is answered at its default, and the tail then fills the last part.
        assertEquals(Arrays.asList("select split position", "select split position", "Finnished!"),
            click("jbtnCreate", head.length()));
        assertEquals(head + tail, joinedParts("book", limit));
    }
}
