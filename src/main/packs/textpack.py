"""Builds /text.dat: the game's 215 texts in six languages, from text/en.txt ... text/es.txt.

Run through makepacks.py (python3 src/main/packs/makepacks.py) or alone (python3 textpack.py);
`python3 textpack.py --check` only checks the sources and writes nothing.

Pack: one entry per language, in the order GameCanvas.loadTexts reads them (entry = languageIndex):
0 en, 1 de, 2 fr, 3 it, 4 pt, 5 es. write_pack puts the sentinel offset after the Spanish entry, so
the Spanish entry gets its real size (openPack gives the last offset size 0) and no dummy entry is
needed. An entry is one unsigned count byte (215), then the strings 0..214, each as Java's
DataOutputStream.writeUTF writes it: u16 big-endian byte length, then modified UTF-8.

Source format (one file per language, UTF-8): one line per text, `index<TAB>text`, every index
0..214 exactly once. The text is taken verbatim up to the end of the line; nothing after the TAB
is an empty string (only for the indices the code never reads). Blank lines and lines starting
with '#' are comments. Markers the code relies on: "^^" breaks a line and "^^^^" leaves an empty
one (nothing wraps by itself), texts[165] holds '$' (the minutes), texts[180] holds '#' (the
version), texts[102]/[103] hold '^' (the tutorial title is the part before it), the help pages
181..190 start with a backtick. See shared/notes/texts.md for every index.
"""
import os
import re
import sys

LANGS = ("en", "de", "fr", "it", "pt", "es")  # entry index = languageIndex
COUNT = 215
HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, "text")

UNREAD = {54, 172, 176, 206, 207, 208}
NO_TRAILING_COLON = {46, 51, 72, 74, 75, 80, 82, 173}  # the code appends ':' or ': '


def _ranges(spec, px, lines):
    out = {}
    for part in spec.split(","):
        a, _, b = part.partition("-")
        for i in range(int(a), int(b or a) + 1):
            out[i] = (px, lines)
    return out


# Size limits: (pixels per line, lines without paging), from the boxes the code draws each text in
# on the 128 x 116 screen (shared/notes/texts.md). Widths are estimated with the advance widths of
# the emulator's small system font (SansSerif 9 px, DejaVu Sans metrics); other fonts differ, so
# these are warnings only.
CHAR_PX = {}
for _px, _chars in ((2, "'"), (3, " !,-./:;IJ\\fijl|\u00a1\u00a6\u00ad\u00b7\u00cc\u00cd\u00ce\u00cf\u00ec\u00ed\u00ee\u00ef"),
                    (4, '"()[]rt\u00aa\u00b2\u00b3\u00b9\u00ba'),
                    (5, "*?LTYZ_`ksvxy{}\u00a7\u00a8\u00af\u00b0\u00b4\u00b8\u00bf\u00dd\u00fd\u00ff"),
                    (7, "BCDGHNOQSUWw\u00c7\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u00d9\u00da\u00db\u00dc"),
                    (8, "#&+<=>M^~\u00ac\u00b1\u00d7\u00f7"), (9, "%m\u00a9\u00ae\u00bc\u00bd\u00be\u00c6\u00e6"), (10, "@")):
    for _c in _chars:
        CHAR_PX[_c] = _px


def width(line):
    return sum(CHAR_PX.get(c, 6) for c in line)


LIMITS = {}
for spec, px, lines in (
        ("0-1,11-12", 45, 1),                      # soft-key labels (icons replace 0 and 1)
        ("121,127,160,204,214", 55, 1),            # soft-key labels drawn alone on their side
        ("2-4,24,64,84,86-88,93-98,104,125,148,174,178", 118, 1),
        ("5-10", 100, 1),
        ("55", 75, 1),                             # combination panel label, page counter at x 95
        ("13-23", 118, 5),                         # loading tips
        ("25-32,39-45,47-48,56-60,108-109,175,202,213", 100, 1),  # menu labels
        ("33-35", 50, 1),                          # also after "10X10  " in the trophy rows
        ("36-38,166-168,173", 60, 1),
        ("46", 60, 1),                             # + ": Off"
        ("49-50", 105, 1),
        ("51", 90, 1),                             # + ": 100"
        ("52,61-62,71,91-92,110,126", 108, 3),     # message box, one page
        ("63", 108, 2),                            # + one praise line
        ("66-70,85,90", 108, 1),
        ("73,112,114-115,117,119-120,122-124,159,161-162,164-165", 108, 3),
        ("65,163,197-199,205,209", 118, 5),        # yes/no and notice boxes
        ("76-82", 72, 1),                          # statistics rows, value on the right
        ("83,200-201", 30, 1),
        ("89,177", 118, 4),
        ("99-101,105-107", 68, 1),                 # + " A"
        ("111", 60, 1),
        ("102-103,203,210", 115, 6),               # 7 lines a page, but the 7th (y 95) is cut by the "Selected!" strip at y 101
        ("113,116,118", 118, 5),                   # info band
        ("53,128-147,149-158,211-212", 90, 9),     # tutorial box, 2 lines a page
        ("146-147,149,156-157", 90, 2),            # tutorial steps waiting for a key: one page
        ("169-171", 90, 1),
        ("179,191-196", 118, 3),
        ("180", 118, 8),
        ("181-190", 118, 7)):                      # help pages: heading + 6 lines
    LIMITS.update(_ranges(spec, px, lines))


