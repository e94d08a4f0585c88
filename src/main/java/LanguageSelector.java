/*
 * Lets the player pick a language from a list drawn on a canvas, and keeps the choice as a single
 * byte in the "LanguageSelect" record store. select blocks, repainting the canvas, until onKey
 * receives FIRE. paint draws the list with the current row highlighted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LanguageSelector {
	/**
	 * Holds the saved list index. getRecord and setRecord use this array directly as the record
	 * data.
	 */
	byte[] recordBuffer = new byte[1];
	
	private void readSavedLanguage() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore("LanguageSelect", true);
			try {
				// A missing record makes getRecord throw, so the catch adds a record holding index
				// 0. Any other failure is swallowed and the buffer keeps its value.
				r.getRecord(1, recordBuffer, 0);
			} catch (RecordStoreException e) {
				recordBuffer[0] = 0;
				r.addRecord(recordBuffer, 0, recordBuffer.length);
			}
			r.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	private void saveLanguage() {
		try {
			RecordStore r = RecordStore.openRecordStore("LanguageSelect", true);
			r.setRecord(1, recordBuffer, 0, recordBuffer.length);
			r.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	String[] codes, names;
	private boolean selecting = false;
	int selectedIndex;
	
	/**
	 * languages holds two-letter codes one separator apart, such as "en,de,fr": (8 + 1) / 3 gives
	 * three codes, read at offsets 0, 3 and 6. Each code must appear in list, where even slots are
	 * codes and odd slots are their names. A null or empty string returns null.
	 */
	public String select(Canvas c, String languages) {
		String[] list = {"en", "English", "de", "Deutsch", "es", "Español",
				"fr", "Français", "it", "Italiano", "nl", "Nederlands", "da",
				"Dansk", "zh", "中文", "ja", "日本語"};
		readSavedLanguage();
		if (languages == null || languages.length() == 0)
			return null;
		codes = new String[(languages.length() + 1) / 3];
		names = new String[codes.length];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = languages.substring(i * 3, 2 + i * 3);
			int j = 0;
			while (!list[j].equals(codes[i]))
				j += 2;
			names[i] = list[j + 1];
		}
		// A saved index past the end of this list is ignored, and selectedIndex keeps its previous
		// value.
		if (recordBuffer[0] < names.length)
			selectedIndex = recordBuffer[0];
		selecting = true;
		while (selecting) {
			c.repaint();
			c.serviceRepaints();
		}
		String result = codes[selectedIndex];
		codes = null;
		names = null;
		return result;
	}
	
	public void onKey(int keyCode) {
		if (!selecting)
			return;
		// UP and DOWN wrap around the list. FIRE writes the index to storage only when it differs
		// from the saved one, then ends select's loop. Any other value is ignored.
		switch (keyCode) {
		case Canvas.UP:
			selectedIndex -= 1;
			if (selectedIndex < 0)
				selectedIndex = codes.length - 1;
			break;
		case Canvas.DOWN:
			selectedIndex += 1;
			if (selectedIndex >= codes.length)
				selectedIndex = 0;
			break;
		case Canvas.FIRE:
			if (recordBuffer[0] != selectedIndex) {
				recordBuffer[0] = (byte) selectedIndex;
				saveLanguage();
			}
			selecting = false;
			break;
		}
	}
	
	public void paint(Graphics g, int W, int H) {
		g.setColor(0);
		g.fillRect(0, 0, W, H);
		if (names == null)
			return;
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_LARGE);
		g.setFont(f);
		int rowHeight = f.getHeight();
		// Each row is rowHeight + 10 high and the block is centred: with H 200, three names and
		// rowHeight 20, the first row starts at (200 - 90) / 2 = 55.
		int y = (H - names.length * (rowHeight + 10)) >> 1;
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null) {
				y += (10 + rowHeight);
				continue;
			}
			int w = f.stringWidth(names[i]);
			// The selected row gets a white rounded box 11 pixels wider than its text, and its
			// text is drawn in black.
			if (selectedIndex == i) {
				g.setColor(0xffffff);
				g.fillRoundRect((W - (w + 10)) >> 1, y, w + 10 + 1, rowHeight
						+ 10, 5, 5);
				g.setColor(0);
			} else
				g.setColor(0xffffff);
			y += 5;
			g.drawString(names[i], W / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += rowHeight + 5;
		}
	}
}
