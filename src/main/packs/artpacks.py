"""Builds the game's art: /res.dat, /fntp.dat, /win.dat, /IGP.dat, /s.dat and /2.dat .. /13.dat.

PLACEHOLDER ART. Every image written here is a placeholder: the frame sheets are fully transparent,
the promotion images and backgrounds are plain colour fills, and each PNG carries a
"Comment: placeholder" text chunk. The tables below are the real part: the frame ids, frame sizes
and anchors, animation lengths and fonts the code asks for (shared/notes/resources.md section 5),
so real art only has to fill the sheets.
Run through makepacks.py: python3 src/main/packs/makepacks.py

A TextFont takes two pack entries: a descriptor (format in TextFont.java's header comment) and a PNG
sheet (empty for text-only fonts).
"""
import struct
import zlib

from makepacks import write_file, write_pack

# javax.microedition.lcdui.Font constants
SYSTEM, MONOSPACE, PROPORTIONAL = 0, 32, 64
PLAIN, BOLD, ITALIC = 0, 1, 2
SMALL, MEDIUM = 8, 0

# Text fonts: (textMode, (face, style, size), lineHeight, spacing, variants).
# textMode 1 = system Font, 2 = system Font plus 3x5 pixel digits for digit-only strings.
TEXT = SYSTEM, PLAIN, SMALL
FONT_CLUES = (2, TEXT, 6, 1, [])             # res.dat 6: clue numbers, hint-panel digits
FONT_SMALL = (2, TEXT, 10, 1, [])            # res.dat 8: menu items, pencil notes, hint panel
FONT_MAIN = (2, TEXT, 10, 1, [])             # res.dat 10: main text; HUD and timer digits
FONT_MESSAGE = (1, TEXT, 10, 0, [])          # res.dat 12: message box text
FONT_DIGITS = (1, (SYSTEM, BOLD, MEDIUM), 11, 0, [  # fntp.dat 0: digit in a cell, six styles
    (SYSTEM, BOLD, MEDIUM), (SYSTEM, PLAIN, MEDIUM), (MONOSPACE, BOLD, MEDIUM),
    (SYSTEM, BOLD, SMALL), (SYSTEM, BOLD | ITALIC, MEDIUM), (MONOSPACE, PLAIN, MEDIUM)])

# Frame banks: {frame id: (w, h, ox, oy)}, drawn with the top-left at (x + ox, y + oy); ids not
# listed are empty. Animations: lists of (frame id, ticks); a tick is one game frame (~15 a second).
SPLASH_FRAMES = {0: (48, 24, -24, -12), 1: (64, 32, -32, -16), 2: (80, 40, -40, -20),
                 40: (96, 40, -48, -20)}   # 40: logo, centred (splash and IGP page 3)
SPLASH_ANIMS = [[(0, 5), (1, 5), (2, 5)]]  # 0: splash, one second; the game goes on when it ends

ICON_FRAMES = {
    1: (11, 11, 0, 0), 2: (11, 11, 0, 0), 3: (11, 11, 0, 0), 4: (11, 11, 0, 0),  # cursor motion trail
    29: (7, 7, 0, 0),                                        # clock before the timer
    30: (7, 7, 0, -7),                                       # bottom-right soft key (120,115)
    31: (5, 3, -2, -3), 32: (3, 5, -1, -3), 33: (5, 3, -2, -3), 34: (3, 5, -1, -3),  # up right down left
    35: (11, 11, 0, 0),                                      # tutorial cell mark
    36: (6, 6, 0, 0), 43: (6, 6, 0, 0),                      # text box corners
    37: (5, 5, -2, -2), 38: (5, 5, -2, -2), 39: (5, 5, -2, -2),  # selector arrows
    44: (5, 5, 0, -2), 45: (5, 5, 0, -2), 46: (5, 5, 0, -2), 47: (5, 5, 0, -2),  # HUD star, hash off/on, 0
    48: (9, 7, 0, -7), 49: (9, 7, 0, -7),                    # undo on/off, bottom left
    50: (7, 7, -3, -3),                                      # pointer / lock
    51: (9, 7, 0, -7), 52: (9, 7, 0, -7),                    # left / right soft key, bottom left
    53: (17, 21, 0, 0), 54: (17, 21, -17, 0),                # IGP page arrows
    55: (11, 5, 0, -2),                                      # "new" marker
    57: (5, 5, 0, -2), 58: (5, 5, 0, -2),                    # demo star / hash
    59: (13, 13, -1, -1),                                    # cursor (animation 0)
    61: (11, 11, 0, 0), 62: (11, 11, 0, 0), 63: (11, 11, 0, 0),  # digit entered
    64: (11, 11, 0, 0), 65: (11, 11, 0, 0), 66: (11, 11, 0, 0),  # cell cleared
    67: (11, 11, 0, 0), 68: (11, 11, 0, 0), 69: (11, 11, 0, 0),  # refused
    70: (5, 23, -2, -11), 71: (5, 23, -2, -11),              # main menu up/down arrows
    72: (23, 5, -11, -2), 73: (23, 5, -11, -2),              # statistics left/right arrows
    74: (8, 8, 0, -8), 75: (8, 8, 0, -8),                    # tutorial pointer at a cell
    76: (8, 8, 0, -4), 77: (8, 8, 0, -4)}                    # tutorial pointer at a row
