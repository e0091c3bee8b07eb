"""/cm2: fire patterns, movement paths and route scripts, read at boot steps 3-5
(GameCanvas.readShotPatterns, readLzTables, readBlobs).

Layout (big-endian):
  s32 (skipped) ; u16 k ; k*2 bytes (skipped)
  111 x { s8 rowCount ; rowCount x 13-byte row }                      -> effectPatterns[pattern]
  s32 (skipped) ; u16 N ; N x u16 cumulative end offset of each path record ; N records:
      u8 H ; H trigger bytes ; u16 S ; S x u16 cumulative end offset of each segment ; segments
  s32 (skipped) ; s16 count ; count x { s16 len ; len bytes }          -> blobTable (route scripts)

A pattern row is what Actor.spawnEffect copies into a shot:
  [0] anim of sprite 9 (the shot's action)   [1] dx  [2] dy  spawn offset in px
  [3] mode: 0 fixed velocity (vx, vy), 1 aimed at the player at `speed`, 3 a beam held by its owner
  [4] vx  [5] vy  px per frame   [6] speed (mode 1)
  [7] burst length (row 0)  [8] frames to the next shot (0 = same frame)  [9] keep the aimed
  direction for the whole burst (row 0)  [10] shot health  [11] launch time (homing missiles) or
  steering start  [12] damage (player shots, 0 = GameData.damage) or steering length
A burst fires rows 0, 1, 2 ... in turn, one per shot; 'all rows at once' callers fire every row.

A path is a list of segments; a segment is an action byte (what the mover shows or does, e.g. 2
= brake and attack for type 11, 14 = blow up for type 40) and steps (dx, dy, ticks) in px per
tick. Trigger bytes are path ticks (1-255) at which the mover fires at once.

Route scripts (cut-scenes, type 4 action 1) are built by levels.py, which knows the entity indices
they name; see levels.route_blobs()."""
import os
import struct

import packfile

PATTERNS = 111
PATHS = 120


# ----------------------------------------------------------------------------------------------
# Fire patterns

def row(anim=0, dx=0, dy=0, mode=0, vx=0, vy=0, speed=0, burst=1, delay=0, keep=0, health=0,
        p11=0, p12=0):
    r = [anim, dx, dy, mode, vx, vy, speed, burst, delay, keep, health, p11, p12]
    for v in r:
        assert -128 <= v <= 127, r
    return r


def straight(anim, vx, vy, dx=0, dy=8):
    return row(anim, dx, dy, 0, vx, vy)


def aimed(anim, speed, burst=1, delay=0, keep=0, dx=0, dy=8):
    return row(anim, dx, dy, 1, 0, 0, speed, burst, delay, keep)


def burst_of(rows, delay=0, keep=0):
    """Sets the burst length (row 0) to the row count and the delay after each row."""
    rows = [list(r) for r in rows]
    rows[0][7] = len(rows)
    rows[0][9] = keep
    for r in rows:
        r[8] = delay
    return rows


