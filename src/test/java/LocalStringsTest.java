/*
 * Runs LocalStrings against the test data's /local.txt inside the emulator, whose fonts wrapText
 * measures with. Lookups fall back from language-region to language to a default, and a few file
 * rules are checked. Help text wraps by word for English and by character for Chinese, within the
 * width less 4 pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** LocalStrings with the /local.txt among the test data, inside the emulator for its fonts. */
public class LocalStringsTest {
	@BeforeClass
	public static void emulator() throws Exception {
		Handset.start("--rms", "memory");
	}

	@Test
	public void mostSpecificKeyWins() {
		assertEquals("Loading US", new LocalStrings("en-US").loading);
		assertEquals("Loading en", new LocalStrings("en-GB").loading);
		assertEquals("Laden", new LocalStrings("de").loading);
		// fr-FR finds no more specific key, so the plain default comes back.
		assertEquals("Loading", new LocalStrings("fr-FR").loading);
		assertEquals("载入中", new LocalStrings("zh-CN").loading);
	}

	@Test
	public void fileRules() {
		LocalStrings en = new LocalStrings("en-US");
		assertNull(en.softkeyEnd);
		assertNull(en.softkeyTitle);
		assertEquals("Help", en.softkeyHelp);
		assertEquals("About = two signs", en.strAbout);
		assertArrayEquals(new String[] {"First line", "second line # not a comment", "third"}, en.helpTexts[0]);
		// The language check ignores case and the region: en-US answers to EN.
		assertTrue(en.isLanguage("EN"));
		assertTrue(!en.isLanguage("de"));
	}

	/** wrapText right after construction, as a help screen calls it. */
	static LocalStrings wrapped(String locale, Font font, int width) {
		LocalStrings l = new LocalStrings(locale);
		l.wrapText(font, width);
		return l;
	}

	@Test
	public void wrapTextByWordKeepsCentreAndIndent() {
		Font font = Font.getDefaultFont();
		String[] lines = wrapped("en-US", font, 100).helpTexts[1];
		StringBuilder centred = new StringBuilder(), indented = new StringBuilder();
		for (String line : lines) {
			if (line.startsWith("%C%"))
				centred.append(line.substring(3)).append(' ');
			else {
				assertTrue(line, line.startsWith("  ") && line.charAt(2) != ' ');
				indented.append(line.substring(2)).append(' ');
			}
			// At width 100 each line, without its centring mark, must fit in 96 pixels.
			assertTrue(line, font.stringWidth(line.replace("%C%", "")) <= 96);
		}
		assertTrue(lines.length > 3);
		// Joining the pieces with spaces gives back each paragraph word for word, so no word is
		// dropped or split.
		assertEquals("A centred heading that is long enough to wrap ", centred.toString());
		assertEquals("indented words that wrap over more than one line of the screen ", indented.toString());
	}

	@Test
	public void wrapTextByCharacterForChinese() {
		Font font = Font.getDefaultFont();
		String[] lines = wrapped("zh-CN", font, 60).helpTexts[1];
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			// Each Chinese line carries one leading space and fits in 56 of 60 pixels.
			// Concatenated without separators the lines rebuild the whole text, since breaking by
			// character adds no space.
			assertTrue(line, line.startsWith(" ") && font.stringWidth(line) <= 56);
			text.append(line.substring(1));
		}
		assertTrue(lines.length > 2);
		assertEquals("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz", text.toString());
	}
}
