#!/usr/bin/env python3
"""Writes the game's placeholder data into src/main/resources (run: python3 src/data/make_packs.py).

Every pack is `u16 count, (count+1) x u32 offsets, data` (big-endian). All art is flat
rectangles, all texts are id placeholders "T<table>-<id>-L<language>", all sounds silent MIDI.
Layouts follow the game's readers in src/main/java.
"""
import os, re, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
OUT = os.path.join(ROOT, "src", "main", "resources")
SRC = os.path.join(ROOT, "src", "main", "java")


def B(*v): return bytes(x & 0xFF for x in v)
def S(*v): return b"".join(struct.pack(">H", x & 0xFFFF) for x in v)
def RGB(c): return B(c >> 16, c >> 8, c)


def pack(name, entries):
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    offs.append(pos)
    data = S(len(entries)) + b"".join(struct.pack(">I", o) for o in offs) + b"".join(entries)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def png(w, h, rgb):
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    row = b"\0" + RGB(rgb) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def midi(seconds):
    # format 0, 96 ticks per quarter at the default 120 bpm: 192 ticks per second
    t = int(seconds * 192)
    v = bytes([t & 0x7F])
    t >>= 7
    while t:
        v = bytes([0x80 | (t & 0x7F)]) + v
        t >>= 7
    trk = b"\x00\xff\x51\x03\x07\xa1\x20" + v + b"\xff\x2f\x00"  # tempo, silence, end of track
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(trk)) + trk


# ---------------------------------------------------------------- sprites
COLOURS = [0xC0C0C0, 0xE04040, 0x40A040, 0x4060E0, 0xE0C040, 0x40C0C0, 0xC040C0, 0xE08030]


def sprite(frames, anims, palettes, colour):
    """frames: list of box lists (w, h, x, y, gap); gap 1 leaves the right column transparent."""
    mods = []
    for f in frames:
        for b in f:
            if b[0] > 127 or b[1] > 127 or not -128 <= b[2] <= 127 or not -128 <= b[3] <= 127:
                raise ValueError(b)
            if (b[0], b[1], b[4]) not in mods:
                mods.append((b[0], b[1], b[4]))
    out = S(len(mods)) + b"".join(B(w, h) for w, h, g in mods) + B(palettes, 2)
    for p in range(palettes):  # colour 0 transparent, colour 1 the flat block colour
        c = COLOURS[(COLOURS.index(colour) + p) % len(COLOURS)] if p else colour
        out += struct.pack(">II", 0, 0xFF000000 | c)
    for w, h, g in mods:
        out += (B(*([1] * (w - g) + [0] * g))) * h
    out += S(len(frames))
    for f in frames:
        out += B(len(f)) + b"".join(B(mods.index((w, h, g)), x, y, 0) for w, h, x, y, g in f)
    return out + S(len(anims)) + b"".join(B(len(a)) + S(*a) for a in anims)


