/*
 * Checks the rules the reader relies on. CharStack is tested directly; the rest runs through a
 * live reader whose private members Phone reaches by name. The tests cover the cached stream's
 * jumps and steps back, paging at both ends, backward paging and wrapping that must match forward,
 * case-folded search through partial matches, and rounding between percent and chars in goto. Each
 * Phone.start runs a fresh emulator, and key waits for an idle reader before the screen is read.
 */
package garvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The rules the reader's jobs rest on: its cache, paging, search and goto conversion. */
public class ReaderRulesTest {
    static final String BIG = Phone.numbered(2000); // 14000 chars, over the 4096 char cache

    @Test
    public void charStackWrapsAroundKeepingTheLastChars() {
        // A stack of four chars: after five are added, only the last four remain, and reads go
        // from the oldest kept char to the newest.
        CharStack s = new CharStack(4);
        s.add("abc".toCharArray(), 3);
        assertEquals(3, s.getCharsToEnd()); // on before-first
        s.add("de".toCharArray(), 2); // full: 'a' drops out
        assertEquals(4, s.getCharsInCache());
        s.gotoChar(-1);
        assertEquals(4, s.getCharsToEnd());
        StringBuilder seen = new StringBuilder();
        for (int c = s.next(); c >= 0; c = s.next()) seen.append((char) c);
        assertEquals("bcde", seen.toString());
        assertEquals(-1, s.getCharsToEnd()); // on after-last, in slot 0
        assertEquals(-1, s.skip(1)); // back to the last char, at the array end
        assertEquals('e', s.current());
        // gotoChar counts from the oldest kept char, b, so index 1 is c, and two chars, d and e,
        // follow it.
        s.gotoChar(1);
        assertEquals('c', s.current());
        assertEquals(2, s.getCharsToEnd()); // across the array end
        // Five steps forward are asked for but only d and e lie ahead, so skip returns 2 and stops
        // on e.
        assertEquals(2, s.skip(5));
        assertEquals('e', s.current());
        StringBuilder back = new StringBuilder();
        for (int c = s.prev(); c >= 0; c = s.prev()) back.append((char) c);
        assertEquals("dcb", back.toString());
        // Once b, the oldest kept char, is passed, prev returns BF instead of a char.
        assertEquals(CharStack.BF, s.prev());
    }

    @Test
    public void cachedStreamGotoBeforeInsideAndAfterTheCacheAndBackAcrossItsStart() throws Exception {
        Phone p = Phone.start(Phone.book("stream", BIG, false), "relaxed");
        Object in = Phone.get(p.drawer(), "cachedIS");
        // The targets jump far ahead, back inside the cache, before it, ahead again and then to
        // 905. Each must land on the char the text holds there.
        for (int target : new int[] {10000, 9000, 100, 5000, 905}) {
            assertEquals(target, Phone.call(in, "gotoChar", target));
            assertEquals((int) BIG.charAt(target), Phone.call(in, "currChar"));
        }
        // the cache now starts at 905: stepping back crosses it
        for (int i = 904; i > 890; i--) {
            // Each step back from 904 lies before the cache start; it must still read the text's
            // char, and the index must follow.
            assertEquals((int) BIG.charAt(i), Phone.call(in, "prev"));
            assertEquals(i, Phone.call(in, "getCurrCharIdx"));
        }
    }

    @Test
    public void pagingStopsAtTheStartAndTheEnd() throws Exception {
        Phone p = Phone.start(Phone.book("ends", Phone.numbered(40), false), "relaxed");
        List<String> first = p.screen();
        // At the start, '2' and '4' leave the first page unchanged.
        assertEquals(first, p.key('2').screen());
        assertEquals(first, p.key('4').screen());
        // With 40 lines, four pages down reach the end with P00039 as the last line; further '8'
        // or '6' presses leave the page as it is.
        List<String> last = p.keys('6', 4).screen();
        assertEquals("P00039", last.get(last.size() - 1));
        assertEquals(last, p.key('8').screen());
        assertEquals(last, p.key('6').screen());
        assertEquals(7 * (40 - last.size()), Phone.position(p.settings()));
    }

    @Test
    public void pagingBackShowsEveryCharOnceInBigAndSmallBooks() throws Exception {
        Phone p = Phone.start(Phone.book("back", BIG, false), "relaxed");
        p.key('0').command("% / chars");
        ((Gauge) p.form().get(0)).setValue(7 * 1500);
        p.command("OK");
        // Each page back must hold consecutive lines that end just above the old top, so no line
        // is skipped or shown twice. From 1500 with 15 lines, the tops are 1485, then 1470, down
        // to 0.
        for (int line = 1500; line > 0; ) {
            List<String> page = p.key('4').screen();
            line = Math.max(0, line - page.size());
            for (int i = 0; i < page.size(); i++) assertEquals(String.format("P%05d", line + i), page.get(i));
        }

        String small = "SMALL BOOK START\n" + Phone.numbered(30) + "BOOK END";
        p = Phone.start(Phone.book("small", small, false), "relaxed");
        // Three pages down and four back: the spare press at the start leaves the first page, with
        // the header line on top.
        p.keys('6', 3).keys('4', 4);
        assertEquals("SMALL BOOK START", p.top());
        assertEquals("P00000", p.screen().get(1));
    }

