"""/lv0 .. /lv8: the nine missions, read by GameCanvas.runLoaderStep (steps 2-5) and
loadSpriteTable. The missions themselves are in levels/missions.py; this file is the writer and
the checks.

Layout (big-endian):
  s32 (ignored) ; u16, u16 (ignored) ; u16 mapW ; u16 mapH (16-px tiles)
  mapW*mapH cells of 3 bytes: flags (low nibble != 0 = wall; high bits flip the tiles),
      tile of set A (255 = none), tile of set B (255 = none)
  s32 (ignored) ; u16 L ; L bytes of entity table:
      u16 count ; count records: u8 len (16 + 2c) ; s8 type ; u8 action ; u8 flags ; s8 c ;
      u16 x ; u16 y (px) ; s16 box left, top, right, bottom (px) ; c x s16 config
  UTF tile set A path (its prefix picks the music) ; UTF tile set B path

Record flags: 0x01 facing left, 0x04 active (never spawned by the view; fixed actors, route nodes,
parts that a parent spawns), 0x08 onDemand (spawned only by a spawner or a parent, placed at the
camera or parent plus its spawn offset), 0x10 clones (config's clone count), 0x20 marked,
0x40 moving (keeps to the ground: its path moves it relative to the map, not the screen).
An entity that is neither active nor onDemand is spawned when its box (x, y plus the record box)
comes into view, and removed once it has been in view and leaves it."""
import os
import re
import struct
import sys

import packfile

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, os.path.join(HERE, 'levels'))

FACING_LEFT, ACTIVE, ON_DEMAND, CLONES, MARKED, MOVING = 0x01, 0x04, 0x08, 0x10, 0x20, 0x40
BOX = (-12, -12, 12, 12)
INTRO_PATH, INTRO_RISE = 46, 100     # cm2 path 46 takes the player 100 px up
MAP_W = 16                   # tiles; the view is 15 wide, the drawer keeps 16 columns
CAM_X = 121                  # camera x on the route: the view's left edge is then at 0
PATHS, PATTERNS = 120, 111
DROPS = {-1, 6, 7, 8, 9, 10, 18, 36, 37, 38}

# Shared parameter block of a type (GameData.java's top comment): base index, config length, and
# the shared fields the type does not use (written as -1).
BLOCK = {}
for _t in (8, 54):
    BLOCK[_t] = (0, 13, ())
BLOCK[10] = (0, 11, ())
BLOCK[32] = (0, 10, ())
for _t in (19, 26, 27, 30, 40, 49, 56, 59):
    BLOCK[_t] = (0, 10, ('pattern',))
BLOCK[28] = (0, 10, ('layer', 'pattern'))
for _t in (11, 17, 43):
    BLOCK[_t] = (7, 17, ())
BLOCK[24] = (7, 17, ('pattern',))
BLOCK[51] = (7, 17, ('pattern',))
BLOCK[13] = (6, 16, ())
BLOCK[16] = (3, 13, ('path', 'pattern'))
for _t in (21, 35, 44):
    BLOCK[_t] = (3, 13, ())
BLOCK[39] = (3, 13, ('path',))
BLOCK[42] = (4, 14, ('path',))
BLOCK[45] = (2, 12, ('path', 'pattern'))
BLOCK[31] = (4, 14, ('pattern',))
BLOCK[29] = (10, 20, ('pattern',))
SCENERY = (14, 20, 36, 37, 38, 48, 52, 55, 57, 61, 62)


class Ent:
    def __init__(self, level, t, action, flags, x, y, box, config, name):
        self.level, self.t, self.action, self.flags = level, t, action, flags
        self.x, self.y, self.box, self.config, self.name = x, y, box, list(config), name
        self.index = None

    def __repr__(self):
        return 'Ent(%s #%s type %d)' % (self.name, self.index, self.t)


