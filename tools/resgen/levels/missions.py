"""The nine missions. Each is a map (16 tiles wide, scrolled bottom to top), a camera route and a
list of actors. Positions are given as s = how far the camera has scrolled when the actor comes into
view at the top of the screen, and x = its screen x (0-240). Paths and fire patterns are the ids
of cm2.py.

Who is where (every actor type Actor gives a behaviour to):
  0 Coast      8 24 32 28 4(dialog) 14          gentle: a few fliers, pickups, two radio calls
  1 Desert     13(+15 turret) 16 45 21 35 44 17 2(spawner) 4(cut-scene) 60 28
  2 City       11 43 32 54 25 18(boss: body and six parts, on a camera loop) 8 17
  3 Jungle     42 31 39 56 27 19 49 40 30 35(mines) 2(respawner) 29(+escorts) 28(36-38, 8)
  4 Sea        51 10 26 8 25 23(boss: three stages) 22(parts), on a camera loop
  5 Mountains  41(jet boss, driven by the route's node flags, then a loop) 42 26 17 10
  6 Harbor     13 16 45 44 4(flash) 33(core) 34(parts); the end waits for the core
  7 Capital    53(timer) 29 24 54 17 11 50(boss) 2(gate)
  8 Base       10 32 54 17 43 46(boss, phases 0-3 and a loose piece) 47(arms) 2(gates)
Every mission has the camera (0), the route (1), the end (3), the player (5), the auto-fire mark
(9 action 17) and two wingmen (12)."""

# ------------------------------------------------------------------------------------------------
# Tile patterns: cell = (flags, tile of set A, tile of set B or 255). Tiles 0-15 of a set come in 4
# shades (tile % 4).


def _h(c, r, k=0):
    return (c * 7349 + r * 3011 + k * 911 + (c * r) % 97) % 1000


def blobs(c, r, every, size, k):
    """Round patches, one per band of `every` rows, at a pseudo-random column."""
    band = r // every
    cy = band * every + every // 2
    cx = 2 + _h(band, k) % 12
    return (c - cx) ** 2 + ((r - cy) * 1.2) ** 2 <= size * size


