/*
 * Maps each resource index to a classpath path and, for the low indices, a byte length; the two
 * arrays are read by the same index and share no other state. Each path is a slash, the index
 * itself and an extension naming the kind: png image, bin data, txt text or wav audio.
 */
package unnamed;

/**
 * Resource paths by index, and byte lengths where a loader needs one. Images and streams share
 * the index space; 61 is the message text file and 84 + n is sound n.
 */
public interface Sizes {
    /**
     * Holds 107 paths, indices 0 to 106, so sounds 0 to 22 sit at 84 to 106; each position matches
     * the number in its path, so inserting an entry would shift every later index.
     */
    static final String[] resourcePaths = new String[] {
        "/0.png", "/1.png", "/2.png", "/3.png", "/4.png", "/5.bin", "/6.bin", "/7.png",
        "/8.bin", "/9.bin", "/10.bin", "/11.bin", "/12.bin", "/13.bin", "/14.bin", "/15.bin",
        "/16.bin", "/17.bin", "/18.bin", "/19.bin", "/20.bin", "/21.bin", "/22.bin", "/23.bin",
        "/24.bin", "/25.bin", "/26.bin", "/27.bin", "/28.bin", "/29.bin", "/30.bin", "/31.bin",
        "/32.bin", "/33.bin", "/34.bin", "/35.bin", "/36.bin", "/37.bin", "/38.bin", "/39.bin",
        "/40.bin", "/41.bin", "/42.bin", "/43.bin", "/44.bin", "/45.bin", "/46.bin", "/47.bin",
        "/48.bin", "/49.bin", "/50.bin", "/51.bin", "/52.bin", "/53.bin", "/54.bin", "/55.bin",
        "/56.bin", "/57.bin", "/58.bin", "/59.bin", "/60.bin", "/61.txt", "/62.bin", "/63.bin",
        "/64.bin", "/65.bin", "/66.bin", "/67.bin", "/68.bin", "/69.bin", "/70.bin", "/71.bin",
        "/72.bin", "/73.bin", "/74.bin", "/75.bin", "/76.bin", "/77.bin", "/78.bin", "/79.bin",
        "/80.bin", "/81.png", "/82.bin", "/83.png", "/84.wav", "/85.wav", "/86.wav", "/87.wav",
        "/88.wav", "/89.wav", "/90.wav", "/91.wav", "/92.wav", "/93.wav", "/94.wav", "/95.wav",
        "/96.wav", "/97.wav", "/98.wav", "/99.wav", "/100.wav", "/101.wav", "/102.wav", "/103.wav",
        "/104.wav", "/105.wav", "/106.wav"
    };

    /**
     * Covers only indices 0 to 24, and only index 24 is nonzero; a lookup past 24 throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] lengths = new int[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 96
    };
}
