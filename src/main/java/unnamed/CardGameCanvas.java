/*
 * Runs the table screen of a four-seat card game on a fixed 128 by 150 canvas. It slices the image
 * sheets, builds the hand row, the two button groups and the card slots it shares with GameTable,
 * and paints them in layers each frame. Key and pointer input either dismisses the startup tip,
 * runs a shortcut, or goes to the ControlBar, whose widgets report back through onEvent. A
 * lock-guarded tick turns elapsed milliseconds into whole seconds that drive a 59-second turn
 * countdown and short overlay timers, and acts for the local seat when that countdown hits zero.
 * enterGame must succeed before painting, because paint reads the images, seats and widgets that
 * initTable builds.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as the listener for its own widgets, for the exit and settings forms through commandAction,
 * and for the confirmation dialogs through onDialogResult.
 */
public class CardGameCanvas extends Canvas implements GameListener, ExitHandler, CommandListener, ItemStateListener {
    public RoomCanvas room;
    private MIDlet midlet;
    public Display display;
    /**
     * Monitor shared by tick and resetTimers, so the tick bookkeeping and countdown are never
     * reset halfway through a tick.
     */
    private Object lock;
    public GameTable table;
    private Image[] avatarFrames;
    private Rect[] seatRects;
    private Image[][] buttonFrames;
    private Image[][] checkFrames;
    private Image[] tagIcons;
    private Image panelImage;
    /**
     * Static, but the constructor sets it back to false. Each new canvas therefore rebuilds its
     * own widgets in initTable instead of keeping null per-instance fields.
     */
    private static boolean initialized = false;
    /**
     * Text for the hint banner. drawHintBanner paints it only while statusKind is above zero, and
     * updateHint sets statusKind to 2 or -1.
     */
    private String statusText = null;
    private int statusKind = -1;
    public ControlBar controlBar;
    public HandRow handLayout;
    public CardGroup handMenu;
    public CardGroup tableMenu;
    public GameButton[] buttons;
    public GameButton[] actionButtons;
    private Rect[] hitAreas;
    private String countText;
    private int count;
    public boolean[] pressedKeys;
    public Image[] shadowImages;
    private long lastTickMillis;
    /**
     * Milliseconds below one whole second, carried from one tick to the next so that partial
     * seconds are not lost.
     */
    private long tickRemainder;
    /**
     * Seconds left for the active seat. resetTimers sets it to 59, each elapsed second lowers it
     * by one, and drawTimer shows nothing once it is negative.
     */
    private int countdown;
    public boolean chatOpen;
    public ChatRoom chat;
    public boolean chatPending;
    public int softKeyLeft;
    public int softKeyRight;
    public boolean ready;
    private long lastInputMillis;
    public Image[][] chipImages;
    private Image logoImage;
    public static Image[] gameImages;
    public static Image cardSheet;
    /**
     * Index into seatRects and hitAreas for the seat whose timer is drawn. Seat 0 is the local
     * player, the only seat whose timeout triggers an automatic action in onSecond.
     */
    public int activeSeat;
    /**
     * Game stage number checked by the timeout and key code: 1 waits for the ready button, 6 is
     * the card exchange, and 7 is trick play.
     */
    public int phase;
    /**
     * These overlay timers count seconds in onSecond. An overlay is shown while its timer is above
     * zero, and -1 means it is inactive.
     */
    public int lastRoundTimer = -1;
    public int seatCardsTimer = -1;
    public int scoreTimer = -1;
    /**
     * Selects which pass badge drawPassBadge shows (1 to 3). initTable sets it to 0, which draws
     * none.
     */
    public int passDirection;
    public static Image passBadgeC;
    public static Image passBadgeB;
    public static Image passBadgeA;
    public boolean showPassBadge;
    public boolean turnActive;
    /**
     * Seconds-based countdown for the startup tip. Any value above -1 keeps the tip on screen and
     * makes input only able to dismiss it.
     */
    public byte tipCountdown;
    public byte tipDuration = 11;
    private Form exitForm;
    private ChoiceGroup exitChoice = null;
    private Form settingsForm;
    private ChoiceGroup settingsChoice;
    private Command okCommand;
    private Command cancelCommand;
    private int tileWidth;
    private int tileHeight;
    private int buttonFrameWidth;
    private int buttonFrameHeight;
    /**
     * Evaluated while tileHeight and cardHeight are still zero. loadImages recomputes it once the
     * real sizes are known.
     */
    private int hudY = 124 - tileHeight - CardGameCanvas.cardHeight - 5;
    /**
     * Static sizes of one card, taken from the card sheet, which is laid out as 14 columns by 4
     * rows.
     */
    public static int cardWidth;
    public static int cardHeight;

    /**
     * Only wires up the display, the table and the timers. Resources and widgets are built later,
     * when enterGame calls initTable.
     */
    public CardGameCanvas(MIDlet app, RoomCanvas room) {
        midlet = app;
        display = Display.getDisplay(midlet);
        this.room = room;
        // Stores the key codes of the UP and DOWN game actions.
        softKeyLeft = getKeyCode(Canvas.UP);
        softKeyRight = getKeyCode(Canvas.DOWN);
        table = new GameTable(this);
        lock = new Object();
        pressedKeys = new boolean[4];
        ready = false;
        lastInputMillis = System.currentTimeMillis();
        // Forces initTable to build resources again for this instance, because controlBar, buttons
        // and the other widget fields start out null in every new canvas.
        initialized = false;
        Config.setup(this, true);
    }

    /**
     * Method used to load resources and initialize controls on the table
     */
    public boolean enterGame(PlayerList data) {
        // Holds the table's monitor so that loading the player list and building the table happen
        // as one step for any other code that locks the table.
        synchronized (table) {
            // Exactly four players are required. With any other count it returns false before
            // building anything.
            if (table.loadPlayers(data) != 4) {
                System.out.println("Error ReadPlayerList return != 4");
                return false;
            }
            // If table setup fails, the connection is stopped and a load-error message asks the
            // user to go back and retry.
            if (!initTable()) {
                table.stopConnection();
                GameUi.showMessage("提示", "装载游戏资源出错，请返回重试!");
                return false;
            }
        }
        // The room only gets the table after it has been built successfully.
        room.table = table;
        // The chat room is created lazily, only when chat is enabled, and an existing one is
        // reused.
        if (GameUi.session.chatEnabled) {
            if (chat == null) chat = new ChatRoom(this, GameUi.app.display, room);
        }
        table.roomInfo = room.roomInfo;
        // Only a seated player entering a room that has not started sees the tip, for tipDuration
        // seconds. Spectators and started rooms get -1, meaning no tip.
        if (room.started || room.spectator)
            tipCountdown = -1;
        else tipCountdown = tipDuration;
        return true;
    }