def sea(islands):
    def f(c, r, h):
        a = (c + (r // 2)) % 3
        b = 255
        if islands and blobs(c, r, 14, 2.2, 1):
            b = 1 + (c + r) % 2
        return (0, a, b)
    return f


def desert(c, r, h):
    a = (r // 3 + c // 5) % 3
    b = 2 if c in (7, 8) else (3 if blobs(c, r, 18, 1.6, 2) else 255)     # a road, rocks
    return (0, a, b)


def city(c, r, h):
    street = c % 5 == 2 or r % 6 == 0
    a = 3 if street else (c // 5 + r // 6) % 3
    b = 0 if (not street and blobs(c, r, 20, 1.5, 3)) else 255           # a river of parks
    return (0, a, b)


def jungle(c, r, h):
    a = _h(c, r) % 3
    b = 2 if (c in (3, 4) and (r // 30) % 2 == 0) else (1 if blobs(c, r, 16, 2.0, 4) else 255)   # runways, clearings
    return (0, a, b)


def mountains(c, r, h):
    a = (abs(c - 7) // 2 + r // 4) % 4
    b = 1 if (c <= 1 or c >= 14) else (2 if blobs(c, r, 22, 1.8, 5) else 255)
    return (0, a, b)


def harbor(c, r, h):
    a = (c + r // 3) % 3
    b = 3 if (c <= 2 or (r % 12 < 2 and c <= 9)) else 255                # quay and piers
    return (0, a, b)


def base(c, r, h):
    a = 3 if (c % 4 == 0 or r % 4 == 0) else (c + r) % 3
    b = 2 if blobs(c, r, 12, 1.4, 6) else 255
    return (0, a, b)


CLOUDS = -1      # draw layer of type 51 (see mission 4)


def make(lv):
    L = lv.Level
    bc = lv.block_config
    ACTIVE, ON_DEMAND, CLONES, MARKED, MOVING = lv.ACTIVE, lv.ON_DEMAND, lv.CLONES, lv.MARKED, lv.MOVING

    # --------------------------------------------------------------------------------------------
    # Actor helpers

    def flier(m, t, s, x, path, pattern=-1, drop=-1, layer=4, mirror=0, clones=0, cdx=0, cdy=-28,
              cdelay=0, pull=0, action=0, flags=0):
        own = {8: {10: pull, 12: drop}, 54: {10: pull, 12: drop}, 10: {10: pull}}.get(t, {})
        if t in (11, 17, 43, 24):
            own = {6: drop}
        cfg = bc(t, own, layer=layer, path=path, mirror=mirror, pattern=pattern, clones=clones, cdx=cdx,
                 cdy=cdy, cdelay=cdelay)
        return m.at(t, s, x, cfg, action=action, flags=flags | (CLONES if clones else 0))

    def spawned(m, t, sx, sy, path, pattern=-1, drop=-1, layer=4, mirror=0, pull=0, action=0):
        """A flier that a spawner or a boss places at the camera (or the boss) plus (sx, sy) px."""
        own = {8: {10: pull, 12: drop}, 54: {10: pull, 12: drop}, 10: {10: pull}}.get(t, {})
        if t in (11, 17, 43, 24):
            own = {6: drop}
        cfg = bc(t, own, layer=layer, path=path, mirror=mirror, pattern=pattern, sx=sx // 2, sy=sy // 2)
        return m.add(t, action, 0, 0, cfg, ON_DEMAND)

    def pickup(m, s, x, kind, path=29):
        return m.at(28, s, x, bc(28, layer=None, path=path), action=kind)

    def dialog(m, s, first, count=1, keep_playing=0, flags=0):
        return m.at(4, s, 120, [-1, first, -1, -1, count, -1, keep_playing], action=3, flags=flags)

    def scenery(m, t, s, x, layer=1):
        return m.at(t, s, x, [layer])

    def banner(m, s, frames=50):
        # Its box reaches 150 px above it, so it appears when it is already 150 px into the screen.
        return m.add(25, 0, 120, m.top(s) + 150, [6, -1, -1, frames], box=(-8, -150, 8, -140))

    levels = []

    # --------------------------------------------------------------------------------------------
    # 0 Coast: gentle. A few fliers, a weapon drop, wingmen and a shield, two radio calls.
    m = L(0, '/C_1', '/J_1', 1500, sea(True))
    m.fixed([(0, 1, {}), (100, 1, {'flags': 1}), (700, 1, {'snap': 1}), (1500, 1, {})])
    m.end(1420)
    dialog(m, 40, 236, 2)
    scenery(m, 14, 120, 40)
    flier(m, 24, 160, 80, 1, drop=9, clones=2, cdy=-30)                   # unarmed trio: weapon up
    flier(m, 8, 330, 170, 3, pattern=35)
    flier(m, 8, 430, 60, 3, pattern=35)
    pickup(m, 560, 120, 7)                                                # wingmen
    flier(m, 8, 680, 20, 34, pattern=35, clones=3, cdx=-24, cdy=-16, cdelay=6)
    flier(m, 32, 850, 180, 6, pattern=35)
    scenery(m, 14, 900, 200)
    flier(m, 24, 980, 160, 1, drop=18, clones=2, cdy=-30)                 # medal trio
    pickup(m, 1080, 60, 10)                                               # shield
    flier(m, 8, 1150, 70, 3, pattern=0)
    flier(m, 8, 1180, 170, 3, pattern=0)
    dialog(m, 1300, 253)
    levels.append(m)

    # --------------------------------------------------------------------------------------------
    # 1 Desert: the convoy. Tanks with turrets, a fuel dump chain, targets, a cut-scene, a flash of
    # the screen (60).
    m = L(1, '/D_1', '/CT_1', 2100, desert)
    m.fixed([(0, 1, {}), (600, 1, {'snap': 1}), (1300, 1, {'snap': 1}), (2100, 1, {})])
    m.end(2030)
    dialog(m, 30, 240)
    flier(m, 17, 150, 60, 15, pattern=2)
    flier(m, 17, 190, 180, 15, pattern=2, mirror=1)
    for s, x in ((300, 70), (420, 170), (560, 110)):                      # tanks: turret 15 on layer 2
        m.at(13, s, x, bc(13, {5: 2}, layer=1, path=30, pattern=0), flags=MOVING)
    fuse_b = m.at(16, 700, 160, bc(16, {0: -1, 2: -1}, layer=1), action=1)             # blows up 5 frames after A
    m.at(16, 700, 120, bc(16, {0: fuse_b, 2: 9}, layer=1), action=2)                  # A: leaves a wreck
    m.at(45, 760, 50, bc(45, {1: 6}, layer=1))                                        # target: extra life
    m.at(45, 780, 200, bc(45, {1: -1}, layer=1))
    m.at(21, 850, 90, bc(21, {2: 20}, layer=2, path=20, pattern=3))
    m.at(21, 880, 170, bc(21, {2: 5}, layer=2, path=20, pattern=3))
    # Cut-scene: the player rolls while two fighters cross the screen (spawned by the script, so
    # their records sit off the map).
    cross1 = m.add(17, 0, 2000, m.top(950), bc(17, {6: -1}, layer=4, path=-1))
    cross2 = m.add(17, 0, 2000, m.top(950), bc(17, {6: -1}, layer=4, path=-1))
    scene = m.add(4, 1, 120, 0, [-1, -1, -1, m.cutscene([
        (0x00, 0, m.player, 38),
        (0x03, 8, cross1, 39), ('at', -130, -120),
        (0x03, 12, cross2, 40), ('at', 130, -90)]), -1, -1, -1], ACTIVE)
    m.at(2, 960, 120, [scene, -1, -1, -1, -1, -1, 0])
    pickup(m, 1050, 120, 9)
    # A target (35) with a piece of scenery it spawns and carries; the scenery comes after it in the
    # table, so the view finds it already present and does not spawn it twice.
    carrier = m.at(35, 1150, 200, bc(35, {0: -1, 2: 10}, layer=1))
    carrier.config[0] = scenery(m, 14, 1150, 200, layer=2)
    m.at(35, 1180, 60, bc(35, {0: -1, 2: -1}, layer=2), action=26)                  # mine set off by shots
    m.at(44, 1300, 150, bc(44, {1: 30, 2: 9}, layer=1, pattern=0), flags=MOVING)   # SAM site
    m.at(60, 1420, 120, [2])                                                        # blur flash
    dialog(m, 1440, 248)
    for s, x in ((1550, 60), (1650, 180)):
        m.at(13, s, x, bc(13, {5: 2}, layer=1, path=30, pattern=0), flags=MOVING)
    fuse_d = m.at(16, 1750, 80, bc(16, {0: -1, 2: -1}, layer=1), action=1)
    m.at(16, 1750, 40, bc(16, {0: fuse_d, 2: -1}, layer=1), action=0)
    flier(m, 17, 1850, 120, 15, pattern=2, drop=6)
    levels.append(m)

    # --------------------------------------------------------------------------------------------
    # 2 City: bombers, then the big bomber (18) with six parts while the camera loops.
    m = L(2, '/CT_1', '/C_1', 1700, city)
    # The loop starts once the body has come down (its entry ends when the loop arms).
    m.fixed([(0, 1, {}), (300, 1, {'snap': 1}), (940, 1, {'loop': 1, 'cont': -1}), (1300, 1, {}),
             (1500, 1, {}), (1700, 1, {})])
    m.end(1640)
    dialog(m, 40, 237)
    flier(m, 11, 150, 80, 11, pattern=4)
    flier(m, 11, 230, 170, 12, pattern=17, drop=9)
    flier(m, 43, 320, 120, 37, pattern=5)
    flier(m, 32, 420, 60, 5, pattern=35)
    flier(m, 32, 450, 190, 5, pattern=35, mirror=1)
    flier(m, 54, 560, 40, 43, pattern=0, drop=10, clones=2, cdx=-20, cdy=-24, cdelay=6)
    flier(m, 11, 650, 120, 11, pattern=18)
    pickup(m, 720, 180, 9)
    flier(m, 43, 760, 60, 37, pattern=5, drop=18)
    banner(m, 780, 60)
    dialog(m, 800, 244)
    esc1 = spawned(m, 8, 40, -20, 1, pattern=35)
    esc2 = spawned(m, 8, 200, -20, 1, pattern=35)
    wing1 = spawned(m, 17, 30, -20, 15, pattern=2)
    wing2 = spawned(m, 17, 210, -20, 15, pattern=2, mirror=1)

    def part18(action, spawn1=-1):
        return m.add(18, action, 120, 0, [-1, spawn1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 20, 4, -1, 0, 0, 0],
                     ACTIVE)
    parts = [part18(4, wing1), part18(6, wing2), part18(8), part18(12), part18(16), part18(21)]
    # The body is spawned (a spawner places it at the camera plus its spawn offset) and active, so
    # the loop's jumps back do not take it out of the view's list.
    body = m.add(18, 0, 120, 0, [-1, esc1, esc2, -1, -1, -1, -1] + parts + [80, 4, -1, 0, 60, -20], ACTIVE | ON_DEMAND)
    m.at(2, 860, 120, [body, -1, -1, -1, -1, -1, 0])
    flier(m, 24, 1420, 90, 1, drop=18, clones=2, cdy=-30)
    levels.append(m)

    # --------------------------------------------------------------------------------------------
    # 3 Jungle: the airfield. Ground targets, radar, mines, a respawning hangar, a transport with
    # escorts, bonus items.
    m = L(3, '/J_1', '/D_1', 2200, jungle)
    m.fixed([(0, 1, {}), (700, 1, {'snap': 1}), (1400, 1, {'snap': 1}), (2200, 1, {})])
    m.end(2120)
    dialog(m, 40, 252)
    for s, x in ((140, 40), (200, 200)):                                  # drifting smoke (19), high
        m.at(19, s, x, bc(19, layer=5, path=26))
    m.at(31, 260, 60, bc(31, {1: 30, 2: 20, 3: 40}, layer=1), flags=MOVING)    # radar: idle/active/rest
    m.at(42, 320, 180, bc(42, {0: 30, 3: 9}, layer=1, pattern=38))            # fuel tank: debris when hit
    m.at(35, 380, 36, bc(35, {0: -1, 2: -1}, layer=2), action=24)              # mines by the edges
    m.at(35, 420, 204, bc(35, {0: -1, 2: -1}, layer=2), action=24)
    m.at(39, 470, 120, bc(39, {2: 40}, layer=2, pattern=19))                   # timed bomb
    m.at(56, 540, 80, bc(56, layer=1, path=19), flags=MOVING)                  # searchlight patrol
    for s, x in ((600, 50), (640, 190)):
        m.at(27, s, x, bc(27, layer=2, path=25))
    hangar = m.at(45, 760, 120, bc(45, {1: 9}, layer=1))
    raider = spawned(m, 8, 20, -20, 7, pattern=0)
    m.at(2, 700, 120, [raider, -1, -1, -1, hangar, 60, 0])                     # respawns until the hangar goes
    flier(m, 40, 880, 70, 17)
    flier(m, 40, 900, 170, 17)
    flier(m, 30, 960, 40, 18)
    flier(m, 49, 1020, 200, 27)
    pickup(m, 1080, 90, 36)
    pickup(m, 1110, 150, 37)
    pickup(m, 1140, 120, 38)
    escorts = []
    for k in range(4):
        cfg = bc(8, {10: 0, 12: -1}, layer=4, path=-1, pattern=0)
        escorts.append(m.add(8, 0, 0, 0, cfg, ACTIVE))
    transport = m.add(29, 0, 0, 0, bc(29, {4: escorts[0], 5: escorts[1], 6: escorts[2], 7: escorts[3], 8: -1, 9: 6},
                                      layer=4, path=24, sx=60, sy=-16), ON_DEMAND)
    m.at(2, 1250, 120, [transport, -1, -1, -1, -1, -1, 0])
    m.at(42, 1450, 60, bc(42, {0: 20, 3: -1}, layer=1, pattern=20))
    m.at(31, 1500, 190, bc(31, {1: 20, 2: 30, 3: 30}, layer=1), flags=MOVING)
    m.at(39, 1580, 60, bc(39, {2: 25}, layer=2, pattern=38))
    m.at(39, 1600, 180, bc(39, {2: 35}, layer=2, pattern=38))
    pickup(m, 1700, 120, 8)                                               # homing support
    flier(m, 8, 1800, 40, 10, pattern=0, clones=2, cdx=0, cdy=-30)
    flier(m, 30, 1900, 180, 18)
    levels.append(m)

    # --------------------------------------------------------------------------------------------
    # 4 Sea: clouds, homing fighters, divers, then the three-stage boss (23) and its parts (22).
    # Two parts are entities 0 and 1: stage 0 reads its children 7 and 8 before spawning them.
    m = L(4, '/C_1', '/CT_1', 1600, sea(False))

    def part22(action, dx, dy, health, pattern, drop=-1, layer=4):
        return m.add(22, action, 120, 0, [-1, -1, dx, dy, drop, health, -1, -1, -1, 0, layer, -1, -1, -1, -1, pattern],
                     ACTIVE)
    p3 = part22(19, -40, 130, 16, 5)                   # entity 0: stage 0, slot 3 (spawned later)
    p4 = part22(27, 40, 130, 16, 17, drop=9)           # entity 1: stage 0, slot 4 (spawned later)
    m.fixed([(0, 1, {}), (300, 1, {'snap': 1}), (700, 1, {'loop': 1, 'cont': -1}), (1200, 1, {}),
             (1400, 1, {}), (1600, 1, {})])
    m.end(1550)
    # Clouds (51). Their layer is -1 (not drawn) for now: the loader builds only palette 1 of
    # sprite 51 and drops its pixels, and Actor.draw draws palette 0, which then throws. With a
    # layer they would be drawn on 5 (CLOUDS).
    for s, x in ((20, 50), (260, 190)):                                   # clouds that come round again
        m.at(51, s, x, bc(51, {1: 1, 6: 1}, layer=CLOUDS, path=-1))
    m.at(51, 380, 120, bc(51, {1: 0, 6: 0}, layer=CLOUDS, path=32))       # a cloud that falls through
    flier(m, 10, 120, 60, 33, pattern=0, pull=2)
    flier(m, 10, 170, 180, 33, pattern=0, pull=2)
    flier(m, 26, 260, 100, 16)
    flier(m, 26, 300, 150, 16)
    flier(m, 8, 380, 20, 34, pattern=35, clones=2, cdx=-24, cdy=-16, cdelay=6)
    pickup(m, 460, 120, 9)
    flier(m, 10, 520, 120, 33, pattern=5, pull=3)
    flier(m, 26, 580, 60, 16)
    banner(m, 640, 60)
    dialog(m, 660, 247)
    final = part22(34, 0, 110, 30, 6)                  # stage 1's last part: wakes when Q1 and Q2 are down
    q1 = part22(0, -45, 90, 18, 0)
    q2 = part22(12, 45, 90, 18, 4, drop=10)
    stage1 = m.add(23, 0, 120, 0, [4, -1, 1, -1, final, -1, -1, q1, q2], ACTIVE)
    p1 = part22(6, 0, 80, 40, 33)                      # slot 1: its fall starts stage 1 (toughest, behind)
    p0 = part22(0, -50, 100, 14, 0)                    # when p0 and p2 are down, stage 0 dips and
    p2 = part22(12, 50, 100, 14, 4)                    # brings out p3 and p4
    stage0 = m.add(23, 0, 120, 0, [4, -1, 0, stage1, p1, p0, p2, p3, p4], ACTIVE)
    m.at(23, 760, 120, [4, -1, -1, stage0, -1, -1, -1, -1, -1], action=15)   # stage -1: flies across first
    pickup(m, 1300, 120, 18)
    levels.append(m)

    # --------------------------------------------------------------------------------------------
    # 5 Mountains (dark palette): the jet boss (41). The route's node flags drive it: roam and fire
    # (0x44), charge (0x80), fly away (0x20), then the stepped attack pattern (8) on a loop.
    m = L(5, '/D_1', '/J_1', 2100, mountains)
    m.fixed([(0, 1, {}), (300, 1, {'snap': 1}), (500, 1, {'flags': 0x44}), (900, 1, {'flags': 0x80}),
             (1100, 1, {'flags': 0x20}), (1300, 1, {'loop': 1, 'cont': -1, 'flags': 8}),
             (1700, 1, {'flags': 8}), (1900, 1, {}), (2100, 1, {})])
    m.end(2040)
    dialog(m, 40, 241)
    flier(m, 17, 120, 60, 15, pattern=2)
    flier(m, 17, 160, 180, 15, pattern=2, mirror=1)
    pickup(m, 240, 120, 9)
    flier(m, 26, 300, 90, 16)
    flier(m, 26, 340, 150, 16)
    pickup(m, 420, 160, 9)
    banner(m, 470, 50)
    m.at(41, 560, 120, [4, 21, 0, 0, 0], action=16)
    for s, x in ((620, 60), (700, 180), (800, 110)):                       # pylons the jet can knock down
        m.at(42, s, x, bc(42, {0: 25, 3: 18}, layer=1, pattern=38))
    dialog(m, 1000, 239)
    flier(m, 10, 1150, 120, 33, pattern=0, pull=2)
    pickup(m, 1250, 120, 10)
    levels.append(m)

    # --------------------------------------------------------------------------------------------
    # 6 Harbor: ground defences, then the core (33) with its parts (34). The camera never stops
    # here: the core's pulses and its wreck keep to the map and must scroll away (with the camera
    # held they pile up past the 100 a layer holds), so after its last node the camera flies on past
    # the top of the map, and the end waits for the core instead of a place.
    m = L(6, '/C_1', '/CT_1', 3000, harbor)
    m.fixed([(0, 1, {}), (300, 1, {'snap': 1}), (800, 1, {'snap': 1}), (1600, 1, {}), (3000, 1, {})], stop=False)
    dialog(m, 40, 246)
    for s, x in ((150, 80), (260, 170)):
        m.at(13, s, x, bc(13, {5: 2}, layer=1, path=30, pattern=0), flags=MOVING)
    fuse_b = m.at(16, 380, 200, bc(16, {0: -1, 2: -1}, layer=1), action=1)
    m.at(16, 380, 160, bc(16, {0: fuse_b, 2: 9}, layer=1), action=0)
    m.at(45, 450, 60, bc(45, {1: 10}, layer=1))
    m.at(44, 520, 120, bc(44, {1: 20, 2: -1}, layer=1, pattern=4), flags=MOVING)
    flier(m, 17, 600, 60, 15, pattern=2)
    flier(m, 17, 640, 180, 15, pattern=2, mirror=1)
    pickup(m, 720, 120, 9)
    m.at(4, 860, 120, [-1, -1, -1, -1, -1, -1, -1], action=0)             # the screen shakes and flashes
    dialog(m, 880, 244, keep_playing=1)

    def part34(action, dx, dy, health, pattern, flags=ACTIVE, revive=40):
        return m.add(34, action, 120, 0, [-1, health, -1, -1, revive, dx, dy, 4, -1, -1, -1, -1, pattern], flags)
    weak = part34(0, 0, 70, 40, 33)
    guns = [part34(10, -50, 45, 20, 0), part34(10, 50, 45, 20, 0), part34(5, -25, 95, 20, 4), part34(15, 25, 95, 20, 5)]
    cannons = [part34(10, -70, 30, 20, 2, flags=ON_DEMAND), part34(10, 70, 30, 20, 2, flags=ON_DEMAND)]
    missiles = [spawned(m, 10, -40, 20, 33, pattern=-1, pull=2), spawned(m, 10, 40, 20, 33, pattern=-1, pull=2)]
    core = m.at(33, 940, 120, [4, weak] + guns + cannons + missiles + [-1])
    m.end(2900, destroy=(core, -1))
    flier(m, 32, 1150, 60, 5, pattern=35)
    pickup(m, 1250, 120, 18)
    for k, s in enumerate(range(1700, 2900, 400)):                       # while the core holds out
        flier(m, 17, s, 60 if k % 2 else 180, 15, pattern=2, mirror=k % 2)
        pickup(m, s + 200, 120, (9, 10, 6)[k % 3])
    levels.append(m)

    # --------------------------------------------------------------------------------------------
    # 7 Capital: a timer (53) starts when the first formation shows up; a transport; the walker
    # boss (50) behind a gate; after it a radio call.
    m = L(7, '/CT_1', '/J_1', 1900, city)
    m.fixed([(0, 1, {}), (300, 1, {'snap': 1}), (900, 1, {'snap': 1}), (1500, 1, {}), (1900, 1, {})])
    m.end(1850)
    dialog(m, 30, 250)
    first = flier(m, 54, 150, 40, 43, pattern=0, drop=9, clones=2, cdx=-20, cdy=-24, cdelay=6)
    m.add(53, 0, 120, m.top(200), [600, first, -1], box=(-8, -8, 8, 330))  # 600 frames on the clock
    flier(m, 24, 260, 180, 1, drop=10, clones=2, cdy=-30)
    flier(m, 11, 360, 120, 12, pattern=17)
    flier(m, 17, 450, 60, 15, pattern=2)
    flier(m, 17, 470, 180, 15, pattern=2, mirror=1)
    escorts = []
    for k in range(4):
        escorts.append(m.add(8, 0, 0, 0, bc(8, {10: 0, 12: -1}, layer=4, path=-1, pattern=0), ACTIVE))
    transport = m.add(29, 0, 0, 0, bc(29, {4: escorts[0], 5: escorts[1], 6: escorts[2], 7: escorts[3], 8: -1, 9: 9},
                                      layer=4, path=24, sx=60, sy=-16), ON_DEMAND)
    m.at(2, 600, 120, [transport, -1, -1, -1, -1, -1, 0])
    pickup(m, 800, 120, 9)
    after = m.add(4, 3, 120, 0, [-1, 242, -1, -1, 1, -1, 0], ACTIVE)      # radio call once it falls
    guard = m.add(45, 0, 40, m.top(1000) + 40, bc(45, {1: 18}, layer=1), ACTIVE)
    walker = m.at(50, 1000, 120, [4, -1, -1, guard, -1, -1, 20, 40, after])
    m.at(2, 1150, 120, [walker, -1, -1, -1, -1, -1, 1])                  # gate
    flier(m, 54, 1300, 200, 43, pattern=0, drop=18, mirror=1, clones=2, cdx=20, cdy=-24, cdelay=6)
    levels.append(m)

    # --------------------------------------------------------------------------------------------
    # 8 Enemy base: the last boss (46). Phase 0 (one arm, 47), phase 1 (four arms; its fall brings
    # phase 2), phase 2 (a strike that must be stopped before its path ends), phase 3 and a loose
    # piece. Three gates hold the camera. The end of phase 1 resets the sprites of types 8 and 18,
    # which must be loaded then (or it throws) and never drawn again (or that throws): so this
    # mission has one record of each off the map, which loads them, and no such actor ever flies
    # (not even after a continue from the snapshot).
    m = L(8, '/CT_1', '/D_1', 1600, base)
    m.fixed([(0, 1, {}), (300, 1, {'snap': 1}), (1600, 1, {})])
    m.end(1540)
    dialog(m, 30, 254)
    m.add(8, 0, 3000, m.top(100), bc(8, {10: 0, 12: -1}, layer=4, path=2, pattern=35))
    m.add(18, 27, 3000, m.top(100), [-1] * 13 + [12, 4, -1, 0, 0, 0])
    flier(m, 32, 100, 60, 2, pattern=35)
    flier(m, 10, 200, 120, 33, pattern=0, pull=2)
    flier(m, 32, 260, 60, 5, pattern=35)
    flier(m, 43, 330, 180, 37, pattern=5)
    flier(m, 54, 420, 40, 43, pattern=0, drop=9, clones=2, cdx=-20, cdy=-24, cdelay=6)
    pickup(m, 500, 120, 9)
    flier(m, 17, 560, 120, 15, pattern=2)
    banner(m, 620, 50)

    def kids():
        # The boss sends these out every second or two in its charge and burst steps: they dive
        # straight through fast, and only the charge pair shoots.
        charge = [spawned(m, 32, -40, 20, 2, pattern=35), spawned(m, 32, 40, 20, 2, pattern=35)]
        burst = [spawned(m, 10, dx, 24, 2, pattern=-1, pull=0) for dx in (-60, -20, 20, 60)]
        return charge + burst

    def arm(action, dx, dy, health, pattern, delay=10, cooldown=30):
        return m.add(47, action, 120, 0, [-1, -1, delay, dx, dy, -1, health, cooldown, 4, -1, -1, -1, -1, pattern],
                     ACTIVE)

    def boss(phase, nxt, arms, path=-1, flags=ACTIVE, s=None, x=120):
        cfg = [-1, -1, phase, nxt] + (kids() if phase != 2 else [-1] * 6) + arms + [4, path, 0]
        if s is None:
            return m.add(46, 0, x, 0, cfg, flags)
        return m.at(46, s, x, cfg)
    x2 = boss(2, -1, [-1] * 6, path=22)
    x1 = boss(1, x2, [arm(2, 0, 40, 20, 0), -1, arm(7, -50, 20, 20, 4), arm(11, 50, 20, 20, 4),
                      arm(15, -30, 50, 20, 5), arm(19, 30, 50, 20, 17)])
    # Phase 0's arm falls to one hit: after a continue, phase 0 has to end before its first
    # charge step (about 3 s), see the report on Actor.updateBoss.
    boss(0, x1, [arm(2, 0, 40, 2, 0, delay=20), -1, -1, -1, -1, -1], s=700)
    m.at(2, 780, 120, [x1, -1, -1, -1, -1, -1, 1])                        # gate 1: until phase 1 is beaten
    m.at(2, 1100, 120, [x2, -1, -1, -1, -1, -1, 1])                       # gate 2: until the strike is stopped
    boss(3, -1, [-1] * 6, s=1200)
    loose = m.at(46, 1230, 212, [-1, -1, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 4, -1, 0])
    m.at(2, 1300, 120, [loose, -1, -1, -1, -1, -1, 1])                    # gate 3: until the loose piece goes
    dialog(m, 1400, 255)
    levels.append(m)
    return levels
