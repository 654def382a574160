/*
 * Shows a tabbed list of items taken from ResourceManager category 1, with an info label below
 * showing the description of the row under the cursor. Each of the three tabs picks a filter
 * through setMode, which calls collectEntries and rebuilds both the menu rows and the parallel
 * vector of descriptions. update polls the tabs first and rebuilds when the tab changes, then
 * copies the description for the cursor row into the label. The constructor stacks tabs, menu and
 * label, centred on a 240×320 screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormationScreen2 extends Widget {
    ListMenu menu;
    private ListPanel tabs;
    private Label infoPanel;
    private byte mode;
    /**
     * Descriptions parallel to the menu rows: element i belongs to row i.
     */
    private Vector entries;
    private int selectedIndex;
    /**
     * Starts at 0, matching the tab that setMode(0) picks in the constructor, so update does not
     * rebuild on the first frame.
     */
    private int lastMode;
    private Image portrait;
    private Image arrowIcon;

    public final void dispose() {
        this.menu.dispose();
        this.menu = null;
        this.tabs.dispose();
        this.tabs = null;
        this.infoPanel.dispose();
        this.infoPanel = null;
        ResourceManager.release("/system/21");
        this.portrait = null;
        ResourceManager.release("/system/16");
        this.arrowIcon = null;
    }

    public FormationScreen2() {
        this.mode = -1;
        this.arrowIcon = ResourceManager.load("/system/16").frames[0];
        this.width = 192;
        // Centres the 192-px panel: (240 - 192) >> 1 = 24.
        this.x = (short) (240 - this.width >> 1);
        this.tabs = new ListPanel(0);
        this.tabs.flags &= ~(ListPanel.CANCEL | ListPanel.WRAP);
        this.tabs.load("/system/30", 3, 1);
        this.tabs.load("/system/17", 1, 8);
        String[] labels = new String[]{"0", "1", "2"};
        AnimSprite firstSprite = this.tabs.sprites[0];
        int i;
        // There are three tabs, labelled "0" to "2". Tab i is given icon i + 3, so 3, 4 and 5.
        for (i = 0; i < labels.length; ++i) {
            this.tabs.addItem(labels[i], 14, firstSprite.getWidth(), firstSprite.getWidth());
            this.tabs.select(i);
            this.tabs.setIcon(i, i + 3);
        }

        this.tabs.setBounds(0, 0, this.width, this.tabs.itemHeight + 8,
                16);
        this.tabs.layout();
        this.infoPanel = GameState.createLabel(new String[]{"", "446", "1", "20", "2",
            Integer.toString(this.width), "9", ""});
        this.menu = new ListMenu(262);
        this.menu.setMinWidth((byte) 2, 110);
        this.menu.setMinWidth((byte) 1, UiUtil.font.getWidth() * 3);
        this.height = 90;
        // Centres the full stack (tabs, 90-px menu, arrow room and info label) vertically.
        this.y = (short) (320 -
                (this.infoPanel.getHeight() + this.tabs.getHeight() + this.height +
                        this.arrowIcon.getHeight() + 20) >> 1);
        this.tabs.setPosition(this.x, this.y);
        this.y += this.tabs.getHeight();
        this.menu.setBounds(this.x, this.y, this.width, this.height);
        this.menu.layout();
        // The menu grows by the arrow height plus 20 and its content moves down by the arrow
        // height plus 12; paint draws the arrow in this space, with its bottom 4 px above where
        // content starts.
        this.menu.setBounds(this.x, this.menu.y,
                this.width, this.menu.height + this.arrowIcon.getHeight() + 20);
        this.menu.contentOffset = (short) (this.menu.contentOffset + (this.arrowIcon.getHeight() + 12));
        this.entries = new Vector();
        this.setMode((byte) 0);

        if (this.entries.size() > 0) {
            this.infoPanel.setText((String) this.entries.elementAt(0));
        }

        this.infoPanel.setPosition(this.x, this.menu.y + this.menu.height);
        this.y = (short) (this.tabs.getY() + this.tabs.getHeight());
        this.portrait = ResourceManager.load("/system/21").frames[0];
    }

    final void setMode(byte mode) {
        int i;
        this.mode = mode;
        this.tabs.selectedIndex = mode;
        Vector found = new Vector();
        this.collectEntries(found);
        this.menu.resetCursor();
        this.menu.clearRows();
        this.entries.removeAllElements();

        for (i = 0; i < found.size(); ++i) {
            ItemInfo item = (ItemInfo) found.elementAt(i);
            // Column 0 gets the item name and column 1 its count; the description goes into
            // entries at the same index.
            this.menu.setRow(i, 0);
            this.menu.setCell(i, 0, item.name);
            this.menu.setCell(i, 1, Integer.toString(item.getCount()));
            this.entries.addElement(item.description);
        }

        if (this.entries.size() > 0) {
            this.infoPanel.setText((String) this.entries.elementAt(0));
            return;
        }

        // An empty list, which includes the third tab because collectEntries never fills it,
        // clears the label.
        this.infoPanel.setText("");
    }

    public final void collectEntries(Vector vector) {
        Vector all = new Vector();
        ResourceManager.fillList(new short[]{1}, all);
        // Mode 0 keeps types 0, 1, 2 and 5, and mode 1 keeps types 6 to 8; any other mode leaves
        // the vector empty.
        switch (this.mode) {
            case 0:
                UiUtil.collectMatching(all, vector, new short[]{0, 1, 2, 5});
                return;
            case 1:
                UiUtil.collectMatching(all, vector, new short[]{6, 7, 8});
        }
    }

    public final void update() {
        this.tabs.update();
        if (this.lastMode != this.tabs.selectedIndex) {
            this.lastMode = this.tabs.selectedIndex;
            this.setMode((byte) this.lastMode);
            // setMode already shows entry 0, so selectedIndex is set to match.
            this.selectedIndex = 0;
        }

        this.menu.update();
        // A cursor of -1 is skipped; otherwise the label follows the cursor through the entries
        // index.
        if (this.menu.cursor != -1 && this.menu.cursor != this.selectedIndex) {
            this.selectedIndex = this.menu.cursor;
            this.infoPanel.setText((String) this.entries.elementAt(this.selectedIndex));
        }

        this.infoPanel.update();
    }

    public final void paint(Graphics graphics) {
        // The background covers the tabs and menu only; the info label is painted below it
        // separately.
        UiUtil.drawImageBox(graphics, this.portrait, this.x, this.tabs.getY(),
                this.width, this.tabs.getHeight() + this.menu.height);
        this.tabs.paint(graphics);
        this.menu.paint(graphics);
        graphics.drawImage(this.arrowIcon, this.menu.x + (this.menu.width >> 1),
                this.menu.y + this.menu.contentOffset - 4, Graphics.BOTTOM | Graphics.HCENTER);
        this.infoPanel.paint(graphics);
    }
}
