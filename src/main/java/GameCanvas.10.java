import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Profile players_profile;
    public static final int[] APP_COLOR =
    {
        16777215, 0, 16711680, 2411130,
        13480104, 1817524, 8880573, 29116,
        10920881, 3117567, 10132122, 8124919
    };
    public static long elapsedMillis;
    public byte mode;
    public String[] texts;
    public static final int[] bgColors =
    {
        16777215, 13951153, 15658728, 16698035, 16710395, 16771273, 11925238, 16379894,
        14480125, 15462138, 14810804, 15070207, 16446969
    };
    public int chosenSlot;
    public static Random random = new Random();
    public static boolean hasSavedGame;
    public static boolean hasSavedDemoGame;
    public int[] counts = {0, 0, 0, 0};
    public int score;
    public int collectedCount;
    public int failCount;
    public int[] history = new int[9];
    public int[] clearCounts = new int[9];
    public int[] bestTimeSec = new int[9];
    public int[] colCounts = new int[9];
    public int[] cellWords = new int[9];
    public int[] bestMoves2 = new int[9];
    public int[] avgPercent = new int[9];
    public int[] bestMoves = new int[9];
    public int achievementMask;
    public byte lastKey = (byte) -1;
    public static boolean fast_forward;
    public static boolean exit;
    public boolean actionDone;
    public static int difficulty;
    public static int difficulty2;
    public static int buttonIndex;
    public static boolean optionA = true;
    public static boolean demoMode;
    public static boolean challengeMode;
    public static boolean optionB;
    public static boolean firstRun = true;
    public static int bestScore;
    public boolean autoCheck = true,
                   highlightErrors = true;
    public static int fadeLevel;
    public static boolean muteFlag = false;
    public static Player[] players = new Player[10];
    public static int prevKeys = 0;
    public static int keyMask = 0;
    public static int flagsB = 0;
    public static int flagsC = 0;
    public static boolean keyRepeatActive;
    private int pendingAction;

    /**
     * Restores data from the saved record.
     *
     * @param section 0: settings, 1: statistics, 2: current game, 3: all of them
     */
    public final void restoreFromBytes(byte[] data, int section) {
        int offset = 0;
        switch (section) {
            case 0:
                optionA = readBoolean(data, offset);
                offset += 1;
                autoCheck = readBoolean(data, offset);
                offset += 1;
                highlightErrors = readBoolean(data, offset);
                offset += 1;
                exit = readBoolean(data, offset);
                offset += 1;
                optionB = readBoolean(data, offset);
                offset += 1;
                firstRun = readBoolean(data, offset);
                offset += 1;
                mode = data[offset];
                offset += 1;
                chosenSlot = data[offset];
                offset += 1;
                lastKey = data[offset];
                offset += 1;
                break;
            case 1:
                // Statistics follow the 9 settings bytes: 9 entries of 8 ints is 288 bytes, then
                // the 4-byte mask, ending at byte 300.
                offset = 9;
                for (int i = 0; i < 9; i++) {
                    colCounts[i] = readInt(data, offset);
                    offset += 4;
                    history[i] = readInt(data, offset);
                    offset += 4;
                    clearCounts[i] = readInt(data, offset);
                    offset += 4;
                    bestTimeSec[i] = readInt(data, offset);
                    offset += 4;
                    cellWords[i] = readInt(data, offset);
                    offset += 4;
                    bestMoves2[i] = readInt(data, offset);
                    offset += 4;
                    avgPercent[i] = readInt(data, offset);
                    offset += 4;
                    bestMoves[i] = readInt(data, offset);
                    offset += 4;
                }
                // ORed in, so achievement bits already set in memory survive a restore.
                achievementMask |= readInt(data, offset);
                offset += 4;
                break;
            case 2:
                // the game block starts at 646 for difficulty 5 and above, else at 301
                offset = difficulty >= 5 ? 646 : 301;
                // Skips the state byte at the block start; it is read into Board.state only at the
                // end.
                offset++;
                // The block was picked by the difficulty already in memory; the stored difficulty
                // read here replaces it.
                difficulty = data[offset++];
                demoMode = (difficulty == 5);
                difficulty2 = data[offset++];
                Board.width = data[offset++];
                Board.height = data[offset++];
                Board.reset();
                short[] word = new short[100];    /** Keeps solutions */
                byte[] flags = new byte[100];
                // Always walks the full 10x10 grid at 3 bytes per slot, so the ints after the
                // cells start 300 bytes later whatever the board size; slots outside the board are
                // skipped. One block is 1 state byte, 4 setup bytes, 300 cell bytes and ten ints:
                // 1 + 4 + 300 + 40 = 345.
                for (int y = 0; y < 10; ++y) {
                    for (int x = 0; x < 10; ++x) {
                        if (y < Board.width && x < Board.height) {
                            // Row-major index: x counts rows (below Board.height) and y columns,
                            // so on a 6-wide board x = 2, y = 3 gives 15.
                            int val = x * Board.width + y;
                            // Two bytes, high byte first.
                            word[val] = (short) ((data[offset] << 8) + data[offset + 1]);
                            offset += 2;
                            Board.cells[val] = (byte) (data[offset] & 0x0F);
                            // Low nibble is the cell value; bits 4-6 move down to bits 0-2 of the
                            // flag and bit 7 stays in place, so 0xA5 gives cell 5 and flag 0x82.
                            flags[val] = (byte) ((data[offset] & 0x7F) >> 4 | data[offset] & 0x80);
                            offset++;
                        } else {
                            offset += 3;
                        }
                    }
                }
                Board.setCells(Board.cells);
                for (int y = 0; y < Board.width; ++y) {          //cols
                    for (int x = 0; x < Board.height; ++x) { //rows
                        int val = x * Board.width + y;
                        // Bit 7 of the flag is masked off, so it never changes which branch is
                        // taken.
                        int f = flags[val] & 0xf;
                        // In the demo only flag-2 cells are set, with mode 0; otherwise flag 1
                        // gets mode 1, flag 2 is left alone and any other flag gets mode 2.
                        if (demoMode) {
                            if (f == 2) {
                                setCell(y, x, word[val], 0);
                            }
                        } else {
                            if (f == 1) {
                                setCell(y, x, word[val], 1);
                            } else if (f != 2) {
                                setCell(y, x, word[val], 2);
                            }
                        }
                    }
                }
                // re-enable flags
                for (int y = 0; y < Board.width; ++y) {          //cols
                    for (int x = 0; x < Board.height; ++x) { //rows
                        int val = x * Board.width + y;
                        Board.flags[val] = flags[val];
                    }
                }
                // Stored in seconds, scaled to milliseconds here.
                elapsedMillis = readInt(data, offset) * 1000;
                offset += 4;
                bestScore = readInt(data, offset);
                offset += 4;
                failCount = readInt(data, offset);
                offset += 4;
                for (int i = 0; i < 4; i++) {
                    counts[i] = readInt(data, offset);
                    offset += 4;
                }
                collectedCount = readInt(data, offset);
                offset += 4;
                Board.extra = readInt(data, offset);
                offset += 4;
                score = readInt(data, offset);
                // Read after setCells and the setCell calls have run.
                Board.state = data[difficulty >= 5 ? 646 : 301];
                break;
            // Statistics, then settings, then the game block; the game block is picked by the
            // current difficulty, which neither earlier section sets.
            case 3:
                restoreFromBytes(data, 1);
                restoreFromBytes(data, 0);
                restoreFromBytes(data, 2);
                break;
            default:
                break;
        }
    }

                /**
                 * Saves current game to Record Store.
                 *
                 * @param section
                 */
               public final void saveGame(int section) {
                    RecordStore rs = null;
                    RecordEnumeration re = null;
                    // The record is always 991 bytes: settings at 0-8, statistics at 9-300, the
                    // game block at 301-645 and the demo block at 646-990, each game block 345
                    // bytes long.
                    final int GLOBAL_FILE_SIZE = 991;
                    byte[] data = new byte[GLOBAL_FILE_SIZE];

                       // A game at difficulty 3 or 4, or in challenge mode, is never written.
                       if (section == 2 && ((difficulty >= 3 && difficulty <= 4) || challengeMode)) {
                           return;
                       }
                    try {
                        rs = RecordStore.openRecordStore("kakuro", true);
                        re = rs.enumerateRecords(null, null, false);
                        // Only the first record is used; it is updated in place, and saving a game
                        // also writes the statistics.
                        if (re.hasNextElement()) {
                            int recId = re.nextRecordId();
                            byte[] temp = rs.getRecord(recId);
                            saveState(temp, section);
                            if (section == 2) {
                                saveState(temp, 1);
                            }
                            rs.setRecord(recId, temp, 0, GLOBAL_FILE_SIZE);
                        } else {
                            // A new record gets the settings first, so a first save always carries
                            // them.
                            saveState(data, 0);
                            saveState(data, section);
                            rs.addRecord(data, 0, GLOBAL_FILE_SIZE);
                        }
                    } catch (Exception e) {
                        System.out.println(e + ": save game failed");
                    } finally {
                        try {
                            rs.closeRecordStore();
                            re.destroy();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }

                /**
                 * Checks the Record Store for saved games.
                 *
                 */
                public final void loadGame() {
                    RecordStore rs = null;
                    RecordEnumeration re = null;
                    try {
                        rs = RecordStore.openRecordStore("kakuro", true);
                        re = rs.enumerateRecords(null, null, false);
                        if (re.hasNextElement()) {
                            byte[] data = rs.getRecord(re.nextRecordId());

                            // A nonzero state byte at the start of a game block marks a saved
                            // game; these flags are only set here, never cleared.
                            if (data[301] != 0) {
                                hasSavedGame = true;
                            }
                            if (data[646] != 0) {
                                hasSavedDemoGame = true;
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e + ": load game data failed");
                    } finally {
                        try {
                            rs.closeRecordStore();
                            re.destroy();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }
                }

                              /**
                               * Loads saved game data from Record Store.
                               *
                               */
                              public final void loadGameSlot(int section) {
                                    RecordStore rs = null;
                                    RecordEnumeration re = null;
                                    try {
                                        rs = RecordStore.openRecordStore("kakuro", true);
                                        re = rs.enumerateRecords(null, null, false);
                                        if (re.hasNextElement()) {
                                            int recId = re.nextRecordId();
                                            byte[] data = rs.getRecord(recId);

                                            final int GLOBAL_FILE_SIZE = 991;
                                            if (data.length == GLOBAL_FILE_SIZE) {
                                                restoreFromBytes(data, section);
                                            } else {
                                                // record of a wrong size: overwrite it with a fresh one
                                                byte[] temp = new byte[GLOBAL_FILE_SIZE];
                                                saveState(temp, 3);
                                                rs.setRecord(recId, temp, 0, GLOBAL_FILE_SIZE);
                                            }
                                        }
                                    } catch (Exception e) {
                                        System.out.println(e + ": load game data failed");
                                    } finally {
                                        try {
                                            rs.closeRecordStore();
                                            re.destroy();
                                        } catch (Exception ee) {
                                            ee.printStackTrace();
                                        }
                                    }
                                }

    public final void initSounds() {
        // muteFlag is set at the end even when loading fails, so the sound pack is opened only
        // once.
        if (!muteFlag) {
            players_profile = new Profile();
            try {
                openPack("/sound.dat"); //$NON-NLS-1$
                for (int i = 0; i < 10; i++) {
                    byte[] data = readPackEntry(i);
                    ByteArrayInputStream is = new ByteArrayInputStream(data);
                    players[i] = Manager.createPlayer(is, "audio/midi"); //$NON-NLS-1$
                    is.close();
                }
            } catch (Exception e) {
            }
            System.gc();
            new Thread(players_profile).start();
            muteFlag = true;
        }
    }

    /**
     * Play sound effect.
     *
     */
    public final void playSound(int iType) {
        // Returns at once unless fast_forward is true.
        if(!fast_forward)
        return;
        try {
            stopSound();
            // Pause before playing: 700 ms for type 5, 150 ms for any other.
            Thread.sleep(iType == 5 ? 0x2bc : 0x96);
            if (players_profile != null) {
                players_profile.play(iType);
            }
        } catch (Exception e) {
            System.out.println("\nsoundPlay");
            e.printStackTrace();
        }
        // Recorded even when playing failed; stopSound treats a negative value as nothing playing.
        fadeLevel = iType;
    }

    /**
     * Stop sound.
     *
     */
    public final void stopSound() {
        if (fadeLevel < 0)
            return;

        if (players_profile != null) {
            players_profile.stop();
        }
        fadeLevel = -1;
    }

    /**
     * Handles the keydown event.
     *
     * @param keyCode the key code of the key that was pressed
     *
     */

    public final void keyPressed(int keyCode) {
        // A press replaces the whole mask, so only the latest pressed key is held.
        flagsB = keyCodeToMask(keyCode);

    }

    public final void keyRepeated(int keyCode) {
        // Soft keys -21 and -22 do not repeat.
        if (keyCode != -21 && keyCode != -22){
            flagsB |= keyCodeToMask(keyCode);
	    }

    }

    public final void keyReleased(int keyCode) {
	    // The release is only recorded; updateKeys clears the held keys at its next run, after
	    // keyMask is computed, so a key pressed and released between two updates still counts
	    // once.
	    flagsC = flagsB;
    }

    private final void updateKeys() {
        // While active, prevKeys follows the held keys so keyMask stays 0; this lasts two updates,
        // pendingAction 0 then 1, before the flag is cleared.
        if (keyRepeatActive) {
            prevKeys = flagsB;
            if (pendingAction < 1) {
                pendingAction++;
            } else {
                pendingAction = 0;
                keyRepeatActive = false;
            }
        }
        // keys that went down since the last update
        keyMask = ~prevKeys & flagsB;
		if (flagsC != 0){
		    flagsB = 0;
        }
        flagsC = 0;
        prevKeys = flagsB;
    }

    /**
     * keyReleased ignores its argument, so either held soft key just hands all held keys to the
     * next update for clearing.
     */
    private final void releaseSoftKeys() {
        if ((flagsB & (1 << 19)) != 0) {
            keyReleased(-22);
        }
        if ((flagsB & (1 << 20)) != 0) {
            keyReleased(-21);
        }
    }

    private final int keyCodeToMask(int key) {
        // Bits 0-4 are the negative key codes, 7-15 keys 1-9, 16 key 0, 17 star, 18 pound, 19 and
        // 20 the two soft keys; unknown codes give 0.
        switch (key) {
            case(-22):
                return 1 << 19;
            case(-21):
                return 1 << 20;
            case (-20):
                return 1 << 4;
            case(-6):
                return 1 << 1;
            case(-5):
                return 1 << 3;
            case(-2):
                return 1 << 2;
            case(-1):
                return 1 << 0;
            case Canvas.KEY_POUND:
                return 1 << 18;
            case Canvas.KEY_STAR:
                return 1 << 17;
            case Canvas.KEY_NUM0:
                return 1 << 16;
            case Canvas.KEY_NUM1:
                return 1 << 7;
            case Canvas.KEY_NUM2:
                return 1 << 8;
            case Canvas.KEY_NUM3:
                return 1 << 9;
            case Canvas.KEY_NUM4:
                return 1 << 10;
            case Canvas.KEY_NUM5:
                return 1 << 11;
            case Canvas.KEY_NUM6:
                return 1 << 12;
            case Canvas.KEY_NUM7:
                return 1 << 13;
            case Canvas.KEY_NUM8:
                return 1 << 14;
            case Canvas.KEY_NUM9:
                return 1 << 15;
            default:
                return 0;
        }
    }
                      /**
                      * Gets the position of the highest newly pressed digit key bit,
                      * counted from the bit of key 1.
                      *
                      * @return The pressing key
                      */
               public final byte bitIndexOfPressed() {
                   byte bit = 0;

                   // Bits 7-15 move down to bits 0-8 and the loop counts shifts until zero, so key
                   // 4 (bit 10) gives 8, 4, 2, 1 and returns 4; with several digits the highest
                   // wins, with none the result is 0.
                   for (int shift = (keyMask & 0xff80) / 128; shift != 0 ; shift >>= 1) {
                       bit++;
                   }
                   return bit;
               }
}
