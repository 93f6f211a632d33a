package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Menus kept as short[] and the boxes of menus, dialogs and the briefing. A menu holds [0] the
 * title's text id, [1] the item count, [2] the selected row, then two shorts per item: its label's
 * text id and 1 for a toggle (0 for a plain item). Option toggles read the option their label
 * names: 30 sound, 31 vibration, 32 hints.
 */
public final class Widgets {
    private static final int boxColor = 0x182038;
    private static final int frameColor = 0xA0A8C0;
    private static final int selectColor = 0x4858A0;
    private static final int menuWidth = 100;
    private static final int dialogWidth = 110;

    public static final short[] createMenu(int capacity) {
        return new short[3 + (capacity << 1)];
    }

    public static final void setTitle(short[] menu, int titleId) {
        menu[0] = (short) titleId;
    }

    public static final void addItem(short[] menu, int labelId) {
        add(menu, labelId, 0);
    }

    // A checkable toggle shows the on/off box of the option its label names.
    public static final void addToggle(short[] menu, int labelId, boolean checkable) {
        add(menu, labelId, checkable ? 1 : 0);
    }

    private static void add(short[] menu, int labelId, int toggle) {
        int off = 3 + (menu[1] << 1);
        menu[off] = (short) labelId;
        menu[off + 1] = (short) toggle;
        menu[1]++;
    }

    // Selects the item with that label.
    public static final void select(short[] menu, int labelId) {
        for (int i = 0; i < menu[1]; i++) {
            if (menu[3 + (i << 1)] == labelId) {
                menu[2] = (short) i;
            }
        }
    }

    public static final void resetSelection(short[] menu) {
        menu[2] = 0;
    }

    // The selected item's label id.
    public static final int getSelected(short[] menu) {
        return menu[3 + (menu[2] << 1)];
    }

    /**
     * GameScreen calls selectNext for the up key (0x2004) and selectPrevious for the down key
     * (0x4100), so next is the row above; both wrap around.
     */
    public static final void selectNext(short[] menu) {
        menu[2] = (short) ((menu[2] + menu[1] - 1) % menu[1]);
    }

    public static final void selectPrevious(short[] menu) {
        menu[2] = (short) ((menu[2] + 1) % menu[1]);
    }

    /**
     * A press selects the item under the pointer; with activate, releasing it on the selected item
     * chooses it (as the '5' key).
     */
    public static final void handlePointer(short[] menu, boolean activate) {
        int rowHeight = rowHeight();
        int left = Game.viewWidth - menuWidth >> 1;
        int top = menuTop(menu) + 3 + rowHeight;
        if (Game.pointerX < left || Game.pointerX >= left + menuWidth || Game.pointerY < top) {
            return;
        }
        int row = (Game.pointerY - top) / rowHeight;
        if (row >= menu[1]) {
            return;
        }
        if (Game.pointerDown) {
            menu[2] = (short) row;
        } else if (activate && row == menu[2]) {
            Game.getInstance().keyPressed(53);
        }
    }

    public static final void paintMenu(ClipPainter g, short[] menu) {
        paint(g, menu, true, false);
    }

    public static final void paintOptionsMenu(ClipPainter g, short[] menu, boolean showTitle, boolean showState) {
        paint(g, menu, showTitle, showState);
    }

    private static void paint(ClipPainter g, short[] menu, boolean showTitle, boolean showState) {
        Game game = Game.getInstance();
        int rowHeight = rowHeight();
        int left = Game.viewWidth - menuWidth >> 1;
        int top = menuTop(menu);
        paintBox(g, left, top, menuWidth, (menu[1] + 1) * rowHeight + 6);
        int y = top + 3;
        if (showTitle) {
            game.drawString(1, menu[0], Game.viewWidth >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(frameColor);
        g.drawLine(left + 4, y + rowHeight - 1, left + menuWidth - 4, y + rowHeight - 1);
        for (int i = 0; i < menu[1]; i++) {
            y += rowHeight;
            int off = 3 + (i << 1);
            if (i == menu[2]) {
                g.setColor(selectColor);
                g.fillRect(left + 2, y, menuWidth - 3, rowHeight);
            }
            game.drawText(Messages.getText(menu[off], ""), left + 6, y + 2, Graphics.TOP | Graphics.LEFT);
            if (showState && menu[off + 1] != 0) {
                int boxX = left + menuWidth - 14;
                int boxY = y + (rowHeight - 8 >> 1);
                g.setColor(frameColor);
                g.drawRect(boxX, boxY, 8, 8);
                if (isOn(menu[off])) {
                    g.fillRect(boxX + 2, boxY + 2, 5, 5);
                }
            }
        }
    }

    private static boolean isOn(int labelId) {
        Game game = Game.getInstance();
        switch (labelId) {
        case 30:
            return game.getAudio().isEnabled();
        case 31:
            return game.isVibration();
        default:
            return game.isHintsEnabled();
        }
    }

    // The title row and the items, centred in the view above the soft keys.
    private static int menuTop(short[] menu) {
        return Game.viewHeight - 15 - ((menu[1] + 1) * rowHeight() + 6) >> 1;
    }

    private static int rowHeight() {
        return Messages.getLineHeight() + 3;
    }

    /**
     * The yes/no dialog: the title, then Game's wrapped text.
     */
    public static final void paintDialog(ClipPainter g, int titleId) {
        Game game = Game.getInstance();
        int rowHeight = rowHeight();
        int lines = game.getPageCount();
        int height = rowHeight + lines * (Messages.getLineHeight() + Messages.getLineSpacing()) + 8;
        int left = Game.viewWidth - dialogWidth >> 1;
        int top = Game.viewHeight - 15 - height >> 1;
        paintBox(g, left, top, dialogWidth, height);
        game.drawString(1, titleId, Game.viewWidth >> 1, top + 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(frameColor);
        g.drawLine(left + 4, top + rowHeight + 2, left + dialogWidth - 4, top + rowHeight + 2);
        game.drawTextPages(Game.viewWidth >> 1, top + rowHeight + 5, Graphics.TOP | Graphics.HCENTER, 0, lines);
    }

    // Wrap width of the dialog's text.
    public static final int getTextWidth() {
        return dialogWidth - 10;
    }

    /**
     * A band behind the briefing's title (header) and one behind the soft keys (footer).
     */
    public static final void paintBackground(ClipPainter g, boolean header, boolean footer) {
        if (header) {
            g.setColor(boxColor);
            g.fillRect(0, 0, Game.viewWidth, 60);
            g.setColor(frameColor);
            g.drawLine(0, 60, Game.viewWidth, 60);
        }
        if (footer) {
            g.setColor(boxColor);
            g.fillRect(0, Game.viewHeight - 15, Game.viewWidth, 15);
        }
    }

    static final void paintBox(ClipPainter g, int x, int y, int width, int height) {
        g.setColor(boxColor);
        g.fillRect(x, y, width, height);
        g.setColor(frameColor);
        g.drawRect(x, y, width - 1, height - 1);
    }
}