def fan(anim, n, spread, vy, dy=8):
    """n shots at once, vx from -spread to +spread, falling at vy."""
    if n == 1:
        return burst_of([straight(anim, 0, vy, 0, dy)])
    return burst_of([straight(anim, -spread + 2 * spread * i // (n - 1), vy, 0, dy) for i in range(n)])


RING8 = [(0, 4), (3, 3), (4, 0), (3, -3), (0, -4), (-3, -3), (-4, 0), (-3, 3)]


def ring(anim, dirs=RING8, dy=0, scale=1):
    return burst_of([straight(anim, vx * scale, vy * scale, 0, dy) for vx, vy in dirs])


def player_shots(anim, level):
    """The player's (and wingman's) volley at weapon level 0..3: straight up, widening."""
    up = -12
    if level == 0:
        rows = [row(anim, 0, -14, 0, 0, up)]
    elif level == 1:
        rows = [row(anim, -5, -14, 0, 0, up), row(anim, 5, -14, 0, 0, up)]
    elif level == 2:
        rows = [row(anim, 0, -16, 0, 0, up), row(anim, -7, -12, 0, -1, up), row(anim, 7, -12, 0, 1, up)]
    else:
        rows = [row(anim, 0, -16, 0, 0, up), row(anim, -6, -14, 0, 0, up), row(anim, 6, -14, 0, 0, up),
                row(anim, -9, -10, 0, -2, up), row(anim, 9, -10, 0, 2, up)]
    return burst_of(rows)


def homing(rows):
    """Homing missiles (effect 22): fly (vx, vy) until the launch time, then home. vx also sets
    how often they re-aim once homing, so it must not be 0 there."""
    return burst_of([row(a, dx, dy, 0, vx, vy, 0, 1, 0, 0, 0, launch) for a, dx, dy, vx, vy, launch in rows])


def patterns():
    p = {}
    # Generic enemy fire
    p[0] = [aimed(1, 3)]                                              # one aimed shot
    p[2] = burst_of([aimed(1, 3), aimed(1, 3)], delay=5, keep=1)      # aimed pair
    p[3] = [straight(2, 0, 4)]                                        # straight down
    p[4] = fan(2, 3, 2, 4)                                            # 3-way down
    p[5] = burst_of([aimed(1, 4)] * 3, delay=4, keep=1)               # aimed burst of three
    p[6] = fan(3, 5, 3, 4)                                            # 5-way fan
    p[17] = [row(25, 0, 6, 0, 0, 3)]                                  # bomb: bursts near the bottom (pattern 20)
    p[18] = [row(29, 0, 6, 1, 0, 0, 3)]                               # flak: bursts after 15 frames (pattern 38)
    p[19] = ring(4)                                                   # ring of eight
    p[33] = [row(31, 0, 18, 3)]                                       # beam held by its owner (effects 3328, 512)
    p[34] = burst_of([straight(2, -4, 1, -8, 0), straight(2, 4, 1, 8, 0)])   # side shots
    p[35] = [aimed(1, 2)]                                             # slow aimed shot
    p[39] = burst_of([aimed(5, 3, dx=-8), aimed(5, 3, dx=8)])        # twin aimed
    p[40] = fan(2, 3, 3, 3)
    p[41] = burst_of([straight(2, 0, 5)] * 4, delay=3)                # stream down
    p[42] = burst_of([aimed(1, 5)] * 2, delay=6, keep=1)
    p[43] = [row(39, 0, 8, 0, 0, 3)]                                  # missile leaving a trail (pattern 70)
    p[44] = [row(41, 0, 8, 1, 0, 0, 3)]                               # aimed missile with a trail (pattern 78)
    p[45] = ring(4, [(0, 4), (4, 0), (0, -4), (-4, 0)])
    # Fixed uses in the code
    p[1] = homing([(6, -10, 0, -2, 1, 4), (6, 10, 0, 2, 1, 4)])     # pickup kind 8: twin homing missiles
    p[7] = fan(3, 3, 2, 4)                                            # type 18 part, sequence B
    p[8] = burst_of([aimed(1, 4)] * 4, delay=3, keep=1)              # type 18 part, sequence A
    p[20] = ring(4, [(0, 3), (3, 0), (0, -3), (-3, 0), (2, 2), (-2, 2)])   # bomb burst
    p[36] = [row(5, 0, 0, 0, 0, 12)]                                  # V volley (256) and marked strike (3072)
    p[37] = ring(4, [(2, 2), (-2, 2), (2, -2), (-2, -2)])            # beam end burst
    p[38] = ring(4, [(0, 3), (3, 0), (0, -3), (-3, 0), (2, 2), (-2, 2), (2, -2), (-2, -2)])  # flak burst
    p[46] = burst_of([aimed(1, 4, dx=-6), aimed(1, 4), aimed(1, 4, dx=6)])   # jet boss, volley A
    p[50] = ring(4, [(0, 3), (2, 2), (-2, 2), (3, 0), (-3, 0)])       # lane bomb burst
    p[62] = burst_of([aimed(1, 4)] * 3, delay=3, keep=1)             # type 50 step 62
    p[63] = [row(31, 0, 24, 3)]                                       # type 50 step 63: beam (effect 512)
    p[64] = fan(2, 5, 4, 4)                                           # type 50 step 64
    p[65] = ring(4)                                                   # type 50 landing, attack A
    p[70] = [row(7, 0, 0, 4)]                                         # trail flash (effect 1024): mode 4 lets it die
    p[77] = fan(3, 7, 4, 3)                                           # type 50 landing, attack B
    p[78] = [row(7, 0, 0, 4)]                                         # trail flash, second kind
    p[79] = burst_of([aimed(1, 4)] * 2, delay=4, keep=1)             # type 50 last stage
    p[86] = fan(2, 3, 2, 5)                                           # type 50 last stage, action 12
    p[95] = homing([(6, -12, 0, -3, 1, 3), (6, -6, -4, -1, 0, 5), (6, 6, -4, 1, 0, 5),
                    (6, 12, 0, 3, 1, 3)])                             # player's special: homing barrage
    p[96] = [row(59, 0, 0, 0, 0, 0)]                                  # lane bomb (effect 1280)
    p[97] = fan(2, 4, 3, 4)                                           # type 18 part, sequence C
    p[98] = burst_of([aimed(1, 3)] * 3, delay=5, keep=0)             # type 18 part, sequence D
    p[101] = ring(4, scale=1)                                         # jet boss charge: ring
    p[102] = fan(3, 5, 3, 4)                                          # jet boss, volley B
    p[105] = ring(4, [(0, 4), (2, 3), (-2, 3)])                       # jet boss carriers
    # The player's planes: weaponPatterns = 9-12, 13-16, 21-24, 25-28, 29-32 (levels 0-3)
    for plane, first in enumerate((9, 13, 21, 25, 29)):
        for level in range(4):
            p[first + level] = player_shots(10 + plane, level)
    # Every other pattern: a few plain variants, so any pattern id a level names can fire.
    spare = [[aimed(1, 3)], fan(2, 3, 2, 3), [straight(2, 0, 5)], burst_of([aimed(1, 3)] * 2, delay=6, keep=1)]
    for i in range(PATTERNS):
        if i not in p:
            p[i] = spare[i % len(spare)]
    return p


# ----------------------------------------------------------------------------------------------
# Paths

def seg(action, *steps):
    """A path segment: the action byte, then (dx, dy, ticks) steps; ticks over 255 are split."""
    out = []
    for dx, dy, t in steps:
        assert t > 0
        while t > 0:
            out.append((dx, dy, min(t, 255)))
            t -= 255
    assert out, 'a segment needs a step, or it never ends'
    return (action, out)


def path(*segments, triggers=()):
    return (list(triggers), list(segments))


def paths():
    P = {}
    # Fliers (screen-relative unless the mover has the moving flag)
    P[0] = path(seg(0, (0, 2, 200)), triggers=(30, 90, 150))                 # descend slowly
    P[1] = path(seg(0, (0, 3, 140)), triggers=(20, 60))                      # descend
    P[2] = path(seg(0, (0, 5, 90)))                                          # descend fast
    P[3] = path(seg(0, (0, 4, 25)), seg(0, (0, 0, 30)), seg(0, (0, 4, 90)), triggers=(26, 45))  # dive, stop, leave
    P[4] = path(seg(0, (2, 3, 30), (3, 1, 30), (3, -1, 20), (2, -3, 60)), triggers=(30, 70))  # arc across
    P[5] = path(seg(0, (2, 2, 30), (-2, 2, 60), (2, 2, 60), (0, 3, 80)), triggers=(40, 100))  # S-curve
    P[6] = path(seg(0, (0, 4, 35), (2, 2, 15), (3, 0, 10), (2, -2, 15), (0, -4, 80)), triggers=(36,))  # swoop, U-turn
    P[7] = path(seg(0, (3, 1, 110)), triggers=(25, 55))                      # cross, shallow
    P[8] = path(seg(0, (3, 2, 110)), triggers=(30,))                         # cross, steep
    P[9] = path(seg(0, (0, 3, 30)), seg(0, (0, 0, 80)), seg(0, (0, -3, 70)), triggers=(35, 70, 100))  # hover, go back up
    P[10] = path(seg(0, (3, 2, 20), (-3, 2, 40), (3, 2, 40), (-3, 2, 40), (0, 3, 80)), triggers=(20, 60, 100))  # zigzag
    # Type 11 bombers: action 0 fly, 2 brake and attack, 1 turn
    P[11] = path(seg(0, (0, 2, 45)), seg(2, (0, 1, 40)), seg(0, (0, 3, 120)))
    P[12] = path(seg(0, (1, 2, 40)), seg(2, (0, 0, 30)), seg(1, (2, 1, 20)), seg(0, (2, 3, 100)))
    # Ground movers (give them the moving flag: they keep to the ground)
    P[13] = path(seg(0, (1, 0, 255), (1, 0, 255)), triggers=(40, 120, 200))  # crawl right
    P[14] = path(seg(0, (0, 1, 255), (0, 1, 255)), triggers=(50, 150))       # crawl down
    P[15] = path(seg(0, (0, 3, 40)), seg(1, (2, 2, 20)), seg(0, (0, 4, 90)), triggers=(30,))  # type 17/43 flier
    P[16] = path(seg(0, (0, 3, 22)))                                         # type 26: short approach, then dive
    P[17] = path(seg(0, (0, 3, 50), (1, 1, 20)), seg(14, (0, 0, 1)))         # type 40: flies in, blows up (14)
    P[18] = path(seg(0, (1, 2, 30)), seg(11, (0, 0, 3)), seg(0, (1, 2, 120)))  # type 30: drops an effect (11)
    P[19] = path(seg(15, (2, 0, 60)), seg(15, (-2, 0, 60)))                  # type 56: patrol, repeats (15)
    P[20] = path(seg(0, (0, 2, 255)), triggers=(20, 60, 100, 140))           # type 21
    P[21] = path(seg(35, (0, 6, 18), (0, -6, 18)))                           # type 41: charge and back (ends)
    # Type 46 phase 2: comes down, then sweeps for about 95 s. When it ends, the strike hits.
    sweep = [(2, 0, 60), (-2, 0, 120), (2, 0, 60)]
    P[22] = path(seg(0, (0, 2, 40), *(sweep * 6), (0, 1, 40)))
    P[23] = path(seg(0, (0, 2, 40), (0, 0, 60), (0, 3, 110)), triggers=(45,))   # type 44
    P[24] = path(seg(0, (0, 2, 70), (0, 0, 150)), seg(2, (0, 0, 1)))         # type 29: hovers, then expires (2)
    P[25] = path(seg(0, (1, 0, 40), (-1, 0, 80), (1, 0, 80), (-1, 0, 80), (1, 0, 40)))  # type 27: sways
    P[26] = path(seg(0, (0, 1, 255), (0, 1, 120)))                           # type 19: drifts down
    P[27] = path(seg(0, (-2, 2, 160)))                                       # type 49: diagonal
    P[28] = path(seg(0, (0, 0, 40), (1, 0, 60), (-1, 0, 60)))                # ground turn in place
    P[29] = path(seg(0, (0, 1, 255), (0, 1, 255)))                           # pickup: drifts down
    P[30] = path(seg(0, (1, 0, 60)), seg(0, (0, 0, 20)), seg(0, (-1, 0, 60)), seg(0, (0, 1, 255)),
                 triggers=(30, 70, 110))                                     # type 13 tank
    P[31] = path(seg(0, (1, 0, 120), (-1, 0, 120)))                          # type 35 action 4 mover
    P[32] = path(seg(0, (0, 2, 255)))                                        # type 51 cloud (falls)
    P[33] = path(seg(0, (0, 3, 150)), triggers=(20, 50))                     # type 10: homes while frame 0
    P[34] = path(seg(0, (3, 2, 110)), triggers=(25, 60))                     # formation from the left
    P[35] = path(seg(0, (0, 5, 30), (0, 2, 180)), triggers=(32,))            # dive, then slow
    P[36] = path(seg(0, (0, 1, 60), (1, 1, 40), (-1, 1, 80), (1, 1, 40), (0, 2, 120)))   # drift
    P[37] = path(seg(0, (0, 2, 60), (0, 0, 60), (0, -2, 120)), triggers=(61, 90))        # type 43: in, wait, back up
    P[38] = path(seg(0, (2, -2, 8), (2, 2, 8), (-2, 2, 8), (-2, -2, 8)))    # cut-scene: the player loops
    P[39] = path(seg(0, (4, 1, 80)))                                         # cut-scene: fly-by to the right
    P[40] = path(seg(0, (-4, 1, 80)))                                        # cut-scene: fly-by to the left
    P[41] = path(seg(0, (0, 4, 90)))                                         # cut-scene: straight through
    P[42] = path(seg(0, (0, 3, 50), (0, 0, 40), (0, -3, 40)))                # type 8 on a chain of clones
    P[43] = path(seg(7, (3, 2, 50)), seg(10, (-3, 2, 50)), seg(0, (0, 3, 60)))   # type 8/54 banking frames
    P[44] = path(seg(0, (0, 3, 40), (2, 3, 40), (-2, 3, 80)), triggers=(40, 80))
    P[45] = path(seg(0, (0, 1, 120)), seg(0, (2, 0, 50)))                    # type 50 child
    P[46] = path(seg(0, (0, -5, 16), (0, -2, 10)))                           # opening cut-scene: the player flies 100 px up
    # Code-fixed paths
    P[87] = path(seg(0, (-3, -3, 6), (0, 1, 150)))      # medals thrown out of a type 18 wreck
    P[88] = path(seg(0, (-1, -4, 6), (0, 1, 150)))
    P[89] = path(seg(0, (0, -3, 5), (0, 1, 200)))       # medal drop: pops up, then falls
    P[90] = path(seg(0, (1, -4, 6), (0, 1, 150)))
    P[91] = path(seg(0, (2, -3, 6), (0, 1, 150)))
    P[92] = path(seg(0, (3, -3, 6), (0, 1, 150)))
    P[93] = path(seg(0, (4, -2, 6), (0, 1, 150)))
    P[112] = path(seg(0, (15, 1, 14)))                  # wingman joins (from 240 px to the side)
    P[113] = path(seg(0, (-2, -7, 40)))                 # wingman leaves
    spare = [P[0], P[1], P[5], P[36]]
    for i in range(PATHS):
        if i not in P:
            P[i] = spare[i % len(spare)]
    return P


# ----------------------------------------------------------------------------------------------
# Writer

def pack_patterns(p):
    out = bytearray(struct.pack('>iH', 0, 0))
    for i in range(PATTERNS):
        rows = p[i]
        assert 1 <= len(rows) <= 127, i
        out += struct.pack('b', len(rows))
        for r in rows:
            assert len(r) == 13
            out += struct.pack('13b', *r)
    return out


def pack_path(triggers, segments):
    head = bytes([len(triggers)]) + bytes(triggers)
    data = bytearray()
    ends = []
    for action, steps in segments:
        data += struct.pack('B', action)
        for dx, dy, t in steps:
            data += struct.pack('bbB', dx, dy, t)
        ends.append(len(data))
    return head + struct.pack('>H', len(segments)) + b''.join(struct.pack('>H', e) for e in ends) + bytes(data)


def pack_paths(P):
    records = [pack_path(*P[i]) for i in range(PATHS)]
    assert PATHS + sum(len(P[i][1]) for i in range(PATHS)) <= 2048
    assert sum(len(P[i][0]) for i in range(PATHS)) <= 2048
    out = bytearray(struct.pack('>iH', 0, PATHS))
    end = 0
    for r in records:
        end += len(r)
        out += struct.pack('>H', end)
    for r in records:
        out += r
    data_total = sum(len(r) - 1 - r[0] - 2 - 2 * ((r[r[0] + 1] << 8) | r[r[0] + 2]) for r in records)
    assert data_total <= 16384
    return out


def pack_blobs(blobs):
    out = bytearray(struct.pack('>ih', 0, len(blobs)))
    for b in blobs:
        assert len(b) % 4 == 0
        out += struct.pack('>h', len(b)) + bytes(b)
    return out


def build(out_dir):
    import levels   # the route scripts name entities of the levels
    data = pack_patterns(patterns()) + pack_paths(paths()) + pack_blobs(levels.route_blobs())
    packfile.write(os.path.join(out_dir, 'cm2'), data)


if __name__ == '__main__':
    import sys
    build(sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                          '..', '..', 'src', 'main', 'resources'))
