"""Writes sprites in the format Sprite.readSprite reads (version 0x03DF, indexed pixels, ARGB8888
palettes, raw 8-bit pixels), and builds the plain placeholder sprites of this art set."""
import struct

FLAGS = 0x01000000 | 0x40000 | 0x400 | 0x4   # indexed pixels, 7-byte aframes, s16 offsets, palette sets
RAW8 = 0x5602
ARGB8888 = 0x8888
CLEAR = 0x00000000


class Sprite:
    """modules: [(w, h, pixels)] with pixels a bytes of w*h palette indices.
    frames: [(rect, [(module, dx, dy), ...])] with rect = (x, y, w, h) (hit box / glyph metrics).
    anims: [[frame, ...]] (each entry one aframe, time 1, no offset).
    palettes: [[0xAARRGGBB, ...], ...] all of the same length."""

    def __init__(self, modules, frames, anims, palettes):
        self.modules, self.frames, self.anims, self.palettes = modules, frames, anims, palettes

    def to_bytes(self):
        out = bytearray(struct.pack('<hI', 0x03DF, FLAGS))
        out += struct.pack('<H', len(self.modules))
        for w, h, _ in self.modules:
            out += struct.pack('<BBB', 0, w, h)          # palette set 0, width, height
        fmods = [fm for _, fms in self.frames for fm in fms]
        out += struct.pack('<H', len(fmods))
        for module, dx, dy in fmods:
            out += struct.pack('<BhhB', module, dx, dy, 0)
        out += struct.pack('<H', len(self.frames))
        first = 0
        for _, fms in self.frames:
            out += struct.pack('<BBh', len(fms), 0, first)
            first += len(fms)
        for (x, y, w, h), _ in self.frames:
            out += struct.pack('<bbBB', x, y, w, h)
        # Anims that show the same frames share one run of aframes.
        runs, aframes, table = {}, [], []
        for frames in self.anims:
            key = tuple(frames)
            if key not in runs:
                runs[key] = len(aframes)
                aframes.extend(key)
            table.append((len(key), runs[key]))
        out += struct.pack('<H', len(aframes))
        for f in aframes:
            out += struct.pack('<BBhhB', f & 0xFF, 1, 0, 0, (f >> 8) << 6)
        out += struct.pack('<H', len(table))
        for count, start in table:
            out += struct.pack('<BBh', count, 0, start)
        if self.modules:
            out += struct.pack('<H', ARGB8888)
            out += struct.pack('<BB', len(self.palettes), len(self.palettes[0]) & 0xFF)
            for pal in self.palettes:
                out += b''.join(struct.pack('<I', c) for c in pal)
            out += struct.pack('<H', RAW8)
            for w, h, pixels in self.modules:
                assert len(pixels) == w * h and w * h <= 16000 and w < 256 and h < 256
                out += struct.pack('<H', len(pixels)) + bytes(pixels)
        return bytes(out)


# ---- plain shapes: w*h bytes, 1 = ink, 0 = clear ------------------------------------------

def box(w, h):
    return bytes([1]) * (w * h)


def outline(w, h):
    return bytes(1 if x in (0, w - 1) or y in (0, h - 1) else 0 for y in range(h) for x in range(w))


def triangle(w, h):
    """Points up (an aircraft seen from above)."""
    return bytes(1 if abs(2 * x + 1 - w) <= (y + 1) * w // h else 0 for y in range(h) for x in range(w))


def diamond(w, h):
    return bytes(1 if abs(2 * x + 1 - w) * h + abs(2 * y + 1 - h) * w <= w * h else 0
                 for y in range(h) for x in range(w))


def palettes(colour, count=8):
    """count identical palettes {clear, colour}."""
    return [[CLEAR, colour] for _ in range(count)]


def placeholder(colour, w=16, h=16, shape=box, nframes=313, nanims=256, naframes=6):
    """One module centred on the origin; every frame shows it, every anim has naframes aframes of
    frame 0; 8 identical palettes. Covers any anim < 256 and frame < 313 the code can ask for."""
    rect = (-(w // 2), -(h // 2), w, h)
    frame = (rect, [(0, -(w // 2), -(h // 2))])
    return Sprite([(w, h, shape(w, h))], [frame] * nframes, [[0] * naframes] * nanims, palettes(colour))
