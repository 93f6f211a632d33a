package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The message texts by id, read once from resource 61 (UTF-8, line n holds message n), and the
 * font every text is drawn in.
 */
public final class Messages {
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static String[] texts;

    /**
     * Returns the fallback for an id the file has no line for.
     */
    public static final String getText(int id, String fallback) {
        if (texts == null) {
            texts = load();
        }
        if (id >= 0 && id < texts.length) {
            return texts[id];
        }
        return fallback;
    }

    // A missing or unreadable file gives no texts at all.
    private static String[] load() {
        String all = "";
        try {
            InputStream in = Game.getInstance().getResources().openStream(61);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            all = new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
        }

        Vector lines = new Vector();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            // Lines may end in CR LF.
            int last = end > start && all.charAt(end - 1) == '\r' ? end - 1 : end;
            lines.addElement(all.substring(start, last));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static final void drawText(Dialog text, int x, int y, int anchor) {
        Game.getInstance().drawText(text.toString(), x, y, anchor);
    }

    // Height of one line of text, leading included.
    public static final int getLineHeight() {
        return font.getHeight();
    }

    // Gap left between two lines.
    public static final int getLineSpacing() {
        return 1;
    }

    // Height of the letters: from the top of a line to its baseline.
    public static final int getFontHeight() {
        return font.getBaselinePosition();
    }
}
