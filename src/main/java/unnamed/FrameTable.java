package unnamed;

/**
 * Sprite group ids (indices into the 290 groups of resource 5) played by PlayerActor and Turret.
 * None of them is used by GameScreen (0, 4, 56, 68..88, 240, 241), Vehicle (8..55), Config
 * (57..63) or Tables.tileIndexMap. Turret arrays are indexed by state: two-entry arrays hold
 * [0] idle or travel and [1] the one-shot played on state 6; three-entry arrays [0] idle, [1] the
 * state 4 one-shot and [2] the state 5 pose; four-entry arrays the groups of states 0, 1, 2 and 3
 * (lasers and laser shots: 0, 1, 3 and the state 6 one-shot).
 */
public interface FrameTable {
    // PlayerActor animations by index: 0 stand, 1 long idle, 2 walk start, 3 walk, 4 walk stop,
    // 5 jump take-off, 6 jump, 7 fall, 8 pole slide, 9 land, 10 ledge hang, 11 ledge climb,
    // 12 edge turn, 13 bar hang, 14 bar and ledge hang, 15 pull up, 16 lower back, 17 unused,
    // 18 ladder (frames 0-3 and 4-7), 19 crouch down or stand up, 20 crouch idle, 21 crouch long
    // idle, 22 crawl start, 23 crawl, 24 attack, 25 second attack, 26 crouch attack, 27 finisher,
    // 28 third attack (hits on frames 2 and 6), 29 throw, 30 hit from the front, 31 hit from
    // behind, 32 and 33 crouched hits, 34 guard, 35 knock-out, 36 counter stance, 37 mode 6
    // attack, 38 counter finisher.
    static final short[] ids = new short[] {
        174, 175, 176, 177, 178, 179, 180, 181,
        182, 183, 184, 185, 186, 187, 188, 189,
        190, 191, 192, 193, 194, 195, 196, 197,
        198, 199, 200, 201, 202, 203, 204, 205,
        206, 207, 208, 209, 210, 211, 212
    };

    // One-shot effects and shots: [0] idle or travel, [1] the one-shot (hit effects start on it).
    static final short[] vanishA = new short[] {242, 243};
    static final short[] vanishB = new short[] {244, 245};
    static final short[] chargeA = new short[] {246, 247};
    static final short[] chargeB = new short[] {248, 249};
    static final short[] dashA = new short[] {250, 251};
    static final short[] dashB = new short[] {252, 253};
    static final short[] popA = new short[] {254, 255};
    static final short[] popB = new short[] {256, 257};
    static final short[] popC = new short[] {258, 259};
    static final short[] shotA = new short[] {260, 261};
    static final short[] shotB = new short[] {262, 263};
    static final short[] sparkA = new short[] {265, 266};
    static final short[] sparkB = new short[] {267, 268};
    static final short[] puffA = new short[] {269, 270};
    static final short[] puffB = new short[] {271, 272};

    // Pickups and solid objects: [0] idle with a command-2 box on frame 0, [1] taken or broken.
    static final short[] itemRevive = new short[] {273, 274};
    static final short[] itemSignal = new short[] {275, 276};
    static final short[] itemLife = new short[] {277, 278};
    static final short[] crate = new short[] {280, 281};
    static final short[] box = new short[] {282, 283};
    static final short[] platform = new short[] {284, 285};

    // Lever and panels: [0] idle, [1] switching one-shot, [2] switched.
    static final short[] lever = new short[] {213, 214, 215};
    static final short[] panelA = new short[] {216, 217, 218};
    static final short[] panelB = new short[] {219, 220, 221};
    static final short[] panelC = new short[] {222, 223, 224};

    // Beam emitters and the door: [0] idle or closed, [1] warm-up or opening, [2] cooldown or
    // closing, [3] firing or open.
    static final short[] beamDown = new short[] {148, 149, 150, 151};
    static final short[] beamLeft = new short[] {152, 153, 154, 155};
    static final short[] beamRight = new short[] {156, 157, 158, 159};
    static final short[] door = new short[] {160, 161, 162, 163};

    // Lasers and their travelling shots: [0] idle, [1] aiming, [2] firing, [3] the blast one-shot.
    static final short[] laserUp = new short[] {164, 165, 166, 167};
    static final short[] laserRight = new short[] {168, 169, 170, 171};
    static final short[] laserLeft = new short[] {122, 123, 124, 125};
    static final short[] beamShotUp = new short[] {126, 127, 128, 129};
    static final short[] beamShotRight = new short[] {130, 131, 132, 133};
    static final short[] beamShotLeft = new short[] {136, 137, 138, 139};

    // Zone marker animations, indexed by 47 - kind for kinds 39..47.
    static final short[] tailTable = new short[] {
        89, 90, 91, 92, 93, 94, 95, 96,
        97
    };
}
