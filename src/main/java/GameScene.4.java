import javax.microedition.lcdui.Graphics;

public class GameScene {
    private static int[] scratchBuffer;

    private static void drawMenu()
    {
        if(GameCanvas.menuDirty || GameCanvas.menuRepaint || GameCanvas.textMode)
        {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            if(GameCanvas.menuId != 8 && GameCanvas.menuId != 1 && (GameCanvas.menuId != 4 || stateGroup(GameCanvas.gameState) != 16))
            {
                if(GameCanvas.menuId == 0)
                    GameCanvas.titleSprite.drawFrame(GameCanvas.graphics, 0, 88, 110, 0, 0, 0);
                else
                if((GameCanvas.menuId != 3 && GameCanvas.menuId != 5 || stateGroup(GameCanvas.gameState) != 16) && stateGroup(GameCanvas.gameState) != 14 && GameCanvas.gameState != 19)
                {
                    drawBackground(GameCanvas.graphics, 0, 0);
                } else
                {
                    GameCanvas.graphics.setColor(-3153872);
                    GameCanvas.graphics.fillRect(0, 0, 176, 220);
                }
                if(GameCanvas.menuId == 4 && stateGroup(GameCanvas.gameState) == 0)
                {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 176, 220);
                }
                if(GameCanvas.framedBox)
                {
                    // filled box with a one pixel border
                    Graphics g = GameCanvas.graphics;
                    int x = GameCanvas.boxX;
                    int y = GameCanvas.boxY;
                    int w = GameCanvas.boxWidth;
                    int h = GameCanvas.boxHeight;
                    g.setColor(-13148160);
                    g.fillRect(x, y, w, h);
                    g.setColor(-4466345);
                    g.drawLine(x - 1, y - 1, x + w, y - 1);
                    g.drawLine(x, y + h, x + w, y + h);
                    g.drawLine(x - 1, y, x - 1, y + h);
                    g.drawLine(x + w, y, x + w, y + h);
                } else
                if(GameCanvas.panelBox)
                    GameCanvas.drawPanel(GameCanvas.graphics, GameCanvas.boxY, GameCanvas.boxHeight, -5592406);
            } else
            if(GameCanvas.panelBox)
                GameCanvas.drawPanel(GameCanvas.graphics, GameCanvas.boxY, GameCanvas.boxHeight, -5592406);
        }
        if(GameCanvas.showArrows && !GameCanvas.menuRepaint && !GameCanvas.menuDirty)
        {
            GameCanvas.graphics.setClip(GameCanvas.upArrowX, GameCanvas.upArrowY, 9, 10);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(GameCanvas.upArrowX, GameCanvas.upArrowY, 9, 10);
            GameCanvas.graphics.setClip(GameCanvas.downArrowX, GameCanvas.downArrowY, 9, 10);
            if(GameCanvas.menuId == 7)
                GameCanvas.graphics.setColor(GameCanvas.highlightColor);
            GameCanvas.graphics.fillRect(GameCanvas.downArrowX, GameCanvas.downArrowY, 9, 10);
        }
        if(GameCanvas.leftKeyIcon != null && !GameCanvas.menuRepaint && !GameCanvas.menuDirty && (GameCanvas.menuId != 3 && GameCanvas.menuId != 5 || stateGroup(GameCanvas.gameState) != 16) && stateGroup(GameCanvas.gameState) != 14)
        {
            GameCanvas.graphics.setClip(GameCanvas.leftKeyIcon.x - 12 + 5, GameCanvas.leftKeyIcon.y, 12, 12);
            drawBackground(GameCanvas.graphics, 0, 0);
        }
        if(GameCanvas.rightKeyIcon != null && !GameCanvas.menuRepaint && !GameCanvas.menuDirty && (GameCanvas.menuId != 3 && GameCanvas.menuId != 5 || stateGroup(GameCanvas.gameState) != 16) && stateGroup(GameCanvas.gameState) != 14)
        {
            GameCanvas.graphics.setClip(GameCanvas.rightKeyIcon.x, GameCanvas.rightKeyIcon.y, 12, 12);
            drawBackground(GameCanvas.graphics, 0, 0);
        }
        boolean listDrawn = false;
        if((GameCanvas.menuRepaint || GameCanvas.menuDirty || GameCanvas.textMode) && !GameCanvas.contentHidden)
        {
            int textX = GameCanvas.itemX;
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            if(GameCanvas.titleTextId != -1)
            {
                if(GameCanvas.showBackdrop)
                    GameCanvas.getSprite(1, 2).drawFrame(GameCanvas.graphics, 41, 0, 0, 0, 0, 0);
                if(GameCanvas.menuId == 0)
                {
                    GameCanvas.titleSprite.drawFrame(GameCanvas.graphics, 1, 88, 110, 0, 0, 0);
                } else
                {
                    GameCanvas.fonts[0].setColor(GameCanvas.titleColor);
                    GameCanvas.fonts[0].drawWrapped(GameCanvas.graphics, GameCanvas.getText(GameCanvas.titleTextId), 88, GameCanvas.titleY, 16777219, GameCanvas.titleWidth, 0, -1);
                }
            }
            if(GameCanvas.menuId != 5)
            {
                listDrawn = true;
                int hidden = 0;
                int first = GameCanvas.clamp(GameCanvas.selection + 1 - GameCanvas.visibleItems, 0, GameCanvas.itemCount);
                int last = GameCanvas.clamp(first + GameCanvas.visibleItems, 0, GameCanvas.itemCount);
                for(int index = first; index < last; index++)
                    if((GameCanvas.itemFlags[index] & 2) != 0)
                        hidden++;

                // widen the visible window by the number of hidden entries in it
                if(last < GameCanvas.itemCount)
                    last += hidden;
                else
                    first -= hidden;
                int from = GameCanvas.clamp(first, 0, GameCanvas.itemCount);
                int to = GameCanvas.clamp(last, 0, GameCanvas.itemCount);
                int row = 0;
                for(int index = from; index < to; index++)
                    if(!GameCanvas.drawMenuItem(index, from, row))
                        row++;

                if(GameCanvas.menuId == 7)
                {
                    GameCanvas.graphics.setColor(GameCanvas.highlightColor);
                    GameCanvas.graphics.fillRect(0, 179, 176, 30);
                    byte[] valueText = GameCanvas.getText(24);
                    GameCanvas.fonts[0].setColor(2);
                    GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.getText(40), textX, 184, 0);
                    GameCanvas.fonts[0].setColor(7);
                    Sprite.setArg(GameCanvas.statValue, 0);
                    GameCanvas.fonts[0].drawText(GameCanvas.graphics, valueText, 166, 184, 8);
                    GameCanvas.fonts[0].setColor(0);
                    GameCanvas.drawLabel(GameCanvas.graphics, GameCanvas.getText(65553 + (GameCanvas.currentLevel - 1)), GameCanvas.fonts[0], 88, 30, 1, GameCanvas.getSprite(0, 2), 0, 1);
                }
            } else
            if(GameCanvas.textMode)
            {
                int pageId = GameCanvas.textPageId;
                byte[] text = GameCanvas.getText(pageId);
                if(pageId == 65620)
                    Sprite.setTextArg(-1, 0);
                GameCanvas.fonts[0].setColor(GameCanvas.textColor);
                GameCanvas.textLines = GameCanvas.fonts[0].drawWrapped(GameCanvas.graphics, text, 88, GameCanvas.itemY + GameCanvas.textScroll, 16777233, 150, 0, -1);
            } else
            {
                int page = GameCanvas.menuItems[GameCanvas.selection];
                int[] entries = GameCanvas.helpPages[page];
                int offsetY = 0;
                GameCanvas.fonts[0].setColor(GameCanvas.textColor);
                // each entry: text id, sprite set, sprite sheet, frame
                for(int entry = 0; entry < entries.length; entry += 4)
                {
                    byte[] text = GameCanvas.getText(entries[entry + 0]);
                    Sprite icon;
                    int frame;
                    int x;
                    int anchor;
                    if(entries[entry + 1] != -1)
                    {
                        icon = GameCanvas.getSprite(entries[entry + 1], entries[entry + 2]);
                        frame = entries[entry + 3];
                        x = 40;
                        anchor = 16777236;
                    } else
                    {
                        icon = null;
                        frame = -1;
                        x = 88;
                        anchor = 16777233;
                    }
                    int rowY = offsetY + 35;
                    GameCanvas.textLines = GameCanvas.fonts[0].drawWrapped(GameCanvas.graphics, text, x, rowY + GameCanvas.textScroll, 0x1000000 | anchor, (icon != null ? 176 - x : 176) - 3, 0, -1);
                    if(icon != null)
                    {
                        x -= 20;
                        int centerY = rowY + (GameCanvas.textLines * GameCanvas.fonts[0].getLineHeight() >> 1);
                        GameCanvas.computeFrameBounds(icon, -1, frame);
                        GameCanvas.frameBounds[0] = x - GameCanvas.frameBounds[0] - (GameCanvas.frameBounds[2] >> 1);
                        GameCanvas.frameBounds[1] = centerY - GameCanvas.frameBounds[1] - (GameCanvas.frameBounds[3] >> 1);
                        icon.drawFrame(GameCanvas.graphics, frame, GameCanvas.frameBounds[0], GameCanvas.frameBounds[1], 0, 0, 0);
                    }
                    offsetY = offsetY + GameCanvas.textLines * GameCanvas.fonts[0].getLineHeight();
                }

                Sprite.setArg(GameCanvas.selection + 1, 0);
                Sprite.setArg(GameCanvas.itemCount, 1);
                GameCanvas.fonts[0].setColor(2);
                GameCanvas.drawLabel(GameCanvas.graphics, GameCanvas.getText(65619), GameCanvas.fonts[0], 88, 197, 3, GameCanvas.getSprite(0, 2), 0, 1);
            }
            finishMenuDraw();
            GameCanvas.menuDirty = false;
            GameCanvas.menuRepaint = false;
        }
        if(GameCanvas.menuId != 5 && !listDrawn)
        {
            // only the selected entry needs to be drawn again
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            int hidden = 0;
            int first = GameCanvas.clamp(GameCanvas.selection + 1 - GameCanvas.visibleItems, 0, GameCanvas.itemCount);
            int last = GameCanvas.clamp(first + GameCanvas.visibleItems, 0, GameCanvas.itemCount);
            for(int index = first; index < last; index++)
                if((GameCanvas.itemFlags[index] & 2) != 0)
                    hidden++;

            if(last < GameCanvas.itemCount)
                last += hidden;
            else
                first -= hidden;
            int from = GameCanvas.clamp(first, 0, GameCanvas.itemCount);
            int to = GameCanvas.clamp(last, 0, GameCanvas.itemCount);
            int hiddenBefore = 0;
            for(int index = from; index < to; index++)
            {
                if((GameCanvas.itemFlags[index] & 2) != 0)
                {
                    hiddenBefore++;
                    continue;
                }
                if(GameCanvas.selection == index)
                {
                    GameCanvas.drawMenuItem(index, from, hiddenBefore);
                    break;
                }
            }

        }
        if(GameCanvas.showArrows)
        {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.upArrow.paint(false);
            GameCanvas.downArrow.paint(false);
        }
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        if(GameCanvas.leftKeyIcon != null)
            GameCanvas.leftKeyIcon.paint(false);
        if(GameCanvas.rightKeyIcon != null)
            GameCanvas.rightKeyIcon.paint(false);
    }

    static void moveSelection()
    {
        int count = GameCanvas.itemCount;
        if(count <= 0)
            return;
        boolean up = false;
        boolean moved = true;
        if(GameCanvas.isKeyPressed(16388))
        {
            if(GameCanvas.menuId != 8)
                GameCanvas.playSound(8);
            if(GameCanvas.menuId == 7)
            {
                if(GameCanvas.selection == GameCanvas.visibleItems - 1)
                    GameCanvas.selection = GameCanvas.itemCount - 1;
                else
                if(GameCanvas.selection - GameCanvas.visibleItems <= GameCanvas.visibleItems - 1)
                    GameCanvas.selection = GameCanvas.visibleItems - 1;
                else
                    GameCanvas.selection -= GameCanvas.visibleItems;
            } else
            {
                GameCanvas.selection += count - 1;
            }
            up = true;
        } else
        if(GameCanvas.isKeyPressed(33024))
        {
            if(GameCanvas.menuId != 8)
                GameCanvas.playSound(8);
            if(GameCanvas.menuId == 7)
            {
                if(GameCanvas.selection == GameCanvas.itemCount - 1)
                    GameCanvas.selection = GameCanvas.visibleItems - 1;
                else
                if(GameCanvas.selection + GameCanvas.visibleItems >= GameCanvas.itemCount)
                    GameCanvas.selection = GameCanvas.itemCount - 1;
                else
                    GameCanvas.selection += GameCanvas.visibleItems;
            } else
            {
                GameCanvas.selection++;
            }
        } else
        {
            moved = false;
        }
        if(moved)
        {
            GameCanvas.menuDirty = true;
            GameCanvas.menuAnimTick = 0;
            GameCanvas.menuAnimFrame = 0;
            GameCanvas.menuAnimStep = 1;
        }
        GameCanvas.selection %= count;
        int start = GameCanvas.selection;
        // step past entries that cannot be selected, stopping after one full round
        while((GameCanvas.itemFlags[GameCanvas.selection] & 2) != 0 || (GameCanvas.itemFlags[GameCanvas.selection] & 1) != 0 || (GameCanvas.itemFlags[GameCanvas.selection] & 4) != 0)
        {
            GameCanvas.selection = (GameCanvas.selection + (up ? count - 1 : 1)) % count;
            if(GameCanvas.selection == start)
                break;
        }
    }

    private static void openMenu(int menu)
    {
        if(menu < 0)
            return;
        int leftKey = -1;
        int rightKey = -1;
        GameCanvas.menuAnimTick = 0;
        GameCanvas.menuAnimFrame = 0;
        GameCanvas.menuAnimStep = 1;
        for(int index = 0; index < GameCanvas.itemFlags.length; index++)
            GameCanvas.itemFlags[index] = 0;

        for(int index = 0; index < GameCanvas.itemIcons.length; index++)
        {
            GameCanvas.itemIcons[index] = null;
            GameCanvas.itemIconFrames[index] = -1;
        }

        GameCanvas.visibleItems = -1;
        switch(menu)
        {
        case 0:
            GameCanvas.menuItems = GameCanvas.mainMenuList;
            GameCanvas.titleTextId = 65536;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            leftKey = -1;
            rightKey = 17;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 88;
            GameCanvas.itemY = 109;
            GameCanvas.itemGap = 17;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 76;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 115;
            GameCanvas.showArrows = true;
            GameCanvas.fixedArrows = false;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = true;
            GameCanvas.visibleItems = 6;
            GameCanvas.selection = 0;
            GameCanvas.showBackdrop = false;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            if(GameCanvas.gameState == 6)
            {
                GameCanvas.rowSpacing = 19;
                GameCanvas.titleY = 19 / 2;
                GameCanvas.itemY = 90;
                GameCanvas.boxY = 80;
                GameCanvas.boxHeight = 115;
            }
            if(findTopBit() == -1 && !GameCanvas.gameInProgress || GameCanvas.slotProgress(GameCanvas.saveData[146]) > 0 && isUnlocked(GameCanvas.saveData[146]))
            {
                GameCanvas.itemFlags[0] |= 2;
                GameCanvas.selection = 1;
            }
            break;

        case 1:
        {
            GameCanvas.menuItems = GameCanvas.confirmList;
            GameCanvas.itemCount = GameCanvas.menuItems.length;
            GameCanvas.titleTextId = -1;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            leftKey = -1;
            rightKey = 17;
            GameCanvas.itemX = 87;
            GameCanvas.boxX = 29;
            GameCanvas.boxWidth = 117;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = true;
            GameCanvas.showBackdrop = false;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            GameCanvas.selection = 0;
            GameCanvas.itemX = 87;
            GameCanvas.titleWidth = 107;
            int titleLines = 0;
            if(GameCanvas.titleTextId != -1)
            {
                byte[] title = GameCanvas.getText(GameCanvas.titleTextId);
                titleLines = GameCanvas.fonts[0].countLines(title, 0, Sprite.length(title) - 1, GameCanvas.titleWidth, Sprite.wrapFlags);
            }
            int halfTitle = titleLines * 15 >> 1;
            GameCanvas.boxHeight = (GameCanvas.itemCount + titleLines) * 15 + 32 + 8;
            // center the box vertically, title and items follow it
            GameCanvas.boxY = 110 - (GameCanvas.boxHeight >> 1);
            GameCanvas.titleY = GameCanvas.boxY + halfTitle + 16;
            GameCanvas.itemY = GameCanvas.titleY + halfTitle;
            break;
        }

        case 2:
            GameCanvas.menuItems = GameCanvas.levelList;
            GameCanvas.titleTextId = 65545;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 11;
            GameCanvas.selectedTextColor = 6;
            GameCanvas.highlightColor = 21759;
            GameCanvas.titleColor = 6;
            leftKey = 18;
            rightKey = 17;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 88;
            GameCanvas.itemY = 36;
            GameCanvas.itemGap = 17;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 220;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.visibleItems = 12;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = false;
            GameCanvas.showBackdrop = true;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.menuDirty = true;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            break;

        case 3:
            GameCanvas.menuItems = GameCanvas.optionsList;
            GameCanvas.titleTextId = 65540;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            leftKey = 18;
            rightKey = 17;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 88;
            GameCanvas.itemY = 36;
            GameCanvas.itemGap = 17;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 220;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.visibleItems = 10;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = false;
            GameCanvas.showBackdrop = true;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.menuDirty = true;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            GameCanvas.selection = 1;
            for(int index = 0; index < GameCanvas.menuItems.length; index++)
            {
                if(GameCanvas.menuItems[index] != 9 && GameCanvas.menuItems[index] != 8 && GameCanvas.menuItems[index] != 10 && GameCanvas.menuItems[index] != 65695)
                {
                    if(GameCanvas.menuItems[index] == 29)
                        GameCanvas.itemFlags[index] |= 4;
                    else
                    if(GameCanvas.menuItems[index] == 22 && stateGroup(GameCanvas.gameState) == 16)
                        GameCanvas.itemFlags[index] |= 2;
                } else
                {
                    GameCanvas.itemFlags[index] |= 4;
                    GameCanvas.itemFlags[index + 1] |= 8;
                }
            }

            break;

        case 4:
        {
            GameCanvas.titleTextId = GameCanvas.dialogId;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            leftKey = -1;
            rightKey = 17;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.itemGap = 17;
            switch(stateGroup(GameCanvas.gameState))
            {
            case 0:
                GameCanvas.framedBox = true;
                GameCanvas.panelBox = false;
                break;

            default:
                GameCanvas.framedBox = false;
                GameCanvas.panelBox = true;
                break;
            }
            GameCanvas.boxX = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.selection = 1;
            GameCanvas.menuItems = GameCanvas.dialogList;
            GameCanvas.itemCount = GameCanvas.menuItems.length;
            GameCanvas.itemX = 88;
            GameCanvas.titleWidth = 166;
            byte[] title = GameCanvas.getText(GameCanvas.titleTextId);
            int titleLines = GameCanvas.fonts[0].countLines(title, 0, Sprite.length(title) - 1, GameCanvas.titleWidth, Sprite.wrapFlags);
            int halfTitle = titleLines * 15 >> 1;
            GameCanvas.boxHeight = (GameCanvas.itemCount + titleLines) * 15 + 10 + 32;
            GameCanvas.boxY = 110 - (GameCanvas.boxHeight >> 1);
            GameCanvas.titleY = GameCanvas.boxY + halfTitle + 16;
            GameCanvas.itemY = GameCanvas.titleY + halfTitle + 10;
            GameCanvas.showBackdrop = false;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            break;
        }

        case 5:
            GameCanvas.menuScroll = 0;
            GameCanvas.boxX = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.framedBox = false;
            GameCanvas.itemGap = 17;
            if(!GameCanvas.textMode)
            {
                GameCanvas.boxY = 30;
                GameCanvas.boxHeight = 150;
                GameCanvas.selection = 0;
                leftKey = 18;
                GameCanvas.itemY = 36;
                GameCanvas.titleY = 8;
                GameCanvas.showBackdrop = true;
                GameCanvas.textColor = 6;
                GameCanvas.panelBox = true;
            } else
            {
                GameCanvas.boxY = 0;
                GameCanvas.boxHeight = 220;
                rightKey = -1;
                leftKey = -1;
                GameCanvas.itemY = 204;
                GameCanvas.showBackdrop = false;
                GameCanvas.titleTextId = -1;
                GameCanvas.textColor = 8;
                GameCanvas.panelBox = false;
                if(GameCanvas.textPageId == 65620)
                {
                    if(stateGroup(GameCanvas.gameState) == 14)
                        rightKey = 19;
                    else
                        leftKey = 18;
                } else
                {
                    leftKey = 18;
                }
            }
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            break;

        case 6:
        {
            GameCanvas.menuItems = GameCanvas.slotList;
            GameCanvas.titleTextId = 65552;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 11;
            GameCanvas.selectedTextColor = 6;
            GameCanvas.highlightColor = 21759;
            GameCanvas.titleColor = 6;
            leftKey = 18;
            rightKey = 17;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 88;
            GameCanvas.itemY = 58;
            GameCanvas.itemGap = 17;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 220;
            GameCanvas.selection = GameCanvas.saveData[146] - 1;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = false;
            GameCanvas.showBackdrop = true;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            if(!isEnabled(0, 3))
                GameCanvas.itemFlags[2] |= 2;
            Sprite icon = GameCanvas.getSprite(1, 2);
            for(int slot = 1; slot <= 3; slot++)
                if(isUnlocked(slot))
                {
                    GameCanvas.itemIcons[slot - 1] = icon;
                    GameCanvas.itemIconFrames[slot - 1] = 5;
                }

            break;
        }

        case 7:
            leftKey = -1;
            rightKey = -1;
            GameCanvas.menuItems = GameCanvas.levelList;
            GameCanvas.titleTextId = 65541;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 6;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            if(stateGroup(GameCanvas.gameState) == 14)
                rightKey = 19;
            else
                leftKey = 18;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 10;
            GameCanvas.itemY = 54;
            GameCanvas.itemGap = 20;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 46;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 132;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = true;
            GameCanvas.visibleItems = 9;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = true;
            GameCanvas.upArrowX = 84;
            GameCanvas.downArrowX = 84;
            GameCanvas.selection = GameCanvas.visibleItems - 1;
            GameCanvas.showBackdrop = true;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            break;

        default:
            break;
        }
        if(GameCanvas.bufferGraphics != null)
            GameCanvas.bufferGraphics.setClip(0, 0, 192, 224);
        GameCanvas.menuId = menu;
        GameCanvas.itemCount = GameCanvas.menuItems.length;
        if(GameCanvas.visibleItems == -1)
            GameCanvas.visibleItems = GameCanvas.itemCount;
        setSoftKeys(leftKey, rightKey);
        if(GameCanvas.showArrows)
        {
            if(!GameCanvas.fixedArrows)
            {
                GameCanvas.upArrowX = GameCanvas.itemX - 4;
                GameCanvas.downArrowX = GameCanvas.upArrowX;
            }
            GameCanvas.upArrowY = GameCanvas.itemY - 5 - 7 + 5;
            GameCanvas.downArrowY = GameCanvas.itemY + GameCanvas.visibleItems * 15 + 5 - 7 + 6;
            releaseResources();
            Sprite arrows = GameCanvas.getSprite(0, 2);
            GameCanvas.upArrow = AnimatedSprite.create(arrows, 2, GameCanvas.upArrowX, GameCanvas.upArrowY, 0, 0, 0);
            GameCanvas.downArrow = AnimatedSprite.create(arrows, 3, GameCanvas.downArrowX, GameCanvas.downArrowY, 0, 0, 0);
        }
    }

    private static void handleMenuInput()
    {
        checkCheat();
        if(GameCanvas.isKeyPressed(327712))
        {
            if((GameCanvas.itemFlags[GameCanvas.selection] & 2) == 0 && (GameCanvas.itemFlags[GameCanvas.selection] & 1) == 0 && (GameCanvas.itemFlags[GameCanvas.selection] & 4) == 0)
            {
                if(GameCanvas.menuId != 8)
                    GameCanvas.playSound(27);
                switch(GameCanvas.menuItems[GameCanvas.selection])
                {
                case -4:
                    GameCanvas.menuDirty = true;
                    GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
                    GameCanvas.vibrate(500);
                    return;

                case -2:
                    GameCanvas.menuDirty = true;
                    GameCanvas.toggleSound();
                    return;

                case -1:
                    GameCanvas.menuDirty = true;
                    GameCanvas.toggleMusic();
                    return;

                case 2:
                    GameCanvas.nextScene = -1;
                    GameCanvas.changeState(10);
                    return;

                case 3:
                    GameCanvas.dialogId = 21;
                    GameCanvas.openScreen(19);
                    return;

                case 22:
                    GameCanvas.dialogId = 23;
                    GameCanvas.openScreen(19);
                    return;

                case 65536:
                    GameCanvas.dialogId = 6;
                    GameCanvas.openScreen(19);
                    return;

                case 65537:
                    if(GameCanvas.gameInProgress)
                    {
                        GameCanvas.dialogId = 7;
                        GameCanvas.openScreen(19);
                        return;
                    }
                    GameCanvas.openScreen(22);
                    return;

                case 65538:
                {
                    GameCanvas.currentLevel = GameCanvas.saveData[146];
                    GameCanvas.titleSprite = null;
                    int level = GameCanvas.currentLevel;
                    int savedLevel = GameCanvas.saveData[10 + (level - 1) * 47];
                    if(savedLevel >= 0)
                    {
                        if(savedLevel == -1 && getSlotCount(GameCanvas.currentLevel) != 1023)
                            savedLevel--;
                        GameCanvas.startLevel(savedLevel);
                        return;
                    }
                    int firstLevel = findTopBit();
                    if(firstLevel < 0)
                    {
                        firstLevel = 0;
                        setSlotTimer(0, GameCanvas.currentLevel);
                    }
                    if(firstLevel == -1 && getSlotCount(GameCanvas.currentLevel) != 1023)
                        firstLevel--;
                    GameCanvas.startLevel(firstLevel);
                    return;
                }

                case 65539:
                    GameCanvas.openScreen(22);
                    return;

                case 65540:
                    GameCanvas.menuItems = GameCanvas.optionsList;
                    GameCanvas.openScreen(24);
                    break;

                case 65541:
                    GameCanvas.titleTextId = 65541;
                    GameCanvas.menuItems = GameCanvas.levelList;
                    GameCanvas.currentLevel = 1;
                    GameCanvas.openScreen(7);
                    return;

                case 65542:
                    GameCanvas.titleTextId = 65542;
                    GameCanvas.menuItems = GameCanvas.extrasList;
                    GameCanvas.openScreen(20);
                    return;

                case 65543:
                    GameCanvas.quit();
                    return;

                case 65544:
                    GameCanvas.dialogId = 4;
                    GameCanvas.openScreen(19);
                    return;

                default:
                    break;
                }
                return;
            }
            return;
        }
        if(GameCanvas.isKeyPressed(4112) || GameCanvas.isKeyPressed(8256))
        {
            switch(GameCanvas.menuItems[GameCanvas.selection])
            {
            case -4:
                GameCanvas.menuDirty = true;
                GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
                GameCanvas.vibrate(500);
                break;

            case -2:
                GameCanvas.menuDirty = true;
                GameCanvas.toggleSound();
                return;

            case -1:
                GameCanvas.menuDirty = true;
                GameCanvas.toggleMusic();
                return;

            default:
                break;
            }
        }
    }
}
