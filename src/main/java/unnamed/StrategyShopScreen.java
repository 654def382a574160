/*
 * Lists the target unit's stratagems with their point costs, and shows the selected entry's
 * description in a label below and the current points in a title line. Choosing an entry closes
 * the list, and update then either opens a message window or takes the cost from both the context
 * and the unit. While a message window is open, it takes every update and is painted over the
 * list. refreshInfo rebuilds the title and resets the list; the constructor calls it once at the
 * end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StrategyShopScreen extends Widget {
    ListMenu list;
    private Label menu;
    private Vector labels;
    private int lastSelected;
    private Image panelImage;
    private Image sealImage;
    private AnimSprite iconSprite;
    private String title;
    private int titleX;
    private MessageBox messageBox;
    private final GameContext context;

    /**
     * The title shows strategy points and the unit's maxPoints. Its width is estimated as the fixed
     * char width times its length.
     */
    public final void refreshInfo() {
        list.reset();
        title = new StringBuffer().append(this.context.strategyPoints)
                .append(" ").append(this.context.targetUnit.maxPoints)
                .toString();
        titleX = this.list.x + this.list.width
                - (UiUtil.font.getWidth() * this.title.length() + 12 + this.iconSprite.getWidth());
    }

    public StrategyShopScreen(GameContext context) {
        this.context = context;
        iconSprite = new AnimSprite("/system/17", 1, 8);
        sealImage = ResourceManager.load("/system/26").frames[0];
        width = 192;
        super.x = (short) (240 - width >> 1);
        height = 108;
        panelImage = ResourceManager.load("/system/21").frames[0];
        list = new ListMenu(262);
        list.setMinWidth((byte) 2, 110);
        list.setMinWidth((byte) 1, UiUtil.font.getWidth() << 2);
        list.setMargins(3, 17, (byte) 2);
        menu = GameState.createLabel(new String[]{"", "446", "1", "20", "2",
                Integer.toString(width), "9", ""});
        labels = new Vector();

        // The list rows and labels share the same index i, so the cursor picks both the stratagem
        // and its description.
        for (int i = 0; i < context.targetUnit.stratagems.length; i++) {
            Stratagem strat = ResourceManager.formations[context.targetUnit.stratagems[i]];
            list.setRow(i, 0);
            list.setCell(i, 0, strat.name);
            list.setCell(i, 1, Integer.toString(strat.pointCost));
            labels.addElement(strat.description);
        }

        // Centres the list, the seal image plus 20, and the label vertically within 320.
        y = (short) (320
                - (short) (height + sealImage.getHeight() + 20 + menu.getHeight()) >> 1);
        // The list is first laid out at 192 by 108 to get its width, then made taller by the seal
        // height plus 20 while keeping that width.
        list.setBounds(super.x, y, width, height);
        list.layout();
        list.setBounds(super.x, y, list.width, height + sealImage.getHeight() + 20);
        // Moving the rows down by the seal height plus 12 leaves the seal and the title line above
        // them.
        list.contentOffset += sealImage.getHeight() + 12;
        menu.setText((String) labels.elementAt(0));
        menu.setPosition(super.x, list.y + list.height);
        refreshInfo();
    }

    private void showMessage(String message) {
        list.reset();
        // The list is reset so it can be used again once the window closes.
        String[] args = new String[]{"", "121292", message, "0", "1", "9", "20"};
        messageBox = GameState.getInstance().createWindow(args);
    }

    public final void update() {
        if (messageBox != null) {
            messageBox.update();
            if (messageBox.isDone()) {
                messageBox.dispose();
                messageBox = null;
            }
        } else {
            list.update();
            if (list.closed) {
                // A cursor of -1 means the list was closed without a choice, so nothing is bought.
                if (list.cursor != -1) {
                    boolean canBuy = true;
                    Stratagem learnable = ResourceManager.formations[context.targetUnit.stratagems[list.cursor]];

                    // Choosing the formation already in use, or one costing more than the points
                    // held, opens a message and blocks the purchase.
                    if (context.formation.id == context.targetUnit.stratagems[list.cursor]) {
                        showMessage(new StringBuffer().append("\u5df2\u5e03").append(context.formation.name).toString());
                        canBuy = false;
                    } else if (learnable.pointCost > context.strategyPoints) {
                        showMessage("\u8c0b\u7565\u503c\u4e0d\u591f");
                        canBuy = false;
                    }

                    // Points are taken only when ablePartyCount reaches the stratagem's capacity
                    // and options[1] is 0. If not, the choice has no effect.
                    if (canBuy && context.ablePartyCount >= learnable.capacity && learnable.options[1] == 0) {
                        context.adjustStrategyPoints(-learnable.pointCost);
                        context.targetUnit.adjustStrategy(-learnable.pointCost);
                    }
                }
            } else if (list.cursor != lastSelected) {
                lastSelected = list.cursor;
                menu.setText((String) labels.elementAt(lastSelected));
            }
            menu.update();
        }
    }

    public final void dispose() {
        if (messageBox != null) {
            messageBox.dispose();
            messageBox = null;
        }

        ResourceManager.release("/system/26");
        sealImage = null;
        list.dispose();
        list = null;
        menu.dispose();
        menu = null;
        ResourceManager.release("/system/21");
        panelImage = null;
        iconSprite.dispose();
        iconSprite = null;
    }

    public final void paint(Graphics g) {
        UiUtil.drawImageBox(g, panelImage, super.x, y, width, list.height + menu.getHeight());
        this.list.paint(g);
        // The seal uses anchor 36 (LEFT | BOTTOM), so it sits 8 pixels in from the left with its
        // bottom edge at this line.
        int baseline = this.list.y + this.list.contentOffset - 4;
        g.drawImage(this.sealImage, this.list.x + 8, baseline, 36);
        this.menu.paint(g);
        this.iconSprite.draw(g, this.titleX,
                baseline - this.iconSprite.getHeight() + 1, 0);
        // The points text starts 4 pixels right of the icon, and its bottom is aligned with the
        // seal's.
        UiUtil.drawFontText(g, UiUtil.font, this.title,
                this.titleX + this.iconSprite.getWidth() + 4, baseline - UiUtil.font.getHeight());
        if (this.messageBox != null) {
            this.messageBox.paint(g);
        }
    }
}
