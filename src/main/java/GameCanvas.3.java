import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas 
  extends Canvas
  implements Runnable
{
  //Color palette
  public static final int[] jmeInvColorAlpha = 
  { 
    16777215, 0, 16711680, 2411130, 13480104, 1817524, 8880573, 29116, 10920881, 3117567,
    10132122, 8124919
  };
  public static final int[] menuColors = 
  {
    16732449, 16733983, 16736797, 16736537, 16743702, 16749583, 16753419, 16758278,
    16762370
  };
  public static final int[] textColors = 
  {
    16721189, 16721189, 16721189, 47871, 16711680, 16711680, 16721189, 16765440,
    16721189, 16721189, 16721189, 16711902, 16721189
  };
  public static long frameTicks;
  //The object used to paint on the screen
  public static Graphics screenGraphics;
  public static Image backBuffer2;
  private static boolean[] comboTriggered = { false, false, false, false };
  public byte mode;
  public static TextFont[] fonts = new TextFont[11];
  public static Sprite[] sprites = new Sprite[11];
  public static InputStream resourceStream;
  public String[] texts;
  public static final int[] bgColors = 
  {
    16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894,
    14480125, 15462138, 14810804, 15070207, 16446969
  };
  public int startLevel;
  public int backgroundIndex;
  //Used to mark the game state
  public static int currentState;
  public static int nextState;
  //State redraw the screen
  public static boolean needsRedraw;
  public static boolean menuChanged;
  public static boolean menuReset;
  public static boolean hasSavedGame;
  public static boolean hasSavedExtraGame;
  public int[] recordScores = new int[9];
  public int[] recordTimes = new int[9];
  public byte language = -1;
  public static boolean soundEnabled;
  public static boolean introSeen;
  public int menuEntry;
  public int itemEntry;
  public byte cursor;
  public byte itemCount;
  public byte menuType;
  public int menuId;
  public int itemBase;
  //1 = back pressed, 2 = item selected
  public byte actionKind;
  public byte savedCursor;
  public byte scrollOffset;
  public byte drawnCursor;
  public byte menuPhase;
  public static boolean confirmEnabled;
  public static boolean pointerEnabled;
  public byte levelIndex;
  public int levelData;
  public boolean active;
  public int pageCounter;
  public int direction = 1;
  public int marqueeX;
  public static int difficulty;
  public static int difficulty2;
  public static boolean optionA = true;
  public static boolean challengeMode;
  public static boolean optionB;
  public static boolean firstRun = true;
  public boolean autoCheck = true;
  public boolean highlightErrors = true;
  public static int keyCode = 0;
  public static boolean valueChanged;

  //Handle the keys pressed in the current menu
  public final void handleMenuKeys()
  {
    // Phase 7 and phases from 9 on ignore keys while an option is being stored or its countdown
    // runs.
    if (menuPhase != 7 && menuPhase < 9)
    {
      // A cursor of 0 after a reset in these menus keeps the phase shifts below from acting on a
      // stale position.
      if (menuReset && (menuId == 79 || menuId == 88 || menuId == 61)) {
        cursor = 0;
      }
      int nextMenu = 0;
      actionKind = 0;
      if ((keyCode & 0x100000) != 0)
      {
        actionKind = 1;
        if ((nextMenu = menuEntry >> 12 & 0xff) == 17 && challengeMode) {
          nextMenu = 33;
        }
        if (nextMenu > 0) {
          cursor = (byte) (menuEntry >> 8 & 0xf);
        } else {
          if (menuId == 79) {
            if (difficulty == 3) {
              setLevelTitle(texts[levelData >> 24 & 0xff], 4);
            }
            setState(28);
            return;
          }
          if (menuId == 14) {
            // Back from menu 14 returns to the difficulty menu for the current difficulty2, with
            // the cursor on the chosen difficulty.
            cursor = (byte) difficulty;
            openMenu(21 + difficulty2 * 4);
            return;
          }
          if (menuId == 61) {
            setState(34);
            return;
          }
          if (menuId == 65) {
            setState(32);
            return;
          }
        }
      }
      else if (scrollOffset == 0 && (keyCode & 0x80810) != 0 && menuEntry != 4198176 && menuType != 5)
      {
        actionKind = 2;
        if (itemBase > 0)
        {
          // Visible positions past the hidden entries are moved back onto their real table index,
          // so updateMenu can switch on itemBase + cursor. This undoes the shift applied in
          // openMenu for the same menuPhase.
          if (menuId == 79) {
            if (menuPhase == 3 && itemBase + cursor >= 81) {
              cursor += 3;
            } else if (menuPhase == 1 && itemBase + cursor >= 81) {
              cursor += 2;
            } else if (menuPhase == 2 && itemBase + cursor >= 83) {
              cursor++;
            } else if (menuPhase == 5 && itemBase + cursor >= 81) {
              cursor++;
            }
          } else if (menuId == 88 && menuPhase == 4 && itemBase + cursor >= 91) {
            cursor++;
          }
          int pointedIndex = -1;
          if (pointerEnabled) {
            pointedIndex = updatePointer();
          }
          if (pointedIndex >= 0) {
            itemEntry = packedTable[pointedIndex];
          } else {
            itemEntry = packedTable[itemBase + cursor];
          }
          // Item words keep the text id in bits 24-31, the submenu in bits 16-23 and that
          // submenu's starting cursor in bits 12-15.
          if ((nextMenu = itemEntry >> 16 & 0xff) <= 0) {
            updatePointer();
            // Items without a submenu return here with actionKind still 2, so updateMenu runs the
            // item's action; only the paths that reach the end reset it to 0.
            return;
          }
          cursor = (byte) (itemEntry >> 12 & 0xf);
        }
      }
      if (nextMenu > 0) {
        openMenu(nextMenu);
      }
      else if (menuType == 0)
      {
        if ((keyCode & 0x101) != 0) {
          // Adding itemCount before the modulo keeps the result non-negative, so cursor 0 wraps to
          // itemCount - 1. An itemCount of 0 throws ArithmeticException.
          cursor = (byte) ((cursor + itemCount - 1) % itemCount);
          menuChanged = true;
        } else if ((keyCode & 0x4002) != 0) {
          cursor = (byte) ((cursor + 1) % itemCount);
          menuChanged = true;
        }
      }
      else if (menuType == 1)
      {
        if ((keyCode & 0x101) != 0 && scrollOffset == 0) {
          // A move is taken only when the previous scroll has settled. The offset then halves
          // every call (8, 4, 2, 1, 0), giving a four-frame slide.
          scrollOffset = -8;
          cursor = (byte) ((cursor + itemCount - 1) % itemCount);
          menuChanged = true;
        } else if ((keyCode & 0x4002) != 0 && scrollOffset == 0) {
          scrollOffset = 8;
          cursor = (byte) ((cursor + 1) % itemCount);
          menuChanged = true;
        }
        drawnCursor = cursor;
        // While the offset is still above 4, the highlight stays on the row that is sliding away.
        if (scrollOffset > 4) {
          drawnCursor = (byte) (cursor - 1);
        }
        if (scrollOffset < -4) {
          drawnCursor = (byte) (cursor + 1);
        }
        scrollOffset /= 2;
        if (scrollOffset != 0) {
          needsRedraw = true;
        }
      }
      else if (menuType != 4 && menuType != 5)
      {
        if (menuType == 2)
        {
          if ((keyCode & 0x404) != 0) {
            cursor = (byte) ((cursor + itemCount - 1) % itemCount);
            savedCursor = cursor;
            menuPhase = 8;
            valueChanged = true;
            menuChanged = true;
          } else if ((keyCode & 0x1008) != 0) {
            cursor = (byte) ((cursor + 1) % itemCount);
            savedCursor = cursor;
            menuPhase = 8;
            valueChanged = true;
            menuChanged = true;
          } else if ((keyCode & 0x80000) == 0 && !menuReset) {
            if ((keyCode & 0x100800) != 0 && confirmEnabled) {
              savedCursor = cursor;
              cursor = 0;
              openMenu(65);
            }
          } else {
            // This loads menu 61 without openMenu, so its per-menu adjustments and scroll reset do
            // not run.
            savedCursor = cursor;
            cursor = 0;
            menuId = 61;
            menuEntry = packedTable[menuId];
            itemBase = menuEntry >> 24 & 0xff;
            itemCount = (byte) (menuEntry >> 20 & 0xf);
            menuType = (byte) (menuEntry >> 4 & 0xf);
            menuChanged = true;
          }
        }
      }
      else if ((keyCode & 0x404) != 0 && itemCount > 1)
      {
        cursor = (byte) ((cursor + itemCount - 1) % itemCount);
        menuChanged = true;
        menuPhase = 8;
        valueChanged = true;
      }
      else if ((keyCode & 0x1008) != 0 && itemCount > 1)
      {
        cursor = (byte) ((cursor + 1) % itemCount);
        menuChanged = true;
        menuPhase = 8;
        valueChanged = true;
      }
      else if (scrollOffset == 0 && (keyCode & 0x80810) != 0 && menuType == 5 && !pointerEnabled)
      {
        menuPhase = 9;
        menuChanged = true;
      }
      updatePointer();
      actionKind = 0;
      return;
    }
  }

  //Switch to another menu and adjust its items to the game state
  public final void openMenu(int menu)
  {
    int previousMenu = menuId;
    menuId = menu;
    // The menu word packs its fields: bits 24-31 first item index, 20-23 item count, 12-19 menu to
    // return to, 8-11 cursor to restore there, 4-7 menu type, 0-3 title flag. For example 2236752
    // (0x222150) has 2 items, type 5, and returns to menu 34 with cursor 1.
    menuEntry = packedTable[menuId];
    itemBase = menuEntry >> 24 & 0xff;
    itemCount = (byte) (menuEntry >> 20 & 0xf);
    menuType = (byte) (menuEntry >> 4 & 0xf);
    scrollOffset = 0;
    drawnCursor = cursor;
    menuChanged = true;
    switch (menu) 
    {
      case 1:
        if (previousMenu == 73) {
          leaveRecords();
          direction = 1;
        }
        if (!hasSavedGame) {
          // Without a saved game the first item is hidden, so the list starts one entry later and
          // the cursor moves up by one.
          itemCount = (byte) ((byte) (menuEntry >> 20 & 0xf) - 1);
          itemBase = (menuEntry >> 24 & 0xff) + 1;
          cursor--;
          drawnCursor = cursor;
        }
        challengeMode = false;
        return;
      case 21:
        difficulty2 = 0;
        return;
      case 25:
        difficulty2 = 1;
        return;
      case 29:
        difficulty2 = 2;
        return;
      case 33:
        challengeMode = true;
        return;
      case 34:
        // actionKind is still 1 here when the menu was reached by pressing back, because
        // handleMenuKeys clears it only after openMenu returns.
        if (previousMenu == 53 && actionKind == 1) {
          // The + binds before the &, so mode 2 gives 5 | (3 << 4) = 53.
          loadSlotPacked(5 | (1 + mode & 0xf) << 4, 1628487680, "/fntp.dat", 0);
        }
      // Case 34 falls through on purpose, so leaving menu 53 both reloads the font and then takes
      // the reload path below.
      case 55:
        if (previousMenu == 53 || previousMenu == 54 || previousMenu == 58) {
          // The background is dropped before the reload in state 12, and drawMainMenu draws
          // nothing while it is null.
          backBuffer2 = null;
          System.gc();
          nextState = 18;
          setState(12);
          needsRedraw = true;
          return;
        }
        break;
      case 43:
        cursor = language;
        drawnCursor = cursor;
        return;
      case 50:
      case 96:
        cursor = (byte) (optionA ? 0 : 1);
        menuPhase = 6;
        return;
      case 51:
      case 97:
        cursor = (byte) (optionB ? 0 : 1);
        menuPhase = 6;
        return;
      case 52:
        cursor = (byte) (firstRun ? 0 : 1);
        menuPhase = 6;
        return;
      case 53:
      case 98:
        cursor = mode;
        menuPhase = 6;
        return;
      case 54:
      case 99:
        // Two booleans share one cursor: autoCheck is the high bit and highlightErrors the low
        // bit, with 0 meaning true. Both true gives 0. updateMenu decodes it with / 2 and % 2.
        cursor = (byte) ((autoCheck ? 0 : 1) * 2 + (highlightErrors ? 0 : 1));
        menuPhase = 6;
        return;
      case 58:
      case 100:
        // startLevel is stored as cursor + 1, and 0 (set by item 56) also shows the first entry.
        cursor = (byte) Math.max(0, startLevel - 1);
        menuPhase = 6;
        return;
      case 72:
        menuPhase = 6;
        return;
      case 73:
        pageCounter = 0;
        break;
      case 79:
        menuPhase = 0;
        if (difficulty == 3 && levelIndex < 81) {
          menuPhase = 3;
          itemCount = (byte) ((byte) (menuEntry >> 20 & 0xf) - 3);
        } else if (difficulty == 3) {
          menuPhase = 2;
          itemCount = (byte) ((byte) (menuEntry >> 20 & 0xf) - 1);
        } else if (difficulty != 4 && difficulty != 5) {
          if (challengeMode) {
            menuPhase = 5;
            itemCount = (byte) ((byte) (menuEntry >> 20 & 0xf) - 1);
          }
        } else {
          menuPhase = 1;
          itemCount = (byte) ((byte) (menuEntry >> 20 & 0xf) - 2);
        }
        // Hidden entries start at index 81 (83 in phase 2), so a restored cursor beyond them is
        // moved down by the number hidden. Phase 3 hides 3, phase 1 hides 2, phases 2 and 5 hide
        // 1.
        if (menuPhase == 3 && itemBase + cursor >= 81) {
          cursor -= 3;
          return;
        }
        if (menuPhase == 1 && itemBase + cursor >= 81) {
          cursor -= 2;
          return;
        }
        if (menuPhase == 2 && itemBase + cursor >= 83) {
          cursor--;
          return;
        }
        if (menuPhase == 5 && itemBase + cursor >= 81) {
          cursor--;
          return;
        }
        break;
      case 88:
        if (previousMenu == 98 && actionKind == 1) {
          loadSlotPacked(5 | (1 + mode & 0xf) << 4, 1628487680, "/fntp.dat", 0);
        } else if (previousMenu == 100 && actionKind == 1) {
          backBuffer2 = loadBackground(backgroundIndex);
        }
        menuPhase = 0;
        if (difficulty != 0 || challengeMode) {
          menuPhase = 4;
          itemCount = (byte) ((byte) (menuEntry >> 20 & 0xf) - 1);
        }
        if (menuPhase == 4 && itemBase + cursor >= 91) {
          cursor--;
          return;
        }
        break;
      case 117:
        if (!hasSavedExtraGame) {
          itemCount = (byte) ((byte) (menuEntry >> 20 & 0xf) - 1);
          itemBase = (menuEntry >> 24 & 0xff) + 1;
          return;
        }
        break;
      default:
        break;
    }
  }

  //Run the selected menu action and draw the current menu
  public final void updateMenu()
  {
    byte previousType = menuType;
    handleMenuKeys();
    if (actionKind == 2) 
    {
      switch (itemBase + cursor) 
      {
        case 2:
          difficulty = 0;
          setState(19);
          break;
        case 5:
          difficulty = 4;
          setState(19);
          break;
        case 9:
          playSound(5);
          // The intro flag is written to the save only the first time.
          if (!introSeen) {
            introSeen = true;
            saveGame(0);
          }
          savedCursor = 0;
          menuPhase = 6;
          nextState = 32;
          setState(12);
          needsRedraw = true;
          break;
        case 12:
          difficulty = 3;
          difficulty2 = 0;
          levelIndex = 1;
          levelData = packedOffsets[levelIndex];
          setState(19);
          break;
        case 15:
          setState(19);
          break;
        case 22:
        case 23:
        case 24:
        case 26:
        case 27:
        case 28:
        case 30:
        case 31:
        case 32:
          {
            int itemIndex;
            // Items 22-24, 26-28 and 30-32 are three rows of three. For example, item 27 gives
            // difficulty (6 % 4) - 1 = 1 and difficulty2 6 / 4 = 1, matching openMenu(21 +
            // difficulty2 * 4).
            difficulty = ((itemIndex = itemBase + cursor) - 21) % 4 - 1;
            difficulty2 = (itemIndex - 21) / 4;
            if (hasSavedGame && !challengeMode) {
              cursor = 0;
              openMenu(14);
              break;
            }
            setState(19);
            break;
          }
        case 42:
          soundEnabled = !soundEnabled;
          if (soundEnabled) {
            playSound(2);
          } else {
            stopSound();
          }
          // This forces a full repaint so the on/off label shows the new value.
          menuChanged = true;
          saveGame(0);
          break;
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
          // Items 44-49 map to languages 0-5. The texts are reloaded before menu 34 draws them.
          language = (byte) (itemBase + cursor - 44);
          loadTexts("/text.dat", false);
          saveGame(0);
          cursor = 0;
          openMenu(34);
          break;
        case 56:
          startLevel = 0;
          saveGame(0);
          cursor = (byte) (menuEntry >> 8 & 0xf);
          // This returns to the parent menu without openMenu, so none of the per-menu adjustments
          // run.
          menuId = menuEntry >> 12 & 0xff;
          menuEntry = packedTable[menuId];
          itemBase = menuEntry >> 24 & 0xff;
          itemCount = (byte) (menuEntry >> 20 & 0xf);
          menuType = (byte) (menuEntry >> 4 & 0xf);
          scrollOffset = 0;
          drawnCursor = cursor;
          needsRedraw = true;
          break;
        case 76:
          setState(-1);
          break;
        case 118:
          if (hasSavedExtraGame) {
            difficulty = 5;
            setState(19);
          }
          break;
        case 119:
          if (hasSavedExtraGame) {
            cursor = 0;
            openMenu(121);
            break;
          }
          difficulty = 5;
          setState(19);
          break;
        case 122:
          difficulty = 5;
          setState(19);
          break;
        default:
          break;
      }
    }
    if (menuType == 1) {
      drawMainMenu();
    }
    else if (menuType != 3 && menuType != 6)
    {
      if (menuType == 4) {
        drawStats(menuEntry == 3424576);
      } else if (menuType == 7) {
        updateTextPage();
      } else if (menuType == 5) {
        if (itemEntry == 674365440) {
          drawChooseControls(98, 101, 102);
        } else if (itemEntry == -902627328) {
          drawChooseControls(202, 200, 203);
        } else if (itemEntry == -718012416) {
          drawChooseControls(213, 200, 210);
        } else {
          drawOptions();
        }
        //Phases from 9 on store the chosen option and count down before leaving the menu
        if (menuPhase >= 9) {
          // The chosen value is stored and saved only once, on phase 9. Phases 10-39 only count,
          // and the menu is left when the phase passes 39.
          if (menuPhase == 9) {
            switch (menuEntry) 
            {
              case 2236752:
                optionA = cursor == 0;
                break;
              case 2237008:
                optionB = cursor == 0;
                break;
              case 2237264:
                firstRun = cursor == 0;
                break;
              case 4334928:
                autoCheck = cursor / 2 == 0;
                highlightErrors = cursor % 2 == 0;
                break;
              case 6431824:
                mode = cursor;
                break;
              case 13857104:
                startLevel = cursor + 1;
                break;
              default:
                break;
            }
            saveGame(0);
          }
          menuPhase++;
          if (menuPhase > 39) {
            menuPhase = 0;
            cursor = (byte) (menuEntry >> 8 & 0xf);
            openMenu(menuEntry >> 12 & 0xff);
            needsRedraw = true;
          }
        }
      }
    }
    else {
      drawInGameConfirm(true);
    }
    if (previousType != menuType) 
    {
      // Entering the carousel plays sound 2, except when coming from overlay types 3 and 6 or
      // during state 12.
      if (menuType == 1 && previousType != 3 && previousType != 6 && currentState != 12) {
        playSound(2);
        return;
      }
      if (menuType != 3 && menuType != 6 && actionKind == 2 || menuType == 4 || menuType == 7 || menuType == 5) {
        playSound(5);
      }
    }
  }

  public final void drawMainMenu()
  {
    if (backBuffer2 == null) {
      return;
    }
    try 
    {
      if (menuChanged) 
      {
        sprites[1].setAnimation(4);
        sprites[1].setPosition(64, 83);
        sprites[1].visible = true;
        screenGraphics.setClip(0, 0, 128, 116);
        // Anchor 20 is TOP | LEFT and anchor 3 centers text on both axes.
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        if ((byte) (menuEntry & 0xf) > 0) {
          fonts[7].drawString(screenGraphics, texts[packedTable[menuId - 1]], 64, 10, 3);
        }
        if ((menuEntry >> 12 & 0xff) > 0) {
          drawLabels(screenGraphics, null, texts[0], texts[1], 0);
        } else {
          drawLabels(screenGraphics, null, null, texts[1], 0);
        }
        sprites[1].paint(0, 0, 0, true);
      } 
      else 
      {
        //Only the small areas around the arrows are repainted
        screenGraphics.setClip(62, 63, 5, 5);
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        screenGraphics.setClip(62, 98, 5, 5);
        screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        screenGraphics.setClip(0, 0, 128, 116);
        sprites[1].paint(0, 0, 0, true);
      }
      // The modulo normalizes a cursor that may sit one below zero after openMenu hides the first
      // item.
      int centerItem = packedTable[itemBase + (cursor + itemCount) % itemCount] >> 24 & 0xff;
      // The centered item 84 forces a redraw every frame, because it carries a blinking symbol and
      // a scrolling label.
      if (menuChanged || scrollOffset != 0 || centerItem == 84) 
      {
        screenGraphics.setClip(0, 68, 128, 30);
        if (!menuChanged) {
          screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        }
        int first;
        int last;
        // At rest three rows fit the 30-pixel window at y 73, 83 and 93. While sliding, rows two
        // away are also drawn so they can enter the window.
        if (scrollOffset == 0) {
          first = -1;
          last = 2;
        } else {
          first = -2;
          last = 3;
        }
        for (int offset = first; offset < last; offset++) 
        {
          int textId = packedTable[itemBase + (cursor + itemCount + offset) % itemCount] >> 24 & 0xff;
          int fontIndex;
          if (offset == drawnCursor - cursor) {
            fontIndex = 7;
            fonts[7].setColor(0);
          } else {
            fontIndex = 9;
            fonts[9].setColor(4);
          }
          if (textId == 84) {
            fonts[fontIndex].setColor(11);
          }
          int textOffset = 0;
          String label = texts[textId];
          if (textId == 46) 
          {
            String prefix;
            // In language 2 a space is put before the colon.
            if (language == 2) {
              prefix = new StringBuffer().append(label).append(" : ").toString();
            } else {
              prefix = new StringBuffer().append(label).append(": ").toString();
            }
            label = new StringBuffer().append(prefix).append(texts[soundEnabled ? 200 : 201]).toString();
          }
          int itemY = scrollOffset + 83 + 10 * offset;
          // The pointer icon appears only once the slide has almost settled.
          if (pointerEnabled && offset == drawnCursor - cursor && Math.abs(scrollOffset) <= 2) {
            int iconX = 64 + fonts[fontIndex].stringWidth(label) / 2 + 4;
            fonts[1].drawSymbol(screenGraphics, 50, iconX, itemY - 6);
          }
          screenGraphics.setClip(0, 68, 128, 30);
          if (textId == 84 && !introSeen) 
          {
            if (offset == drawnCursor - cursor) 
            {
              int halfWidth = fonts[fontIndex].stringWidth(label) / 2;
              int blinkOffset = 0;
              // The symbol shows for the first 5 ticks of every 10.
              if (frameTicks % 10L < 5L) {
                fonts[1].drawSymbol(screenGraphics, 55, 31 + halfWidth >= 64 ? 101 : 64 + halfWidth + 4, itemY - 4);
              }
              //Labels too wide for the box scroll back and forth
              if (31 + halfWidth >= 64) {
                marqueeX += direction * 2;
                if (direction == 1 && marqueeX - halfWidth >= 35 || direction == -1 && marqueeX + halfWidth <= 93) {
                  direction *= -1;
                }
                screenGraphics.setClip(31, 68, 66, 30);
              } else {
                marqueeX = 64;
              }
            } else {
              marqueeX = 64;
            }
            fonts[fontIndex].drawString(screenGraphics, label, marqueeX, itemY, 3);
          } else {
            fonts[fontIndex].drawString(screenGraphics, label, 64, itemY, 3);
          }
        }
      }
      return;
    } 
    catch (Exception e1) 
    {
      System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawMainMenu::").append(e1)
          .toString());
      e1.printStackTrace();
      return;
    }
  }

  public final void drawInGameConfirm(boolean drawBackground)
  {
    try 
    {
      if (menuChanged) 
      {
        screenGraphics.setClip(0, 0, 128, 116);
        if (drawBackground) {
          screenGraphics.drawImage(backBuffer2, 0, 0, 20);
        }
        screenGraphics.setColor(0);
        // Every second line is blacked out to darken the screen behind the box.
        for (int lineY = 0; lineY <= 116; lineY += 2) {
          screenGraphics.drawLine(0, lineY, 128, lineY);
        }
        screenGraphics.setColor(16677665);
        screenGraphics.fillRect(0, 32, 128, 74);
        screenGraphics.setColor(16777215);
        // Starting at x -1 with width 130 pushes the side borders off the 128-pixel screen, so
        // only the top and bottom lines show.
        screenGraphics.drawRect(-1, 32, 130, 74);
        if ((byte) (menuEntry & 0xf) > 0) {
          fonts[7].drawText(screenGraphics, texts[packedTable[menuId - 1]], 64, 40, 17);
        }
        if (menuType == 6) {
          drawLabels(screenGraphics, fonts[7], null, texts[1], 1);
        } else {
          drawLabels(screenGraphics, fonts[7], texts[12], texts[11], 1);
        }
      }
      return;
    } 
    catch (Exception e1) 
    {
      System.out.println(new StringBuffer().append("\n!!!ERROR!!! cGame_Menu::drawInGameConfirm::").append(e1)
          .toString());
      e1.printStackTrace();
      return;
    }
  }
}