def block_config(t, own=None, layer=None, path=-1, mirror=0, sx=0, sy=0, pattern=-1, clones=0,
                 cdx=0, cdy=0, cdelay=0):
    """Config of a type with a shared block: own fields by index, the block filled in, unused
    shared fields -1."""
    base, length, unused = BLOCK[t]
    c = [-1] * length
    fields = dict(layer=layer, path=path, mirror=mirror, sx=sx, sy=sy, pattern=pattern, clones=clones,
                  cdx=cdx, cdy=cdy, cdelay=cdelay)
    names = ['layer', 'path', 'mirror', 'sx', 'sy', 'pattern', 'clones', 'cdx', 'cdy', 'cdelay']
    for k, name in enumerate(names):
        if name in unused or (name == 'mirror' and 'path' in unused):
            continue
        v = fields[name]
        assert v is not None, (t, name)
        c[base + k] = v
    for i, v in (own or {}).items():
        assert not base <= i < base + 10, (t, i, 'own field inside the block')
        c[i] = v
    return c


class Level:
    def __init__(self, num, tiles_a, tiles_b, length, tile_fn):
        """length: px the camera scrolls from the start to where it stops."""
        self.num, self.tiles_a, self.tiles_b = num, tiles_a, tiles_b
        self.ents = []
        self.blobs = []                     # cut-scenes: lists of (flags, delay, ent or (x,y), path)
        self.map_h = (length + 320 + 160 + 15) // 16 + 1
        self.height = self.map_h * 16
        self.y0 = self.height - 160         # camera y at the start (the view spans y0-160 .. y0+160)
        self.tile_fn = tile_fn

    # Positions: s is the scroll distance from the start; top(s) is the map y of the view's top
    # edge then, so an entity at y = top(s) comes into view at about scroll s.
    def top(self, s):
        return self.y0 - 160 - s

    def add(self, t, action=0, x=120, y=0, config=(-1,), flags=0, box=BOX, name=None):
        e = Ent(self, t, action, flags, x, y, box, config, name)
        e.index = len(self.ents)
        self.ents.append(e)
        return e

    def at(self, t, s, x, config, action=0, flags=0, box=BOX, name=None, dy=0):
        """An entity that comes into view at scroll s (screen x)."""
        return self.add(t, action, x, self.top(s) - box[3] + dy, config, flags, box, name)

    # --- the fixed actors and the route
    def fixed(self, route, stop=True):
        """route: list of (scroll, speed, params) from the start; params may set 'loop', 'cont',
        'snap', 'flags' (node [9]). The camera stops at the last entry (a second node at the same
        place gives it a zero velocity); with stop=False it flies on past it, off the map."""
        nodes = []
        for s, speed, p in route:
            n = self.add(1, 0, CAM_X, self.y0 - s, [-1] * 10, ACTIVE, (-8, -8, 8, 8), name='node')
            n.speed, n.params = speed, p
            nodes.append(n)
        if stop:
            last = self.add(1, 0, CAM_X, nodes[-1].y, [-1] * 10, ACTIVE, (-8, -8, 8, 8), name='stop')
            last.speed, last.params = 1, {}
            nodes.append(last)
        for i, n in enumerate(nodes):
            nxt = nodes[i + 1] if i + 1 < len(nodes) else None
            dy = (nxt.y - n.y) if nxt else -1
            vy = 0 if dy == 0 else (-1 if dy < 0 else 1) * n.speed * 256 * 8
            p = n.params
            n.config = [nxt if nxt else -1, n.speed, 0, 1 if p.get('loop') else 0, 1 if p.get('snap') else 0,
                        p.get('cont', 0), 0, 0, vy, p.get('flags', 0)]
        self.nodes = nodes
        self.camera = self.add(0, 0, CAM_X, self.y0, [nodes[0]], ACTIVE, (-8, -8, 8, 8), name='camera')
        # The player starts below the screen; the opening cut-scene flies it up 100 px into place.
        px, py = CAM_X, self.y0 + 100
        self.player = self.add(5, 0, px, py + INTRO_RISE, [4], ACTIVE, (-12, -12, 12, 12), name='player')
        self.add(9, 17, px, py, [-1], ACTIVE, (-4, -4, 4, 4), name='autofire')
        self.add(12, 0, px - 40, py + 20, [4, -1, 0], ACTIVE, BOX, name='wingman L')
        # The right wingman flies the same join and leave paths mirrored.
        self.add(12, 0, px + 40, py + 20, [4, -1, 1], ACTIVE, BOX, name='wingman R')
        # Opening cut-scene (type 4 action 1, started by a spawner in view at the start). Besides
        # the show, it matters: a mission starts with pausing refused (GameCanvas.startMission sets
        # pauseAllowed false) until a cut-scene ends or is skipped.
        scene = self.add(4, 1, CAM_X, 0, [-1, -1, -1, self.cutscene([(0x00, 0, self.player, INTRO_PATH)]), -1, -1, -1],
                         ACTIVE, name='intro')
        self.add(2, 0, CAM_X, self.y0 - 60, [scene, -1, -1, -1, -1, -1, 0], name='intro spawner')
        return nodes

    def end(self, s, destroy=(-1, -1)):
        """End checkpoint at scroll s; with destroy set, it waits for those entities instead."""
        # It fires when the camera is within 16 px of its y, i.e. at scroll s.
        self.add(3, 0, CAM_X, self.y0 - s - 16, [-1, destroy[0], destroy[1]], ACTIVE, (-8, -8, 8, 8), name='end')

    def cutscene(self, steps):
        """steps: (flags, delay, ent, path) or ('at', x_offset, y_offset) right after a teleport
        (flag 2) entry. Returns the blob's index among all levels' blobs (set when packed)."""
        self.blobs.append(steps)
        return ('blob', self, len(self.blobs) - 1)

    # --- packing
    def value(self, v):
        if isinstance(v, Ent):
            assert v.level is self, v
            return v.index
        if isinstance(v, tuple) and v and v[0] == 'blob':
            return blob_index(v[1], v[2])
        return v

    def pack(self):
        cells = bytearray()
        for r in range(self.map_h):
            for c in range(MAP_W):
                cells += bytes(self.tile_fn(c, r, self.map_h))
        table = bytearray(struct.pack('>H', len(self.ents)))
        for e in self.ents:
            cfg = [self.value(v) for v in e.config]
            rec = struct.pack('>bBBbHH4h', e.t, e.action, e.flags, len(cfg), e.x, e.y, *e.box)
            rec += b''.join(struct.pack('>h', v) for v in cfg)
            assert len(rec) <= 127, e
            table += struct.pack('B', len(rec)) + rec
        assert len(table) <= 65535
        out = struct.pack('>iHHHH', 0, 0, 0, MAP_W, self.map_h) + bytes(cells)
        out += struct.pack('>iH', 0, len(table)) + bytes(table)
        for name in (self.tiles_a, self.tiles_b):
            b = name.encode('utf-8')
            out += struct.pack('>H', len(b)) + b
        return out


