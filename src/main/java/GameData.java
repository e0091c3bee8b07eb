/**
 * Constant game tables. Index domains: "type" = Actor.actorType (0..62), "difficulty" =
 * GameCanvas.difficulty (0 easy, 1 normal, 2 hard, 3 ace), "plane" = GameCanvas.planeIndex (0..4),
 * "mission" = GameCanvas.currentMission (0..8). Speeds and offsets marked 8.8 are in 1/256 pixel.
 *
 * Config slots: an actor's config is the list of s16 values of its level record. The *Param tables
 * and cloneParam give, per type, the config index of a shared parameter, or -1 when the type has
 * none. The shared parameters of a type form one block at a base index B, placed where the
 * type's own config fields are not:
 *   B+0 draw layer 0..6        (layerParam)
 *   B+1 path id 0..119 or -1   (pathParam)
 *   B+2 path mirror bits: 1 = x, 2 = y (read at pathParam + 1)
 *   B+3, B+4 spawn offset x, y in 2-pixel units (offsetParam)
 *   B+5 fire pattern 0..110 or -1 (patternParam)
 *   B+6 clone count, B+7, B+8 clone offset x, y in pixels, B+9 clone start delay in frames
 *       (cloneParam)
 * Entries a type does not use are -1 here and are placeholders in its config.
 */
final class GameData {

    // ----- per actor type (63 entries) -----

    // Starting health per type (0 = not hittable, or set from config by the type's own code).
    // [5] is also the player's full health.
    static int[] baseHealth = {
        0, 0, 0, 0, 0, 100, 100, 100, 6, 0, // 0-9
        20, 40, 0, 30, 0, 20, 10, 12, 0, 0, // 10-19
        0, 15, 0, 0, 8, 0, 10, 0, 0, 40, // 20-29
        0, 0, 10, 0, 0, 30, 0, 0, 0, 0, // 30-39
        0, 400, 0, 60, 15, 20, 300, 0, 0, 0, // 40-49
        150, 0, 0, 0, 6, 0, 0, 0, 100, 0, // 50-59
        0, 0, 0 // 60-62
    };

    // Score added to the mission score for each kill.
    static int[] killScore = {
        0, 0, 0, 0, 0, 0, 0, 0, 100, 0, // 0-9
        300, 500, 0, 300, 0, 200, 150, 200, 1000, 0, // 10-19
        0, 200, 0, 8000, 150, 0, 150, 0, 0, 400, // 20-29
        0, 0, 150, 10000, 0, 300, 0, 0, 0, 0, // 30-39
        0, 15000, 300, 600, 250, 250, 0, 0, 0, 0, // 40-49
        20000, 0, 0, 0, 120, 0, 0, 0, 0, 0, // 50-59
        0, 0, 0 // 60-62
    };

    // 1 = counts toward the enemy total of the completion percentage.
    static int[] countFlags = {
        0, 0, 0, 0, 0, 0, 0, 0, 1, 0, // 0-9
        1, 1, 0, 1, 0, 0, 1, 1, 0, 0, // 10-19
        0, 1, 0, 0, 1, 0, 1, 0, 0, 1, // 20-29
        0, 0, 1, 0, 0, 1, 0, 0, 0, 0, // 30-39
        0, 0, 1, 1, 1, 1, 0, 0, 0, 0, // 40-49
        0, 0, 0, 0, 1, 0, 0, 0, 0, 0, // 50-59
        0, 0, 0 // 60-62
    };

    // Config index of the linked entity id (route node chain, fuse chain, attached part).
    static int[] targetParam = {
        -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, // 0-9
        -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, // 10-19
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 20-29
        -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, // 30-39
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 40-49
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, // 50-59
        -1, -1, -1 // 60-62
    };

    // Config index of the draw layer (B+0).
    static int[] layerParam = {
        -1, -1, -1, -1, -1, 0, 0, 0, 0, -1, // 0-9
        0, 7, 0, 6, 0, -1, 3, 7, 14, 0, // 10-19
        0, 3, 10, 0, 7, 0, 0, 0, -1, 10, // 20-29
        0, 4, 0, 0, 7, 3, 0, 0, 0, 3, // 30-39
        0, 0, 4, 7, 3, 2, 16, 8, 0, 0, // 40-49
        0, 7, 0, -1, 0, 0, 0, 0, 0, 0, // 50-59
        -1, 0, 0 // 60-62
    };

