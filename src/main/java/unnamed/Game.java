package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen canvas: it runs the frame loop, turns keys and pointer events into the
 * current screen's input, and draws a viewWidth x viewHeight surface that ClipPainter doubles.
 */
public final class Game extends Canvas implements Runnable {
    public static final int viewWidth = 240;
    public static final int viewHeight = 160;

    private static Game instance;
    private static final Object lock = new Object();
    private static final java.util.Random random = new java.util.Random();

    // Campaign packs: resource id, then the level flags that load it.
    public static int[] resourceTable = new int[] {81, 4, 83, 4};
    public static int resourceCount = 2;

    public static Model shade;
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerDown;
    public static boolean pointerDirty;

    private static int heldKeys;
    private static int pressedKeys;
    private static boolean pointerEvent;
    private static boolean pointerTapped;

    public Image cachedImage;
    private final int[] textPixels = new int[viewWidth * viewHeight];
    public int gameMode = 1;
    public int idleTime;

    private final Archive archive;
    private final SpriteCache spriteCache;
    private final ClipPainter painter;
    private Component current;
    private int nextScreen = -1;
    private int levelIndex;
    private int softLeft;
    private int softRight;
    private int softEvent;
    private boolean painting;
    private boolean textDrawn;
    private boolean running;
    private Thread loop;
    private long lastTime;

    public Game() {
        setFullScreenMode(true);
        instance = this;
        archive = new Archive();
        spriteCache = new SpriteCache();
        spriteCache.loadPalette(archive);
        shade = Model.create(viewWidth, viewHeight);
        painter = shade.getPainter();
        restoreProgress();
        levelIndex = Math.min(getUnlockedLevels(), GameScreen.getLevelCount() - 1);
        nextScreen = 2;
    }

    public static Game getInstance() {
        return instance;
    }

    public final int getWidth() {
        return viewWidth;
    }

    public final int getHeight() {
        return viewHeight;
    }

    public final int getCenterX() {
        return viewWidth >> 1;
    }

    public final Archive getResources() {
        return archive;
    }

    public final SpriteCache getSpriteCache() {
        return spriteCache;
    }

    public final int getTileSize() {
        return 16;
    }

    public final int getLevelIndex() {
        return levelIndex;
    }

    public final void setLevelIndex(int level) {
        levelIndex = level;
    }

    public final boolean isFinalLevel() {
        return levelIndex == GameScreen.getLevelCount() - 1;
    }

    /**
     * The screen is switched between frames: the new one is made for the current level and
     * entered before the next step.
     */
    public final void setScreen(int screenId) {
        nextScreen = screenId;
    }

    /**
     * Step 16 goes on to the next level; any other step ends the game.
     */
    public final void exitTo(int mode, int step) {
        gameMode = mode;
        if (step == 16) {
            levelIndex++;
            setScreen(2);
        } else {
            stop();
            Main.instance.notifyDestroyed();
        }
    }

    public final boolean isTransitioning() {
        return nextScreen != -1;
    }

    public final boolean isTransitionDone() {
        return nextScreen == -1;
    }