    /**
     * Slices every sheet into frames and derives all the size fields that initTable and paint use
     * for layout. The room's own image is used if it has one; otherwise the image is loaded from
     * /roomres.png.
     */
    private void loadImages() throws IOException {
        Image tiles = room.roomImage != null ? room.roomImage :
                GameUi.loadImage(getClass().getResourceAsStream("/roomres.png"), 4);
        tileWidth = tiles.getWidth() / 4;
        tileHeight = tiles.getHeight();
        // The avatar strip is cut into five frames of a fifth of the sheet width, while tileWidth
        // above uses a quarter of it.
        avatarFrames = GameUi.splitStrip(tiles, tiles.getWidth() / 5, tiles.getHeight(), 5, 0);
        gameImages = GameUi.loadImages(getClass().getResourceAsStream("/gameres.png"));
        Image cardsImage = gameImages[4];
        // Sheet 4 gives six menu buttons in two states (6 columns by 2 rows). Sheet 3 gives the
        // three action buttons in three states each.
        buttonFrames = GameUi.splitImage(cardsImage, cardsImage.getWidth() / 6,
                cardsImage.getHeight() / 2, 6, 2);
        Image buttons = gameImages[3];
        checkFrames = GameUi.splitImage(buttons, buttons.getWidth() / 3,
                buttons.getHeight() / 3, 3, 3);
        tagIcons = GameUi.splitStrip(gameImages[8], 8, 8, 4, 0);
        panelImage = gameImages[1];
        // Each half of the shadow sheet is copied onto a solid background fill. With s = 0 it
        // draws the left half; with s = 1 it shifts the sheet left by sw to show the right half.
        shadowImages = new Image[2];
        Image shadowBase = gameImages[7];
        int sw = shadowBase.getWidth() / 2;
        int sh = shadowBase.getHeight();
        for (int s = 0; s < 2; s++) {
            shadowImages[s] = Image.createImage(sw, sh);
            Graphics g = shadowImages[s].getGraphics();
            g.setColor(6734963);
            g.fillRect(0, 0, sw, sh);
            g.drawImage(shadowBase, -s * sw, 0, Graphics.TOP | Graphics.LEFT);
        }
        Image chip = gameImages[9];
        // The chip sheet is 4 columns by 3 rows. Its frame size also positions the bottom-right
        // buttons, the trick slot of seat 0, the hint banner and the pass badges.
        buttonFrameHeight = chip.getHeight() / 3;
        buttonFrameWidth = chip.getWidth() / 4;
        chipImages = GameUi.splitImage(chip, buttonFrameWidth, buttonFrameHeight, 4, 3);
        logoImage = gameImages[2];
        cardSheet = gameImages[0];
        // For example, a 210 by 80 card sheet gives 15 by 20 cards.
        cardHeight = cardSheet.getHeight() / 4;
        cardWidth = cardSheet.getWidth() / 14;
        // For example, tileHeight 20 and cardHeight 20 give 124 - 20 - 20 - 5 = 79, which places
        // the side seats in initTable.
        hudY = 124 - tileHeight - cardHeight - 5;
        passBadgeC = gameImages[6];
        passBadgeB = gameImages[10];
        passBadgeA = gameImages[5];
        System.gc();
    }

