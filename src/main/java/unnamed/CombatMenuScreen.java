/*
 * Builds a centred battle menu of four sprite rows with a button strip above them. When the
 * context has a selected unit, a panel above the menu shows that unit's name and two stat bars.
 * The constructor loads images, sizes the widget and calls layout, which places the panel, menu
 * and button according to whether a unit is selected. Each update moves focus between the list and
 * the button when key 1 or 2 is pressed at the first or last row, and puts the matching option
 * text in the shared hint bar. dispose releases the same resource paths the constructor loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 作战菜单：一击必杀/攻击某人/使用技能攻击敌方
 */
final class CombatMenuScreen extends Widget {
    /** 菜单选项 */
    ListMenu menu;

    /** 精灵图提供武将状态和数值 */
    private AnimSprite sprite;

    /** 箭头图标 */
    private Image arrow;

    /** 作战选项 */
    String[] options;

    /** 标题图标 */
    private Image icon;

    private Button button;
    /**
     * Height of the unit panel drawn above the menu; layout also reserves this much space for it
     * when a unit is selected.
     */
    private short rowHeight;
    /**
     * Top of the whole stack (unit panel, then menu), computed in layout and read by paint.
     */
    private short panelY;
    /**
     * Menu row whose option text was last sent to the hint bar.
     */
    private byte lastIndex;
    /**
     * True while focus is on the button rather than on a menu row.
     */
    boolean selected;
    private Image frameTop;
    private Image frameMiddle;
    private Image frameBottom;
    final GameContext context;

    /**
     * 销毁作战菜单
     */
    public final void dispose() {
        // Each release pairs with a load of the same path in the constructor; every field used by
        // paint and update is nulled here, so neither can run afterwards.
        ResourceManager.release("/system/35");
        this.frameTop = null;
        ResourceManager.release("/system/36");
        this.frameMiddle = null;
        ResourceManager.release("/system/34");
        this.frameBottom = null;
        ResourceManager.release("/system/10");
        this.icon = null;
        ResourceManager.release("/system/22");
        this.arrow = null;
        this.button.dispose();
        this.button = null;
        this.sprite.dispose();
        this.sprite = null;
        this.menu.dispose();
        this.menu = null;
    }

    /**
     * 构造作战菜单
     */
    public CombatMenuScreen(GameContext context) {
        this.context = context;

        // Starting at -1 makes the first update see a changed cursor and fill the hint bar.
        this.lastIndex = -1;
        this.frameTop = ResourceManager.load("/system/35").frames[0];
        this.frameMiddle = ResourceManager.load("/system/36").frames[0];
        this.frameBottom = ResourceManager.load("/system/34").frames[0];
        this.icon = ResourceManager.load("/system/10").frames[0];
        this.button = new Button("8", false);
        this.sprite = new AnimSprite("/system/14", 1, 2);
        this.arrow = ResourceManager.load("/system/22").frames[0];
        // Room for the name line (18 px) and two stat rows; for example, a sprite height of 10 and
        // a bottom frame height of 4 give 20 + 16 + 8 + 18 = 62 px.
        this.rowHeight = (short) ((this.sprite.getHeight() << 1)
                + 16 + (this.frameBottom.getHeight() << 1) + 18);

        // options[0] is the hint while the button has focus; menu row r shows options[r + 1], so
        // the four rows use entries 1 to 4.
        this.options = new String[]{
            "一击必杀",
            "攻击某个敌人",
            "使用技能攻击敌方",
            "观察某个武将的资料",
            "返回上一级"
        };
        this.menu = new ListMenu(6);
        this.menu.loadSprites("/system/31", 4);

        AnimSprite firstSprite = this.menu.sprites[0];
        this.menu.setMinWidth((byte) 6, 8 + firstSprite.getWidth());
        this.menu.measureRows();

        // Four rows labelled "0" to "3", matching the four sprites loaded above and the rowHeight
        // << 2 used in layout.
        for (int i = 0; i < 4; ++i) {
            this.menu.setRow(i, 0);
            this.menu.setCell(i, 0, Integer.toString(i));
        }

        // The width is the larger of the arrow-based width and the room needed for the stat sprite
        // plus nine characters.
        this.width = (short) (this.arrow.getWidth() + (UiUtil.getPadding() * 3) + 20);
        int minWidth = this.sprite.getWidth() + 20 + (UiUtil.font.getWidth() * 9);
        if (this.width < minWidth) {
            this.width = (short) minWidth;
        }

        this.layout();
    }

