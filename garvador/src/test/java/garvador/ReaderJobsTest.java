/*
 * Each test writes a book jar named after itself, starts it through Phone in a fresh headless
 * emulator, presses keys or chooses commands, and then checks what the canvas paints, the alert or
 * form on screen, or the bytes the reader saved. Phone.key and Phone.command wait for an idle
 * reader, so each check sees the finished result of the step before it. m13's comment gives the
 * byte layout of the settings record that m07, m08 and m12 index into.
 */
package garvador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/** One test a job of the reader (M1-M14), run in its host, the headless MicroEmulator. */
public class ReaderJobsTest {
    /**
     * The method name gives each test its own jar under target/books and its own MIDlet-Name.
     */
    @Rule
    public TestName test = new TestName();

    File book(String text, boolean cover, String... manifest) throws Exception {
        return Phone.book(test.getMethodName(), text, cover, manifest);
    }

    /**
     * Starts the book without a cover under the "relaxed" class loader, which m14 shows leads to a
     * different canvas class than "strict".
     */
    Phone start(String text) throws Exception {
        return Phone.start(book(text, false), "relaxed");
    }

    @Test
    public void m01StartShowsCoverThenTheBookInItsEncoding() throws Exception {
        // The cover flag adds cover.png, which paints first as one image until '5' leaves it. The
        // text is written in ISO-8859-1 and declared so, so é and ÿ must come back unchanged as
        // the first line.
        Phone p = Phone.start(book("Caf\u00e9 \u00ff\n" + Phone.numbered(5), true,
            "Book-Encoding: ISO-8859-1", "Book-Autosave: 5"), "relaxed");
        assertEquals("[image]", p.top());
        p.key('5');
        assertEquals("Caf\u00e9 \u00ff", p.top());
        assertEquals("P00000", p.screen().get(1));
    }

    @Test
    public void m02LineUpAndDown() throws Exception {
        Phone p = start(Phone.numbered(100));
        Canvas c = (Canvas) p.current();
        // '8' and the code of the DOWN game action each move one line down, and '2' and UP one
        // line back; getKeyCode maps the game action to this canvas's own key code.
        assertEquals("P00001", p.key('8').top());
        assertEquals("P00002", p.key(c.getKeyCode(Canvas.DOWN)).top());
        assertEquals("P00001", p.key('2').top());
        assertEquals("P00000", p.key(c.getKeyCode(Canvas.UP)).top());
    }

    @Test
    public void m03PageUpAndDown() throws Exception {
        Phone p = start(Phone.numbered(100));
        Canvas c = (Canvas) p.current();
        // page is the line count of the first screen, so one page down puts line number page on
        // top: if 15 lines show, '6' shows P00015 and RIGHT shows P00030.
        int page = p.screen().size();
        assertEquals(String.format("P%05d", page), p.key('6').top());
        assertEquals(String.format("P%05d", 2 * page), p.key(c.getKeyCode(Canvas.RIGHT)).top());
        assertEquals(String.format("P%05d", page), p.key('4').top());
        assertEquals("P00000", p.key(c.getKeyCode(Canvas.LEFT)).top());
    }

    @Test
    public void m04GotoInPercentAndChars() throws Exception {
        // Book-Size claims more than the book holds, so 100 % cannot be reached
        String text = Phone.numbered(1000);
        // 7000 chars of text with a Book-Size of 14000, so each percent stands for 140 chars.
        Phone p = Phone.start(Phone.jar(new File("target/books"), "m04", text.getBytes(), false,
            "Book-Size: " + 2 * text.length()), "relaxed");
        p.key('0');
        Gauge gauge = (Gauge) p.form().get(0);
        assertEquals("goto(%):", gauge.getLabel());
        gauge.setValue(25);
        p.command("OK");
        assertEquals("P00500", p.top());

        p.key('0').command("% / chars");
        gauge = (Gauge) p.form().get(0);
        assertEquals("goto(char):", gauge.getLabel());
        // After the toggle, the gauge shows the current position, 3500, counted in chars.
        assertEquals(3500, gauge.getValue());
        gauge.setValue(7 * 123);
        p.command("OK");
        assertEquals("P00123", p.top());

        // showChars stays on from the last goto, so this toggle returns to percent. 100 % of 14000
        // is pos 13999, past the last char at 6999, so the reader jumps to the end and shows an
        // alert.
        p.key('0').command("% / chars");
        ((Gauge) p.form().get(0)).setValue(100);
        p.command("OK");
        assertEquals("Can't goto pos 13999, jumped to pos 6999", p.alertText());
    }

