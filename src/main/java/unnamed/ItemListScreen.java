/*
 * Lists the skills of the context's target unit, each row showing the item name and its values[2],
 * under a caption of strategy points against the target's maximum points. Two tabs sit under the
 * list, and an info label under them shows the description of the row under the cursor. The
 * constructor fills the rows and two parallel arrays from ResourceManager.getItem, then calls
 * refreshSummary to reset the menu and compute the caption. Each update copies the cursor row's
 * description into the label and, depending on the item's type, enables, disables or freezes the
 * tabs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 道具列表
 */
final class ItemListScreen extends Widget {
    /** 菜单选项 */
    ListMenu menu;

    ListPanel tabs;
    private Label infoPanel;
    /**
     * Descriptions, indexed by menu row.
     */
    private String[] itemNames;
    private Image portrait;

    private Image icon;
    private AnimSprite arrow;
    private String summary;
    private int summaryX;
    private short selectedIndex;
    /**
     * values[0] of each row's item, which update uses to decide the tab state.
     */
    private byte[] itemTypes;
    /**
     * When true, update stops polling the tabs, so tab 0 stays selected.
     */
    private boolean lockSelection;
    private final GameContext context;

    public final void refreshSummary() {
        this.menu.reset();
        // With fewer than two rows the tabs are disabled; only the type switch in update turns
        // them back on.
        if (this.menu.items.size() < 2) {
            this.tabs.enabled = false;
        }

        this.summary = new StringBuffer().append(this.context.strategyPoints).append(" ").append(this.context.targetUnit.maxPoints).toString();
        // Right-aligns the arrow and text so the text ends 8 px from the menu's right edge: with x
        // 24, width 192, 6-px characters, a 10-px arrow and the 5-character summary "30 50",
        // summaryX = 216 - (30 + 12 + 10) = 164, and the text starts at 178.
        this.summaryX = this.menu.x + this.menu.width - (UiUtil.font.getWidth() * this.summary.length() + 12 + this.arrow.getWidth());
        // -1 makes the next update treat the cursor as new and apply the label text and tab state
        // again.
        this.selectedIndex = -1;
    }

    /**
     * 销毁道具列表
     */
    public final void dispose() {
        this.arrow.dispose();
        this.arrow = null;
        this.menu.dispose();
        this.menu = null;
        this.tabs.dispose();
        this.tabs = null;
        this.infoPanel.dispose();
        this.infoPanel = null;
        ResourceManager.release("/system/21");
        this.portrait = null;
        ResourceManager.release("/system/38");
        this.icon = null;
    }