    @Test
    public void aLineWithoutSpacesWrapsWithEveryCharBothWays() throws Exception {
        // Six runs of 36 chars make one 216-char line with no space.
        StringBuilder word = new StringBuilder();
        for (int i = 0; i < 6; i++) word.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
        Phone p = Phone.start(Phone.book("nospace", "top\n" + word + "\n" + Phone.numbered(40), false), "relaxed");
        List<String> shown = p.screen();
        // The lines between "top" and P00000 are the wrapped pieces of the long line.
        int wrapped = shown.indexOf("P00000") - 1;
        assertTrue(wrapped > 1);
        assertEquals(word.toString(), String.join("", shown.subList(1, 1 + wrapped)));
        // wrapped + 1 lines down put P00000 on top. Going back one line at a time and prepending
        // each top must rebuild the long line, so backward wrapping keeps every char exactly once.
        // The cap of 30 ends the loop if "top" never returns.
        p.keys('8', wrapped + 1);
        List<String> back = new ArrayList<>();
        for (String line = p.key('2').top(); !line.equals("top") && back.size() < 30; line = p.key('2').top())
            back.add(0, line);
        assertEquals(word.toString(), String.join("", back));
    }

    @Test
    public void searchFindsMatchesInsidePartialOnesAndAMissKeepsThePage() throws Exception {
        Phone p = Phone.start(Phone.book("search", "hello aaab\n" + BIG, false), "relaxed");
        // A match starts the page at its first char, even mid-line: "lo" inside hello shows "lo
        // aaab".
        assertEquals("lo aaab", search(p, "lo").top());
        // Searching "AAB" from there fails at the first a, where a a a meets b, so it must match
        // from the second a.
        assertEquals("aab", search(p, "AAB").top());
        List<String> page = p.screen();
        // An empty query counts as a miss, and the page stays where it was.
        assertEquals("String '' not found!", search(p, "").alertText());
        assertEquals(page, p.dismiss().screen());

        // a miss far behind the page refills the cache from the page start
        p.keys('6', 80);
        page = p.screen();
        assertEquals("String 'zzz' not found!", search(p, "zzz").alertText());
        assertEquals(page, p.dismiss().screen());
    }

    static Phone search(Phone p, String text) throws Exception {
        p.key('7');
        ((TextField) p.form().get(0)).setString(text);
        return p.command("OK");
    }

    @Test
    public void gotoRoundsPercentHalfUpBothWays() throws Exception {
        // 1001 chars: the last position is 1000
        Phone p = Phone.start(Phone.book("percent", Phone.numbered(143), false), "relaxed");
        // 1001 chars, so the last position is 1000. Char 35 is 3.5 %, which rounds up to 4.
        p.keys('8', 5).key('0'); // char 35 = 3.5 %
        Gauge gauge = (Gauge) p.form().get(0);
        assertEquals(4, gauge.getValue());
        p.command("% / chars");
        // Toggling converts the gauge value, not the position: 4 % of 1000 is 40 chars.
        assertEquals(40, gauge.getValue());
        gauge.setValue(14); // 1.4 %
        p.command("% / chars");
        // 14 chars is 1.4 %, which rounds down to 1.
        assertEquals(1, gauge.getValue());
    }

    @Test
    public void autoscrollKeepsTheScreensaverOffAndAutosaves() throws Exception {
        Phone p = Phone.start(Phone.book("autoscroll", BIG, false, "Book-Autosave: 1"), "relaxed");
        Runnable minute = (Runnable) Phone.get(p.drawer(), "stt");
        // press starts the scroll without waiting for an idle reader.
        p.keys('3', 2).key('2').key('3').press('5'); // 0.2 s a step
        Phone.waitFor(() -> !p.top().equals("P00000"));
        minute.run(); // the minute of the start has no key pressed
        String shown = p.top();
        Phone.waitFor(() -> !p.top().equals(shown));
        // The second minute follows pages that moved by themselves, which counts as activity: the
        // screensaver stays off, and autosave has written a position past 0.
        minute.run();
        assertFalse((Boolean) Phone.get(p.drawer(), "screenSaverActive"));
        assertTrue(Phone.position(p.record("GarvaDor", -1)) > 0);
        // '5' stops the scroll before the test ends.
        p.key('5');
    }
}