    /**
     * The reserved panel height is read only here, so this must run again if the selected unit
     * changes between null and non-null.
     */
    final void layout() {
        this.menu.setBounds(0, 0, this.width, 8 + (this.menu.rowHeight << 2));
        this.menu.layout();
        // The 54 extra px (50 + 4) hold the button strip above the rows.
        this.height = (short) (50 + this.menu.height + 4);
        short offset = 0;
        if (this.context.selectedUnit != null) {
            offset = this.rowHeight;
        }

        // Shift binds looser than minus, so this is (320 - total) / 2, which centres panel and
        // menu together; for example, height 150 and offset 62 give 54.
        this.panelY = (short) (320 - (this.height + offset) >> 1);
        // The menu is made 58 px taller only while contentOffset is pushed down by 58, and then
        // its measured height is set back.
        this.menu.setBounds(240 - this.menu.width >> 1,
                this.panelY + offset, this.menu.width, this.menu.height + 58);
        this.menu.contentOffset = (short) (this.menu.contentOffset + 58);
        this.menu.setBounds(240 - this.menu.width >> 1,
                this.panelY + offset, this.menu.width, this.menu.height);

        int buttonX = this.menu.x + (this.menu.width >> 1);
        // The button centre sits 29 px above where the rows start (-54 + 25).
        int buttonY = this.menu.y + this.menu.contentOffset - 54 + 25;
        this.button.setPosition(buttonX, buttonY);
    }

    /**
     * 作战菜单每帧更新
     */
    public final void update() {
        // Keys consumed in this block never reach menu.update below.
        if (KeyInput.getKey() == 1 || KeyInput.getKey() == 2) {
            boolean atEdge = false;
            if (!this.selected) {
                switch (KeyInput.getKey()) {
                    case 1:
                        if (this.menu.cursor == 0) {
                            atEdge = true;
                        }
                        break;
                    case 2:
                        if (this.menu.cursor == this.menu.items.size() - 1) {
                            atEdge = true;
                        }
                        break;
                }
            }

            if (atEdge) {
                this.selected = true;
                this.context.hintBar.setText(this.options[0]);
                this.menu.cursorVisible = false;
                KeyInput.consumeKey();
            } else if (this.selected) {
                this.selected = false;
                this.menu.cursorVisible = true;
                this.context.hintBar.setText(this.options[this.menu.cursor + 1]);

                // Consume only the key that points back into the list from the edge row, so the
                // cursor stays on the row it left; any other key is also handled by menu.update.
                if (this.menu.cursor == 0 && KeyInput.getKey() == 2 || this.menu.cursor == this.menu.items.size() - 1 && KeyInput.getKey() == 1) {
                    KeyInput.consumeKey();
                }
            }
        }
        this.menu.update();

        // While the button has focus and the menu has stopped animating, the hint-bar refresh
        // below is skipped.
        if (!this.menu.animating && this.selected) {
            this.button.setActive(true);
            return;
        }

        if (this.lastIndex != this.menu.cursor) {
            this.lastIndex = ((byte) this.menu.cursor);
            this.context.hintBar.setText(this.options[this.lastIndex + 1]);
            return;
        }
    }

    /**
     * 绘制作战菜单
     */
    public final void paint(Graphics graphics) {
        if (this.context.selectedUnit != null) {
            int textX = this.menu.x + 8;
            short top = this.panelY;
            // The panel spans the widget width at panelY, starting 8 px left of the text column.
            UiUtil.drawBox(graphics, 9, textX - 8, top, this.width, this.rowHeight);
            graphics.setColor(0xFEFF00);
            // Reset the clip to the full 240×320 screen before drawing the text and bars.
            graphics.setClip(0, 0, 240, 320);
            int rowY = top + (this.frameBottom.getHeight() << 1);
            UiUtil.drawText(graphics, this.context.selectedUnit.getName(), textX, rowY, -1, false);
            if (this.context.targetUnit != null) {
                if (this.context.targetUnit.id == this.context.selectedUnit.id) {
                    // The arrow marks the selected unit when it is also the target; it is centred
                    // in the 18-px name line, so a 10-px arrow is drawn 4 px down.
                    graphics.drawImage(this.arrow, textX + UiUtil.textWidth(this.context.selectedUnit.getName()) + 4,
                            rowY + (18 - this.arrow.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }

            rowY += 18;
            // drawStatRow returns the height it used, and the second row starts 1 px below it.
            // This row uses stats[3] and maxTroops; the second uses strategyPoints and the target's
            // maxPoints, or zeros without a target.
            int nextY = rowY + (UiUtil.drawStatRow(graphics, this.sprite, textX, rowY, 0, this.context.selectedUnit.stats[3],
                this.context.selectedUnit.maxTroops, this.width - 16, this.frameTop, this.frameBottom, (byte) 0) + 1);
            if (this.context.targetUnit != null) {
                UiUtil.drawStatRow(graphics, this.sprite, textX, nextY, 1, this.context.strategyPoints, this.context.targetUnit.maxPoints, this.width - 16, this.frameMiddle, this.frameBottom, (byte) 0);
            } else {
                UiUtil.drawStatRow(graphics, this.sprite, textX, nextY, 1, 0L, 0L, this.width - 16, this.frameMiddle, this.frameBottom, (byte) 0);
            }
        }
        this.menu.paint(graphics);
        this.button.paint(graphics);
        // The icon is centred 8 px right of the button's position.
        graphics.drawImage(this.icon, this.button.getX() + 8, this.button.getY(), Graphics.HCENTER | Graphics.VCENTER);
    }
}