    /**
     * 构造道具列表
     */
    public ItemListScreen(GameContext context) {
        this.context = context;
        this.selectedIndex = -1;
        this.arrow = new AnimSprite("/system/17", 1, 8);
        this.icon = ResourceManager.load("/system/38").frames[0];
        this.width = 192;
        this.x = (short) (240 - this.width >> 1);
        this.height = 108;
        this.menu = new ListMenu(262);
        this.menu.setMinWidth((byte) 2, 110);
        this.menu.setMinWidth((byte) 1, UiUtil.font.getWidth() << 2);
        // Without skill ids the arrays still get one slot, so itemNames[0] can be read below, and
        // the menu gets no rows.
        this.itemNames = new String[this.context.targetUnit.skillIds != null ? this.context.targetUnit.skillIds.length : 1];
        this.itemTypes = new byte[this.itemNames.length];
        if (this.context.targetUnit.skillIds != null) {
            for (int i = 0; i < this.context.targetUnit.skillIds.length; ++i) {
                ItemInfo item = ResourceManager.getItem(this.context.targetUnit.skillIds[i]);
                this.menu.setRow(i, 0);
                this.menu.setCell(i, 0, item.name);
                this.menu.setCell(i, 1, Integer.toString(item.values[2]));
                this.itemNames[i] = item.description;
                this.itemTypes[i] = (byte) item.values[0];
            }
        }

        this.tabs = new ListPanel(0);
        this.tabs.flags &= ~(ListPanel.CANCEL | ListPanel.WRAP);
        this.tabs.load("/system/37", 2, 1);
        this.tabs.load("/system/17", 1, 8);
        String[] labels = new String[]{"0", "1"};
        AnimSprite firstSprite = this.tabs.sprites[0];
        // Tab "0" is given icon 7 and tab "1" icon 1.
        int[] icons = {7, 1};

        for (int i = 0; i < labels.length; ++i) {
            this.tabs.addItem(labels[i], 14, firstSprite.getWidth(), firstSprite.getWidth());
            this.tabs.select(i);
            this.tabs.setIcon(i, icons[i]);
        }
        this.tabs.setBounds(0, 0, this.width, this.tabs.itemHeight + 8,
                16);
        this.tabs.layout();
        this.infoPanel = GameState.createLabel(new String[]{"", "446", "1", "20", "2",
            Integer.toString(this.width), "9", ""});
        this.infoPanel.setText(this.itemNames[0]);
        // Centres the 108-px menu plus icon room, the tabs and an 18-px allowance vertically; the
        // menu goes on top, then the tabs, then the label.
        this.y = (short) (320 - (short) (this.height +
                this.icon.getHeight() + 20 + this.tabs.getHeight() + 18) >> 1);
        int top = this.y;
        this.menu.setBounds(this.x, top, this.width, this.height);
        this.menu.layout();
        // The menu grows by the icon height plus 20 and its content moves down by the icon height
        // plus 12, leaving a header strip for the icon, arrow and summary.
        this.menu.setBounds(this.x, top, this.width, this.menu.height + (this.icon.getHeight() + 20));
        this.menu.contentOffset = (short) (this.menu.contentOffset + (this.icon.getHeight() + 12));
        top += this.menu.height;
        this.tabs.setPosition(this.x, top);
        top += this.tabs.getHeight();
        this.infoPanel.setPosition(this.x, top);
        this.portrait = ResourceManager.load("/system/21").frames[0];
        this.refreshSummary();
    }

    /**
     * 道具列表每帧更新
     */
    public final void update() {
        this.menu.update();
        this.infoPanel.update();

        // A cursor of -1 is ignored; any new row updates the label and the tab state.
        if (this.menu.cursor != -1 && this.menu.cursor != this.selectedIndex) {
            this.selectedIndex = ((short) this.menu.cursor);
            this.infoPanel.setText(this.itemNames[this.selectedIndex]);
            // Type -1 disables the tabs. Type 6 forces tab 0 and freezes it. Other types unlock
            // the tabs and enable them unless the list has fewer than two items. Type -1 leaves
            // lockSelection unchanged.
            switch (this.itemTypes[this.selectedIndex]) {
                case -1:
                    this.tabs.enabled = false;
                    break;
                case 6:
                    this.tabs.enabled = true;
                    this.tabs.selectedIndex = 0;
                    this.lockSelection = true;
                    break;
                default:
                    this.tabs.enabled = this.menu.items.size() >= 2;
                    this.lockSelection = false;
                    break;
            }
        }

        // Frozen tabs are not updated, so their selection stays at 0 while a type-6 item is
        // selected.
        if (!this.lockSelection) {
            this.tabs.update();
            return;
        }
    }

    /**
     * 绘制道具列表
     */
    public final void paint(Graphics graphics) {
        // The background spans the menu, tabs and info label.
        UiUtil.drawImageBox(graphics, this.portrait, this.x, this.y, this.width,
                this.menu.height + this.infoPanel.getHeight() + this.tabs.getHeight());
        this.menu.paint(graphics);
        graphics.drawImage(this.icon, this.menu.x + 8, this.menu.y + 8,
                Graphics.TOP | Graphics.LEFT);
        // The baseline sits 4 px above where menu content starts, and the arrow and text are
        // bottom-aligned to it.
        int baseY = this.menu.y + this.menu.contentOffset - 4;
        this.arrow.draw(graphics, this.summaryX, baseY - this.arrow.getHeight() + 1, 0);
        UiUtil.drawFontText(graphics, UiUtil.font, this.summary,
                this.summaryX + this.arrow.getWidth() + 4, baseY -
                        UiUtil.font.getHeight());
        this.tabs.paint(graphics);
        this.infoPanel.paint(graphics);
    }
}