def box(w, h, anchor="c"):
    """One flat block; anchor c centres it on the drawing point, t hangs it from its top-left.
    Blocks wider than 127 are two modules side by side."""
    x, y = (-(w // 2), -(h // 2)) if anchor == "c" else (0, 0)
    if w <= 127:
        return [(w, h, x, y, 0)]
    return [(w // 2, h, x, y, 0), (w // 2, h, x + w // 2, y, 0)]


def simple(n_frames, w, h, anchor="c", palettes=1, anims=None, special=None, colour=0xC0C0C0):
    frames = [(special or {}).get(i) or box(w, h, anchor) for i in range(n_frames)]
    if anims is None:  # three animations of three frames each
        anims = [[(3 * a + k) % n_frames for k in range(3)] for a in range(3)]
    return sprite(frames, anims, palettes, colour)


def font(gw, gh, palettes, extra=None):
    # Glyphs 0 and 1 get modules of their own, so that module 2 exists: its height is the line
    # height that the car dialog reads (moduleHeights[2]).
    frames = [[(gw, gh, 0, 0, g)] for g in (0, 2)] + [[(gw, gh, 0, 0, 1)] for _ in range(132)] + (extra or [])
    return sprite(frames, [[0]], palettes, 0xC0C0C0)


# ---------------------------------------------------------------- game constants
LANGS, TRACKS, EVENTS, CARS, COLOURS_PER_CAR = 5, 6, 5, 10, 4
CAR_SLOT0 = 10                      # race car sprites of cars 0..9 are /5 entries 10..19
TRACK_ENTRY = [0, 3, 1, 2, 4, 5]    # GameScreen trackTable[t][0]: /2 entry of track t
# eventThresholds per mode: mode 1 point thresholds best first; modes 2, 3 seconds (x1000 on load)
PARAMS = {0: (0, 0, 0), 1: (5, 3, 1), 2: (30, 60, 90), 3: (60, 90, 120), 4: (0, 0, 0), 5: (0, 0, 0)}
LAPS = 2


def strings(table, count, lang):
    return S(count) + b"".join(S(len(s)) + s for s in
                               (("T%d-%d-L%d" % (table, i, lang)).encode() for i in range(count)))


def upgrades():
    # 4 stat rates, then 9 categories of 4 levels; category 0 is the car colour (4 colours)
    out = B(10, 10, 10, 10)
    for c in range(9):
        out += S(287 + c) + B(c, 4) + S(300 + 4 * c)
        for k in range(1, 4):
            out += S(300 + 4 * c + k) + B(0, 5 * k) + S(k << (4 * (c % 4)))
    return out


def track(t):
    n = 120 + 20 * t                                  # segments in the one segment list
    shade = 0x080808 * t
    out = B(EVENTS)
    for e in range(EVENTS):
        mode = (t + e) % 6
        out += B(mode) + S(*PARAMS[mode]) + B(0, 1, e) + S(LAPS) + B(0, LAPS)
        out += B(*([0x20 | 24] * 32)) + B(0) + S(n) + S(*([0] * n))
    out += B(1 + t, 7 + t, 40, 90, 4, 2)               # far/near images, their y - 30, 2 divisors
    out += RGB(0x80C0F0) + RGB(0x70A0C0) + RGB(0x606060) + RGB(0x606060) + RGB(0xA0C0E0)
    out += S(4096) + B(13 + t, 19 + t)                # fog start, road textures
    out += S(10, 0, 1000)                             # texture depth, near and far fade limits
    out += RGB(0xE0E0E0) + RGB(0xC03030) + B(0, 0, 0)  # wall colours even/odd, 3 ignored
    out += S(640, 1) + RGB(0xFFFFFF) + RGB(0xFFFF80)  # road half-width, ?, speed lines
    out += B(0x37)                                    # 3 lanes, all marked
    out += RGB(0x303030) + RGB(0x40E0FF) + B(255)     # accent, energy, no default
    out += RGB(0xF0F0F0) + RGB(0x303030) + RGB(0xF0F0F0) + RGB(0x303030) + RGB(0xF0F0F0) + S(1, 1, 1)
    out += RGB(0x308030 + shade) + RGB(0x287028 + shade)  # ground even/odd
    out += S(0) + B(1, 0, 1, 0)                       # E = 0: no 0x2000 objects
    out += S(1) + B(255, 255, 255, 255) + S(0, 0)     # V = 1 scenery type, no sprite
    out += S(1) + B(0, 0)                             # G = 1 empty group
    out += S(1) + S(48) + B(3) + RGB(0xE0E0E0) + RGB(0xC03030)  # L = 1 wall type
    out += S(1) + B(0) + S(0) + B(0)                  # P = 1 point, 1 ignored byte
    curve = [(2 << 11 if 30 <= i < 50 or 80 <= i < 100 else 0) for i in range(n)]  # right bends
    return out + S(n) + S(*curve) + S(*([0] * n)) + B(*([0x83] * n))


def car(i, full=True):
    out = B(CAR_SLOT0 + i if i < CARS else 9, 1) + S(250, 100) + S(60, 120, 180, 240)
    out += B(4) + S(60, 120, 180, 240)                # speed levels
    out += B(50, 50, 1, 1, 1, 1, 1, 1, 10, 0, 1)      # specs; [10], [11] = animations of /5 e8
    out += B(0) * 6 + B(COLOURS_PER_CAR)              # 6 empty palettes, colour count
    if not full:
        return out
    out += b"".join(RGB(c) for c in COLOURS[1:1 + COLOURS_PER_CAR])
    return out + B(255) + S(200, 100) + B(50, 50) + B(0)  # no menu sprite, base stats, no parts


def slot5(i):
    e34 = {0: box(96, 24), 1: box(48, 24, "t"), 2: box(32, 16), 3: box(60, 20),
           7: [(24, 24, -120 + 46 * k, -12, 0) for k in range(6)],
           9: [(60, 52, -2, -2, 0)], 10: box(56, 48, "t"), 20: box(40, 40, "t"), 24: box(12, 12, "t")}
    e50 = {0: [(125, 54, 0, -24, 0), (125, 54, 125, -24, 0)], 8: box(240, 40),
           10: box(40, 40, "t"), 11: box(40, 40, "t"), 12: box(40, 40, "t"), 13: box(40, 40, "t")}
    for f in (1, 2, 3, 14, 15):
        e50[f] = box(240, 48)
    col = COLOURS[i % len(COLOURS)]
    if i == 0: return font(8, 12, 5)
    if i == 1: return font(11, 16, 3)
    # font 2: the race HUD's box (134), then its big numbers 0..99 (135 + n): places and takedowns
    if i == 2: return font(7, 10, 4, [box(40, 30, "t")] + [box(18, 24, "t")] * 100)
    if CAR_SLOT0 <= i < CAR_SLOT0 + CARS or i == 9:
        w, h = (64, 32) if i != 9 else (56, 28)
        return simple(3, w, h, palettes=COLOURS_PER_CAR, anims=[[0], [1], [2]], colour=col)
    table = {3: (4, 24, 24), 4: (3, 48, 28), 5: (4, 24, 24), 6: (2, 16, 16), 7: (4, 32, 16),
             21: (2, 40, 40), 26: (20, 32, 32), 53: (4, 24, 24)}
    if i in table:
        return simple(*table[i], colour=col)
    if i == 8: return simple(2, 40, 12, palettes=4, anims=[[0], [1]], colour=col)
    if i == 28: return simple(2, 120, 16, "t", anims=[[0], [0, 1]], colour=col)
    if 30 <= i <= 32: return simple(1, 127, 50, "t", palettes=2, anims=[[0]], colour=col)
    if i == 33: return simple(2, 120, 60, colour=col)
    if i == 34: return simple(35, 24, 24, anims=[[25, 26, 27], [28, 29, 30]], special=e34, colour=col)
    if i == 35: return simple(5, 100, 80, "t", colour=col)
    if i == 36: return simple(18, 56, 48, "t", palettes=2, colour=col)
    if 37 <= i <= 46: return simple(1, 120, 50, palettes=COLOURS_PER_CAR + 1, anims=[[0]], colour=col)
    if i == 47: return simple(10, 100, 40, palettes=4, colour=col)
    if i == 48: return simple(3, 120, 40, palettes=2, anims=[[0, 1, 2]] * 6, colour=col)
    if i == 49: return simple(10, 40, 40, palettes=2, colour=col)
    if i == 50: return simple(16, 24, 24, special=e50, colour=col)
    if i == 51: return simple(15, 40, 40, special={14: box(120, 40)}, colour=col)
    if i == 52: return simple(3, 24, 24, palettes=5, anims=[[0, 1, 2]], colour=col)
    return b""                                        # 20, 22-25, 27, 29: unused slots


# image names opened with Image.createImage("/name"); sizes follow where they are drawn
IMAGE_SIZES = {"splash_png": (640, 360), "IgpNew": (32, 16), "promotion": (640, 300),
               "sk_background_img": (640, 40), "sk_background_blink_img": (640, 40)}


def image_names():
    names = set()
    for fn in os.listdir(SRC):
        if fn.endswith(".java"):
            with open(os.path.join(SRC, fn), encoding="utf-8", errors="replace") as f:
                names.update(re.findall(r'createImage\("/([^"]+)"\)', f.read()))
    return sorted(names)


def main():
    os.makedirs(OUT, exist_ok=True)
    # font metrics: [1] line height, [3] space width (= glyph advance); [0], [2] unused by the code
    metrics = [S(14, 14, 1, 8), S(18, 18, 1, 11), S(12, 12, 1, 7)]
    pack("1", [b""] + metrics + [upgrades()])
    entries = [None] * TRACKS
    for t in range(TRACKS):
        entries[TRACK_ENTRY[t]] = track(t)
    pack("2", entries)
    for lang in range(LANGS):
        # menu table ids 0..343 (StringTable.labelIds 339..343), race table 0..112, boot table
        # 0..10 (StringTable.languageNames 6..10)
        pack("3%d" % lang, [strings(0, 344, lang), strings(1, 113, lang), strings(2, 11, lang)])
    imgs = [png(200, 80, 0x808080)]
    imgs += [png(640, 80, 0x6080A0 + 0x080808 * t) for t in range(6)]   # e1..e6 far layers
    imgs += [png(640, 40, 0x507050 + 0x080808 * t) for t in range(6)]   # e7..e12 near layers
    imgs += [png(64, 16, 0x505050) for t in range(6)]                   # e13..e18 road texture A
    imgs += [png(64, 16, 0x585858) for t in range(6)]                   # e19..e24 road texture B
    imgs += [b"", simple(3, 100, 60, "t", anims=[[0, 1, 2]])]          # e25 unused, e26 menu sprite
    imgs += [simple(1, 127, 60, "t", anims=[[0]], colour=COLOURS[t + 1]) for t in range(6)]
    pack("4", imgs)
    pack("5", [slot5(i) for i in range(54)])
    pack("6", [car(i) for i in range(CARS)] + [car(CARS, False)])
    pack("7", [midi(0.5), midi(0.5), midi(3), midi(3), midi(3), midi(0.5), midi(0.5), midi(0.5)])
    for name in image_names():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(png(*IMAGE_SIZES.get(name, (48, 48)), 0xA0A0A0))


if __name__ == "__main__":
    main()