# ----------------------------------------------------------------------------------------------
# Route scripts (cut-scenes) of all levels, in level order: cm2.py writes them.

_LEVELS = None


def levels():
    global _LEVELS
    if _LEVELS is None:
        import missions
        _LEVELS = missions.make(sys.modules[__name__])
        for L in _LEVELS:
            check(L)
    return _LEVELS


def blob_index(level, i):
    n = 0
    for L in levels():
        if L is level:
            return n + i
        n += len(L.blobs)
    raise ValueError(level)


def route_blobs():
    out = []
    for L in levels():
        for steps in L.blobs:
            b = bytearray()
            for s in steps:
                if s[0] == 'at':
                    b += struct.pack('>Bbbb', 0x10, 0, s[1] // 2, s[2] // 2)   # data of the teleport before
                else:
                    flags, delay, ent, path = s
                    b += struct.pack('>BBBb', flags, delay, L.value(ent), path)
            out.append(bytes(b))
    return out


# ----------------------------------------------------------------------------------------------
# Checks against GameData and the code's rules

def gamedata_tables():
    src = os.path.join(HERE, '..', '..', 'src', 'main', 'java', 'GameData.java')
    if not os.path.exists(src):
        return None
    text = open(src).read()
    tables = {}
    for name in ('layerParam', 'pathParam', 'offsetParam', 'patternParam', 'cloneParam', 'targetParam'):
        m = re.search(r'static int\[\] ' + name + r'\s*=\s*\{([^}]*)\}', text)
        body = re.sub(r'//[^\n]*', '', m.group(1))
        tables[name] = [int(v) for v in body.replace('\n', ' ').split(',') if v.strip()]
        assert len(tables[name]) == 63, name
    return tables


def check(L):
    T = gamedata_tables()
    by_type = {}
    for e in L.ents:
        by_type.setdefault(e.t, []).append(e)
    for t, n in ((0, 1), (3, 1), (5, 1), (12, 2)):
        assert len(by_type.get(t, [])) == n, (L.num, t)
    assert [e for e in by_type[9] if e.flags & ACTIVE and e.action == 17], L.num
    assert len(L.ents) < 216, L.num
    # route: every node active, one chain from the camera's first node through all of them
    nodes = by_type[1]
    assert all(e.flags & ACTIVE for e in nodes)
    seen, n = [], L.camera.config[0]
    while n != -1:
        seen.append(n)
        n = n.config[0]
    assert len(seen) == len(nodes), L.num
    for e in L.ents:
        c = [L.value(v) for v in e.config]
        where = 'lv%d %r' % (L.num, e)
        assert 1 <= len(c) <= 55, where
        assert 0 <= e.x < 65536 and 0 <= e.y < 65536, where
        assert e.t != 15, where + ': type 15 needs a parent'
        if e.t in BLOCK:
            assert len(c) >= BLOCK[e.t][1], where
        if T:
            for name, lo, hi in (('layerParam', 0, 6), ('pathParam', 0, PATHS - 1), ('patternParam', 0, PATTERNS - 1)):
                i = T[name][e.t]
                if i > -1:
                    assert i < len(c), (where, name)
                    v = c[i]
                    if name == 'layerParam' and e.t == 51 and v == -1:
                        continue        # an undrawn cloud (see missions.py, mission 4)
                    if not (name == 'layerParam' and e.t == 28):
                        assert v == -1 and name != 'layerParam' or lo <= v <= hi, (where, name, v)
            for name in ('offsetParam', 'cloneParam', 'targetParam'):
                i = T[name][e.t]
                if i > -1:
                    assert i + (1 if name == 'offsetParam' else 0) < len(c), (where, name)
            if T['cloneParam'][e.t] > -1:
                assert T['cloneParam'][e.t] + 3 < len(c), where
            if e.flags & CLONES:
                assert T['cloneParam'][e.t] > 0 and c[T['cloneParam'][e.t]] > 0, where
        # drop kinds
        drop = {8: 12, 54: 12, 11: 6, 17: 6, 43: 6, 24: 6, 16: 2, 35: 2, 44: 2, 42: 3, 45: 1, 29: 9, 22: 4}.get(e.t)
        if drop is not None:
            assert c[drop] in DROPS, (where, 'drop', c[drop])
        if e.t == 28:
            assert e.action in DROPS - {-1}, where
    # spawned entities: onDemand with a spawn offset
    def spawned(ref, who):
        if ref == -1:
            return
        assert isinstance(ref, Ent), (L.num, who, ref)
        if ref.t == 4 and ref.action == 1:
            return
        assert ref.flags & ON_DEMAND, (L.num, who, ref)
        if T and ref.t != 34:
            assert T['offsetParam'][ref.t] > -1, (L.num, who, ref)
    for e in L.ents:
        c = e.config
        if e.t == 2 and c[6] == 0:
            for r in c[0:4]:
                spawned(r, e)
        if e.t == 18:
            spawned(c[1], e)
            spawned(c[2], e)
        if e.t == 33:
            assert len(c) == 11 and all(isinstance(r, Ent) for r in c[1:10]), e
            for r in c[6:10]:
                spawned(r, e)
        if e.t == 46 and c[2] in (0, 1, 3):
            for r in c[4:10]:
                spawned(r, e)
            assert isinstance(c[4], Ent) and isinstance(c[5], Ent), e
        if e.t == 23 and c[2] == 0:
            assert all(isinstance(r, Ent) for r in c[4:9]), e
        if e.t == 50:
            assert isinstance(c[8], Ent) and c[6] > 0 and c[7] > 0, e
        for i, need in ((18, 13), (22, 5), (34, 1), (42, 0), (47, 6)):
            if e.t == i:
                assert c[need] != 0, e
        if e.t == 47:
            assert c[7] >= 2, e
        if e.t == 29:
            for r in c[4:9]:
                assert r == -1 or isinstance(r, Ent), e


def build(out_dir):
    for L in levels():
        packfile.write(os.path.join(out_dir, 'lv%d' % L.num), L.pack())


if __name__ == '__main__':
    build(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', '..', 'src', 'main', 'resources'))