ICON_ANIMS = [
    # 0 cursor: one step of one tick. Mode 1 restarts it whenever it has finished, and tutorial
    # steps of wait kind 2 hold while sprite 1 has not finished, so the resting cursor must finish
    # on every play or those steps drop the keys they wait for.
    [(59, 1)],
    [(61, 2), (62, 2), (63, 2)],    # 1 digit entered
    [(64, 2), (65, 2), (66, 2)],    # 2 cell cleared
    [(67, 2), (68, 2), (69, 2)],    # 3 refused
    [(70, 3), (71, 3)],             # 4 main menu arrows
    [(72, 3), (73, 3)],             # 5 statistics arrows
    [(74, 4), (75, 4)],             # 6 tutorial pointer at a cell
    [(76, 4), (77, 4)]]             # 7 tutorial pointer at the HUD or a dialog row

AWARD_FRAMES = {k: (32, 32, -16, -16) for k in range(3)}   # trophy per difficulty group, centred
AWARD_ANIMS = [[(k, 1)] for k in range(3)]

# advisor beside the message box, bottom-right at (127,105); animation 2j talks, 2j+1 has finished
ADVISOR_FRAMES = {k: (24, 32, -24, -32) for k in range(6)}
ADVISOR_ANIMS = []
for j in range(3):
    ADVISOR_ANIMS += [[(2 * j, 3), (2 * j + 1, 3)] * 2, [(2 * j, 1)]]

WIN_FRAMES = {k: (96, 24, -48, -12) for k in range(4)}     # "solved" caption, centred, looped
WIN_ANIMS = [[(k, 4) for k in range(4)]]
LANGUAGES = 6                                               # EN DE FR IT PT ES

BANK = (0, (SYSTEM, PLAIN, MEDIUM), 0, 0, [])               # frames only, no text

IGP_SIZE, IGP_COLOURS = (100, 90), [0x808080, 0x707070, 0x909090]
MENU_BACKGROUND = 0x7A2C00                                  # dark, under white and grey menu text
# play backgrounds 1..12 (files 2.dat..13.dat), light under the black HUD text: each one's cover
# colour GameCanvas.backgroundThemes[5i+2]
PLAY_BACKGROUNDS = [0xCDE3B0, 0xCACACA, 0xFBC198, 0xE4AFAF, 0xE5CBAE, 0x9CDFF8, 0xE7ACC9, 0x9CD1F8,
                    0xB0BDE3, 0xC0E3B0, 0xACBFE7, 0xDCB7CA]


def png(w, h, rgba):
    """A w x h PNG filled with one RGBA colour, marked as a placeholder."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes(rgba) * w) * h
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"tEXt", b"Comment\0placeholder") + chunk(b"IDAT", zlib.compress(rows, 9))
            + chunk(b"IEND", b""))


def plain(w, h, rgb):
    return png(w, h, ((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255))


def font(spec, frames=None, anims=()):
    """The two entries of a TextFont: descriptor and (transparent) sheet."""
    mode, face, line_height, spacing, variants = spec
    frames = frames or {}
    count = max(frames) + 1 if frames else 0
    table, x, sheet_w, sheet_h = [], 0, 1, 1
    for i in range(count):                      # frames side by side on one row of the sheet
        w, h, ox, oy = frames.get(i, (0, 0, 0, 0))
        table.append((x, 0, w, h, ox, oy))
        x += w
        sheet_w, sheet_h = max(sheet_w, x), max(sheet_h, h)
    for steps in anims:
        assert all(f in frames for f, _ in steps), steps
    d = bytes([mode, *face, line_height, spacing, len(variants)]) + b"".join(bytes(v) for v in variants)
    d += struct.pack(">H", count) + b"".join(struct.pack(">6h", *f) for f in table)
    d += bytes([len(anims)]) + b"".join(
        bytes([len(steps)]) + b"".join(struct.pack(">HB", f, t) for f, t in steps) for steps in anims)
    return [d, png(sheet_w, sheet_h, (0, 0, 0, 0)) if count else b""]


def build():
    res = (font(BANK, SPLASH_FRAMES, SPLASH_ANIMS)      # 0 splash, font 0
           + font(BANK, ICON_FRAMES, ICON_ANIMS)        # 2 icons and cursor, font 1
           + font(BANK, AWARD_FRAMES, AWARD_ANIMS)      # 4 awards, font 3
           + font(FONT_CLUES)                           # 6 font 6
           + font(FONT_SMALL)                           # 8 font 9
           + font(FONT_MAIN)                            # 10 font 7 (and 8)
           + font(FONT_MESSAGE)                         # 12 font 10
           + font(BANK, ADVISOR_FRAMES, ADVISOR_ANIMS))  # 14 advisor, font 2
    assert len(ICON_FRAMES) and max(ICON_FRAMES) >= 58 and len(ICON_ANIMS) == 8 and len(ADVISOR_ANIMS) == 6
    write_pack("res.dat", res)
    write_pack("fntp.dat", font(FONT_DIGITS))
    write_pack("win.dat", font(BANK, WIN_FRAMES, WIN_ANIMS) * LANGUAGES)
    write_pack("IGP.dat", [plain(IGP_SIZE[0], IGP_SIZE[1], c) for c in IGP_COLOURS])
    write_file("s.dat", plain(128, 116, MENU_BACKGROUND))
    for i, rgb in enumerate(PLAY_BACKGROUNDS):
        write_file("%d.dat" % (i + 2), plain(128, 116, rgb))


if __name__ == "__main__":
    build()