    /**
     * Builds the resources and widgets only while initialized is false. Every call then resets the
     * table flags, all scores and the round, and always returns true.
     */
    public boolean initTable() {
        int i;
        final int width = 128;
        final int height = 150;
        if (!initialized) {
            try {
                loadImages();
            } catch (Exception e) {
            }
            // A single Rect is reset before each widget is built from it.
            Rect rect = new Rect(0, 0);
            controlBar = new ControlBar(this);
            // The hand row spans the full width and two card heights. It is fixed at 13 cards and
            // cannot scroll.
            rect.setBounds(0, 0, width, cardHeight * 2);
            handLayout = new HandRow(rect, 13);
            handLayout.cardCount = 13;
            handLayout.scrollable = false;
            handLayout.setListener(this);
            table.handCards = handLayout.getCards();
            int y = 0, x = 0;
            // Lays the 13 hand cards left to right, one card width apart. Each starts as the empty
            // value -2 and stays disabled until it is dealt.
            for (i = 0; i < table.handCards.length; i++) {
                rect.setBounds(x, y, cardWidth, cardHeight);
                table.handCards[i].setCard(-2, rect, true);
                table.handCards[i].setEnabled(false);
                table.handCards[i].setListener(this);
                handLayout.addChild(table.handCards[i]);
                x += cardWidth;
            }
            // One slot per seat for the current trick and for the previous trick. Both start
            // empty.
            table.playedCards = new Card[4];
            table.lastPlayedCards = new Card[4];
            table.playedCards[0] = new Card(this);
            table.playedCards[1] = new Card(this);
            table.playedCards[2] = new Card(this);
            table.playedCards[3] = new Card(this);
            table.lastPlayedCards[0] = new Card(this);
            table.lastPlayedCards[1] = new Card(this);
            table.lastPlayedCards[2] = new Card(this);
            table.lastPlayedCards[3] = new Card(this);

            for (i = 0; i < 4; i++) {
                table.playedCards[i].setCard(-2, new Rect(0, 0, cardWidth, cardHeight), false);
                table.lastPlayedCards[i].setCard(-2, new Rect(0, 0, cardWidth, cardHeight), false);
            }
            // Up to 14 face-up cards per seat for drawSeatCards. seatCounts says how many of them
            // are in use.
            table.seatCards = new Card[4][14];
            table.seatCounts = new int[4];

            for (i = 0; i < 4; i++) {
                for (int j = 0; j < 14; j++) {
                    table.seatCards[i][j] = new Card(this);
                    table.seatCards[i][j].setCard(-2, new Rect(0, 0, cardWidth, cardHeight), false);
                }
                table.seatCounts[i] = 0;
            }

            // The menu strip sits at the bottom of the screen, one button frame high.
            int continuanceButtonHeight = buttonFrames[0][0].getHeight();
            int continuanceButtonWidth = buttonFrames[0][0].getWidth();
            rect.setBounds(0, height - continuanceButtonHeight, width, continuanceButtonHeight);
            handMenu = new CardGroup(rect);
            handMenu.expanded = false;
            handMenu.setListener(this);
            buttons = new GameButton[10];

            // Buttons 0 to 5 are the menu entries that onEvent handles as back, chat, settings,
            // users, help and exit. They stay disabled until showMainMenu(true).
            for (i = 0; i < 6; i++) {
                rect.x = i * continuanceButtonWidth;
                rect.y = height - continuanceButtonHeight;
                rect.width = continuanceButtonWidth;
                rect.height = continuanceButtonHeight;
                buttons[i] = new GameButton(rect);
                buttons[i].setImages(buttonFrames[i][0], buttonFrames[i][1], null, null);
                buttons[i].setEnabled(false);
                handMenu.addChild(buttons[i]);
            }

            // Button 6 is the menu opener in the bottom-left corner, drawn from the two shadow
            // images.
            int drawIconWidth = shadowImages[0].getWidth();
            int drawIconHeight = shadowImages[0].getHeight();
            rect.setBounds(0, height - drawIconHeight + 1, drawIconWidth, drawIconHeight);
            buttons[6] = new GameButton(rect);
            buttons[6].setImages(shadowImages[1], shadowImages[0], shadowImages[1], null);
            buttons[6].setEnabled(true);
            handMenu.addChild(buttons[6]);
            // Buttons 7 (last round) and 8 (scores) fill the bottom-right corner, two chip frames
            // wide.
            y = height - buttonFrameHeight;
            x = width - buttonFrameWidth * 2;

            for (i = 0; i < 2; i++) {
                rect.setBounds(x, y, buttonFrameWidth, buttonFrameHeight);
                buttons[7 + i] = new GameButton(rect);
                buttons[7 + i].setImages(chipImages[i][0], chipImages[i][1], null, chipImages[i][2]);
                buttons[7 + i].setEnabled(true);
                handMenu.addChild(buttons[7 + i]);
                x += buttonFrameWidth;
            }

            // The table menu covers the whole screen and holds the ready, play and exchange
            // buttons (indices 0, 1 and 2), cut from the rows of the check sheet.
            rect.setBounds(0, 0, width, height);
            tableMenu = new CardGroup(rect);
            tableMenu.expanded = false;
            tableMenu.setListener(this);
            actionButtons = new GameButton[3];

            for (i = 0; i < 3; i++) {
                actionButtons[i] = new GameButton();
                actionButtons[i].setImages(checkFrames[i][0], checkFrames[i][1], null, checkFrames[i][2]);
                actionButtons[i].setEnabled(false);
                tableMenu.addChild(actionButtons[i]);
            }

            int iconAreaWidth = checkFrames[0][0].getWidth();
            int iconAreaHeight = checkFrames[0][0].getHeight();
            // All three action buttons get the same bounds: centred across the width, just above
            // the two hand rows and the bottom tile. For example, a 40-pixel-wide frame gives x =
            // 44.
            int iconAreaX = (width - iconAreaWidth) / 2;
            int iconAreaY = height - cardHeight * 2 - tileHeight - iconAreaHeight + 2;
            rect.setBounds(iconAreaX, iconAreaY, iconAreaWidth, iconAreaHeight);
            actionButtons[0].setBounds(rect);
            actionButtons[1].setBounds(rect);
            actionButtons[2].setBounds(rect);
            actionButtons[0].setEnabled(false);
            actionButtons[0].setFocusable(true);
            actionButtons[1].setFocusable(true);
            actionButtons[2].setFocusable(true);
            // Seat rectangles are bottom centre (0), left (1), top centre (2) and right (3). The
            // side seats are placed vertically halfway down the space between y 30 and hudY, after
            // subtracting a tile and a text line.
            seatRects = new Rect[4];
            seatRects[0] = new Rect((width - tileWidth) / 2, height - tileHeight,
                    avatarFrames[0].getWidth(), avatarFrames[0].getHeight());
            seatRects[1] = new Rect(0, (hudY - 30 - tileHeight -
                    Config.lineHeight) / 2 + 30, avatarFrames[0].getWidth(), avatarFrames[0].getHeight());
            seatRects[2] = new Rect((width - tileWidth) / 2, 0,
                    avatarFrames[0].getWidth(), avatarFrames[0].getHeight());
            seatRects[3] = new Rect(width - tileWidth, (hudY - 30 - tileHeight -
                    Config.lineHeight) / 2 + 30, avatarFrames[0].getWidth(), avatarFrames[0].getHeight());
            // Small 35-pixel boxes next to each seat, where drawTimer writes the countdown. The
            // side boxes sit one text line above the avatar, and the top and bottom boxes sit 18
            // pixels to its left.
            hitAreas = new Rect[4];
            hitAreas[2] = new Rect(seatRects[2].x - 18, seatRects[2].y, 35, Config.lineHeight + 2);
            hitAreas[3] = new Rect(seatRects[3].x, seatRects[3].y - Config.lineHeight, 35, Config.lineHeight + 2);
            hitAreas[1] = new Rect(seatRects[1].x, seatRects[1].y - Config.lineHeight, 35, Config.lineHeight + 2);
            hitAreas[0] = new Rect(seatRects[0].x - 18, seatRects[0].y, 35, Config.lineHeight + 2);
            controlBar.addChild(handLayout);
            controlBar.addChild(tableMenu);
            controlBar.addChild(handMenu);
            // Both commands use Command.OK as their type (4), with priorities 1 and 2.
            // commandAction tells them apart by identity, not by type.
            okCommand = new Command("确定", 4, 1);
            cancelCommand = new Command("取消", 4, 2);
            initialized = true;

            // Gap between the top tile and the top trick slot. For example, height 150, tileHeight
            // 20, lineHeight 12 and cardHeight 20 give (150 - 40 - 12 - 40 - 28) / 4 = 7.
            int rowGap = (height - tileHeight * 2 - Config.lineHeight - 2 * cardHeight - 28) / 4;
            // Slot positions are: seat 0 above its avatar, by two card heights plus a chip frame;
            // seats 1 and 3 centred on x 32 and 96; seat 2 one gap below the top tile. The
            // previous-trick slots use the same places, so drawLastRound shows them over the same
            // spots.
            table.playedCards[0].setPosition((width - cardWidth) / 2, seatRects[0].y - 2 * cardHeight - buttonFrameHeight);
            table.lastPlayedCards[0].setPosition((width - cardWidth) / 2, seatRects[0].y - 2 * cardHeight - buttonFrameHeight);
            table.playedCards[1].setPosition(32 - cardWidth / 2, seatRects[1].y - cardHeight / 2 + 2);
            table.playedCards[2].setPosition((width - cardWidth) / 2, tileHeight + rowGap);
            table.playedCards[3].setPosition(96 - cardWidth / 2, seatRects[3].y - cardHeight / 2);
            table.lastPlayedCards[1].setPosition(32 - cardWidth / 2, seatRects[1].y - cardHeight / 2 + 2);
            table.lastPlayedCards[2].setPosition((width - cardWidth) / 2, tileHeight + rowGap);
            table.lastPlayedCards[3].setPosition(96 - cardWidth / 2, seatRects[3].y - cardHeight / 2);
        }
        // These resets run on every call, including when the resources were already built.
        table.handValid = true;
        table.inProgress = true;
        passDirection = 0;

        for (i = 0; i < 4; i++) {
            table.totalScores[i] = 0;
            table.roundScores[i] = 0;
        }

        resetRound();
        return true;
    }

    /**
     * While the tip is showing, only select or 5 dismisses it, and every other key is ignored.
     * Otherwise the input time is recorded, 5 is treated as select, and the remaining keys go to
     * the ControlBar.
     */
    public void keyPressed(int keyCode) {
        int key = GameUi.mapKey(keyCode);
        if (tipCountdown > -1) {
            if (key == Widget.KEY_SELECT || key == Canvas.KEY_NUM5) {
                tipCountdown = -1;
                repaintLater(-1);
            }
        } else {
            lastInputMillis = System.currentTimeMillis();
            if (Canvas.KEY_NUM5 == key)
                key = Widget.KEY_SELECT;
            if (-21 == key) {
                // buttons[0] is enabled only while the menu is open, so key -21 closes an open
                // menu and otherwise opens it through button 6.
                if (buttons[0].isEnabled())
                    onEvent(buttons[0], 1001);
                else onEvent(buttons[6], 1001);
            } else if (-22 == key) {
                // Key -22 closes the menu and moves focus to the last-round button, so its hint
                // appears.
                showMainMenu(false);
                handMenu.clearSelection();
                handMenu.focusChild(buttons[7]);
                updateHint();
            } else controlBar.handleKey(key);
        }
    }

