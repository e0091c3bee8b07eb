"""The placeholder art: every sprite is plain shapes in one colour per sprite (the font is in
font.py). What the code reaches is in GameCanvas/Actor: anims by actor action (< 256), frames
< 313, 8 palettes (id 56 builds palettes 0-6), and no grey palettes (blendPalettes)."""
from bsprite import Sprite, placeholder, palettes, box, outline, triangle, diamond, CLEAR

# One colour per id, none grey or magenta.
COLOURS = [0xFFE0A020, 0xFF30C060, 0xFF4090F0, 0xFFF05040, 0xFFC0E040,
           0xFF40D0D0, 0xFFF08030, 0xFF8070F0, 0xFF60B040, 0xFFE06090]

PLANES = (5, 6, 7, 41, 58)      # the player's aircraft (select screen anim 7, flight = action)


def sprite(sid):
    """Sprite id 0..62 as the chain /spr, /spr2, /spr3 and /cm carry it."""
    colour = COLOURS[sid % len(COLOURS)]
    if sid == 20:
        from font import build_font
        return build_font()
    if sid == 37:
        return menu_ui(colour)
    if sid in PLANES:
        return placeholder(colour, 24, 24, triangle)
    if sid == 9:                    # bullets and small effects
        return placeholder(colour, 4, 8)
    if sid == 28:                   # effects and pickups
        return placeholder(colour, 12, 12, diamond)
    return placeholder(colour)


def menu_ui(colour):
    """Sprite 37, the menu decorations. Anim 0 = cursor at the left edge, 1 = marks either side of
    the chosen entry (drawn over its text), 2 = unchosen entry (nothing), 3 = chosen entry (a frame
    around the text, drawn under it); every other anim a small hollow square."""
    modules = [(16, 16, outline(16, 16)), (6, 6, box(6, 6)), (200, 18, outline(200, 18))]
    square = ((-8, -8, 16, 16), [(0, -8, -8)])
    frames = [square,
              ((4, -3, 6, 6), [(1, 4, -3)]),
              ((-104, -3, 208, 6), [(1, -104, -3), (1, 98, -3)]),
              ((0, 0, 0, 0), []),
              ((-100, -9, 200, 18), [(2, -100, -9)])]
    frames += [square] * (313 - len(frames))
    anims = [[1] * 6, [2] * 6, [3] * 6, [4] * 6] + [[0] * 6] * 252
    return Sprite(modules, frames, anims, palettes(colour))


def logo():
    """/cm command 1: the splash logo, frames 0, 1, 2 drawn at the screen centre."""
    return placeholder(0xFF3070D0, 96, 40, nframes=3, nanims=1, naframes=1)


def backdrop():
    """/S.bs: menu and title backgrounds, anims 0-3 drawn at (0, 0); anim 3 also fills the
    256x336 buffer under the level tiles. 6 modules of 128x112 cover it (a module <= 16000 px)."""
    grid = [(0, x, y) for y in (0, 112, 224) for x in (0, 128)]
    frame = ((0, 0, 255, 255), grid)
    return Sprite([(128, 112, box(128, 112))], [frame], [[0]] * 4, palettes(0xFF0C1C3C))


def portrait():
    """/H.bs: the dialog portrait, anim 0 at the left of the 71 px dialog panel."""
    frame = ((0, 0, 50, 60), [(0, 0, 0)])
    return Sprite([(50, 60, box(50, 60))], [frame], [[0]], palettes(0xFF40A060))


# Tile sets: 16 tiles of 16x16 as modules, 4 shades with a darker top/left edge; palette 0 by day,
# palette 1 (mission 6 uses it) darker, 2-7 as 0.
TILESETS = {
    'C_1': [0xFF2060A0, 0xFF2870B0, 0xFF3080C0, 0xFFC0B080, 0xFF184878],    # coast
    'D_1': [0xFFC8A060, 0xFFD0A868, 0xFFD8B070, 0xFFB08850, 0xFF907040],    # desert
    'CT_1': [0xFF586878, 0xFF607080, 0xFF687888, 0xFF506070, 0xFF404C58],   # city
    'J_1': [0xFF307830, 0xFF388038, 0xFF408840, 0xFF286828, 0xFF205020],    # jungle
}


def darker(c):
    return (c & 0xFF000000) | sum(((c >> s & 0xFF) * 3 // 5) << s for s in (0, 8, 16))


def tileset(name):
    colours = TILESETS[name]
    modules, frames = [], []
    for k in range(16):
        fill = 1 + k % 4
        px = bytes(5 if x == 0 or y == 0 else fill for y in range(16) for x in range(16))
        modules.append((16, 16, px))
        frames.append(((0, 0, 16, 16), [(k, 0, 0)]))
    day = [CLEAR] + colours
    night = [CLEAR] + [darker(c) for c in colours]
    return Sprite(modules, frames, [[0]], [day, night] + [day] * 6)
