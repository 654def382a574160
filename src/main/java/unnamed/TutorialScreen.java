/*
 * Shows a centred menu of six sprite rows with a button above them, and writes the text for the
 * focused entry into the shared hint bar. Focus moves between list and button: key 1 on the first
 * row or key 2 on the last row moves it to the button, and either key moves it back to the list.
 * The cursor index is kept in the context's optionIndex, and update compares the cursor against it
 * to decide when to refresh the hint. enter resets the screen to row 1 with the list focused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 说明画面
 */
final class TutorialScreen extends Widget {
    /** 列表框 */
    ListMenu menu;

    /** 说明内容 */
    private String[] options;

    /** 标题图标 */
    private Image icon;

    private Button button;
    boolean selected;

    private final GameContext context;

    /**
     * 初始化说明画面
     */
    public final void enter() {
        this.menu.reset();
        // options[2] is row 1's hint, since row r shows options[r + 1].
        this.context.hintBar.setText(this.options[2]);
        this.menu.setSelected(1);
        this.selected = false;
        this.menu.cursorVisible = true;
    }

    /**
     * 构造说明画面
     */
    public TutorialScreen(GameContext context) {
        this.context = context;

        this.icon = ResourceManager.load("/system/10").frames[0];
        this.button = new Button("8", false);

        // options[0] is the button's hint, and rows 0 to 5 use entries 1 to 6.
        this.options = new String[]{
            "一击必杀",
            "购买药品",
            "进入单个武将指令操作",
            "群体作战",
            "设置当前阵型",
            "可以使用自身配备的道具,有恢复和辅助两种,道具一般放回血会蓝复活的,辅助一般放会心丹、攻击性道具。",
            "观察某个武将的资料"
        };

        this.menu = new ListMenu(6);
        this.menu.flags &= ~ListMenu.SLIDE;
        this.menu.loadSprites("/system/32", 6);

        AnimSprite firstSprite = this.menu.sprites[0];
        this.menu.setMinWidth((byte) 6, 8 + firstSprite.getWidth());
        this.height = (short) (this.menu.height + 18 + 50);
        this.menu.measureRows();

        for (int i = 0; i < 6; ++i) {
            this.menu.setRow(i, 0);
            this.menu.setCell(i, 0, Integer.toString(i));
        }
        // Six rows of sprite height plus 1, with 8 px of padding; a 20-px sprite gives 8 + 21 * 6
        // = 134, and 58 more are then added for the button strip that contentOffset skips.
        this.height = (short) (8 + (firstSprite.getHeight() + 1) * 6);
        this.menu.setBounds(0, 0, this.menu.contentWidth() + 16, this.height);
        this.menu.layout();
        this.menu.contentOffset = (short) (this.menu.contentOffset + 50 + 8);
        this.height += 58;
        this.menu.setBounds(0, 0, this.menu.width, this.height);

        // Centres the menu on the 240×320 screen.
        this.menu.setBounds(240 - this.menu.width >> 1, 320 - this.menu.height >> 1, this.menu.width, this.menu.height);

        int buttonX = this.menu.x + (this.menu.width >> 1);
        // The button centre sits 29 px above the first row (-54 + 25).
        int buttonY = this.menu.y + this.menu.contentOffset - 54 + 25;
        this.button.setPosition(buttonX, buttonY);
        this.menu.setSelected(1);
    }

    /**
     * 说明界面每帧更新
     */
    public final void update() {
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
                // cursor stays on that row.
                if (this.menu.cursor == 0 && KeyInput.getKey() == 2 || this.menu.cursor == this.menu.items.size() - 1 && KeyInput.getKey() == 1) {
                    KeyInput.consumeKey();
                }
            }
        }
        this.menu.update();

        if (!this.menu.animating && this.selected) {
            this.button.setActive(true);
            return;
        }

        // The cursor is tracked in the shared context.optionIndex rather than in a field of this
        // screen.
        if (this.context.optionIndex != this.menu.cursor) {
            this.context.optionIndex = ((byte) this.menu.cursor);
            this.context.hintBar.setText(this.options[this.context.optionIndex + 1]);
            return;
        }
    }

    /**
     * 销毁说明画面
     */
    public final void dispose() {
        ResourceManager.release("/system/10");
        this.icon = null;
        this.button.dispose();
        this.button = null;
        this.menu.dispose();
        this.menu = null;
    }

    /**
     * 绘制说明画面
     */
    public final void paint(Graphics graphics) {
        this.menu.paint(graphics);
        this.button.paint(graphics);
        graphics.drawImage(this.icon, this.button.getX() + 8, this.button.getY(), Graphics.HCENTER | Graphics.VCENTER);
    }
}