    /**
     * Global shortcuts run first, for players and observers alike. Only seat 0's own turn keys
     * follow, and observers stop after the shortcuts.
     */
    public void keyReleased(int keyCode) {
        int key = GameUi.mapKey(keyCode);
        switch (key) {
            case Canvas.KEY_POUND:
                // Turning chat off also drops any pending new-message flag.
                GameUi.session.chatEnabled = !GameUi.session.chatEnabled;
                boolean chat = GameUi.session.chatEnabled;
                if (!chat) chatPending = false;
                room.setChatOption(chat);
                break;
            case Canvas.KEY_NUM4:
                // Action 0 is not the ignored 1002, so onEvent treats this like pressing the chat
                // button.
                onEvent(buttons[1], 0);
                break;
            case Canvas.KEY_NUM0:
                if (actionButtons[0].isFocusable() && actionButtons[0].isEnabled()) {
                    tableMenu.focusChild(actionButtons[0]);
                    onEvent(actionButtons[0], 1001);
                }
                break;
            case Canvas.KEY_NUM9:
                onEvent(buttons[4], 0);
                break;
            case Canvas.KEY_STAR:
                GameSession.soundEffects = !GameSession.soundEffects;
        }
        // Observers get no play or exchange keys.
        if (table.observer)
            return;
        if (activeSeat == 0) {
            switch (key) {
                case Canvas.KEY_NUM2:
                    // Mirrors the actionButtons[1] branch of onEvent. When leadSeat is 0
                    // the play needs validateLead, otherwise validateFollow. Keep the two branches in
                    // step.
                    if (phase == 6 && actionButtons[2].isEnabled()) {
                        table.confirmExchange();
                        return;
                    }
                    if (actionButtons[1].enabled && phase == 7) {
                        if (table.leadSeat == 0) {
                            if (table.validateLead()) {
                                actionButtons[1].setEnabled(false);
                                table.playTurn();
                                turnActive = false;
                                return;
                            }
                            return;
                        }
                        if (table.validateFollow()) {
                            actionButtons[1].setEnabled(false);
                            table.playTurn();
                            turnActive = false;
                            return;
                        }
                        return;
                    }
                    break;
                case Canvas.KEY_NUM0:
                    if (actionButtons[0].isFocusable() && actionButtons[0].isEnabled()) {
                        tableMenu.focusChild(actionButtons[0]);
                        onEvent(actionButtons[0], 1001);
                    }
            }
        }
    }

    /**
     * Paints in layers: background and logo; avatars with status tags; timer and pass badge; the
     * trick area; the widgets; then the last-round panel, hint, scores and tip on top. Anchor 20
     * is TOP | LEFT.
     */
    public void paint(Graphics g) {
        g.setFont(Config.font);
        g.setColor(6734963);
        g.fillRect(0, 0, 128, 150);
        g.drawImage(logoImage, 38, 49, 20);

        for (int i = 0; i < 4; i++) {
            // Only the first two avatar frames are used, chosen by the parity of avatarIndex. Seat
            // status 2 adds the first tag icon and status 4 the second.
            g.drawImage(avatarFrames[table.seats[i].avatarIndex % 2], seatRects[i].x, seatRects[i].y, 20);
            if (table.seats[i].status == 2)
                g.drawImage(tagIcons[0], seatRects[i].x, seatRects[i].y + tileHeight - 6, 20);
            else if (table.seats[i].status == 4)
                g.drawImage(tagIcons[1], seatRects[i].x, seatRects[i].y + tileHeight - 6, 20);
        }
        if (turnActive)
            drawTimer(g);
        if (showPassBadge)
            drawPassBadge(g);
        // While the last-round panel is up, the trick area is skipped, since the panel covers it.
        // Otherwise seat cards replace the current trick while seatCardsTimer runs.
        if (lastRoundTimer <= 0)
            if (seatCardsTimer > 0)
                drawSeatCards(g);
            else drawPlayedCards(g);
        if (controlBar != null)
            controlBar.paint(g);
        if (lastRoundTimer > 0)
            drawLastRound(g);
        if (statusKind > 0)
            drawHintBanner(g);
        if (scoreTimer > 0)
            drawScores(g);
        if (tipCountdown > -1)
            GameUi.drawTip(g, "游戏中,[过牌]按钮[换牌]按纽快捷键为[数字键2]表示出牌或者换牌。", 88);
    }

