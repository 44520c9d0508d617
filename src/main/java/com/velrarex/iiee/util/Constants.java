package com.velrarex.iiee.util;

/**
 * Booth positions on the floor maps, in map pixels. The BOOTH, X and Y arrays of a floor are
 * parallel: booth i sits at X[i], Y[i].
 */
public class Constants {

    // 1F map is 4608x2048: four columns by three rows of booths
    public static final String[] MAP_1F_BOOTH = {
            "101", "102", "103", "104",
            "105", "106", "107", "108",
            "109", "110", "111", "112"
    };

    public static final double[] MAP_1F_X = {
            768, 1792, 2816, 3840,
            768, 1792, 2816, 3840,
            768, 1792, 2816, 3840
    };

    public static final double[] MAP_1F_Y = {
            512, 512, 512, 512,
            1024, 1024, 1024, 1024,
            1536, 1536, 1536, 1536
    };

    // 2F map is 1536x2304: three columns by four rows of booths
    public static final String[] MAP_2F_BOOTH = {
            "201", "202", "203",
            "204", "205", "206",
            "207", "208", "209",
            "210", "211", "212"
    };

    public static final double[] MAP_2F_X = {
            384, 768, 1152,
            384, 768, 1152,
            384, 768, 1152,
            384, 768, 1152
    };

    public static final double[] MAP_2F_Y = {
            384, 384, 384,
            960, 960, 960,
            1536, 1536, 1536,
            2112, 2112, 2112
    };
}
