/*
 * Builds and runs the game's menu pages and switches the controlled actor, all through static
 * state shared by every method. setupPage fills the layout fields, per-item flags and icons for
 * one page, paints its background into backGfx and creates the scroll-arrow and dialog actors.
 * handleInput reads keys, checks the selected item's flags and dispatches on its item type. When a
 * dialog is open, startClosing first plays its closing sequence and inputState keeps the pending
 * key so the action runs on a later call. drawLabel keeps two arrow actors beside a text label,
 * and swapPlayer hands the player's position and stats to the next of the first two active
 * entities.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Game extends Canvas implements Runnable {
    private static int backgroundColor = 0x5CB160;
    static BitmapFont[] sprites;
    private static BitmapFont[] imageCache = new BitmapFont[5];
    private static BitmapFont backdrop;
    /**
     * Flipped by the -4 menu item, always together with a vibrate2(500) call, whether chosen by
     * confirm or by left/right.
     */
    private static boolean dirty;

    // Game & Player
    public static int gameState2;
    public static Actor player;
    public static Actor target;
    public static Actor[] activeEntities;
    public static byte[] keyBuffer = new byte[64];
    private static int dirtyFlags;
    private static int clipFlags;
    private static int lastCommand;
    private static boolean hasSave;
    private static int fadeTimer;
    private static int screenId = -1;
    static Graphics screenGraphics;
    static int counter;
    public static boolean paused = false;
    static int cameraX;
    public static int cameraY;
    public static int currentLevel;
    public static int levelCount;
    public static int maxItems = 9;
    public static int cursorIndex = 0;
    public static int maxLevel = 99;

    // Menu layout and state
    private static int pageId;
    private static int contentX;
    private static int popupFlags;
    private static int buttonY;
    private static int listY;
    private static int itemX;
    private static int panelX;
    private static int overlayX;
    private static int panelWidth;
    private static int overlayY;
    private static boolean hasFrame;
    private static boolean hasShadow;
    private static boolean popupVisible;
    private static int padding;
    private static int popupAlpha;
    private static int lineHeight;
    private static int offsetX;
    private static int offsetY2;
    private static int[] itemTypes;
    private static int lastMenu;
    private static int choiceIndex;
    private static int firstIndex;
    private static int choiceCount;
    private static int columns;
    private static int itemPadding;
    private static int highlightColor1;
    private static int fontSize;
    private static int itemHeight;
    /**
     * Per-item bits for the current page; handleInput ignores confirm on an item whose flags have
     * bit 1, 2 or 4 set.
     */
    private static int[] itemFlags = new int[15];
    private static BitmapFont[] itemIcons = new BitmapFont[15];
    /**
     * Vertical offset of each item's icon, or -1 when the item has no icon; setupPage resets both
     * arrays on every page.
     */
    private static int[] itemIconY = new int[15];
    private static boolean dirty2;
    private static boolean fixedHeight;
    private static boolean wrapped;
    private static Actor scrollUp;
    private static int arrowAX;
    private static int arrowAY;
    private static Actor scrollDown;
    private static int arrowBX;
    private static int arrowBY;
    private static Actor buttonA;
    private static Actor buttonB;
    private static Actor dialog;
    private static boolean dialogOpen;
    /**
     * Set by startClosing while the dialog plays its closing sequence; handleInput returns at once
     * while it is set, and setupPage skips creating a dialog.
     */
    private static boolean closing;
    /**
     * Key code kept from a press that only started the close animation; a later handleInput call
     * treats it as if that key were held again.
     */
    private static int inputState;
    private static int prevPage;
    private static int nextPageIndex;
    private static int dirty3;
    public static int chapter;
    private static int nextPage;
    private static boolean dialogPending;
    /**
     * Read by setupPage case 5: message 65620 picks highlight 19 on screen kind 14 and highlight
     * 18 otherwise.
     */
    private static int dialogMsg;
    private static Graphics backGfx;
    static Actor[] actors;
    static int mapWidth;
    static int mapHeight;
    static int mapHeight2;
    static boolean flag;
    /**
     * Read as records of 62 bytes per save slot, with the 1-based selected slot number stored at
     * index 191.
     */
    private static byte[] saveData;
    static int stepIndex = 0;
    static byte[] stepFlags = {0, 0, 1};
    static byte[] percentSteps = {60, 80, 100};

    private static int[] itemsMain;
    private static int[] itemsLevel;
    private static int[] itemsShop;
    private static int[] itemsOptions;
    private static int[] itemsHelp;
    private static int[] itemsExtra;
    private static int[] itemsDetail;
    private static int[] itemsConfirm;

    // Sets up the layout and items of the given menu page and draws its background.
    private static void setupPage(int menuId) {
        // Negative ids set up nothing and leave lastMenu and all layout fields from the previous
        // page.
        if (menuId < 0) {
            return;
        }
        int highlight1 = -1;
        int highlight2 = -1;
        prevPage = 0;
        nextPageIndex = 0;
        dirty3 = 1;

        // Flags from the previous page must not carry over, or items on the new page would stay
        // disabled.
        for (int i = 0; i < itemFlags.length; i++) {
            itemFlags[i] = 0;
        }

        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = null;
            itemIconY[i] = -1;
        }

        // -1 is the sentinel that makes the later step use the item count as the number of visible
        // rows.
        columns = -1;
        switch (menuId) {
            case 0:
                itemTypes = itemsMain;
                pageId = 65536;
                firstIndex = 0;
                fontSize = 6;
                itemPadding = 10;
                highlightColor1 = 0xC5CE21;
                itemHeight = 6;
                highlight1 = -1;
                highlight2 = 17;
                contentX = 14;
                buttonY = 88;
                listY = 114;
                itemX = 17;
                panelX = 0;
                overlayX = 95;
                panelWidth = 176;
                overlayY = 110;
                fixedHeight = true;
                wrapped = false;
                hasFrame = false;
                hasShadow = true;
                columns = 5;
                choiceIndex = 0;
                popupVisible = true;
                padding = 0;
                popupAlpha = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY2 = 0;
                // On screen 6 only contentX differs from the values above: lineHeight / 2 gives
                // 10.
                if (screenId == 6) {
                    lineHeight = 20;
                    contentX = lineHeight / 2;
                    listY = 114;
                    overlayX = 95;
                    overlayY = 110;
                }
                // With a save found, the first item is disabled only when the selected slot's byte
                // at offset 7 is positive and that slot has its progress bit; with no save it is
                // always disabled, and either way the cursor then starts on item 1.
                if (findHighestBit() != -1 || hasSave) {
                    byte slot = saveData[191];
                    // Slot numbers are 1-based, so slot 2 reads saveData[7 + 62] = saveData[69].
                    if (saveData[7 + (slot - 1) * 62] > 0 && hasProgressBit(saveData[191])) {
                        itemFlags[0] |= 2;
                        choiceIndex = 1;
                    }
                } else {
                    itemFlags[0] |= 2;
                    choiceIndex = 1;
                }
                // Every item of type 65548 gets bit 2, which keeps handleInput from acting on it.
                if (!GameSettings.isSupported()) {
                    for (int i = 0; i < itemTypes.length; i++) {
                        if (itemTypes[i] == 65548) {
                            itemFlags[i] |= 2;
                        }
                    }
                }
                dialogOpen = true;
                break;

            case 1:
                choiceCount = (itemTypes = itemsLevel).length;
                pageId = -1;
                firstIndex = 0;
                fontSize = 6;
                itemPadding = 10;
                highlightColor1 = 0xC5CE21;
                itemHeight = 6;
                highlight1 = -1;
                highlight2 = 17;
                buttonY = 87;
                panelX = 29;
                panelWidth = 117;
                fixedHeight = false;
                wrapped = false;
                hasFrame = false;
                hasShadow = true;
                popupVisible = false;
                padding = 0;
                popupAlpha = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY2 = 0;
                choiceIndex = 0;
                dialogOpen = false;
                buttonY = 87;
                popupFlags = 107;
                int rows = 0;
                if (pageId != -1) {
                    byte[] bytes = Game.getArchiveData(pageId);
                    rows = sprites[0].wrapText(bytes, 0, BitmapFont.byteLength(bytes) - 1, popupFlags, BitmapFont.lineStarts);
                }
                // Center the panel vertically around the wrapped text and the item list
                int s = rows * 18 >> 1;
                // Example: 3 items and 2 text rows give overlayY = 5 * 18 + 45 = 135, overlayX =
                // 110 - 67 = 43, s = 18, contentX = 43 + 18 + 16 = 77 and listY = 77 + 18 + 5 =
                // 100.
                overlayY = (choiceCount + rows) * 18 + 5 + 32 + 8;
                listY = (contentX = (overlayX = 110 - (overlayY >> 1)) + s + 16) + s + 5;
                break;

            case 2:
                itemTypes = itemsShop;
                pageId = 65545;
                firstIndex = 0;
                fontSize = 11;
                itemPadding = 6;
                highlightColor1 = 0x54FF;
                itemHeight = 6;
                highlight1 = 18;
                highlight2 = 17;
                contentX = 14;
                buttonY = 88;
                listY = 36;
                itemX = 17;
                panelX = 0;
                overlayX = 0;
                panelWidth = 176;
                overlayY = 220;
                fixedHeight = true;
                wrapped = false;
                columns = 9;
                hasFrame = false;
                hasShadow = false;
                popupVisible = true;
                padding = 0;
                popupAlpha = 4;
                lineHeight = 20;
                dirty2 = true;
                offsetX = 0;
                offsetY2 = 0;
                dialogOpen = true;
                break;
            case 3:
                itemTypes = itemsExtra;
                pageId = 65540;
                firstIndex = 0;
                fontSize = 6;
                itemPadding = 10;
                highlightColor1 = 0xC5CE21;
                itemHeight = 6;
                highlight1 = 18;
                highlight2 = 17;
                contentX = 14;
                buttonY = 88;
                listY = 36;
                itemX = 17;
                panelX = 0;
                overlayX = 0;
                panelWidth = 176;
                overlayY = 220;
                fixedHeight = false;
                wrapped = false;
                columns = 10;
                hasFrame = false;
                hasShadow = false;
                popupVisible = true;
                padding = 0;
                popupAlpha = 4;
                lineHeight = 20;
                dirty2 = true;
                offsetX = 0;
                offsetY2 = 0;
                choiceIndex = 1;
                // Items of types 8, 9, 10 and 65695 get bit 4 and mark the following item with bit
                // 8; type 29 only gets bit 4; type 22 is disabled with bit 2 on screen kind 16.
                for (int k = 0; k < itemTypes.length; k++) {
                    if (itemTypes[k] == 9 || itemTypes[k] == 8 || itemTypes[k] == 10 || itemTypes[k] == 65695) {
                        itemFlags[k] |= 4;
                        itemFlags[k + 1] |= 8;
                    } else if (itemTypes[k] == 29) {
                        itemFlags[k] |= 4;
                    } else if (itemTypes[k] == 22 && screenKind(screenId) == 16) {
                        itemFlags[k] |= 2;
                    }
                }

                dialogOpen = true;
                break;
            case 4:
                // The page id comes from nextPage, which handleInput sets before opening screen
                // 19.
                pageId = nextPage;
                firstIndex = 0;
                fontSize = 6;
                itemPadding = 10;
                highlightColor1 = 0xC5CE21;
                itemHeight = 6;
                highlight1 = -1;
                highlight2 = 17;
                fixedHeight = false;
                wrapped = false;
                itemX = 17;
                // Screen kind 0 draws a framed panel on black; every other kind uses the shadow
                // divider.
                switch (screenKind(screenId)) {
                case 0:
                    hasFrame = true;
                    hasShadow = false;
                    break;

                default:
                    hasFrame = false;
                    hasShadow = true;
                    break;
                }
                panelX = 0;
                panelWidth = 176;
                choiceIndex = 1;
                choiceCount = (itemTypes = itemsDetail).length;
                buttonY = 88;
                popupFlags = 166;

                byte[] detailText = getArchiveData(pageId);
                int lines = sprites[0]
                        .wrapText(detailText, 0, BitmapFont.byteLength(detailText) - 1, popupFlags,
                                BitmapFont.lineStarts);
                // Same centring as case 1 but with 10 pixels of gap; example: 2 items and 2 lines
                // give overlayY = 114, overlayX = 53, textHalf = 18, contentX = 87 and listY =
                // 115.
                int textHalf = lines * 18 >> 1;
                overlayY = (choiceCount + lines) * 18 + 10 + 32;
                listY = (contentX = (overlayX = 110 - (overlayY >> 1)) + textHalf + 16) + textHalf + 10;

                popupVisible = false;
                padding = 0;
                popupAlpha = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY2 = 0;
                // No dialog actor is made on screen kind 16, so startClosing returns false there
                // at once.
                dialogOpen = (screenKind(screenId) != 0x10);
                break;

            case 5:
                // This case never assigns itemTypes, so the page keeps whatever item array was set
                // last.
                firstIndex = 0;
                panelX = 0;
                panelWidth = 176;
                fixedHeight = false;
                wrapped = false;
                hasFrame = false;
                itemX = 17;

                // Without a pending dialog, a boxed layout at y 24 with height 170 is used; with
                // one pending, the page is a full-screen strip whose list sits at y 204 with no
                // title.
                if (!dialogPending) {
                    overlayX = 24;
                    overlayY = 170;
                    choiceIndex = 0;
                    highlight1 = 18;
                    listY = 36;
                    contentX = 14;
                    popupVisible = true;
                    fontSize = 6;
                    hasShadow = true;
                } else {
                    overlayX = 0;
                    overlayY = 220;
                    highlight2 = -1;
                    highlight1 = -1;
                    listY = 204;
                    popupVisible = false;
                    pageId = -1;
                    fontSize = 8;
                    hasShadow = false;
                    if (dialogMsg == 65620) {
                        if (screenKind(screenId) == 14) {
                            highlight2 = 19;
                        } else {
                            highlight1 = 18;
                        }
                    } else {
                        highlight1 = 18;
                    }
                }

                padding = 0;
                popupAlpha = 4;
                lineHeight = 20;
                itemPadding = 10;
                highlightColor1 = 0xC5CE21;
                itemHeight = 6;
                offsetX = 0;
                offsetY2 = 0;
                dialogOpen = false;
                break;

            case 6:
                itemTypes = itemsConfirm;
                pageId = 65552;
                firstIndex = 0;
                fontSize = 11;
                itemPadding = 6;
                highlightColor1 = 0x54FF;
                itemHeight = 6;
                highlight1 = 18;
                highlight2 = 17;
                contentX = 14;
                buttonY = 88;
                listY = 58;
                itemX = 17;
                panelX = 0;
                overlayX = 0;
                panelWidth = 176;
                overlayY = 220;
                // The 1-based slot number in saveData[191] becomes a 0-based cursor index, so slot
                // 1 selects item 0.
                choiceIndex = saveData[191] - 1;
                fixedHeight = false;
                wrapped = false;
                hasFrame = false;
                hasShadow = false;
                popupVisible = true;
                padding = 0;
                popupAlpha = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY2 = 0;
                dialogOpen = true;
                // The third item is disabled unless save bit (0, 3) is set.
                if (!hasSaveBit(0, 3)) {
                    itemFlags[2] |= 2;
                }
                BitmapFont iconImage = getEntity(1, 2);
                // Slots 1 to 3 map to items 0 to 2; each slot with its progress bit gets the same
                // icon, offset 5 pixels down.
                for (int n = 1; n <= 3; n++) {
                    if (hasProgressBit(n)) {
                        int iconOffY = 5;
                        BitmapFont iconImg = iconImage;
                        int iconIdx = n - 1;
                        itemIcons[iconIdx] = iconImg;
                        itemIconY[iconIdx] = iconOffY;
                    }
                }
                break;

            case 7:
                highlight1 = -1;
                highlight2 = -1;
                itemTypes = itemsShop;
                pageId = 65541;
                firstIndex = 0;
                fontSize = 6;
                itemPadding = 6;
                highlightColor1 = 0xC5CE21;
                itemHeight = 6;
                if (screenKind(screenId) == 14) {
                    highlight2 = 19;
                } else {
                    highlight1 = 18;
                }
                contentX = 14;
                buttonY = 10;
                listY = 56;
                itemX = 20;
                panelX = 0;
                overlayX = 45;
                panelWidth = 176;
                overlayY = 147;
                fixedHeight = true;
                wrapped = true;
                columns = 8;
                hasFrame = false;
                hasShadow = true;
                // Wrapped pages place both arrows at x 82 here, because the fixed-height step
                // below only computes arrow x when wrapped is false.
                arrowBX = arrowAX = 82;
                // The cursor starts on the last visible row, index 7 for 8 columns.
                choiceIndex = columns - 1;
                popupVisible = true;
                padding = 0;
                popupAlpha = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY2 = 0;
                dialogOpen = false;
                break;
        }

        if (backGfx != null) {
            // The clip is reset to the whole buffer before painting, because drawing on a previous
            // page may have narrowed it.
            backGfx.setClip(0, 0, 192, 224);
        }
        // Pages 1 and 8, and page 4 on screen kind 16, keep whatever is already in backGfx and get
        // no background, frame or divider.
        if (!(menuId == 8 || menuId == 1
                || (menuId == 4 && screenKind(screenId) == 16))) {
            if (menuId == 4 && screenKind(screenId) == 0) {
                backGfx.setColor(0);
                backGfx.fillRect(0, 0, 176, 220);
            } else if (backdrop != null) {
                // The backdrop is drawn centred at (88, 110); frame 0 is used only for the main
                // menu page and frame 1 for all other pages.
                if (menuId == 0) {
                    drawSpriteFrame(backdrop, 0, 88, 110, 0);
                } else {
                    drawSpriteFrame(backdrop, 0, 88, 110, 1);
                }
            } else {
                backGfx.setColor(backgroundColor);
                backGfx.fillRect(0, 0, 176, 220);
            }
            if (hasFrame) {
                // Filled panel with a one-pixel border
                backGfx.setColor(-13148160);
                // overlayX acts as the panel's top y and overlayY as its height; the border lines
                // sit one pixel outside that rectangle.
                backGfx.fillRect(panelX, overlayX, panelWidth, overlayY);
                backGfx.setColor(-4466345);
                backGfx.drawLine(panelX - 1, overlayX - 1, panelX + panelWidth, overlayX - 1);
                backGfx.drawLine(panelX, overlayX + overlayY, panelX + panelWidth, overlayX + overlayY);
                backGfx.drawLine(panelX - 1, overlayX, panelX - 1, overlayX + overlayY);
                backGfx.drawLine(panelX + panelWidth, overlayX, panelX + panelWidth, overlayX + overlayY);
            } else if (hasShadow) {
                drawDivider(backGfx, overlayX, overlayY, 0xFFAAAAAA);
            }
        }

        // Recorded so handleInput can skip the confirm sound on page 8.
        lastMenu = menuId;
        // Done after the switch so pages that reuse the previous itemTypes, such as case 5, still
        // get a matching count.
        choiceCount = itemTypes.length;
        if (columns == -1) {
            columns = choiceCount;
        }
        // highlight1 and highlight2 stay -1 unless the chosen case sets them.
        setTextValues(highlight1, highlight2);
        if (fixedHeight) {
            if (!wrapped) {
                // Non-wrapped pages put both arrows at buttonY - 6, which gives 82 for the common
                // buttonY of 88.
                arrowBX = arrowAX = buttonY - 6;
            }
            // Arrows sit 14 pixels above the list and 4 pixels below its last row; example for
            // page 0: listY 114 and 5 rows give 100 and 114 + 90 - 4 = 200.
            arrowAY = (listY - 5 - 9);
            arrowBY = (listY + columns * 18 + 5 - 9);
            // This also releases the dialog and label arrows, so fixed-height pages that need a
            // dialog rely on the step below to create a new one.
            disposeSprites();
            BitmapFont arrowImg = getEntity(0, 2);
            scrollUp = Actor.createSpriteActor(arrowImg, 2, arrowAX, arrowAY, 0);
            scrollDown = Actor.createSpriteActor(arrowImg, 3, arrowBX, arrowBY, 0);
        }
        // Any existing dialog actor is reset before a new one is made, so only one is ever kept;
        // no new one is made while a close animation runs.
        if (dialogOpen && !closing) {
            if (dialog != null) {
                dialog.reset();
                dialog = null;
            }
            dialog = Actor.createSpriteActor(getEntity(0, 5), 3, 0, 0, 0);
        }
    }

    private static void handleInput() {
        // updateCombo runs before the closing check, so it is called on every frame, even while a
        // dialog closes.
        updateCombo();
        if (closing) {
            return;
        }
        // A press is handled either when key 327712 is held or when an earlier press was kept in
        // inputState; inputState is cleared first so the kept press fires only once.
        if (isHeld(327712) || inputState == 327712) {
            inputState = 0;
            // Only items with none of bits 1, 2 or 4 act; a blocked item just consumes the press.
            if (((itemFlags[choiceIndex] & 2) == 0) && ((itemFlags[choiceIndex] & 1) == 0) && ((itemFlags[choiceIndex] & 4) == 0)) {
                // While a dialog is open, the first press only starts its closing sequence and
                // keeps the key, so the action runs on a later call.
                if (startClosing()) {
                    inputState = 327712;
                    return;
                }
                if (dialogOpen) {
                    dialog.setSequence(3);
                }
                if (lastMenu != 8) {
                    playSlot(27);
                }
                switch (itemTypes[choiceIndex]) {
                case 65536:
                    nextPage = 6;
                    openScreen(19);
                    break;

                case 65539:
                    openScreen(22);
                    break;

                case 65537:
                    if (hasSave) {
                        nextPage = 7;
                        openScreen(19);
                    } else {
                        openScreen(22);
                    }
                    break;

                case 65538:
                    // chapter is set to the selected slot, and players is read from that slot's
                    // byte at offset 10.
                    byte slot = (byte) (chapter = saveData[191]);
                    int players;
                    if ((players = saveData[10 + (slot - 1) * 62]) >= 0) {
                        // Example: a stored value of 3 becomes 2 unless field 8 equals 1023; with
                        // field 8 equal to 1023 and the progress bit set, 3 is used regardless.
                        if (players == 3 && getSaveField8(chapter) != 1023) {
                            players--;
                        }
                        if (getSaveField8(chapter) == 1023 && hasProgressBit(saveData[191])) {
                            players = 3;
                        }
                        enterLevel(players);
                    } else {
                        int idx2;
                        // With no stored value, the highest set bit is used; if none is set, level
                        // 0 is used and saved as the chapter's cap, with the same 3-to-2 limit
                        // applied.
                        if ((idx2 = findHighestBit()) < 0) {
                            idx2 = 0;
                            setSaveLevelCap(0, chapter);
                        }
                        if (idx2 == 3 && getSaveField8(chapter) != 1023) {
                            idx2--;
                        }
                        enterLevel(idx2);
                    }
                    break;

                case 65548:
                    releaseResources();
                    openScreen(8);
                    stopSound(-1);
                    break;

                case 3:
                    nextPage = 21;
                    openScreen(19);
                    break;
                case 22:
                    nextPage = 23;
                    openScreen(19);
                    break;

                case 65540:
                    itemTypes = itemsExtra;
                    openScreen(24);
                    break;

                case 65541:
                    // pageId and itemTypes are assigned here, before the screen opens.
                    pageId = 65541;
                    itemTypes = itemsOptions;
                    chapter = 1;
                    openScreen(7);
                    break;

                case 65542:
                    pageId = 65542;
                    itemTypes = itemsHelp;
                    openScreen(20);
                    break;

                case 65543:
                    requestExit();
                    break;

                case 65544:
                    nextPage = 4;
                    openScreen(19);
                    break;

                case -2:
                    dirty2 = true;
                    toggleFlag();
                    break;

                case -1:
                    dirty2 = true;
                    toggleOverlay();
                    break;

                case -4:
                    dirty2 = true;
                    dirty = !dirty;
                    vibrate2(500);
                    break;

                case 2:
                    dirtyFlags = -1;
                    showScreen(10);
                    break;

                }
                return;
            }
            return;
        }
        // Left and right only change the toggle items -1, -2 and -4; any other item type falls
        // through the switch and just clears inputState.
        if (isHeld(4112) || isHeld(8256) || inputState == 4240 || inputState == 8768) {
            if ((itemTypes[choiceIndex] == -1 || itemTypes[choiceIndex] == -2 || itemTypes[choiceIndex] == -3 || itemTypes[choiceIndex] == -4) && startClosing()) {
                // The kept code records which direction started the close animation, so the same
                // branch runs again later.
                if (isHeld(4240)) {
                    inputState = 4240;
                } else {
                    inputState = 8768;
                }
                return;
            }
            if (dialogOpen) {
                dialog.setSequence(3);
            }
            switch (itemTypes[choiceIndex]) {
                case -1: // Toggle overlay
                    dirty2 = true;
                    toggleOverlay();
                    break;
                case -2: // Toggle flag
                    dirty2 = true;
                    Game.toggleFlag();
                    break;
                case -4: // Vibrate
                    dirty2 = true;
                    dirty = !dirty;
                    vibrate2(500);
                    break;
            }
            inputState = 0;
        }
    }

    private static void disposeSprites() {
        // The two scroll arrows are always created together, so checking scrollUp is enough for
        // both.
        if (scrollUp != null) {
            scrollUp.reset();
            scrollUp = null;
            scrollDown.reset();
            scrollDown = null;
        }
        if (buttonA != null) {
            buttonA.reset();
            buttonA = null;
        }
        if (buttonB != null) {
            buttonB.reset();
            buttonB = null;
        }
        if (dialog != null) {
            dialog.reset();
            dialog = null;
        }
    }

    private static boolean startClosing() {
        // Returns false when no dialog is open, so callers act at once.
        if (!dialogOpen) {
            return dialogOpen;
        }
        // Once the dialog is already on sequence 4, this returns false and lets the kept action go
        // through.
        if (dialog.anim != 4) {
            dialog.setSequence(4);
            closing = true;
            return true;
        }
        return false;
    }

    private static void requestExit() {
        // setupPage case 5 reads these two fields to pick the strip layout and its highlight.
        dialogPending = true;
        dialogMsg = 65620;
        Game.openScreen(20);
    }

    private static void drawLabel(Graphics g, byte[] label, BitmapFont font, int x, int y, int align, BitmapFont sprite, int defaultAnim, int gap) {
        int arrowOffset = 15;
        // The arrows sit 15 pixels outside each end of the text; example: a 40-pixel label at x 88
        // places them at 53 and 123.
        int gapHalf = (font.measureText(label) >> 1) + arrowOffset;
        int drawY = y;
        // Align bit 2 means y is the text's vertical centre, so the arrows are raised by half the
        // font's base height to match.
        if ((align & 2) != 0) {
            drawY -= font.getBaseHeight() >> 1;
        }
        // An arrow actor is kept across frames while its sprite, sequence and position stay the
        // same, and is rebuilt only when one of them changes.
        if (buttonA != null && (
               buttonA.sprite != sprite ||
               buttonA.anim != 0 ||
               buttonA.posX != x - gapHalf ||
               buttonA.posY != drawY)) {
            buttonA.reset();
            buttonA = null;
        }
        if (buttonA == null) {
            buttonA = Actor.createSpriteActor(sprite, 0, x - gapHalf, drawY, 3, 0);
        }
        if (buttonB != null && (
               buttonB.sprite != sprite ||
               buttonB.anim != 1 ||
               buttonB.posX != x + gapHalf ||
               buttonB.posY != drawY)) {
            buttonB.reset();
            buttonB = null;
        }
        if (buttonB == null) {
            buttonB = Actor.createSpriteActor(sprite, 1, x + gapHalf, drawY, 3, 0);
        }
        font.drawString(g, label, x, y, align);
    }

    private static void computeTotal() {
        fadeTimer = 0;
        // Sums save fields 0 to 10 of the current chapter into fadeTimer, starting from zero.
        for (int i = 0; i < 11; i++) {
            fadeTimer += getSaveFieldAt(i, chapter);
        }
    }

    public static void swapPlayer() {
        int curPlayer = 0;

        int x = player.posX;
        // The new player is placed above the old one by 70% of its delay; example: posY 100 and
        // delay 20 give 100 - 14 = 86.
        int y = player.posY - ((player.delay * 70) / 100);

        int attrs = player.attrs;
        int delay = player.delay;
        int damage = player.damage;

        // Only the first two active entities take part; if the player is neither, the search
        // starts from index 0 and the next pick is index 1.
        for (int i = 0; i < 2; i++) {
            if (player == activeEntities[i]) {
                curPlayer = i;
                break;
            }

        }

        // Steps to the next slot and wraps after index 1, skipping nulls; at least one of the
        // first two entries must be non-null, or this loop never ends.
        do {
            if (++curPlayer >= 2) {
                curPlayer = 0;
            }

        } while (activeEntities[curPlayer] == null);
        // The outgoing player is switched to the sequence given by getWalkSpeed before the
        // reference moves.
        player.setSequence(Actor.getWalkSpeed());
        player = activeEntities[curPlayer];
        // moveTo takes coordinates shifted left by 8, so the pixel position is converted before
        // the call.
        player.moveTo(x << 8, y << 8);
        player.attrs = attrs;
        player.delay = delay;
        player.damage = damage;
        player.setKind(0);
        // All dirty bits are set so the next frame redraws everything.
        dirtyFlags = -1;
    }

}