    /**
     * Writes the countdown in red at the active seat's box, padded to two digits (7 becomes "07").
     * Negative values draw nothing.
     */
    public void drawTimer(Graphics g) {
        g.setColor(0x00ff0000);
        if (countdown < 0)
            return;
        count = countdown;
        if (count < 10)
            countText = new StringBuffer().append("0").append(Integer.toString(count)).toString();
        else countText = Integer.toString(count);
        g.drawString(countText, hitAreas[activeSeat].x, hitAreas[activeSeat].y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Frames the four previous-trick slots with a panel. It starts 10 pixels left of the left slot
     * and 10 above the top slot, and spans to the right slot plus one card and 10 pixels. right
     * and bottom hold width and height, not coordinates.
     */
    private void drawLastRound(Graphics g) {
        // Clearing the text stops the hint banner, which paint draws after this, from showing
        // anything.
        statusText = "";
        int left = table.playedCards[1].getX() - 10;
        int top = table.playedCards[2].getY() - 10;
        int right = table.playedCards[3].getX() - left + cardWidth + 10;
        int bottom = table.playedCards[0].getY() - top + cardHeight + 10;
        drawPanel(left, top, right, bottom, 3, "上轮：", g);
        for (int i = 0; i < 4; i++) {
            // A slot holding -2 is empty; it is disabled and not painted.
            if (table.lastPlayedCards[i].getValue() != -2) {
                table.lastPlayedCards[i].setEnabled(true);
                table.lastPlayedCards[i].paint(g);
            } else table.lastPlayedCards[i].setEnabled(false);
        }
    }

    private void drawPlayedCards(Graphics g) {
        for (int i = 0; i < 4; i++) {
            if (table.playedCards[i].getValue() != -2) {
                table.playedCards[i].setEnabled(true);
                table.playedCards[i].paint(g);
            } else table.playedCards[i].setEnabled(false);
        }
    }

    /**
     * Lays out each seat's face-up cards at draw time. Each card overlaps the next by 5 pixels,
     * and 0xfffffffe is the int -2 empty marker.
     */
    private void drawSeatCards(Graphics g) {
        int j;
        for (int i =
                0; i < table.seatCounts[0]; i++) {
            if (table.seatCards[0][i].getValue() != 0xfffffffe) {
                table.seatCards[0][i].setEnabled(true);
                // Centres the row: x = (128 - n*(cardWidth-5))/2 + i*(cardWidth-5). For example,
                // 13 cards 15 pixels wide step 10 pixels and start at x = -1.
                table.seatCards[0][i].setPosition((128 -
                        table.seatCounts[0] * (cardWidth - 5)) / 2 + i * (cardWidth - 5),
                        table.playedCards[0].getY());
                table.seatCards[0][i].paint(g);
            } else table.seatCards[0][i].setEnabled(false);
        }

        for (j = 0; j < table.seatCounts[2]; j++) {
            if (table.seatCards[2][j].getValue() != 0xfffffffe) {
                table.seatCards[2][j].setEnabled(true);
                table.seatCards[2][j].setPosition((128 - table.seatCounts[2] *
                        (cardWidth - 5)) / 2 + j * (cardWidth - 5),
                        table.playedCards[2].getY());
                table.seatCards[2][j].paint(g);
            } else table.seatCards[2][j].setEnabled(false);
        }

        for (j = 0; j < table.seatCounts[1]; j++) {
            if (table.seatCards[1][j].getValue() != 0xfffffffe) {
                table.seatCards[1][j].setEnabled(true);
                // The left seat's row starts at (10 + (14 - n) * step) / 2. With cardWidth 12
                // (step 7) and 14 cards, it starts at x 5, just below the seat's avatar centre.
                table.seatCards[1][j].setPosition((10 + (14 - table.seatCounts[1]) *
                        (cardWidth - 5)) / 2 + j * (cardWidth - 5), seatRects[1].y + cardHeight / 2 + 2);
                table.seatCards[1][j].paint(g);
            } else table.seatCards[1][j].setEnabled(false);
        }

        for (j = 0; j < table.seatCounts[3]; j++) {
            if (table.seatCards[3][j].getValue() != 0xfffffffe) {
                table.seatCards[3][j].setEnabled(true);
                // The right row adds 128 - 14*step - 10 to the left formula. With step 7 and 14
                // cards it starts at 25, and the last card ends at 128.
                table.seatCards[3][j].setPosition((10 + (14 - table.seatCounts[3]) *
                                (cardWidth - 5)) / 2 + (128 -
                                14 * (cardWidth - 5) - 10) + j * (cardWidth - 5),
                        table.playedCards[3].getY());
                table.seatCards[3][j].paint(g);
            } else table.seatCards[3][j].setEnabled(false);
        }
    }

    /**
     * Converts wall-clock time into whole seconds. For example, a 700 ms remainder plus 1500 ms
     * elapsed gives 2200 ms: two onSecond calls and 200 ms carried over. The first tick after a
     * reset only records the time.
     */
    public void tick(long now) {
        synchronized (lock) {
            if (0L == lastTickMillis)
                lastTickMillis = now;
            long total = (now -
                    lastTickMillis + tickRemainder);
            lastTickMillis = now;
            if (total < 1000L) {
                tickRemainder = total;
            } else {
                int secs = (int) (total / 1000L);
                tickRemainder = total % 1000L;
                // countdown is lowered one second before each onSecond call, so a late tick still
                // has one call see zero.
                int i = 0;
                for (i = 0; i < secs; i++) {
                    countdown--;
                    onSecond();
                }
                // The tip countdown moves only on ticks that complete at least one second. When it
                // reaches -1, a repaint removes the tip.
                if (tipCountdown > -1)
                    tipCountdown--;
                if (tipCountdown == -1) {
                    repaintLater(-1);
                } else if (tipCountdown > -2)
                    tipCountdown--;
            }
        }
    }

    /**
     * Runs once per elapsed second. It lowers the overlay timers, and at a countdown of exactly
     * zero on seat 0 it acts for the player. Because the check is exact, the automatic action
     * fires only once per countdown.
     */
    private void onSecond() {
        if (lastRoundTimer >= 0)
            lastRoundTimer--;
        if (scoreTimer >= 0)
            scoreTimer--;
        // The timeout applies only to a seated player whose turn is active, and only when no
        // update is pending or the table allows action.
        if ((!table.updatePending || table.canAct) && (
                !table.observer && turnActive))
            if (countdown == 0 && activeSeat == 0) {
                if (phase == 1) {
                    actionButtons[0].setEnabled(false);
                    table.sendReady();
                } else if (phase == 6) {
                    // At exchange timeout, the first three hand cards are raised as the cards to
                    // swap and the rest are lowered before confirming.
                    for (int i = 0; i < 3; i++)
                        table.handCards[i].setRaised(true);
                    for (int i = 3; i < 13; i++)
                        table.handCards[i].setRaised(false);
                    actionButtons[2].setEnabled(false);
                    table.confirmExchange();
                } else if (phase == 7) {
                    // At play timeout, the turn is passed and the play button is disabled so it
                    // cannot be sent twice.
                    actionButtons[1].setEnabled(false);
                    table.passTurn();
                }
            }
        repaint();
    }

    /**
     * A zero lastTickMillis makes the next tick restart measuring from its own time, so time spent
     * before the reset is not charged to the new 59-second turn.
     */
    public void resetTimers() {
        synchronized (lock) {
            lastTickMillis = 0L;
            tickRemainder = 0L;
            countdown = 59;
        }
    }

    public void repaintLater(int delay) {
        repaint();
    }

    public void itemStateChanged(Item item) {

    }

    /**
     * Every command plays the click. OK acts on whichever form is showing, and Cancel just returns
     * to this canvas.
     */
    public void commandAction(Command command, Displayable d) {
        playSound();
        if (command == okCommand) {
            if (d == exitForm) {
                // The request option exists only while exitRequests is below 3, because
                // showExitForm adds the choice only then. Otherwise OK always forces the leave.
                if (table.exitRequests < 3 && exitChoice.getSelectedIndex() == 0) {
                    // Sending a request keeps the player at the table and shows a notice that
                    // returns here.
                    table.sendExitRequest();
                    new AlertBox().show("游戏提示", "退出请求已经发送。", this);
                } else {
                    table.sendLeave(false);
                    this.exitToLobby(true);
                }
            }
            if (d == settingsForm) {
                applySettings();
                GameUi.app.display.setCurrent(this);
            }
        } else if (command == cancelCommand) {
            display.setCurrent(this);
        }
    }

    /**
     * Reads the settings options by index: 0 sound, 1 block chat (stored inverted as chatEnabled),
     * 2 auto ready, and 3 allow spectators, which exists only for players.
     */
    private void applySettings() {
        GameSession.soundEffects = settingsChoice.isSelected(0);
        GameUi.session.autoReady = settingsChoice.isSelected(2);
        GameUi.session.save(true);
        boolean val = !settingsChoice.isSelected(1);
        if (GameUi.session.chatEnabled != val) {
            GameUi.session.chatEnabled = val;
            room.setChatOption(val);
        }
        if (!table.observer)
            if (settingsChoice.size() > 2) {
                boolean allow = settingsChoice.isSelected(3);
                // A new spectator status (1 allows, 0 forbids) is sent to the server only when the
                // option has actually changed.
                if (allow != GameUi.session.allowSpectate) {
                    GameUi.session.allowSpectate = allow;
                    if (!table.observer)
                        table.setPlayerStatus(allow ? 1 : 0);
                }
            }
    }

    /**
     * Handles dialog results by the type code the dialog was opened with. Most results either
     * return to this canvas, leave for the lobby, or go back to the main menu.
     */
    public void onDialogResult(int result, int type) {
        if (type == 1 && result == AlertBox.RESULT_OK) {
            GameUi.app.display.setCurrent(this);
        } else if (type == 4) {
            if (AlertBox.RESULT_YES == result) {
                table.sendLeave(false);
                exitToLobby(true);
            } else GameUi.app.display.setCurrent(this);
        } else if (type == 5) {
            if (result == AlertBox.RESULT_YES) {
                table.stopConnection();
                GameUi.app.returnToMenu();
            } else GameUi.app.display.setCurrent(this);
        } else if (type == 6)
            exitToLobby(false);
        else if (type == 8) {
            if (result == AlertBox.RESULT_OK)
                GameUi.app.returnToMenu();
        } else if (type == 9) {
            if (result == AlertBox.RESULT_OK) exitToLobby(
                    true);
        } else if (type == 5) {
            if (result == AlertBox.RESULT_NO) display.setCurrent(this);
            else if (result == AlertBox.RESULT_YES) {
                this.table.sendExitAnswer(true);
                exitToLobby(true);
            }
        } else if (type == 4) {
            if (result == AlertBox.RESULT_NO) display.setCurrent(this);
            else if (result == AlertBox.RESULT_YES) {
                table.sendLeave(false);
                this.exitToLobby(true);
            }
        } else if (type == 3) {
            boolean spectator = false;
            if (result == AlertBox.RESULT_NO)
                spectator = false;
            else if (result == AlertBox.RESULT_YES)
                spectator = true;
            table.sendExitAnswer(spectator);
            display.setCurrent(this);
        } else if (type == 20060814)
            if (result == AlertBox.RESULT_OK) this.display.setCurrent(this);
    }

    /**
     * Places the local hand. Up to 9 cards go in one centred row; more than 9 split so that the
     * last 7 form a lower row. Cards step cardWidth - 1, overlapping by 1 pixel.
     */
    public void layoutHand() {
        int cardCount = table.seats[0].cardCount;
        int startX = 0;
        int startY = 0;
        if (cardCount > 9) {
            // For example, 13 cards 15 pixels wide step 14. The first 6 start at (128 - 84) / 2 =
            // 22 in the upper row.
            startX = (128 - (cardCount - 7) * (cardWidth - 1)) / 2;
            startY = 150 - tileHeight - cardHeight * 2 + 2;
        } else {
            startX = (128 - cardCount * (cardWidth - 1)) / 2;
            startY = 150 - tileHeight - cardHeight + 2;
        }

        for (int i = 0; i < cardCount; i++) {
            // At card count - 7 (index 6 for 13 cards), it moves to the lower row: x = (128 - 98)
            // / 2 = 15 and y one card height lower, overlapping by 1 pixel.
            if (i == cardCount - 7 && i != 0)
                if (cardCount > 9) {
                    startX = (128 - 7 * (cardWidth - 1)) / 2;
                    startY += cardHeight - 1;
                }
            table.handCards[i].setPosition(startX, startY);
            // A raised card is drawn higher by its raise offset.
            if (table.handCards[i].isRaised()) {
                table.handCards[i].setPosition(startX, startY - table.handCards[i].getRaiseOffset());
            } else table.handCards[i].setPosition(startX, startY);
            startX += cardWidth - 1;
        }
    }

    /**
     * Opening the chat clears the pending new-message flag.
     */
    public void setChatOpen(boolean chatOpen) {
        this.chatOpen = chatOpen;
        if (chatOpen)
            chatPending = false;
    }

    /**
     * Single handler for every widget. Action 1002 is ignored; menu-group events play a click.
     * Button presses are matched by identity, and the action-button checks are not chained to the
     * menu ones.
     */
    public void onEvent(Object sender, int action) {
        if (1002 == action) return;
        else if (sender == handMenu ||
                sender == tableMenu)
            playSound();
        if (sender instanceof GameButton) {
            if (sender == buttons[6])
                showMainMenu(true);
            else if (sender == buttons[0])
                showMainMenu(false);
            else if (sender == buttons[1]) {
                // With chat disabled, a notice asks the user to enable chat in the game settings
                // instead of opening it.
                if (GameUi.session.chatEnabled) {
                    chatOpen = true;
                    chatPending = false;
                    if (null == chat)
                        chat = new ChatRoom(this, GameUi.app.display, room);
                    chat.open(true);
                } else {
                    new AlertBox().showNotice("聊天提示",
                            "聊天功能已被屏蔽,请在游戏设置中开启聊天功能.");
                }
            } else if (sender == buttons[2])
                showSettings();
            else if (sender == buttons[3]) {
                // Builds the player list in the order seat 0, 2, 3, 1, labelled right, left, up
                // and down. Only the last entry's formatName gets the not-observer flag.
                String info = new StringBuffer().append("右：\n").append(GameUi.formatName
                        (table.seats[0].name, false)).append("\n左：\n")
                        .append(GameUi.formatName(table.seats[2].name, false)).append("\n上：\n")
                        .append(GameUi.formatName(table.seats[3].name, false))
                        .append("\n下：").append("\n").append(GameUi.formatName(table.seats[1].name, !table.observer)).toString();
                new AlertBox().show("用户信息",
                        new StringBuffer().append(info).append(" ").toString(), this,
                        20060814, "返回", 1);
            } else if (sender == buttons[4])
                new AlertBox().show("帮助",
                        "打法规则:\n1:每一局游戏都要重新发牌，拿到牌后选出三张牌交换。\n2：交换后手中有草花2的人作为庄家。庄家先出。\n3：每局游戏的第一轮必须出草花2。每局游戏的第一轮不能出分值牌（黑桃Q和红桃）。\n4：若本局游戏还没有出过红桃且手中还有除红桃外的其他牌时不能出红桃。\n5：其他玩家出牌时，先出和庄家牌花色一致的牌，若没有该花色的牌可任选一张出掉。\n6：一轮结束后，最大方得到该轮的所有分牌。\n\n功能选项：\n返回：关闭系统菜单，返回游戏界面。\n聊天室：可以同参与游戏的玩家聊天。\n设置：游戏的功能设置。\n用户: 查看用户信息。\n帮助：游戏的使用方法。\n退出：返回到游戏大厅，游戏将会退出。\n\n示例客服电话：\n010－00000000。\n示例客服信箱：\nsupport@mail.example。\n" +
                        "\n示例手机游戏主页：\nhttp://mobile.example。\n" +
                        "\n快捷键说明:\n" +
                        "\n　0：开始\n" +
                        "　2：换牌或出牌\n" +
                        "　4：进入聊天室\n" +
                        "　5：确定\n" +
                        "　9：游戏帮助\n" +
                        "　*：声音开关\n" +
                        "　#：聊天开关", this, 20060814, "返回 ", 1);
            else if (sender == buttons[5]) {
                // Drops the static image array reference before choosing how to leave.
                gameImages = null;
                // Observers confirm leaving spectating, players mid-game confirm abandoning it,
                // and anyone else gets the request or force exit form.
                if (table.observer) {
                    confirmLeaveSpectate();
                    return;
                }
                if (table.inProgress) confirmLeave();
                else showExitForm();
            } else if (sender == buttons[7]) {
                // The last-round overlay is offered only during trick play and lasts 3 seconds of
                // onSecond ticks.
                if (phase == 7) {
                    lastRoundTimer = 3;
                    repaint();
                }
            } else if (sender == buttons[8]) {
                scoreTimer = 3;
                repaint();
            }
            // Ready is confirmed only if sendReady succeeds. Play runs only if the selected cards
            // pass lead or follow validation, depending on whether seat 0 leads.
            if (sender == actionButtons[0] && actionButtons[0].isEnabled()) {
                if (table.sendReady())
                    turnActive = false;
            } else if (sender == actionButtons[1] && actionButtons[1].enabled) {
                if (table.leadSeat == 0) {
                    if (table.validateLead()) {
                        actionButtons[1].setEnabled(false);
                        table.playTurn();
                        turnActive = false;
                    }
                } else if (table.validateFollow()) {
                    actionButtons[1].setEnabled(false);
                    table.playTurn();
                    turnActive = false;
                }
            } else if (sender == actionButtons[2] && actionButtons[2].isEnabled()) {
                table.confirmExchange();
            }
        } else if (sender == handMenu) {
            // UP or DOWN out of the bottom menu closes the menu. After the deal, focus moves into
            // the hand; before the deal, focus stays among the ControlBar's groups.
            updateHint();
            if (sender == handMenu && (Widget.KEY_UP == action || Widget.KEY_DOWN == action))
                showMainMenu(false);
            if (Widget.KEY_UP == action) {
                if (!table.observer) {
                    if (!table.dealt)
                        controlBar.selectPrevious();
                    else {
                        controlBar.selectFirst();
                        selectCardFront();
                    }
                }
                statusKind = -1;
            } else if (Widget.KEY_DOWN == action) {
                if (!table.dealt) {
                    controlBar.selectPrevious();
                } else {
                    // If any action button can take focus (ready, exchange, or a selectable play),
                    // DOWN moves to that group. Otherwise a player's focus goes to the hand.
                    boolean rightMost = actionButtons[0].isEnabled() ||
                            actionButtons[2].isEnabled() || (
                            actionButtons[1].isEnabled() &&
                                    actionButtons[1].isSelectable());
                    if (rightMost) controlBar.selectPrevious();
                    else if (!table.observer)
                        selectCardBack();
                    statusKind = -1;
                }
            }
        } else if (sender == tableMenu) {
            // In the table menu, UP wraps to the last group. DOWN goes to the next group before
            // the deal, and to the hand after it.
            if (Widget.KEY_UP == action)
                controlBar.selectLast();
            else if (Widget.KEY_DOWN == action) {
                if (!table.dealt) {
                    controlBar.selectNext();
                } else {
                    statusKind = -1;
                    controlBar.selectFirst();
                    selectCardBack();
                }
            }
        } else if (sender instanceof Card) {
            // Card navigation moves between groups only while seat 1 has status 1. A repaint
            // follows every card event.
            if (table.seats[1].status == 1) {
                if (Widget.KEY_UP == action)
                    controlBar.selectNext();
                if (Widget.KEY_DOWN == action)
                    controlBar.selectLast();
            }
            repaintLater(30);
        }
    }

    /**
     * Only a tap inside the tip's 30 by 16 close area at GameUi.hitPos dismisses the tip. Other
     * taps do nothing.
     */
    public void pointerReleased(int x, int y) {
        if (tipCountdown > -1) {
            if (x >= GameUi.hitPos[0] && x <= GameUi.hitPos[0] + 30 && y >= GameUi.hitPos[1] && y <= GameUi.hitPos[1] + 16) {
                tipCountdown = -1;
                repaintLater(-1);
            }
        }
    }

    public void onActiveChanged(Object toggle, boolean on) {
    }

    /**
     * Focuses a card for entry from the front. With more than 16 cards it takes index count - 6;
     * otherwise the middle one, index 6 for 13 cards.
     */
    private void selectCardFront() {
        int cardCount = handLayout.cardCount;
        if (cardCount > 16)
            table.handCards[cardCount - 6].requestFocus();
        else table.handCards[cardCount / 2].requestFocus();
    }

    /**
     * The same as selectCardFront, except that above 16 cards it focuses index (count - 13) / 2.
     */
    private void selectCardBack() {
        int cardCount = handLayout.cardCount;
        if (cardCount > 16)
            table.handCards[(cardCount - 13) / 2].requestFocus();
        else table.handCards[cardCount / 2].requestFocus();
    }

    /**
     * Both confirmations use dialog type 4, which onDialogResult turns into a leave on yes.
     */
    public void confirmLeave() {
        GameUi.showConfirm("提示",
                "游戏正在进行中，如果您现在退出，其他游戏者将无法继续进行游戏。\n您一定要退出本游戏吗？", this,
                4);
    }

    public void confirmLeaveSpectate() {
        GameUi.showConfirm("提示", "你是否要退出旁观，返回大厅？", this, 4);
    }

    private void showExitForm() {
        // The form is built once. Its items are rebuilt on each show because the choice is present
        // only while exitRequests is below 3.
        if (null == exitForm) {
            exitForm = new Form("退出提示");
            exitForm.addCommand(this.okCommand);
            exitForm.addCommand(this.cancelCommand);
            exitForm.setCommandListener(this);
            String choices[] = {"请求退出", "强行退出"};
            exitChoice = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, choices, null);
        }

        // Every item is removed before re-adding, so the choice and the prompt never pile up
        // across shows.
        for (int i = exitForm.size() - 1; i >= 0; i--) {
            exitForm.delete(i);
        }

        String promptText = null;
        // Below three requests, index 0 of the choice is "request exit" and index 1 is "force
        // exit". From three requests on, only forcing is possible.
        if (table.exitRequests < 3)
            promptText = "‘请求退出’将向其他玩家发出退出请求，大家都同意后才能退出游戏；您要‘强行退出’吗？";
        else promptText = "很抱歉，您不能再请求退出了，只能强行退出，您要‘强行退出’吗？";

        if (table.exitRequests < 3)
            exitForm.append(exitChoice);
        exitForm.append(promptText);

        display.setCurrent(exitForm);
    }

    /**
     * Plays the click only while table.initialized is false.
     */
    public void playSound() {
        if (table.initialized) {
            return;
        }
        GameUi.playSound(0);
    }

    /**
     * Switches between the open menu (entries 0 to 5 usable, focus on the first) and the closed
     * menu (opener, last-round and score buttons usable, focus on the opener). Entries are toggled
     * only when their state differs.
     */
    public void showMainMenu(boolean show) {
        if (buttons[0].enabled != show)
            for (int i = 0; i < 6; i++) {
                this.buttons[i].setEnabled(show);
                this.buttons[i].setFocusable(show);
            }
        handMenu.clearSelection();
        if (!show)
            handMenu.focusChild(buttons[6]);
        else handMenu.focusChild(buttons[0]);
        buttons[6].setEnabled(!show);
        buttons[7].setEnabled(!show);
        buttons[8].setEnabled(!show);
        repaintLater(40);
    }

    /**
     * Type 1 is a new message: it marks chat pending unless the chat is open. Type 2 marks the
     * chat closed.
     */
    public void handleChatEvent(int type) {
        switch (type) {
            case 1:
                if (!chatOpen) {
                    chatPending = true;
                    repaintLater(41);
                }
                break;
            case 2:
                chatOpen = false;
        }
    }

    /**
     * The form is built once. On each show, the spectator option is removed and then re-appended
     * only for players, and every option is set from the current session values.
     */
    private void showSettings() {
        String choices[] = {"开启声音提示", "屏蔽聊天消息", "匹配后自动举手", "允许旁观"};
        if (null == settingsForm) {
            settingsForm = new Form("游戏设置");
            settingsChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, choices, null);
            settingsForm.append(settingsChoice);
            settingsForm.addCommand(this.okCommand);
            settingsForm.addCommand(this.cancelCommand);
            settingsForm.setCommandListener(this);
        }
        // optionCount is 3, the index of the spectator option. Deleting it when present keeps a
        // second copy from being added.
        int optionCount = choices.length - 1;
        if (settingsChoice.size() > optionCount)
            settingsChoice.delete(optionCount);
        if (!table.observer) {
            settingsChoice.append("允许旁观", null);
            settingsChoice.setSelectedIndex(optionCount, GameUi.session.allowSpectate);
        }
        settingsChoice.setSelectedIndex(0, GameSession.soundEffects);
        settingsChoice.setSelectedIndex(1, !GameUi.session.chatEnabled);
        settingsChoice.setSelectedIndex(2, GameUi.session.autoReady);
        GameUi.app.display.setCurrent(settingsForm);
    }