    @Test
    public void m05BookmarksAddRestoreRemove() throws Exception {
        Phone p = start(Phone.numbered(100));
        // Three lines down, P00003 is on top at char 21. '0' opens the goto form, and its Add
        // bookmark command brings up the bookmark list.
        p.keys('8', 3).key('0').command("Add bookmark");
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) p.current();
        list.setSelectedIndex(2, true);
        p.command("SELECT");
        assertTrue(p.current() instanceof Canvas);
        // Slot 2 of the list is record 3 of "bkmks", since record ids start at 1; its byte 3 holds
        // 21.
        assertEquals(21, p.record("bkmks", 3)[3]);

        p.key('6').key('0').command("Restore bookmark");
        // The same List object serves for restoring, and each slot shows the top line that was
        // saved with it.
        assertEquals("P00003", list.getString(2));
        list.setSelectedIndex(2, true);
        p.command("SELECT");
        assertEquals("P00003", p.top());

        p.key('0').command("Remove bookmark");
        list.setSelectedIndex(2, true);
        p.command("SELECT");
        // After removing, the goto form is on screen again, so Restore bookmark is chosen without
        // another '0'. The emptied slot shows "" and its byte 3 is back to 0.
        p.command("Restore bookmark");
        assertEquals("", list.getString(2));
        assertEquals(0, p.record("bkmks", 3)[3]);
    }

    @Test
    public void m06SearchForwardIgnoringCase() throws Exception {
        Phone p = start(Phone.numbered(1000));
        // '7' opens the search form; the lowercase query still finds the line P00777.
        p.key('7');
        ((TextField) p.form().get(0)).setString("p00777");
        p.command("OK");
        assertEquals("P00777", p.top());

        // Searching runs forward from P00777, so P00010, which lies behind it, is a miss.
        p.key('7');
        ((TextField) p.form().get(0)).setString("p00010");
        p.command("OK");
        assertEquals("String 'p00010' not found!", p.alertText());
    }

    @Test
    public void m07FontCyclesAndReflowsFromTheFirstChar() throws Exception {
        Phone p = start(Phone.numbered(100));
        // Four lines down puts P00004 on top. '#' then cycles the font through settings values 2,
        // 0 and back: fewer lines for 2, more for 0, and the top line stays at P00004 each time.
        p.keys('8', 4);
        int medium = p.screen().size();
        p.key('#');
        assertEquals(2, p.settings()[4]);
        assertTrue(p.screen().size() < medium);
        assertEquals("P00004", p.top());
        p.key('#');
        assertEquals(0, p.settings()[4]);
        assertTrue(p.screen().size() > medium);
        assertEquals("P00004", p.key('#').top());
        assertEquals(medium, p.screen().size());
    }

    @Test
    public void m08StarSwitchesTheLight() throws Exception {
        Phone p = start(Phone.numbered(10));
        // Byte 5 of the settings is the light, which is 1 at start; each '*' flips it.
        assertEquals(1, p.settings()[5]);
        assertEquals(0, p.key('*').settings()[5]);
        assertEquals(1, p.key('*').settings()[5]);
    }

    @Test
    public void m09AutoscrollLinesTimeAndSteps() throws Exception {
        Phone p = start(Phone.numbered(500));
        // '3' followed by '2' sets two lines per step, shown on the last painted line. The next
        // '3' moves on to the time, which is off.
        List<String> shown = p.key('3').key('2').screen();
        assertEquals("lines: 2", shown.get(shown.size() - 1));
        shown = p.key('3').screen();
        assertEquals("off (manual)", shown.get(shown.size() - 1));
        // With the time off, '5' moves the page once by the two lines, from P00000 to P00002.
        p.key('5');
        assertEquals("P00002", p.top());
        shown = p.key('2').screen();
        assertEquals("0.2 secs", shown.get(shown.size() - 1));
        // '2' sets 0.2 s and '3' leaves the settings. press starts the scroll without waiting on a
        // reader that keeps moving. The top must pass both P00002 and P00004, so the page moved
        // more than one two-line step.
        p.key('3').press('5');
        Phone.waitFor(() -> !p.top().equals("P00002") && !p.top().equals("P00004"));
        // '5' again stops it, so the top stays the same through half a second.
        p.key('5');
        String stopped = p.top();
        Thread.sleep(500);
        assertEquals(stopped, p.top());
        p.press('5'); // a goto asked for during autoscroll is run, and stops it
        p.press('0');
        // The goto form opens even though the reader was scrolling; a value of 0 goes back to the
        // start.
        Phone.waitFor(() -> p.current() instanceof Form);
        ((Gauge) p.form().get(0)).setValue(0);
        assertEquals("P00000", p.command("OK").top());
    }

    @Test
    public void m10NineCyclesPaintModes() throws Exception {
        // The book has a cover, so '5' first leaves it before the modes are checked.
        Phone p = Phone.start(book(Phone.numbered(50), true), "relaxed");
        p.key('5');
        Phone.Recorder normal = p.paint();
        assertEquals("P00000", normal.lines.get(0));
        assertEquals(0x000000, (int) normal.colors.get(0));
        // Each '9' steps the mode: black text, then white text, then a lone hh:mm clock, then the
        // cover image, then back to the text.
        assertEquals(0xFFFFFF, (int) p.key('9').paint().colors.get(0));
        List<String> clock = p.key('9').screen();
        assertEquals(1, clock.size());
        assertTrue(clock.get(0).matches("\\d\\d:\\d\\d"));
        assertEquals("[image]", p.key('9').top());
        assertEquals("P00000", p.key('9').top());
    }

    @Test
    public void m11AboutNamesVersionAndCanvas() throws Exception {
        Phone p = start(Phone.numbered(10));
        // '1' opens an alert with the name and version from the manifest that Phone.jar writes,
        // and the canvas class the relaxed loader led to.
        String about = p.key('1').alertText();
        assertTrue(about.startsWith("GarvaDor 2.8\n"));
        assertTrue(about.endsWith("canvas used: garvador.NokiaCanvas"));
    }

    @Test
    public void m12ScreensaverAndAutosave() throws Exception {
        Phone p = Phone.start(book(Phone.numbered(100), false, "Book-Autosave: 1"), "relaxed");
        // With Book-Autosave 1, stt is the drawer's minute timer, run by hand here so that no real
        // minute has to pass.
        Object timer = Phone.get(p.drawer(), "stt");
        p.keys('8', 3);
        ((Runnable) timer).run(); // a minute with a key pressed: autosave
        // The last GarvaDor record holds 21 in byte 3, the position after three lines down.
        assertEquals(21, p.record("GarvaDor", -1)[3]);
        ((Runnable) timer).run(); // a minute without keys: the clock
        assertTrue(p.top().matches("\\d\\d:\\d\\d"));
        // A key leaves the clock, and the page is still at P00003.
        assertEquals("P00003", p.key('5').top());
    }

    @Test
    public void m13ExitSavesAndTheNextStartRestores() throws Exception {
        File jar = book(Phone.numbered(200), false);
        Phone p = Phone.start(jar, "relaxed");
        // Two pages and one line down, font 2, light off, autoscroll of 2 lines every 0.2 s, two
        // '9's, then the chars view of the goto form, closed by Back.
        p.keys('6', 2).key('8').key('#').key('*').key('3').key('2').key('3').key('2').key('3').keys('9', 2);
        p.key('0').command("% / chars").command("Back");
        byte[] saved = p.settings();
        // int position, font, light, scroll lines, int scroll time, paint mode, showChars
        assertArrayEquals(new byte[] {0, 0, 0, (byte) 217, 2, 0, 2, 0, 0, 0, (byte) 200, 1, 1}, saved);
        String shown = p.top();
        p.exit();
        // The restarted reader reads the record saved at exit, so it shows the same top line and
        // saves the same bytes.
        Phone again = Phone.resume(jar);
        assertEquals(shown, again.top());
        assertArrayEquals(saved, again.settings());
        assertNotEquals("P00000", shown);
    }

    @Test
    public void m14CanvasChoice() throws Exception {
        // "strict" gives Midp2Canvas and "relaxed" gives the other canvas class; the second book
        // has its own name, so it is a separate jar file.
        Phone plain = Phone.start(book(Phone.numbered(10), false), "strict");
        assertEquals("garvador.Midp2Canvas", plain.current().getClass().getName());
        Phone nokia = Phone.start(Phone.book("m14nokia", Phone.numbered(10), false), "relaxed");
        assertEquals("garvador.NokiaCanvas", nokia.current().getClass().getName());
    }
}