    // Config index of the path id (B+1); the entry after it holds the path mirror bits.
    static int[] pathParam = {
        -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, // 0-9
        1, 8, 1, 7, -1, -1, -1, 8, 15, 1, // 10-19
        -1, 4, -1, -1, 8, -1, 1, 1, 1, 11, // 20-29
        1, 5, 1, -1, -1, 4, -1, -1, -1, -1, // 30-39
        1, 1, -1, 8, 4, -1, 17, -1, -1, 1, // 40-49
        -1, 8, -1, -1, 1, -1, 1, -1, -1, 1, // 50-59
        -1, -1, -1 // 60-62
    };

    // Config index of the spawn offset x; y follows (B+3).
    static int[] offsetParam = {
        -1, -1, -1, -1, -1, -1, -1, -1, 3, -1, // 0-9
        3, 10, -1, 9, -1, -1, 6, 10, 17, 3, // 10-19
        -1, 6, -1, -1, 10, -1, 3, 3, 3, 13, // 20-29
        3, 7, 3, -1, -1, 6, -1, -1, -1, 6, // 30-39
        3, 3, 7, 10, 6, 5, -1, -1, -1, 3, // 40-49
        -1, 10, -1, -1, 3, -1, 3, -1, -1, 3, // 50-59
        -1, -1, -1 // 60-62
    };

    // Config index of the fire pattern (B+5); -1 for types that have no fire cooldown.
    static int[] patternParam = {
        -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, // 0-9
        5, 12, -1, 11, -1, -1, -1, 12, -1, -1, // 10-19
        -1, 8, 15, -1, -1, -1, -1, -1, -1, -1, // 20-29
        -1, -1, 5, -1, 12, 8, -1, -1, -1, 8, // 30-39
        -1, -1, 9, 12, 8, -1, -1, 13, -1, -1, // 40-49
        -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, // 50-59
        -1, -1, -1 // 60-62
    };

    // Config index of the clone count (B+6); then clone offset x, y and start delay.
    static int[] cloneParam = {
        -1, -1, -1, -1, -1, -1, -1, -1, 6, -1, // 0-9
        6, 13, -1, 12, -1, -1, 9, 13, -1, 6, // 10-19
        -1, 9, -1, -1, 13, -1, 6, 6, 6, 16, // 20-29
        6, 10, 6, -1, -1, 9, -1, -1, -1, 9, // 30-39
        6, -1, 10, 13, 9, 8, -1, -1, -1, 6, // 40-49
        -1, 13, -1, -1, 6, -1, 6, -1, -1, 6, // 50-59
        -1, -1, -1 // 60-62
    };

    // ----- per difficulty (4 entries) -----

    // Percent applied to enemy fire cooldowns.
    static int[] cooldownScale = { 140, 100, 80, 60 };
    // Percent applied to the health of ordinary enemies.
    static int[] healthScale = { 75, 100, 125, 150 };
    // Percent applied to the health of boss types 22, 34, 41, 47 and 50.
    static int[] specialHealthScale = { 70, 100, 130, 160 };
    // Extra clones added to every clone count.
    static int[] extraClones = { 0, 0, 1, 2 };
    // In type 8/54 formations only every (n + 1)th clone fires; 0 = all fire.
    static int[] fireSpacing = { 3, 2, 1, 0 };
    // Extra frames added to the respawn delay of type 2.
    static int[] delayByLevel = { 40, 20, 10, 0 };
    // Continues at the start of a game; -1 = unlimited.
    static int[] startContinues = { -1, 5, 3, 2 };
    // Score table, 7 per difficulty: award at 100 %, points per percent, per item, per medal,
    // per life left, bomb-ready bonus, percent applied to kill points and grade thresholds.
    static int[] scoreTable = {
        5000, 40, 300, 100, 500, 1000, 80,
        10000, 60, 500, 200, 1000, 2000, 100,
        15000, 90, 750, 300, 1500, 3000, 125,
        25000, 120, 1000, 400, 2500, 5000, 150
    };

    // ----- per mission (9 x 3) -----

    // Mission score needed for the three grades, lowest first.
    static int[] gradeThresholds = {
        12000, 20000, 30000,
        13000, 22000, 32000,
        14000, 24000, 34000,
        15000, 26000, 37000,
        16000, 28000, 40000,
        17000, 30000, 43000,
        18000, 32000, 46000,
        19000, 34000, 49000,
        20000, 36000, 52000
    };