    /**
     * Leaves the room, clears the seats (quitGame is passed to clearSeatStatus), closes any chat,
     * stops the turn timer and shows the room screen.
     */
    public void exitToLobby(boolean quitGame) {
        room.leaveRoom();
        table.clearSeatStatus(quitGame);
        if (chat != null)
            chat.close();
        turnActive = false;
        this.display.setCurrent(this.room);
        System.gc();
    }

    /**
     * Clears every played and hand card to the empty marker -2 and gives the turn to seat 0 with a
     * fresh countdown. Only players get the ready button. phase is set to 1 last.
     */
    public void resetRound() {
        for (int i = 0; i < 4; i++) {
            table.playedCards[i].setValue(-2);
            table.lastPlayedCards[i].setValue(-2);
        }

        for (int i = 0; i < 13; i++) {
            table.handCards[i].setValue(-2);
            table.handCards[i].setEnabled(false);
        }

        if (!table.observer) {
            actionButtons[0].setEnabled(true);
        }
        actionButtons[1].setEnabled(false);
        actionButtons[2].setEnabled(false);
        table.dealt = false;
        activeSeat = 0;
        showMainMenu(false);
        tableMenu.clearSelection();
        // Index 0 is the ready button, the first child added to the table menu.
        tableMenu.setSelectedIndex(0);
        turnActive = true;
        table.canAct = false;
        resetTimers();

        showPassBadge = false;
        repaint();
        phase = 1;
    }

