/*
 * Loads the game's interface strings for one locale from the UTF-8 resource /local.txt. The
 * constructor splits a locale such as "en-US" into language and country. A local MapLoader parses
 * the file into a table, and each public field takes key_language_country, then key_language, then
 * the bare key. Help pages are split into lines, and wrapText later rewraps them to a screen
 * width.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class LocalStrings {
	/**
	 * 0 wraps help lines at spaces; cjkMode breaks between any two characters. It is set from the
	 * language when the resource is opened.
	 */
	protected int textMode;
	protected String language, country;
	public String pressCenter;
	public String soundOnOff;
	public String rotateScreen;
	public String loading;
	public String softkeyPause;
	public String softkeyHelp;
	public String softkeyResume;
	public String softkeyBack;
	public String softkeyEnd;
	public String softkeyTitle;
	public String strHiScore;
	public String strNewRecord;
	public String strAbout;
	public String softkeyMenu;
	public String strMenuHeading;
	public String strMenuItemHelpAim;
	public String strMenuItemHelpHowTo;
	public String strMenuItemHelpOperation;
	public String strMenuItemHelpKnack;
	public String strEmpty;
	public String strMenuItemStart;
	public String strMenuItemQuit;
	public String strMenuItemReturnToTitle;
	public String strTitleReturnHeading1;
	public String strTitleReturnHeading2;
	public String strPauseHeading1;
	public String strMenuItemContinueGame;
	public String strMenuItemMenu;
	public String strMenuItemYes;
	public String strMenuItemNo;
	
	/**
	 * Five help pages, each an array of display lines. wrapText replaces each array with its
	 * wrapped form.
	 */
	public String[][] helpTexts = new String[5][];
	
	/**
	 * Only code is lowercased here. language itself is lowercased only when the locale contained a
	 * '-'.
	 */
	public boolean isLanguage(String code) {
		return language.equals(code.toLowerCase());
	}
	
	/**
	 * Counts the newlines first to size the array: "a\nb\n" gives three entries, the last one
	 * empty.
	 */
	private String[] splitLines(String s) {
		if (s == null)
			return null;
		int numSplit = 1, pos = -1;
		while ((pos = s.indexOf('\n', pos + 1)) != -1)
			numSplit++;
		String[] result = new String[numSplit];
		pos = 0;
		for (int i = 0; i < result.length - 1; i++) {
			int npos = s.indexOf('\n', pos);
			result[i] = s.substring(pos, npos);
			pos = npos + 1;
		}
		result[result.length - 1] = s.substring(pos);
		return result;
	}
	
	final int cjkMode = 2;
	
	/**
	 * With "zh-Hans-CN" the country is the text after the second '-', "CN"; with "en-US" it is
	 * "US". A locale without '-' sets only language and leaves country null.
	 */
	public LocalStrings(String locale) {
		if (locale != null) {
			int i = locale.indexOf('-');
			if (i != -1) {
				language = locale.substring(0, i).toLowerCase();
				String c = locale.substring(i + 1);
				i = c.indexOf('-');
				if (i == -1)
					country = c;
				else
					country = c.substring(i + 1);
			} else
				language = locale;
		}
		// Its initialisers open the resource and set textMode before load runs. t stays null until
		// load, so lookup works only after load.
		class MapLoader {
			InputStream f;
			Reader stream;
			Hashtable t = null;
			
			{
				try {
					f = getClass().getResourceAsStream("/local.txt");
					// The file is read as UTF-8, one key=value entry per line.
					stream = new InputStreamReader(f, "UTF-8");
					if (isLanguage("zh") || isLanguage("ja"))
						textMode = cjkMode;
					else
						textMode = 0;
				} catch (Exception e) {
				}
			}
			
			public String lookup(String a) {
				Object w;
				// With country null the first key ends in "_null". load never stores such a key,
				// because it drops three-part keys when country is null, so the search falls
				// through to key_language.
				if ((w = t.get(a + "_" + language + "_" + country)) != null)
					return (String) w;
				else if ((w = t.get(a + "_" + language)) != null)
					return (String) w;
				else
					return (String) t.get(a);
			}
			
			/**
			 * Reads one character at a time into b. i marks the first '=' and pos the last
			 * non-blank character, so setLength(pos + 1) cuts trailing blanks. End of file takes
			 * the same path as a newline, so a last line without one is still stored.
			 */
			public void load() {
				t = new Hashtable(17);
				try {
					StringBuffer b = new StringBuffer();
					int pos = -1, i = -1, c;
					do {
						if ((c = stream.read()) == -1 || (char) c == '\n') { // EOF or EOL
							// A line ending in a backslash after an '=' continues the entry: the
							// backslash becomes a newline in the value, and splitLines later
							// breaks the value into help lines.
							if (pos < 0 || i < 0 || b.charAt(pos) != '\\') {
								if (i == -1) {
									pos = i = -1;
									b.setLength(0);
									continue; // Line without '='
								} else {
									b.setLength(pos + 1);
									String a = b.toString();
									// For "Loading = Wait" the key trims to "Loading" and the
									// value is "Wait", because the blank after '=' was never
									// appended.
									String s = a.substring(0, i).trim();
									int j;
									// A key with '_' is stored only when everything after its
									// first '_' equals language, or language_country when it
									// holds a '_' itself.
									if ((j = s.indexOf('_')) != -1) {
										// With language "de" and country "AT", "Loading_de" and
										// "Loading_de_AT" are kept and "Loading_fr" is dropped.
										String suffix = s.substring(j + 1);
										if (suffix.indexOf('_') != -1 ? (country == null || !suffix
												.equals(language + "_" + country))
												: !suffix.equals(language)) {
											pos = i = -1;
											b.setLength(0);
											continue;
										}
									}
									t.put(s, a.substring(i + 1));
									pos = i = -1;
									b.setLength(0);
									continue; // EOL
								}
							} else { // line continuation
								b.setCharAt(pos, '\n');
								b.setLength(pos + 1);
							}
						} else {
							switch ((char) c) {
							case '#':
							case '!': // comment line, unless inside an entry
								// The inner loop also consumes the comment's own newline, so a
								// comment line inside a continued entry does not end that entry.
								if (b.length() == 0 || b.charAt(pos) == '\n') {
									while ((c = stream.read()) != -1
											&& (char) c != '\n')
										;
									continue;
								}
								b.append((char) c);
								continue;
							case ' ': // whitespace, skipped at line start and right after '='
							case '\t':
							case '\r':
								// Blanks inside a key are kept here and trimmed later. pos does
								// not move past them, so blanks at the end of a value are cut at
								// line end.
								if (b.length() > 0 && pos > i
										&& b.charAt(pos) != '\n')
									b.append((char) c);
								continue;
							case '=':
								// Later '=' signs fall through and are appended as value text.
								if (i == -1)
									i = b.length();
								break; // first '=' ends the key
							}
							
							pos = b.length();
							b.append((char) c);
							
						}
					} while (c != -1);
					// An exception ends parsing and leaves t with the entries read up to that
					// point.
					f.close();
				} catch (Exception e) {
				}
			}
		}
		MapLoader mapLoader = new MapLoader();
		mapLoader.load();
		// A field is null when no variant of its key is in the file.
		pressCenter = mapLoader.lookup("PressCenter");
		soundOnOff = mapLoader.lookup("SoundOnOff");
		rotateScreen = mapLoader.lookup("RotateScreen");
		loading = mapLoader.lookup("Loading");
		softkeyPause = mapLoader.lookup("SoftkeyPause");
		softkeyHelp = mapLoader.lookup("SoftkeyHelp");
		softkeyResume = mapLoader.lookup("SoftkeyResume");
		softkeyBack = mapLoader.lookup("SoftkeyBack");
		softkeyEnd = mapLoader.lookup("SoftkeyEnd");
		softkeyTitle = mapLoader.lookup("SoftkeyTitle");
		strHiScore = mapLoader.lookup("StrHiScore");
		strNewRecord = mapLoader.lookup("StrNewRecord");
		strAbout = mapLoader.lookup("StrAbout");
		softkeyMenu = mapLoader.lookup("SoftkeyMenu");
		strMenuHeading = mapLoader.lookup("StrMenuHeading");
		strMenuItemHelpAim = mapLoader.lookup("StrMenuItemHelpAim");
		strMenuItemHelpHowTo = mapLoader.lookup("StrMenuItemHelpHowTo");
		strMenuItemHelpOperation = mapLoader.lookup("StrMenuItemHelpOperation");
		strMenuItemHelpKnack = mapLoader.lookup("StrMenuItemHelpKnack");
		strEmpty = "";
		strMenuItemStart = mapLoader.lookup("StrMenuItemStart");
		strMenuItemQuit = mapLoader.lookup("StrMenuItemQuit");
		strMenuItemReturnToTitle = mapLoader.lookup("StrMenuItemReturnToTitle");
		strTitleReturnHeading1 = mapLoader.lookup("StrTitleReturnConfirmScreenHeading1");
		strTitleReturnHeading2 = mapLoader.lookup("StrTitleReturnConfirmScreenHeading2");
		strPauseHeading1 = mapLoader.lookup("StrPauseScreenHeading1");
		strMenuItemContinueGame = mapLoader.lookup("StrMenuItemContinueGame");
		strMenuItemMenu = mapLoader.lookup("StrMenuItemMenu");
		strMenuItemYes = mapLoader.lookup("StrMenuItemYes");
		strMenuItemNo = mapLoader.lookup("StrMenuItemNo");
		
		// Pages 0-3 come from HelpText0 to HelpText3. Page 4 is three blank lines and the about
		// text.
		for (int i = 0; i < 4; i++)
			helpTexts[i] = splitLines(mapLoader.lookup("HelpText"
							+ Integer.toString(i)));
		helpTexts[4] = new String[4];
		helpTexts[4][3] = " ";
		helpTexts[4][1] = " ";
		helpTexts[4][0] = " ";
		// wrapText carries this "%C%" prefix onto every line it produces from this entry.
		helpTexts[4][2] = "%C%" + strAbout;
		mapLoader = null;
	}
	
	/**
	 * Rewraps every help page to lines at most W - 4 pixels wide in font f, where a break can be
	 * found. A leading "%C%" is removed for measuring and put back on each output line. Each
	 * leading "%I%" becomes one blank of indent, and that indent is repeated on continuation
	 * lines. All five pages must be non-null, so each HelpText key must resolve.
	 */
	public void wrapText(Font f, int W) {
		final int marginL = 2, marginR = 2;
		final int maxWidth = W - (marginL + marginR);
		
		for (int curHelp = 0; curHelp < 5; curHelp++) {
			Vector out = new Vector(0, 1);
			for (int i = 0; i < helpTexts[curHelp].length; i++) {
				boolean done = false;
				String inp = (helpTexts[curHelp][i].indexOf("%C%") != 0 ? helpTexts[curHelp][i]
						: helpTexts[curHelp][i].substring("%C%".length()));
				inp = inp.trim();
				String ind = "";
				while (inp.indexOf("%I%") == 0) {
					inp = inp.substring("%I%".length());
					ind += " ";
				}
				inp = ind + inp;
				while (done == false) {
					int breakPos = -1;
					// Space mode: lastLineEnd is the previous space found. For "aa bb cc" where
					// only "aa bb" fits, spaces at 2 and 5 fit, none follows, and the break is at
					// 5. If even the first word is too wide, the break falls at its space. A line
					// with no space stays over-wide.
					if (textMode == 0) {
						boolean breakSet = false;
						if (f.stringWidth(inp) > maxWidth) {
							if (inp.indexOf(" ", 0) != -1) {
								int lineEnd = 0;
								while (breakSet == false) {
									int lastLineEnd = lineEnd - 1;
									
									lineEnd = inp.indexOf(" ", lineEnd);
									if (lineEnd != -1
											&& f
													.stringWidth(inp
															.substring(0,
																	lineEnd)) <= maxWidth)
										lineEnd++;
									else {
										breakSet = true;
										breakPos = lastLineEnd != -1 ? lastLineEnd
												: lineEnd;
									}
								}
							}
						}
					} else if (f.stringWidth(inp) > maxWidth) {
						boolean breakSet = false;
						int lineEnd = 0;
						while (breakSet == false) {
							lineEnd++;
							if (lineEnd <= inp.length()
									&& f.stringWidth(inp.substring(0, lineEnd)) <= maxWidth)
								continue;
							else {
								breakSet = true;
								breakPos = lineEnd > inp.length() ? -1
										: lineEnd - 1;
							}
						}
					}
					if (breakPos == -1) {
						done = true;
						out.addElement((helpTexts[curHelp][i].indexOf("%C%") != 0 ? ""
								: "%C%")
								+ inp);
					} else {
						out.addElement((helpTexts[curHelp][i].indexOf("%C%") != 0 ? ""
								: "%C%") + inp.substring(0, breakPos));
						// Space mode drops the space at the break. Character mode keeps the
						// character that did not fit, so it starts the next line. The indent is
						// prefixed again in both modes.
						inp = (textMode == 0 ? ind + inp.substring(breakPos + 1)
								: ind + inp.substring(breakPos));
					}
				}
			}
			helpTexts[curHelp] = new String[out.size()];
			for (int i = 0; i < out.size(); i++)
				helpTexts[curHelp][i] = (String) out.elementAt(i);
			out = null;
			System.gc();
		}
	}
}
