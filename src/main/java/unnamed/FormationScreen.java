/*
 * Shows one unit in one of two views, switched by key code 16: a stat view with the unit drawn
 * above a five-row stat list, and a lists view with the unit's formations and skill items side by
 * side above a panel. The constructor loads the images and sprites and fixes every position once,
 * within a 240 by 320 area. bindUnit must run before update or paint, because both use the unit
 * field. bindUnit fills in the stat values and rebuilds both lists from the unit's data, and
 * dispose releases each loaded resource and clears its field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FormationScreen extends Widget {
    /**
     * Five rows, each with a stat icon and a value. Its bounds are widened in the constructor to
     * also cover the name line, the title bar and the header image.
     */
    ListMenu statList;
    private ListMenu formationList;
    private ListMenu skillList;
    private Unit unit;
    private AnimSprite titleSprite;
    /**
     * Space kept above the stat rows for the unit name and the title bar: the title sprite height
     * plus 8 plus 18.
     */
    private short titleHeight;
    /**
     * False selects the stat view and true selects the lists view; update flips it.
     */
    public boolean showLists;
    /**
     * The panel fields place the box under the skill list, which is twice the skill list width so
     * it spans both lists.
     */
    private short panelX;
    private short panelY;
    private short panelWidth;
    private short panelHeight;
    private Image frameImage;
    private Image markImage;
    private Image headerImage;
    private AnimSprite arrowSprite;
    private AnimSprite pointerSprite;
    private Image emptyImage;
    private final GameContext context;

    public FormationScreen(GameContext context) {
        this.context = context;
        this.arrowSprite = new AnimSprite("/system/17", 1, 8);
        this.headerImage = ResourceManager.load("/system/39").frames[0];
        this.frameImage = ResourceManager.load("/system/35").frames[0];
        this.markImage = ResourceManager.load("/system/34").frames[0];
        this.emptyImage = ResourceManager.load("/system/40").frames[0];
        this.pointerSprite = new AnimSprite("/system/41", 2, 1);
        this.formationList = new ListMenu(0);
        // The arrows and the cursor bar are turned off before the list is sized and laid out.
        this.formationList.flags = this.formationList.flags & ~(ListMenu.ARROWS | ListMenu.BAR);
        // Column 2 gets a minimum width of four font heights, and the list is that wide plus 8
        // pixels.
        this.formationList.setMinWidth((byte) 2, UiUtil.getFontHeight() << 2);
        this.formationList.setBounds(0, 0, (UiUtil.getFontHeight() << 2) + 8, 152);
        this.formationList.layout();
        this.skillList = new ListMenu(0);
        this.skillList.flags = this.formationList.flags & ~(ListMenu.ARROWS | ListMenu.BAR);
        this.skillList.setMinWidth((byte) 2, UiUtil.getFontHeight() << 2);
        // The skill list takes the formation list's size, so the two lists form equal columns.
        this.skillList.setBounds(0, 0, this.formationList.width, this.formationList.height);
        this.skillList.layout();
        this.titleSprite = new AnimSprite("/system/14", 1, 2);
        this.statList = new ListMenu(1);
        this.statList.flags = this.statList.flags & ~(ListMenu.ARROWS | ListMenu.BAR);
        // Five icon frames are loaded, and the width of the first one sets the minimum width of
        // column 4.
        this.statList.loadSprites("/system/29", 5);
        AnimSprite firstIcon = this.statList.sprites[0];
        this.statList.setMinWidth((byte) 4, firstIcon.getWidth());
        this.statList.setMinWidth((byte) 1, (UiUtil.font.getWidth() << 2) + 4);
        this.statList.measureRows();
        this.statList.setBackground("/system/11");

        // Each row gets setRow value row + 1, its index as text in column 0 and "0" in column 1;
        // bindUnit later replaces column 1 with the unit's stats.
        for (int row = 0; row < 5; row++) {
            this.statList.setRow(row, row + 1);
            this.statList.setCell(row, 0, Integer.toString(row));
            this.statList.setCell(row, 1, "0");
        }

        // The widget width is the list content width plus 24. The list is first sized to five rows
        // plus 8 and laid out, then moved below.
        super.width = (short) (this.statList.contentWidth() + 24);
        this.statList.setBounds(0, 0, super.width, this.statList.rowHeight * 5 + 8);
        this.statList.layout();
        this.titleHeight = (short) (this.titleSprite.getHeight() + 8 + 18);
        // Shifting contentOffset by titleHeight makes the rows start below the name and the title
        // bar.
        this.statList.contentOffset += this.titleHeight;
        // Centres the whole block vertically (an 80-pixel unit box, the list, the title, the
        // header image and 4) in 320, then adds 80 so that the unit box drawn from y - 80 sits
        // above the list. For example, a list, title and header totalling 160 makes the block 240,
        // so y = 40 + 80 = 120.
        super.y = (short) ((320
                - (80 + this.statList.height + this.titleHeight + this.headerImage.getHeight() + 4)
                >> 1)
                + 80);
        // Right-aligned with a 10-pixel margin, since x = 240 - (width + 10). The height grows to
        // cover the title and header rows.
        this.statList.setBounds(240 - (this.statList.width + 10), super.y,
                this.statList.width, this.statList.height + this.titleHeight + this.headerImage.getHeight() + 4);
        this.panelWidth = (short) (this.skillList.width << 1);
        this.panelHeight = (short) (this.emptyImage.getHeight() + 8);
        int totalWidth = this.skillList.width + this.formationList.width;
        int totalHeight = this.skillList.height + this.panelHeight + this.arrowSprite.getHeight() + 20;
        // Places both lists side by side, right-aligned with a 10-pixel margin. Because "-" binds
        // tighter than ">>", the y value is (320 - totalHeight) >> 1, which centres the lists and
        // the panel together. Each list grows by the arrow height plus 20.
        this.skillList.setBounds(240 - (totalWidth + 10), 320 - totalHeight >> 1, this.skillList.width,
                this.skillList.height + this.arrowSprite.getHeight() + 20);
        // A content offset of the arrow height plus 12 leaves room above the rows for the arrow
        // and pointer icons.
        this.skillList.contentOffset = (short) (this.arrowSprite.getHeight() + 12);
        this.formationList.setBounds(this.skillList.x + this.skillList.width, this.skillList.y, this.formationList.width,
                this.formationList.height + this.arrowSprite.getHeight() + 20);
        this.formationList.contentOffset = (short) (this.arrowSprite.getHeight() + 12);
        // The panel starts directly below the enlarged skill list.
        this.panelX = this.skillList.x;
        this.panelY = (short) (this.skillList.y + this.skillList.height);
    }

    @Override
    public final void update() {
        // Toggling clears the key so the same press is not read again, and sets context.dirty.
        if (KeyInput.getKey() == 16) {
            this.showLists = !this.showLists;
            this.context.dirty = true;
            KeyInput.clear();
        }

        // Only the visible view's lists are updated, and the unit animates only in the stat view.
        if (!this.showLists) {
            this.statList.update();
            this.unit.update();
        } else {
            this.formationList.update();
            this.skillList.update();
        }
    }

    @Override
    public final void dispose() {
        this.pointerSprite.dispose();
        this.pointerSprite = null;
        this.arrowSprite.dispose();
        this.arrowSprite = null;
        ResourceManager.release("/system/39");
        this.headerImage = null;
        ResourceManager.release("/system/35");
        this.frameImage = null;
        ResourceManager.release("/system/34");
        this.markImage = null;
        ResourceManager.release("/system/40");
        this.emptyImage = null;
        this.statList.dispose();
        this.statList = null;
        this.titleSprite.dispose();
        this.titleSprite = null;
        this.skillList.dispose();
        this.skillList = null;
        this.formationList.dispose();
        this.formationList = null;
    }

    @Override
    public final void paint(Graphics g) {
        if (this.showLists) {
            // The arrow and the pointer, with a 2-pixel gap, are centred as a pair over each list.
            int iconsWidth = this.arrowSprite.getWidth() + 2 + this.pointerSprite.getWidth();
            this.formationList.paint(g);
            // The icons' bottom edge sits 4 pixels above the point where the list rows begin.
            int iconBottom = this.formationList.y + this.formationList.contentOffset - 4;
            int iconX = this.formationList.x + (this.formationList.width - iconsWidth >> 1);
            this.arrowSprite.draw(g, iconX, iconBottom - this.arrowSprite.getHeight(), 1);
            iconX += this.arrowSprite.getWidth() + 2;
            this.pointerSprite.draw(g, iconX, iconBottom - this.pointerSprite.getHeight(), 1);
            // For an empty list, a fixed text about three font heights wide is centred in the
            // list. The clip is widened to the full 240 by 320 area before the text is drawn.
            if (this.formationList.items.size() == 0) {
                g.setColor(16711424);
                int textX = this.formationList.x + (this.formationList.width - UiUtil.getFontHeight() * 3 >> 1);
                // Because of precedence, this is (height - header height + 4 - 18) >> 1. The
                // header height plus 4 is added back afterwards.
                int textY = this.formationList.y
                        + (this.formationList.height - this.headerImage.getHeight() + 4 - 18 >> 1);
                textY += this.headerImage.getHeight() + 4;
                g.setClip(0, 0, 240, 320);
                UiUtil.drawText(g, "\u65e0\u9635\u6cd5", textX, textY, -1, true);
            }

            this.skillList.paint(g);
            int itemIconBottom = this.skillList.y + this.formationList.contentOffset - 4;
            int itemIconX = this.skillList.x + (this.formationList.width - iconsWidth >> 1);
            this.arrowSprite.draw(g, itemIconX, itemIconBottom - this.arrowSprite.getHeight(), 0);
            itemIconX += this.arrowSprite.getWidth() + 2;
            this.pointerSprite.draw(g, itemIconX, itemIconBottom - this.pointerSprite.getHeight(), 0);
            if (this.skillList.items.size() == 0) {
                g.setColor(16711424);
                int itemTextX = this.skillList.x + (this.skillList.width - UiUtil.getFontHeight() * 3 >> 1);
                int itemTextY = this.skillList.y
                        + (this.skillList.height - this.headerImage.getHeight() + 4 - 18 >> 1);
                itemTextY += this.headerImage.getHeight() + 4;
                g.setClip(0, 0, 240, 320);
                UiUtil.drawText(g, "\u65e0\u8ba1\u8c0b", itemTextX, itemTextY, -1, true);
            }

            // The panel is clipped to its own rectangle. Anchor 3 (HCENTER | VCENTER) centres the
            // image in it.
            g.setClip(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            UiUtil.drawBox(g, 9, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
            g.drawImage(this.emptyImage, this.panelX + (this.panelWidth >> 1), this.panelY + (this.panelHeight >> 1), 3);
        } else {
            // An 80-pixel box directly above the stat list holds the unit figure.
            UiUtil.drawBox(g, 9, this.statList.x, this.statList.y - 80, this.statList.width, 80);
            // Draw the unit above the stat list, then restore its own position
            short savedX = this.unit.getScreenX();
            short savedY = this.unit.getScreenY();
            this.unit.setScreenPos(this.statList.x + (this.statList.width >> 1), this.statList.y - 8);
            g.setClip(this.statList.x, this.statList.y - 80, this.statList.width, 80);
            this.unit.toggleMirror();
            this.unit.paint(g);
            this.unit.toggleMirror();
            this.unit.setScreenPos(savedX, savedY);
            // pushClip and popClip bracket the list paint so the clip set for the unit box is kept
            // around it.
            UiUtil.pushClip();
            this.statList.paint(g);
            UiUtil.popClip();
            // Anchor 17 (HCENTER | TOP) centres the header image 2 pixels below the last stat row.
            int footerY = this.statList.y + this.statList.contentOffset + this.statList.getRowsHeight() + 2;
            g.drawImage(this.headerImage, this.statList.x + (this.statList.width >> 1), footerY, 17);
            int textX = this.statList.x + 8;
            // This resolves to the top of the title area. The name is drawn 4 pixels below it, and
            // the stat bar 18 pixels below the name.
            int textY = this.statList.y + this.statList.contentOffset - titleHeight;
            g.setColor(16711424);
            UiUtil.drawText(g, this.unit.getName(), textX, textY += 4, -1, true);
            UiUtil.drawStatRow(g, this.titleSprite, textX, textY + 18, 0, this.unit.stats[3],
                    this.unit.maxTroops, this.width - 16, this.frameImage, this.markImage, (byte) 2);
        }
    }

    /**
     * Stat rows 0 to 4 show stats 0, 1, 2, 5 and 6 in that order. Both lists are cleared and
     * refilled, so binding another unit leaves nothing behind from the last one.
     */
    static void bindUnit(FormationScreen screen, Unit unit) {
        screen.unit = unit;
        int[] statValues = new int[] { unit.stats[0], unit.stats[1], unit.stats[2],
                unit.stats[5], unit.stats[6] };
        UiUtil.pushClip();
        for (int row = 0; row < 5; row++) {
            screen.statList.setCell(row, 1, Integer.toString(statValues[row]));
        }
        UiUtil.popClip();

        screen.formationList.clearRows();
        // A null stratagemIds leaves the formation list empty, which paint shows as the fixed
        // empty text.
        if (unit.data.stratagemIds != null) {
            for (int row = 0; row < unit.data.stratagemIds.length; row++) {
                screen.formationList.setRow(row, 0);
                screen.formationList.setCell(row, 0,
                        ResourceManager.formations[unit.data.stratagemIds[row]].name);
            }
        }

        screen.skillList.clearRows();
        if (unit.data.skillTable != null) {
            // skillTable holds triples whose first entry is the item id. Leftover entries are
            // dropped: a length of 7 gives 2 rows.
            int itemCount = unit.data.skillTable.length / 3;
            for (int row = 0; row < itemCount; row++) {
                screen.skillList.setRow(row, 0);
                ItemInfo info = ResourceManager.getItem(unit.data.skillTable[row * 3]);
                screen.skillList.setCell(row, 0, info.name);
            }
        }
    }
}