    /**
     * Only the last-round and score buttons have hints ("last round play" and "view score"). Any
     * other focus clears the banner by setting statusKind to -1.
     */
    private void updateHint() {
        statusKind = 2;
        if (handMenu.getSelected() == buttons[7])
            statusText = "上轮出牌";
        else if (handMenu.getSelected() == buttons[8])
            statusText = "查看得分";
        else {
            statusText = null;
            statusKind = -1;
        }
    }

    /**
     * Draws a small-font label right-aligned 10 pixels from the edge, just above the bottom button
     * row. Its width is the text width plus 5.
     */
    private void drawHintBanner(Graphics g) {
        if (statusText == null || statusText == "")
            return;
        Font newFont = Font.getFont(0, 0, 8);
        int width = newFont.stringWidth(statusText) + 5;
        int height = newFont.getHeight() + 4;
        int drawY = 150 - height -
                buttonFrameHeight;
        int drawX = 128 - width - 10;
        g.setFont(newFont);
        g.setColor(27114);
        g.fillRoundRect(drawX, drawY, width, height, 5, 4 | Graphics.TOP);
        g.setColor(0x00FFFFFF);
        g.drawString(statusText, drawX + 3, drawY + 1, 4 | Graphics.TOP);
    }

    /**
     * Draws a five-line score panel inset 7 pixels, centred vertically. The header columns bottom,
     * left, top and right show scores 0 to 3.
     */
    private void drawScores(Graphics g) {
        int left = 7;
        int top = (150 - (Config.lineHeight * 5)) / 2;
        int w = 128 - left * 2;
        int h = Config.lineHeight * 5;
        statusText = "";
        drawPanel(left, top, w, h, 4, "计分", g);
        int c = 255;
        g.setColor(c);
        g.drawString("上轮", left + 5, (top + Config.lineHeight + 5) +
                5, 4 | Graphics.TOP);
        g.drawString("累计", left + 5, (top + 2 * (Config.lineHeight + 5)) +
                5, 4 | Graphics.TOP);
        int x[] = new int[4];
        // Columns sit at 2/6 to 5/6 of the panel width. For example, w = 114 gives x = 45, 64, 83
        // and 102.
        x[0] = left + w * 2 / 6;
        x[1] = left + w * 3 / 6;
        x[2] = left + w * 4 / 6;
        x[3] = left + w * 5 / 6;
        g.drawString("下", x[0], top + 5, 4 | Graphics.TOP);
        g.drawString("左", x[1], top + 5, 4 | Graphics.TOP);
        g.drawString("上", x[2], top + 5, 4 | Graphics.TOP);
        g.drawString("右", x[3], top + 5, 4 | Graphics.TOP);
        c = 16711680;
        g.setColor(c);
        g.drawLine(left + 5, (top + Config.lineHeight +
                5) + 2, left + w - 10, (top + Config.lineHeight + 5) + 2);
        g.drawLine(left + Config.lineHeight * 2, top + 5,
                left + Config.lineHeight * 2, top +
                        h - 5);
        c = 16711680;
        g.setColor(c);
        // The last-round row is shown once a round has been scored, when any last score is nonzero.
        if (table.lastScores[0] != 0 ||
                table.lastScores[1] != 0 || table.lastScores[2] != 0 || table.lastScores[3] != 0)
            for (int i = 0; i < 4; i++)
                g.drawString(new StringBuffer().append(table.lastScores[i]).append(" ").toString(), x[i], (top +
                        Config.lineHeight + 5) + 5, 4 | Graphics.TOP);

        // The total row is always drawn, even when every total is zero.
        for (int i = 0; i < 4; i++)
            g.drawString(new StringBuffer().append(table.totalScores[i]).append(" ").toString(), x[i], (top + 2 *
                    (Config.lineHeight + 5)) + 5, 4 | Graphics.TOP);
    }

