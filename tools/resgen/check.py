"""Reads back what gen.py wrote, the way the game reads it, and reports what each file holds.
python3 tools/resgen/check.py [resources_dir] [--text "sample"] prints a text rendering too."""
import io
import lzma
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')


def unpack(path):
    raw = open(path, 'rb').read()
    n, = struct.unpack('>I', raw[:4])
    stream = raw[4:4 + n]
    assert len(stream) == n, path + ': length field does not match'
    size, = struct.unpack('<Q', stream[5:13])
    assert size < 1 << 31, path + ': LZMA header has no size'
    data = lzma.decompress(stream, format=lzma.FORMAT_ALONE)
    assert len(data) == size, path + ': size in the LZMA header is wrong'
    return data


class Reader(io.BytesIO):
    def u8(self): return self.read(1)[0]
    def s8(self): return struct.unpack('b', self.read(1))[0]
    def le(self, fmt): return struct.unpack('<' + fmt, self.read(struct.calcsize(fmt)))[0]
    def be(self, fmt): return struct.unpack('>' + fmt, self.read(struct.calcsize(fmt)))[0]


def read_sprite(r, blended=True):
    """Parses one sprite as Sprite.readSprite does; returns a dict of what it holds. blended: no
    palette after the first may be grey (blendPalettes would replace it; the font is not blended)."""
    s = {}
    assert r.le('h') == 0x03DF
    flags = s['flags'] = r.le('I')
    nmod = r.le('H')
    mods, maxset = [], 0
    for _ in range(nmod):
        if flags & 2: r.read(2)
        pset = r.u8() if flags & 4 else 0
        maxset = max(maxset, pset)
        mods.append((r.u8(), r.u8()))
    nfm = r.le('H')
    fmods = []
    for _ in range(nfm):
        m = r.le('H') if flags & 0x200 else r.u8()
        dx, dy = (r.le('h'), r.le('h')) if flags & 0x400 else (r.s8(), r.s8())
        if flags & 0x4000: r.u8()
        attr = r.u8()
        fmods.append((m + ((attr & 0xC0) << 2), dx, dy, attr))
    assert not flags & 0x8000
    nfr = r.le('H')
    frames = []
    for _ in range(nfr):
        cnt = r.u8(); r.u8(); first = r.le('h')
        frames.append((cnt, first))
    rects = [struct.unpack('bbBB', r.read(4)) for _ in range(nfr)]
    naf = r.le('H')
    aframes = [struct.unpack('<BBhhB', r.read(7)) for _ in range(naf)]
    nan = r.le('H')
    anims = []
    for _ in range(nan):
        cnt = r.u8(); r.u8(); first = r.le('h')
        anims.append((cnt, first))
    pals = []
    pixels = []
    if nmod:
        assert flags & 0x01000000
        fmt = r.le('H')
        assert fmt == 0x8888
        for _ in range(maxset + 1):
            n = r.u8()
            cols = r.u8() or 256 if n else 0
            pals.append([[r.le('I') for _ in range(cols)] for _ in range(n)])
        assert r.le('H') == 0x5602
        for w, h in mods:
            ln = r.le('H')
            assert ln == w * h
            pixels.append(r.read(ln))
    # Every index the tables hold must exist.
    for m, dx, dy, attr in fmods:
        assert attr & 0x10 or m < nmod, 'fmodule -> missing module'
    for cnt, first in frames:
        assert first + cnt <= nfm
    for f, time, ox, oy, attr in aframes:
        assert f + ((attr & 0xC0) << 2) < nfr and time > 0
    for cnt, first in anims:
        assert cnt > 0 and first + cnt <= naf
    npal = max((len(p) for p in pals), default=0)
    for p in pals if blended else []:
        for pal in p[1:]:
            grey = all((c & 0xFFFFFF) == 0xFF00FF or c >> 24 == 0 or
                       (c >> 16 & 255) == (c >> 8 & 255) == (c & 255) for c in pal)
            assert not grey, 'a grey palette would be replaced by blendPalettes'
    s.update(modules=mods, fmodules=fmods, frames=frames, rects=rects, aframes=aframes, anims=anims,
             palettes=npal, pixels=pixels, pal=pals)
    return s


def describe(s):
    return '%d modules, %d frames, %d anims (aframes %s), %d palettes' % (
        len(s['modules']), len(s['frames']), len(s['anims']),
        '/'.join(sorted({str(c) for c, _ in s['anims']})), s['palettes'])


def whole_sprite(path):
    r = Reader(unpack(path))
    s = read_sprite(r)
    assert r.tell() == len(r.getvalue()), path + ': bytes left over'
    return s