def parse(path):
    texts = {}
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\n").rstrip("\r")
            if not line.strip() or line.startswith("#"):
                continue
            m = re.match(r"(\d+)\t(.*)$", line)
            if not m:
                raise ValueError("%s:%d: not `index<TAB>text`" % (path, n))
            i, text = int(m.group(1)), m.group(2)
            if i in texts:
                raise ValueError("%s:%d: index %d given twice" % (path, n, i))
            texts[i] = text
    missing = [i for i in range(COUNT) if i not in texts]
    extra = [i for i in texts if i >= COUNT]
    if missing or extra:
        raise ValueError("%s: missing %s, out of range %s" % (path, missing, extra))
    return [texts[i] for i in range(COUNT)]


def check(lang, t):
    """Returns (errors, warnings) for one language's list of 215 texts."""
    err, warn = [], []
    for i, s in enumerate(t):
        where = "%s[%d]" % (lang, i)
        if i in UNREAD:
            if s:
                warn.append(where + ": never read, should be empty")
            continue
        if not s:
            err.append(where + ": empty, but the code reads it")
            continue
        if s != s.strip() or "\t" in s:
            err.append(where + ": leading/trailing blank or a TAB")
        for run in re.findall(r"\^+", s):
            if len(run) not in (2, 4) or (181 <= i <= 190 and len(run) != 2):
                err.append(where + ": '^' run of %d (use ^^, or ^^^^ for an empty line)" % len(run))
        if i in NO_TRAILING_COLON and s.rstrip().endswith(":"):
            err.append(where + ": ends with ':' but the code appends one")
        lines = s.split("^^")
        if i in LIMITS:
            px, nlines = LIMITS[i]
            wide = ["%s (%d px)" % (x, width(x)) for x in lines if width(x) > px]
            if wide:
                warn.append("%s: wider than %d px: %s" % (where, px, ", ".join(wide)))
            if len(lines) > nlines:
                warn.append("%s: %d lines, more than %d" % (where, len(lines), nlines))
    if t[165].count("$") != 1:
        err.append(lang + "[165]: needs one '$' (the minutes)")
    if t[180].count("#") != 1:
        err.append(lang + "[180]: needs one '#' (the version)")
    for i in (102, 103):
        if "^" not in t[i] or t[i].index("^") == 0:
            err.append("%s[%d]: needs a first line followed by '^^'" % (lang, i))
    for i in range(181, 191):
        s = t[i]
        if len(s) < 2 or s[0] != "`" or s[1] == "^" or s.endswith("^"):
            err.append("%s[%d]: must start with '`' and not start/end with '^'" % (lang, i))
    if not t[63].endswith("^^") or t[63].endswith("^^^^"):
        err.append(lang + "[63]: must end with one '^^' (a praise line follows)")
    if "\n" in t[85]:
        err.append(lang + "[85]: no line break allowed")
    if "^" in t[148]:
        err.append(lang + "[148]: one line only")
    if t[104].count("#") > 1:
        err.append(lang + "[104]: at most one '#'")
    return err, warn


def java_utf(s):
    """DataOutputStream.writeUTF: u16 BE length + modified UTF-8 (U+0000 as C0 80, CESU surrogates)."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        units = [c] if c < 0x10000 else [0xD800 + ((c - 0x10000) >> 10), 0xDC00 + ((c - 0x10000) & 0x3FF)]
        for u in units:
            if 0 < u < 0x80:
                out.append(u)
            elif u < 0x800:
                out += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
            else:
                out += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    if len(out) > 0xFFFF:
        raise ValueError("string too long for writeUTF")
    return bytes([len(out) >> 8, len(out) & 0xFF]) + bytes(out)


def entry_bytes(texts):
    return bytes([len(texts)]) + b"".join(java_utf(s) for s in texts)


def load_all(show_warnings=True):
    sets, errors = [], []
    for lang in LANGS:
        t = parse(os.path.join(SRC, lang + ".txt"))
        err, warn = check(lang, t)
        errors += err
        if show_warnings:
            for w in warn:
                print("textpack: warning: " + w, file=sys.stderr)
        sets.append(t)
    if errors:
        raise ValueError("text sources:\n  " + "\n  ".join(errors))
    return sets


def build():
    from makepacks import write_pack
    write_pack("text.dat", [entry_bytes(t) for t in load_all()])


if __name__ == "__main__":
    sys.path.insert(0, HERE)
    if "--check" in sys.argv:
        load_all()
        print("textpack: sources OK")
    else:
        import makepacks
        os.makedirs(makepacks.OUT, exist_ok=True)
        build()