    /**
     * Draws an outlined, filled rounded frame, then a second one inset by margin on every side,
     * and puts the label at the top left. Anchor 0x10 | 4 is TOP | LEFT.
     */
    private void drawPanel(int left, int top, int width, int height, int margin, String label, Graphics g) {
        int j = margin;
        int c = 7169368;
        g.setColor(c);
        g.drawRoundRect(left, top, width, height, 10, 10);
        c = 6724095;
        g.setColor(c);
        g.fillRoundRect(left + 1, top + 1, width - 1, height - 1, 10, 10);
        c = 5392960;
        g.setColor(c);
        g.drawRoundRect(left + j, top + j, width - 2 * j, height - 2 * j, 10, 10);
        c = 16314843;
        g.setColor(c);
        g.fillRoundRect(left + 1 + j, top + 1 + j, width - (1 + 2 * j), height -
                (1 + 2 * j), 10, 10);
        c = 255;
        g.setColor(c);
        g.drawString(label, left + 5, top + 5, 0x10 | 4);
    }

    /**
     * Directions 1 to 3 draw a badge centred near the screen middle (anchor 1 | 2 is HCENTER |
     * VCENTER). Any other direction draws nothing.
     */
    private void drawPassBadge(Graphics g) {
        switch (passDirection) {
            case 1:
                // The badge sits one chip frame height above the screen centre (64, 75). Direction
                // 1 shows passBadgeA, 2 shows passBadgeB and 3 shows passBadgeC.
                g.drawImage(passBadgeA, 64, 75 - buttonFrameHeight, 1 | 2);
                return;
            case 2:
                g.drawImage(passBadgeB, 64, 75 - buttonFrameHeight, 1 | 2);
                return;
            case 3:
                g.drawImage(passBadgeC, 64, 75 - buttonFrameHeight, 1 | 2);
                return;
        }
    }

}