def check_cm(res):
    r = Reader(unpack(os.path.join(res, 'cm')))
    count = r.le('H')
    file_entries = [r.read(r.be('H')).decode('utf-8') for _ in range(count)]
    table = [file_entries[i] if i <= 226 else None for i in range(count)]
    for i in range(227, count):
        table[i - 1] = file_entries[i]
    table[count - 1] = None
    assert table[16], 'string 16 must not be empty'
    print('cm: %d strings (%d non-empty)' % (count, sum(1 for t in table if t)))
    sprites = {}
    while True:
        cmd = r.s8()
        if cmd == -1:
            break
        size = r.be('i')
        start = r.tell()
        sprites[cmd] = read_sprite(r, cmd != 20)
        assert r.tell() - start == size, 'cm command %d: size field is not exact' % cmd
        print('  command %d: %s' % (cmd, describe(sprites[cmd])))
    n = r.be('H')
    menu = [r.read(7) for _ in range(n)]
    assert r.tell() == len(r.getvalue()), 'cm: bytes after the menu table'
    print('  command -1: menu table, %d entries' % n)
    assert list(sprites) == [1, 20, 9, 28]
    return table, sprites, menu


def check_chain(res):
    seen = []
    for name, marker in (('spr', -2), ('spr2', -3), ('spr3', -1)):
        r = Reader(unpack(os.path.join(res, name)))
        while True:
            sid = r.s8()
            if sid < 0:
                assert sid == marker, name + ': wrong end marker'
                assert r.tell() == len(r.getvalue()), name + ': data after the marker'
                break
            size = r.be('i')
            start = r.tell()
            s = read_sprite(r, sid != 20)
            assert r.tell() - start == size, '%s id %d: size field is not exact' % (name, sid)
            assert (sid // 20 + 1 if sid >= 20 else 1) == {'spr': 1, 'spr2': 2, 'spr3': 3}[name] or sid >= 60
            assert len(s['anims']) >= 256 and len(s['frames']) >= 313 and s['palettes'] >= 8
            seen.append(sid)
        print('%s: ids %d-%d, ends with %d' % (name, seen[0] if name == 'spr' else prev + 1, seen[-1], marker))
        prev = seen[-1]
    assert seen == list(range(63)) and len(seen) + 3 <= 68


def render(font, text, palette=0):
    """ASCII rendering of text as drawText lays it out (one line per '^')."""
    h = font['rects'][0][3]
    out = []
    for line in text.split('^'):
        rows = [[' '] * 0 for _ in range(h)]
        for ch in line:
            f = ord(ch)
            w = font['rects'][f][2]
            cell = [[' '] * w for _ in range(h)]
            cnt, first = font['frames'][f]
            for m, dx, dy, _ in font['fmodules'][first:first + cnt]:
                mw, mh = font['modules'][m]
                px = font['pixels'][m]
                for y in range(mh):
                    for x in range(mw):
                        if 0 <= y + dy < h and 0 <= x + dx < w and px[y * mw + x] == 1:
                            cell[y + dy][x + dx] = '#'
            for y in range(h):
                rows[y] += cell[y]
        out += [''.join(r) for r in rows]
    return '\n'.join(out)


def main():
    args = sys.argv[1:]
    text = None
    if '--text' in args:
        i = args.index('--text')
        text = args[i + 1]
        del args[i:i + 2]
    res = os.path.abspath(args[0] if args else RES)
    table, sprites, menu = check_cm(res)
    font = sprites[20]
    assert font['palettes'] >= 5 and len(font['frames']) >= 313
    assert all(font['rects'][c][2] <= 10 for c in range(256)), 'font advance over 10 px'
    assert not font['frames'][32][0], 'space must have no modules'
    for i, t in enumerate(table):
        for c in t or '':
            assert font['frames'][ord(c)][0] or c in ' ^', 'string %d: no glyph for %r' % (i, c)
    labels = {}
    for e, row in enumerate(menu):
        labels[e] = table[215 + row[0]]
    for head in (3, 12, 16):
        n = menu[head][5]
        print('  menu %d: %s' % (head, ', '.join(labels[head + 1 + k] for k in range(n))))
    check_chain(res)
    print('S.bs: ' + describe(whole_sprite(os.path.join(res, 'S.bs'))))
    print('H.bs: ' + describe(whole_sprite(os.path.join(res, 'H.bs'))))
    for name in ('C_1', 'D_1', 'CT_1', 'J_1'):
        s = whole_sprite(os.path.join(res, name))
        assert all(m == (16, 16) for m in s['modules']) and s['palettes'] >= 2
        print('%s: %s' % (name, describe(s)))
    for i in range(20):
        w = open(os.path.join(res, 's%d.wav' % i), 'rb').read()
        assert w[:4] == b'RIFF' and w[8:16] == b'WAVEfmt ' and struct.unpack('<HHIIHH', w[20:36]) == (1, 1, 8000, 8000, 1, 8)
    print('s0.wav-s19.wav: 8 kHz 8-bit mono PCM, %d samples each' % (len(w) - 44))
    if text:
        print(render(font, text))
    print('OK')


if __name__ == '__main__':
    main()