    // ----- per plane (5 entries) -----

    // Fire pattern per plane and weapon level 0..3 (the wingman uses level 0).
    static int[][] weaponPatterns = {
        { 9, 10, 11, 12 },
        { 13, 14, 15, 16 },
        { 21, 22, 23, 24 },
        { 25, 26, 27, 28 },
        { 29, 30, 31, 32 }
    };
    // Frames between bursts of the player and of the wingman.
    static int[] weaponCooldown = { 3, 2, 4, 3, 2 };
    // Player move step per frame, 8.8 (70 % on a diagonal key).
    static int[] stepSizes = { 896, 1024, 768, 960, 1088 };
    // Player speed while entering and leaving a mission, 8.8.
    static int[] verticalSpeeds = { 512, 576, 448, 512, 640 };
    /**
     * These pair with verticalSpeeds by plane index, in 8.8. Plane 0's 768 is 3 pixels a frame
     * against its 512, which is 2.
     */
    static int[] horizontalSpeeds = { 768, 832, 640, 768, 896 };

    // ----- player shots -----

    // Damage per shot kind 1..22 (index kind - 1): 1 + 4 * plane + weapon level, 21 shield,
    // 22 homing missile.
    static int[] damage = {
        2, 3, 4, 5,
        2, 2, 3, 4,
        3, 4, 5, 6,
        2, 3, 3, 4,
        3, 4, 5, 7,
        20, 8
    };
    // Climb speed of the homing missile per frame after launch, 8.8; the last is kept.
    static int[] climbSpeeds = { 128, 256, 384, 512, 768, 1024, 1280, 1536 };
    // Offset of effect 16 from its spawner, 8.8.
    static int[] spawnOffset = { 0, -4096 };

    // ----- type 41 boss -----

    // Frames between volleys in the walking mode, cycled.
    static int[] fireDelays = { 45, 30, 30, 60, 20, 45 };
    // Attack pattern, cycled: 0 roam and fire, 1 charge along its path, 2 hover, 3 beam from
    // below, 4 beam from above, 5 climb and dive, 6 two carriers.
    static int[] stepTypes = { 0, 1, 0, 3, 2, 5, 0, 4, 6 };
    // Frames of each pattern step (unused for kind 1, which ends with its path).
    static int[] stepDurations = { 120, 60, 90, 150, 40, 150, 90, 150, 300 };

    // ----- type 23 boss (stages 0 and 1) -----

    // Extent below the position in pixels, for visibility.
    static int[] yOffsets = { 120, 100 };
    // Start height above its parent (stage 1) or the screen (stage 0), pixels.
    static int[] entryOffsets = { 80, 64 };
    // Height still above the screen top when the entry ends, pixels.
    static int[] entryHeights = { 48, 32 };
    // Step kinds per stage: 3 V volley, 5 lane burst (stage 1), 6 pause, others wait.
    static int[][] patterns = {
        { 0, 3, 1, 6, 3, 2, 4, 6 },
        { 3, 0, 5, 2, 3, 6, 5, 1 }
    };
    // Frames per step kind 0..6.
    static int[] patternDurations = { 40, 45, 60, 50, 40, 120, 45 };
    // Tick to resume the interrupted step at after a lane burst (full, so the step ends).
    static int[] resumeTicks = { 120 };

    // ----- type 46 boss (phases 0..3) -----

    // Step kinds per phase: 0..4 the arm of that slot attacks, 5 charge, 6 burst.
    // Phase 2 never runs a pattern.
    static int[][] phaseSteps = {
        { 0, 5, 0, 6, 0, 5, 0, 6 },
        { 1, 2, 5, 3, 4, 6, 0, 5 },
        { 5, 6, 5, 6, 5, 6, 5, 6 },
        { 6, 5, 6, 5, 6, 5, 6, 5 }
    };
    // Frames per step kind 0..6.
    static int[] phaseDurations = { 50, 50, 50, 50, 50, 30, 30 };

    // ----- type 33 core boss (stages 0..2) -----

    // Step kinds per stage: 1 and 2 end early when a part pair is down, 4 missiles, 5 cannons.
    static int[][] coreSteps = {
        { 0, 1, 4, 0, 2, 5 },
        { 1, 4, 2, 5, 0, 4 },
        { 4, 5, 1, 4, 2, 5 }
    };
    // Frames per step in each stage.
    static int[] coreDurations = { 90, 75, 60 };

}

