/*
 * Runs the after-battle sequence as a small state machine driven by update. State 0 shows the
 * victory window, 3 a level-up window, 1 each unit's gains, 2 the item drops, and 4 ends the
 * screen with leaving set. After a victory the constructor tallies the rewards and shows the
 * window, then calls levelUp; otherwise it calls levelUp at once on the party actors. levelUp does
 * one level per pass and is called again each time the gains list closes, until experience falls
 * short, and then it hands over to chooseDrops. survivors, deltas and statList are shared across
 * these steps, and their rows follow the order of survivors.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelUpScreen extends Widget {
    /**
     * 0 is the victory window, 1 the gains list, 2 the drop list, 3 the level-up window and 4
     * finished. Each value is set through setState.
     */
    private byte state;
    private Label menu;
    private Vector labels;
    /**
     * Index of the drop row whose description the label shows. It is compared with the cursor so
     * the text changes only on a move.
     */
    private int lastSelected;
    private Image iconImage;
    private Image sparkImage;
    private String header;
    private MessageBox messageBox;
    private ListMenu statList;
    boolean leaving;
    /**
     * One row per survivor with seven gains, in the column order of collectStats. It is created on
     * the first level-up and reused on later ones.
     */
    private byte[][] deltas;
    private Vector survivors;
    private Unit selectedUnit;
    /**
     * Index into survivors in state 1. It wraps at both ends.
     */
    private byte cursor;
    /**
     * Counts 0 to 5 in state 1 and drives the sideways shift of the two sparks.
     */
    private byte frame;
    private boolean victory;
    private final GameContext context;

    public LevelUpScreen(GameContext context, boolean victory) {
        this.context = context;
        this.header = "\\b\u83b7\u5f97\u5982\u4e0b\u7269\u54c1";
        this.victory = victory;
        this.survivors = new Vector();
        this.buildRewards();
        this.iconImage = ResourceManager.load("/system/21").frames[0];
    }

    @Override
    public final void dispose() {
        if (this.messageBox != null) {
            this.messageBox.dispose();
        }

        if (this.statList != null) {
            this.statList.dispose();
        }

        if (this.menu != null) {
            this.menu.dispose();
        }

        ResourceManager.release("/system/21");
        this.iconImage = null;
    }

    /**
     * Every state change made here sets context.dirty.
     */
    private void setState(byte value) {
        this.state = value;
        this.context.dirty = true;
    }

    /**
     * On victory, living units become survivors and defeated ones add their attributes[12] gold and
     * attributes[11] exp.
     */
    private void buildRewards() {
        if (this.victory) {
            this.setState((byte) 0);
            int gold = 0;
            int exp = 0;

            for (int i = 0; i < this.context.units.size(); i++) {
                Unit unit = (Unit) this.context.units.elementAt(i);
                if (!unit.isDefeated()) {
                    this.survivors.addElement(unit);
                } else {
                    gold += unit.data.attributes[12];
                    exp += unit.data.attributes[11];
                }
            }

            // Gold is always added. Experience is added, and shown in the window, only while a
            // next threshold exists, that is partyLevel + 1 < expThresholds.length.
            GameState.getInstance().addMoney(gold);
            String[] lines;
            if (GameState.getInstance().partyLevel + 1 < ResourceManager.expThresholds.length) {
                GameState.getInstance().experience += exp;
                lines = new String[] { "", "22604", "\u5fd7\u72fc\u519b\u80dc\u5229\u4e86!\\n\u83b7\u5f97\u91d1\u94b1:" + gold
                        + "\\n\u83b7\u5f97\u7ecf\u9a8c:" + exp, Integer.toString(192), "3", "9" };
            } else {
                lines = new String[] { "", "22604", "\u5fd7\u72fc\u519b\u80dc\u5229\u4e86!\\n\u83b7\u5f97\u91d1\u94b1:" + gold,
                        Integer.toString(192), "3", "9" };
            }

            // State 0 waits for this window to finish before levelUp runs.
            this.messageBox = GameState.getInstance().createWindow(lines);
        } else {
            // A battle that is not won gives no gold, experience or drops, and the gains are
            // computed for the GameState actors list.
            this.survivors = GameState.getInstance().actors;
            this.levelUp();
        }
    }

    /**
     * One level is gained only while a next threshold exists and experience has reached the
     * current one. For example, experience of 150 with a threshold of 100 levels up and leaves 50
     * for the next pass.
     */
    private void levelUp() {
        if (GameState.getInstance().partyLevel + 1 < ResourceManager.expThresholds.length
                && GameState.getInstance().experience >= ResourceManager.expThresholds[GameState.getInstance().partyLevel]) {
            // The gains list and the spark image are created on the first level-up only. Later
            // passes just reset the list and keep its four row names.
            if (this.statList == null) {
                this.sparkImage = ResourceManager.load("/system/2").frames[0];
                this.statList = new ListMenu(0);
                this.statList.setMinWidth((byte) 0, (UiUtil.getFontHeight() << 2) + 10);
                this.statList.setMinWidth((byte) 1, (UiUtil.getFontHeight() << 2) + 10);
                this.statList.flags = this.statList.flags & ~ListMenu.BOX;
                super.y = 106;
                this.statList.setBounds(24, super.y + 18, 192, 89);
                super.height = 107;
                this.statList.layout();
                String[] rowNames = new String[] { "\u5175\u529b", "SP", "\u4e60\u5f97\u6280\u80fd", "\u4e60\u5f97\u9635\u6cd5" };

                for (int row = 0; row < rowNames.length; row++) {
                    this.statList.setRow(row, 0);
                    this.statList.setCell(row, 0, rowNames[row]);
                }
            } else {
                this.statList.reset();
            }

            GameState.getInstance().experience -= ResourceManager.expThresholds[GameState.getInstance().partyLevel];
            // Stats are taken before and after ResourceManager.setLevel, so each gain is the
            // difference between the two.
            int[][] before = this.collectStats();
            ResourceManager.setLevel(GameState.getInstance().partyLevel + 1);
            int[][] after = this.collectStats();
            if (this.deltas == null) {
               // Sized by the survivor count when it is first created, so that count must not
               // change between passes.
               this.deltas = new byte[this.survivors.size()][7];
            }

            // Per-unit gains between the old and the new level
            int row;
            int col;
            // Columns: 0–2 are stats, 3 is maxTroops, 4 is maxPoints, 5 is the skill count and 6 is the
            // stratagem count. Gains are stored as bytes, so each must fit in -128..127.
            for (row = 0; row < before.length; row++) {
                for (col = 0; col < before[0].length; col++) {
                    this.deltas[row][col] = (byte) (after[row][col] - before[row][col]);
                }
            }

            // Each pass starts at the first survivor and shows the level window in state 3, which
            // then moves to state 1.
            this.cursor = 0;
            this.showUnitStats(0);
            String[] lines = new String[] { "", "120908",
                    "\u5fd7\u72fc\u519b\u7b49\u7ea7\u63d0\u5347\u81f3" + GameState.getInstance().partyLevel + "\u7ea7", "0", "1", "9", "20" };
            this.messageBox = GameState.getInstance().createWindow(lines);
            this.setState((byte) 3);
        } else {
            // After the last level-up, the gains list, the deltas and the spark image are freed
            // before drops are rolled. A battle that gave no level-up skips this.
            if (this.statList != null) {
                this.statList.dispose();
                this.statList = null;
                this.deltas = null;
                ResourceManager.release("/system/2");
                this.sparkImage = null;
            }

            this.chooseDrops();
        }
    }

    /**
     * Rows 0 to 3 read delta columns 3 to 6. Rows 0 and 1 show the troop and point gains with a
     * "+". Rows 2 and 3 show the name of the unit's last skill or stratagem when that count grew,
     * and a fixed text otherwise. For example, gains 12, 3, 1, 0 give "+12", "+3", the newest
     * skill name, then the fixed text.
     */
    private void showUnitStats(int index) {
        this.selectedUnit = (Unit) this.survivors.elementAt(index);

        for (int row = 0; row < this.deltas[index].length - 3; row++) {
            if (row < 2) {
                this.statList.setCell(row, 1, "+" + this.deltas[index][row + 3]);
            } else if (this.deltas[index][row + 3] != 0) {
                String text;
                if (row == 2) {
                    text = ResourceManager.getItem(this.selectedUnit.skillIds[this.selectedUnit.skillIds.length - 1]).name;
                } else {
                    int stratagemId = this.selectedUnit.stratagems[this.selectedUnit.stratagems.length - 1];
                    text = ResourceManager.formations[stratagemId].name;
                }

                this.statList.setCell(row, 1, text);
            } else {
                this.statList.setCell(row, 1, "\u65e0");
            }
        }

    }

    /**
     * Columns 5 and 6 stay 0 when the unit's skillIds or stratagems array is null.
     */
    private int[][] collectStats() {
        int[][] stats = new int[this.survivors.size()][7];

        for (int index = 0; index < this.survivors.size(); index++) {
            Unit unit = (Unit) this.survivors.elementAt(index);
            stats[index][0] = unit.stats[0];
            stats[index][1] = unit.stats[1];
            stats[index][2] = unit.stats[2];
            stats[index][3] = unit.maxTroops;
            stats[index][4] = unit.maxPoints;
            if (unit.skillIds != null) {
                stats[index][5] = unit.skillIds.length;
            }

            if (unit.stratagems != null) {
                stats[index][6] = unit.stratagems.length;
            }
        }

        return stats;
    }

    /**
     * Drops roll only after a victory, and only for enemy units.
     */
    private void chooseDrops() {
        Vector drops = new Vector();
        if (this.victory) {
            for (int index = 0; index < this.context.units.size(); index++) {
                Unit unit = (Unit) this.context.units.elementAt(index);
                if (unit.isEnemy) {
                    short[] data = unit.data.drops;
                    if (data != null) {
                        // The drops array holds pairs of item id and percent chance. For a chance
                        // of 30, the item drops when UiUtil.random(100) returns less than 30.
                        for (int pos = 0; pos < data.length; pos += 2) {
                            if (UiUtil.random(100) < data[pos + 1]) {
                                GameContext.addItem(drops, data[pos]);
                            }
                        }
                    }
                }
            }
        }

        // Each drop is added to the inventory through ResourceManager.addItem as it is listed.
        // labels grows in step with the rows, so a row index also selects its description.
        if (drops.size() != 0) {
            super.width = 192;
            super.x = (short) (240 - super.width >> 1);
            super.height = 107;
            this.menu = GameState.createLabel(new String[] { "", "446", "1", "20", "2",
                    Integer.toString(super.width), "1", "" });
            // Centres the list, the label and an 18-pixel title line vertically within 320.
            super.y = (short) ((320 - (super.height + this.menu.getHeight() + 18) >> 1));
            this.labels = new Vector();
            this.statList = new ListMenu(262);
            this.statList.setMinWidth((byte) 2, 120);
            this.statList.setMinWidth((byte) 1, UiUtil.font.getWidth() * 3);
            this.statList.flags = this.statList.flags & ~ListMenu.BOX;

            for (int index = 0; index < drops.size(); index++) {
                int[] value = (int[]) drops.elementAt(index);
                ItemInfo drop = ResourceManager.getItem(value[0]);
                this.statList.setRow(index, 0);
                this.statList.setCell(index, 0, drop.name);
                this.statList.setCell(index, 1, Integer.toString(value[1]));
                this.labels.addElement(drop.description);
                ResourceManager.addItem(value[0], value[1]);
            }

            this.statList.setBounds(super.x, super.y + 18, super.width, super.height);
            this.statList.layout();
            this.menu.setPosition(super.x, super.y + super.height);
            this.menu.setText( (String) this.labels.elementAt(0));
            this.statList.setSelected(0);
            this.setState((byte) 2);
        } else {
            // With no drops, the screen finishes at once.
            this.leaving = true;
            this.setState((byte) 4);
        }
    }

    @Override
    public final void update() {
        switch (this.state) {
        case 0:
            this.messageBox.update();
            if (this.messageBox.isDone()) {
                this.messageBox.dispose();
                this.messageBox = null;
                this.levelUp();
            }
            break;
        case 1:
            ++this.frame;
            this.frame = (byte) (this.frame % 6);
            this.statList.update();
            // Closing the gains list calls levelUp again, which either shows the next level or
            // moves on to the drops.
            if (this.statList.closed) {
                this.levelUp();
                return;
            }

            // Keys 4 and 8 move the cursor back and forward with wrap-around. For example, with
            // three survivors, key 4 at cursor 0 selects 2. Any other non-zero key just redraws
            // the current unit and is cleared.
            if (KeyInput.getKey() != 0) {
                switch (KeyInput.getKey()) {
                case 4:
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = (byte) (this.survivors.size() - 1);
                    }
                    break;
                case 8:
                    this.cursor++;
                    if (this.cursor >= this.survivors.size()) {
                        this.cursor = 0;
                    }
                }

                this.showUnitStats(this.cursor);
                KeyInput.clear();
            }
            break;
        case 2:
            this.statList.update();
            if (!this.statList.closed) {
                // The description is swapped only when the selected row changes.
                if (this.lastSelected != this.statList.cursor) {
                    this.lastSelected = this.statList.cursor;
                    this.menu.setText((String) this.labels.elementAt(this.lastSelected));
                }

                this.menu.update();
            } else {
                // Closing the drop list ends the screen through the context and sets leaving.
                this.context.setState((byte) 4);
                this.leaving = true;
            }
            break;
        case 3:
            this.messageBox.update();
            if (this.messageBox.isDone()) {
                this.messageBox.dispose();
                this.messageBox = null;
                this.setState((byte) 1);
            }
        }

    }

    @Override
    public final void paint(Graphics g) {
        // Nothing is drawn in state 4.
        switch (this.state) {
        case 0:
        case 3:
            this.messageBox.paint(g);
            break;
        case 1:
            UiUtil.drawBox(g, 9, this.statList.x, super.y, this.statList.width, super.height);
            UiUtil.drawImageBox(g, this.iconImage, this.statList.x, super.y, this.statList.width, super.height);
            g.setColor(16777215);
            // The unit's name is centred over the list, 18 pixels above its first row.
            UiUtil.drawText(g, "\\b" + this.selectedUnit.getName(), this.statList.x
                    + (this.statList.width - UiUtil.textWidth(this.selectedUnit.getName()) >> 1), this.statList.y
                    + this.statList.contentOffset - 18, -1, false);
            this.statList.paint(g);
            // (frame >> 1) % 3 gives 0, 0, 1, 1, 2, 2 over frames 0 to 5, so the left spark moves
            // right by up to 2 pixels and the right spark mirrors it left, each 16 pixels in from
            // its edge.
            Effects.drawTile(g, this.sparkImage, 0, 0, this.sparkImage.getWidth(),
                    this.sparkImage.getHeight(), 5, this.statList.x
                    + (this.frame >> 1) % 3 + 16, super.y + 8, 20);
            Effects.drawTile(g, this.sparkImage, 0, 0, this.sparkImage.getWidth(),
                    this.sparkImage.getHeight(), 6, this.statList.x
                    + this.statList.width - this.sparkImage.getWidth()
                    - (this.frame >> 1) % 3 - 16, super.y + 8, 20);
            break;
        case 2:
            // The image box covers both the drop list and the description label below it.
            UiUtil.drawImageBox(g, this.iconImage, super.x, super.y, super.width, this.statList.height + this.menu.getHeight());
            UiUtil.drawBox(g, 9, super.x, super.y, super.width, super.height);
            g.setColor(16777215);
            UiUtil.drawText(g, this.header, super.x + 15, this.statList.y + this.statList.contentOffset - 18, -1, false);
            this.statList.paint(g);
            this.menu.paint(g);
        }

    }
}
