/*
 * Lookup tables that TileGrid's loader indexes with raw shorts from the level stream so that
 * stored keys become game values: colorMap remaps the first slot of each spawn record,
 * tileIndexMap the first slot of light records and several track fields, and cellMap trigger slot
 * 5 and track capacities.
 */
package unnamed;

public interface Tables {
    static final short[] tileIndexMap = new short[] {
        -1, 232, 288, 233, 289, 286, 287, 279,
        264, 234, 100, 173, 172, 121, 144, 135,
        101, 228, 235, 114, 116, 117, 118, 119,
        120, 112, 113, 115, 20, 147, 231, 229
    };

    // 0
    static final short[] emptyTable = new short[] {};

    /**
     * A stream value is used as an index here, so it must fall inside this table's bounds.
     */
    static final short[] cellMap = new short[] {
        109, 0, 231, 232, 233, 234, 98, 235,
        100, 101, 236, 237, 104, 238, 239, 107,
        240, 146, 242, 52, 53, 54, 55, 64,
        65, 135, 147, 137, 149, 138, 139, 148,
        228, 229, 197, 198, 199, 200, 201, 202,
        227, 191, 203, 225, 226, 150, 151, 154,
        155, 156, 157, 204, 205, 206, 207, 208,
        160, 158, 159, 230, 209, 210, 166, 165,
        167, 168, 169, 170, 171, 172, 175, 164,
        216, 217, 162, 163, 211, 212, 213, 214, 215
    };

    static final short[] colorMap = new short[] {
        16, 36, 35, 7, 42, 40, 46, 45,
        19, 9, 4, 8, 17, 33, 20, 22,
        21, 50, 3, 5, 6, 11, 10, 34,
        18, 37, 47, 14, 29, 26, 30, 31,
        27, 32, 15, 0, 28, 12, 13, 25,
        1, 38, 2
    };
}