    public final void start() {
        if (!running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        resetTimer();
        while (running && Thread.currentThread() == loop) {
            long now = System.currentTimeMillis();
            synchronized (lock) {
                step((int) (now - lastTime));
            }
            lastTime = now;
            repaint(0, 0, viewWidth << 1, viewHeight << 1);
            serviceRepaints();
            long rest = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    // One frame: a pending screen is entered, pointer and key input reach the screen, then it steps.
    final void step(int dt) {
        if (nextScreen != -1) {
            Component screen = new GameScreen(this, nextScreen);
            nextScreen = -1;
            if (current != null) {
                current.onTick();
            }
            resetKeys();
            current = screen;
            screen.runLocked();
        }
        if (pointerEvent) {
            pointerEvent = false;
            // A tap pressed and released within one frame reaches the screen as both.
            if (pointerTapped && !pointerDown) {
                pointerDown = true;
                current.onReset();
                pointerDown = false;
            }
            pointerTapped = false;
            current.onReset();
        }
        int event = softEvent;
        softEvent = 0;
        int keys = heldKeys | pressedKeys;
        pressedKeys = 0;
        current.onMove(keys, event);
        current.update(dt);
    }

    public final void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    protected final void paint(Graphics g) {
        synchronized (lock) {
            painting = true;
            painter.bind(g, viewWidth, viewHeight);
            painter.setClip(0, 0, viewWidth, viewHeight);
            if (current != null) {
                current.paint(painter);
            }
            painter.setClip(0, 0, viewWidth, viewHeight);
            flushText();
            painter.flush();
            painting = false;
        }
    }

    public final boolean isPainting() {
        return painting;
    }

    public final void requestRepaint() {
        repaint(0, 0, viewWidth << 1, viewHeight << 1);
    }

    public final void repaintArea(int y, int width, int height) {
        repaint(0, y << 1, width << 1, height << 1);
    }

    /**
     * The text layer for this frame: a surface-sized image, cleared to the transparent magenta
     * the first time it is asked for after a flush.
     */
    public final Graphics getTextGraphics() {
        if (cachedImage == null) {
            cachedImage = Image.createImage(viewWidth, viewHeight);
        }
        Graphics tg = cachedImage.getGraphics();
        if (!textDrawn) {
            tg.setColor(0xFF00FF);
            tg.fillRect(0, 0, viewWidth, viewHeight);
            textDrawn = true;
        }
        return tg;
    }

    /**
     * Puts the text drawn so far over the surface. The host draws fonts antialiased over the
     * magenta key; a white-on-magenta blend counts as text where the white covers half of it and
     * as the key elsewhere, so that no pink fringe is copied.
     */
    public final void flushText() {
        if (textDrawn) {
            int[] layer = textPixels;
            cachedImage.getRGB(layer, 0, viewWidth, 0, 0, viewWidth, viewHeight);
            for (int i = layer.length - 1; i >= 0; i--) {
                if ((layer[i] & 0xFF00FF) == 0xFF00FF) {
                    layer[i] = (layer[i] & 0x8000) != 0 ? 0xFFFFFF : 0xFF00FF;
                }
            }
            cachedImage.getGraphics().drawRGB(layer, 0, viewWidth, 0, 0, viewWidth, viewHeight, false);
            int x = painter.getClipX();
            int y = painter.getClipY();
            int w = painter.getClipWidth();
            int h = painter.getClipHeight();
            painter.setClip(0, 0, viewWidth, viewHeight);
            painter.copyImage(cachedImage);
            painter.setClip(x, y, w, h);
            textDrawn = false;
        }
    }

    public final void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    // The soft-key codes in label order: code softCodes[n] is labelled by message 250 + n.
    private static final short[] softCodes = new short[] {1, 2, 4, 8, 16, 64, 128, 256, 4096};

    public final void drawSoftKeys(ClipPainter g, boolean overScene) {
        int top = viewHeight - 15;
        if (overScene) {
            g.setColor(0);
            g.fillRect(0, top, viewWidth, 15);
        }
        if (softLeft != 0) {
            drawText(Messages.getText(softLabel(softLeft), null), 2, viewHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (softRight != 0) {
            drawText(Messages.getText(softLabel(softRight), null), viewWidth - 2, viewHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static int softLabel(int code) {
        int n = 0;
        while (n < softCodes.length - 1 && softCodes[n] != code) {
            n++;
        }
        return 250 + n;
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            softEvent = keyCode == -6 ? softLeft : softRight;
            return;
        }
        int bits = keyBits(keyCode);
        heldKeys |= bits;
        pressedKeys |= bits;
    }

    protected final void keyReleased(int keyCode) {
        heldKeys &= ~keyBits(keyCode);
    }

    // Digit n is bit n; the game actions add their own bits beside the digits that carry them.
    private int keyBits(int keyCode) {
        int bits = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            bits = 1 << (keyCode - KEY_NUM0);
        } else if (keyCode == KEY_STAR || keyCode == 122) {
            bits = 0x400;
        } else if (keyCode == KEY_POUND) {
            bits = 0x800;
        }
        try {
            switch (getGameAction(keyCode)) {
            case FIRE:
                return bits | 0x1020;
            case UP:
                return bits | 0x2004;
            case DOWN:
                return bits | 0x4100;
            case LEFT:
                return bits | 0x8010;
            case RIGHT:
                return bits | 0x10040;
            }
        } catch (IllegalArgumentException e) {
        }
        return bits;
    }

    public static void resetKeys() {
        heldKeys = 0;
        pressedKeys = 0;
    }

    public static void clearKeys(int mask) {
        heldKeys &= ~mask;
        pressedKeys &= ~mask;
    }

    /**
     * Keeps only the held keys in keep, less those in drop.
     */
    public final void setKeyMask(int keep, int drop) {
        heldKeys &= keep & ~drop;
        pressedKeys &= keep & ~drop;
    }

    protected final void pointerPressed(int x, int y) {
        // A tap on the soft-key strip is that half's soft key, where it has a label.
        int soft = x >> 1 < viewWidth >> 1 ? softLeft : softRight;
        if (y >> 1 >= viewHeight - 15 && soft != 0) {
            softEvent = soft;
            return;
        }
        pointerDirty = true;
        pointerDown = true;
        pointerTapped = true;
        movePointer(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        pointerDown = false;
        movePointer(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        movePointer(x, y);
    }

    private static void movePointer(int x, int y) {
        pointerX = x >> 1;
        pointerY = y >> 1;
        pointerEvent = true;
    }

    public static void resetPointer() {
        pointerEvent = false;
    }

    protected final void showNotify() {
        if (current != null) {
            current.onTick();
        }
    }

    protected final void hideNotify() {
        if (current != null) {
            current.onExit();
        }
    }

    public static void sync() {
        synchronized (lock) {
        }
    }

    public static void checkpoint() {
        Thread.yield();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static int nextRandom() {
        return random.nextInt(8);
    }

    private String[] textLines = new String[0];
    private int textOffset;
    private String[] boxLines;
    private int boxId = -1;
    private int boxWidth;
    private int boxRows;
    private int boxOffset;
    private int boxTime;
    private String[] helpLines = new String[0];
    private int helpTitle;
    private int helpOffset;
    private int helpTime;
    private boolean soundOn = true;
    private boolean vibrationOn = true;
    private boolean hintsOn = true;
    // The player of each sound while it plays (sound n is resource 84 + n).
    private final Player[] players = new Player[23];
    private int unlockedLevels;
    public static int totalKills;
    public static int totalCoins;
    private static int tierLevel;

    /**
     * Wraps a message into the text lines that drawWrappedText and drawTextPages draw; returns
     * the line count.
     */
    public final int wrapText(int textId, int width) {
        textLines = wrap(Messages.getText(textId, ""), width);
        return textLines.length;
    }

    public final void setDialogText(Dialog text, int width) {
        textLines = wrap(text.toString(), width);
    }

    // First line that drawWrappedText draws.
    public final void setTextOffset(int line) {
        textOffset = line;
    }

    public final int getPageCount() {
        return textLines.length;
    }

    public final void drawWrappedText(int x, int y, int anchor) {
        drawLines(textLines, textOffset, textLines.length - textOffset, x, y, anchor);
    }

    public final void drawTextPages(int x, int y, int anchor, int first, int count) {
        drawLines(textLines, first, count, x, y, anchor);
    }

    // Middle of the view above the soft keys.
    public final int getTextY() {
        return viewHeight - 15 >> 1;
    }

    /**
     * Font 1 is bold, any other plain.
     */
    public final void drawString(int font, int textId, int x, int y, int anchor) {
        drawTextLine(Font.getFont(Font.FACE_SYSTEM, font == 1 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL), Messages.getText(textId, ""), x, y, anchor);
    }

    public final void drawText(String text, int x, int y, int anchor) {
        drawTextLine(Messages.font, text, x, y, anchor);
    }

    // The "Loading" caption.
    public final void drawLoadingLabel(int x, int y) {
        drawText(Messages.getText(259, ""), x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Lays out a message in a box of width x height pixels. The same message keeps its scroll
     * position from frame to frame.
     */
    public final void prepareTextBox(int width, int height, int textId) {
        if (textId != boxId || width != boxWidth) {
            boxLines = wrap(Messages.getText(textId, ""), width);
            boxId = textId;
            boxWidth = width;
            boxOffset = 0;
            boxTime = 0;
        }
        boxRows = height / lineStep();
    }

    // The box's visible lines, with a scroll bar on its right when it holds more.
    public final void drawTextBox(ClipPainter g, int x, int y) {
        int lines = boxLines.length;
        drawLines(boxLines, boxOffset, Math.min(boxRows, lines - boxOffset), x, y, Graphics.TOP | Graphics.LEFT);
        if (lines > boxRows) {
            int height = boxRows * lineStep();
            g.setColor(0x404040);
            g.fillRect(x + boxWidth + 2, y, 2, height);
            g.setColor(0xC0C0C0);
            g.fillRect(x + boxWidth + 2, y + boxOffset * height / lines, 2, boxRows * height / lines);
        }
    }

    // The briefing starts with its description box at the top.
    public final void startIntro() {
        boxId = -1;
    }

    // The description box scrolls down a line every 2.5 s and starts again from the top.
    public final void updateLoading(int dt) {
        boxTime += dt;
        if (boxTime >= 2500 && boxLines != null && boxLines.length > boxRows) {
            boxTime = 0;
            boxOffset = boxOffset < boxLines.length - boxRows ? boxOffset + 1 : 0;
        }
    }

    // Up and down scroll the description box.
    public final void handleIntroKeys(int keys) {
        if (boxLines == null) {
            return;
        }
        if ((keys & 0x2004) != 0 && boxOffset > 0) {
            boxOffset--;
            boxTime = 0;
        }
        if ((keys & 0x4100) != 0 && boxOffset < boxLines.length - boxRows) {
            boxOffset++;
            boxTime = 0;
        }
    }

    /**
     * Opens a help page: the title and the wrapped message, shown a page at a time.
     */
    public final void openMenu(int textId, int titleId) {
        helpLines = wrap(Messages.getText(textId, ""), viewWidth - 20);
        helpTitle = titleId;
        helpOffset = 0;
        helpTime = 0;
    }

    // The help page; "Press 5 to continue" blinks below it while the text has more pages.
    public final void drawContinue(ClipPainter g) {
        Widgets.paintBox(g, 5, 5, viewWidth - 10, 135);
        drawString(1, helpTitle, viewWidth >> 1, 8, Graphics.TOP | Graphics.HCENTER);
        int top = helpTop();
        g.setColor(0xA0A8C0);
        g.drawLine(9, top - 3, viewWidth - 10, top - 3);
        int rows = helpRows();
        drawLines(helpLines, helpOffset, Math.min(rows, helpLines.length - helpOffset), 10, top, Graphics.TOP | Graphics.LEFT);
        if (helpLines.length > rows && (helpTime / 500 & 1) == 0) {
            drawText(Messages.getText(260, ""), viewWidth >> 1, 138, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public final void updateContinue(int dt) {
        helpTime += dt;
    }

    /**
     * Fire shows the next page (after the last, the first again); up and down scroll a line.
     */
    public final void handleContinueKeys(int keys) {
        int rows = helpRows();
        int last = Math.max(0, helpLines.length - rows);
        if ((keys & 0x1020) != 0) {
            Game.clearKeys(0x1020);
            helpOffset = helpOffset < last ? Math.min(helpOffset + rows, last) : 0;
        }
        if ((keys & 0x2004) != 0) {
            Game.clearKeys(0x2004);
            if (helpOffset > 0) {
                helpOffset--;
            }
        }
        if ((keys & 0x4100) != 0) {
            Game.clearKeys(0x4100);
            if (helpOffset < last) {
                helpOffset++;
            }
        }
    }

    private int helpTop() {
        return 12 + Messages.getLineHeight();
    }

    // Lines that fit between the title and the prompt.
    private int helpRows() {
        return (136 - Messages.getLineHeight() - helpTop()) / lineStep();
    }

    // A timer text, m:ss, with the seconds rounded up.
    public static Dialog formatTime(long ms) {
        int seconds = (int) ((ms + 999) / 1000);
        Dialog text = new Dialog(Integer.toString(seconds / 60));
        text.append(seconds % 60 < 10 ? ":0" : ":");
        text.append(Integer.toString(seconds % 60));
        return text;
    }

    public static Dialog createText(int textId) {
        return new Dialog(Messages.getText(textId, ""));
    }

    /**
     * Halves the brightness of the whole surface, text drawn so far included.
     */
    public final void drawOverlay(Model shade) {
        flushText();
        int[] pixels = shade.pixels;
        for (int i = pixels.length - 1; i >= 0; i--) {
            pixels[i] = pixels[i] >> 1 & 0x7F7F7F;
        }
    }

    /**
     * Multiplies each pixel of the band y..y+height, x 0..width by rgb (0xFFFFFF keeps it as it is).
     */
    public final void fillOverlay(Model shade, int y, int width, int height, int rgb) {
        flushText();
        int red = rgb >> 16 & 0xFF;
        int green = rgb >> 8 & 0xFF;
        int blue = rgb & 0xFF;
        int[] pixels = shade.pixels;
        for (int row = y; row < y + height; row++) {
            for (int i = row * shade.width, end = i + width; i < end; i++) {
                int pixel = pixels[i];
                pixels[i] = ((pixel >> 16 & 0xFF) * red >> 8) << 16 | ((pixel >> 8 & 0xFF) * green >> 8) << 8 | (pixel & 0xFF) * blue >> 8;
            }
        }
    }

    // Greedy word wrap; a single word wider than width gets a line of its own.
    private static String[] wrap(String text, int width) {
        Font font = Messages.font;
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        while (start < length) {
            int end = start;
            int next = start;
            int i = start;
            while (i < length) {
                int wordEnd = text.indexOf(' ', i);
                if (wordEnd < 0) {
                    wordEnd = length;
                }
                if (end > start && font.substringWidth(text, start, wordEnd - start) > width) {
                    break;
                }
                end = wordEnd;
                next = wordEnd + 1;
                i = next;
            }
            lines.addElement(text.substring(start, end));
            start = next;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static int lineStep() {
        return Messages.getLineHeight() + Messages.getLineSpacing();
    }

    /**
     * Draws count lines from first as one block: VCENTER centres the block on y, BOTTOM ends it
     * there, otherwise it starts at y.
     */
    private void drawLines(String[] lines, int first, int count, int x, int y, int anchor) {
        int step = lineStep();
        int height = count * step - Messages.getLineSpacing();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
        for (int i = 0; i < count; i++) {
            drawTextLine(Messages.font, lines[first + i], x, y + i * step, anchor | Graphics.TOP);
        }
    }

    // White text on the text layer; VCENTER (which drawString refuses) centres the line on y.
    private void drawTextLine(Font font, String text, int x, int y, int anchor) {
        Graphics tg = getTextGraphics();
        tg.setClip(0, 0, viewWidth, viewHeight);
        tg.setFont(font);
        tg.setColor(0xFFFFFF);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        tg.drawString(text, x, y, anchor);
    }

    /**
     * Plays sound id (loops -1 = until stopped). A sound still playing is not started again; any
     * failure is ignored.
     */
    public final void playSound(int id, int loops) {
        if (!soundOn || players[id] != null) {
            return;
        }
        try {
            Player player = Manager.createPlayer(archive.openStream(84 + id), "audio/x-wav");
            final int sound = id;
            player.addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player ended, String event, Object data) {
                    if (END_OF_MEDIA.equals(event) || STOPPED.equals(event)) {
                        if (players[sound] == ended) {
                            players[sound] = null;
                        }
                        try {
                            ended.close();
                        } catch (Exception e) {
                        }
                    }
                }
            });
            // One play is the default; MicroEmulator's setLoopCount(1) would play it twice.
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            players[id] = player;
            player.start();
        } catch (Exception e) {
        }
    }

    // Stops every sound that plays.
    public final void stopMusic() {
        for (int i = 0; i < players.length; i++) {
            Player player = players[i];
            if (player != null) {
                players[i] = null;
                try {
                    player.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public final Game getAudio() {
        return this;
    }

    public final void setEnabled(boolean on) {
        soundOn = on;
    }

    public final boolean isEnabled() {
        return soundOn;
    }

    public final boolean isPlaying(int id) {
        return players[id] != null;
    }

    public final void setVibration(boolean on) {
        vibrationOn = on;
    }

    public final boolean isVibration() {
        return vibrationOn;
    }

    public final void vibrate(int ms) {
        if (vibrationOn) {
            try {
                Display.getDisplay(Main.instance).vibrate(ms);
            } catch (Exception e) {
            }
        }
    }

    // Hints gate the hint routes and hint messages.
    public final void setHintsEnabled(boolean on) {
        hintsOn = on;
    }

    public final boolean isHintsEnabled() {
        return hintsOn;
    }

    public final int getUnlockedLevels() {
        return unlockedLevels;
    }

    public final void setUnlockedLevels(int level) {
        unlockedLevels = level;
    }

    /**
     * Writes the progress (unlocked level, total kills, total coins) as record 1 of the
     * "progress" RecordStore; any failure is ignored.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(unlockedLevels);
            out.writeInt(totalKills);
            out.writeInt(totalCoins);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Reads back what saveProgress wrote; a first run keeps the defaults.
    public final void restoreProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            unlockedLevels = in.readInt();
            totalKills = in.readInt();
            totalCoins = in.readInt();
        } catch (Exception e) {
        }
        updateTotals();
    }

    // The upgrade tier follows the campaign's total kills: 1 from 10, 2 from 30, 3 from 60.
    public static void updateTotals() {
        tierLevel = totalKills >= 60 ? 3 : totalKills >= 30 ? 2 : totalKills >= 10 ? 1 : 0;
    }

    public static int getTierLevel() {
        return tierLevel;
    }

    // 0 for levels 0-2, 1 for 3-5, 2 for 6-8.
    public static int getDifficulty() {
        return instance.getLevelIndex() / 3;
    }
}
