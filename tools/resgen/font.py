"""Sprite 20, the font: one frame per character code (frame = code), glyphs from font.txt,
advance = frame rect width (<= 10 px), line height from frame 0, UI icons in frames 288-294."""
import os

from bsprite import Sprite, CLEAR

HERE = os.path.dirname(os.path.abspath(__file__))
ROWS = 9                 # glyph rows in font.txt (lines starting with ";" are comments)
CELL_H = ROWS + 1        # + 1 row of shadow; frame 0's height: drawText's line height is this + 4
SPACE = 4                # advance of ' ' (frame 32, no modules)
UNKNOWN = 5              # a hollow box of this width stands for characters without a glyph
NFRAMES = 313            # 256 codes, Cyrillic 256-287, icons 288-294, Czech 295-312
SHADOW = 0xFF000000
# Text is drawn with palettes 0-4 (softkeys 1, titles 2): white, yellow, light blue, light
# green, light grey; 5-7 are spare.
INKS = [0xFFFFFFFF, 0xFFFFE040, 0xFF90D8FF, 0xFFA8FFA8, 0xFFC8C8C8, 0xFFFFA040, 0xFFFFFFFF, 0xFFFFFFFF]
# Softkey icons: drawSoftKeys paints the confirm icon (288/290/292) at x 226/228 and back (289) at
# x 2, i.e. the confirm icon on the right. The keys are the other way round (-6, the left
# softkey, confirms; -7, the right one, goes back, and text 1013 for -7 is drawn on the right), so
# these frames move their icon to the key's side.
ICON_DX = {288: -224, 289: 224, 290: -226, 292: -226}


def read_font(path=os.path.join(HERE, 'font.txt')):
    """Returns ({char: rows}, {frame: rows}); rows are strings of '#'/'.'."""
    glyphs, icons = {}, {}
    lines = [l.rstrip('\n') for l in open(path, encoding='utf-8') if not l.startswith(';')]
    i = 0
    while i < len(lines):
        line = lines[i]
        if line.startswith('chars: '):
            chars = line[len('chars: '):]
            block = lines[i + 1:i + 1 + ROWS]
            for n, c in enumerate(chars):
                glyphs[c] = [row.split(' ')[n] for row in block]
            i += 1 + ROWS
        elif line.startswith('icon: '):
            frame = int(line.split()[1])
            i += 1
            rows = []
            while i < len(lines) and lines[i] and lines[i][0] in '#.':
                rows.append(lines[i])
                i += 1
            icons[frame] = rows
        else:
            i += 1
    return glyphs, icons


def trim(rows):
    cols = [x for x in range(len(rows[0])) if any(r[x] == '#' for r in rows)]
    return [r[cols[0]:cols[-1] + 1] for r in rows] if cols else rows


def module(rows):
    """Pixels 1 = ink, 2 = shadow (one pixel down-right of the ink), with one extra column/row."""
    w, h = len(rows[0]) + 1, len(rows) + 1
    ink = lambda x, y: 0 <= y < len(rows) and 0 <= x < len(rows[y]) and rows[y][x] == '#'
    px = bytes(1 if ink(x, y) else 2 if ink(x - 1, y - 1) else 0 for y in range(h) for x in range(w))
    return (w, h, px)


def build_font():
    glyphs, icons = read_font()
    modules, frames = [], []
    box = ['#' * UNKNOWN] + ['#' + '.' * (UNKNOWN - 2) + '#'] * 5 + ['#' * UNKNOWN] + ['.' * UNKNOWN] * 2
    modules.append(module(box))
    box_frame = ((0, 0, UNKNOWN + 1, CELL_H), [(0, 0, 0)])
    for f in range(NFRAMES):
        c = chr(f) if f < 256 else None
        if f < 32:
            frames.append(((0, 0, 0, CELL_H), []))           # control codes; frame 0 sets the line height
        elif f == 32:
            frames.append(((0, 0, SPACE, CELL_H + 4), []))   # h: line step in measureText
        elif c in glyphs:
            rows = trim(glyphs[c])
            modules.append(module(rows))
            frames.append(((0, 0, len(rows[0]) + 1, CELL_H), [(len(modules) - 1, 0, 0)]))
        elif f in icons:
            modules.append(module(icons[f]))
            w, h = len(icons[f][0]) + 1, len(icons[f]) + 1
            frames.append(((0, 0, w, h), [(len(modules) - 1, ICON_DX.get(f, 0), 0)]))
        else:
            frames.append(box_frame)
    palettes = [[CLEAR, ink, SHADOW] for ink in INKS]
    return Sprite(modules, frames, [[0]] * 256, palettes)      # anims: not drawn, present anyway
