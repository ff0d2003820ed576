package unnamed;

/**
 * Static code tables indexed by key, alphabet, letter case and tap index.
 */
public final class CodeTable
{

    // BEGIN DECLARATIONS

    /*  ORDER: [key][alphabet][letterCase][tapIndex] */
    private static final byte[][][][] codes =
    {
        {
            {
                {(byte) 160, (byte) 32},
                {(byte) 160, (byte) 32}
            },
            {
                {(byte) 160, (byte) 32},
                {(byte) 160, (byte) 32}
            }
        },

        {
            {
                {31, 30, 5, 4, 2, 3, 33, 19, 13, 14, 6, 23, 28},
                {31, 30, 5, 4, 2, 3, 33, 19, 13, 14, 6, 23, 28}
            },
            {
                {31, 30, 5, 4, 2, 3, 33, 19, 13, 14, 6, 23, 28},
                {31, 30, 5, 4, 2, 3, 33, 19, 13, 14, 6, 23, 28},}
        },


        {
            {
                {42, 43, 44, 34},
                {68, 69, 70, 34}
            },
            {
                {94, 95, 96, 97, 34},
                {127, -128, -127, -126, 34}
            }
        },

        {
            {
                {45, 46, 47, 35},
                {71, 72, 73, 35}
            },
            {
                {98, 99, 101, 102, 35},
                {-125, -124, -122, -121, 35}
            }
        },

        {
            {
                {48, 49, 50, 36},
                {74, 75, 76, 36}
            },
            {
                {103, 104, 105, 106, 36},
                {-120, -119, -118, -117, 36}
            }
        },

        {
            {
                {51, 52, 53, 37},
                {77, 78, 79, 37}
            },
            {
                {107, 108, 109, 110, 37},
                {-116, -115, -114, -113, 37}
            }
        },

        {
            {
                {54, 55, 56, 38},
                {80, 81, 82, 38}
            },
            {
                {111, 112, 113, 114, 38},
                {-112, -111, -110, -109, 38}
            }
        },

        {
            {
                {57, 58, 59, 60, 39},
                {83, 84, 85, 86, 39}
            },
            {
                {115, 116, 117, 118, 39},
                {-108, -107, -106, -105, 39}
            }
        },

        {
            {
                {61, 62, 63, 40},
                {87, 88, 89, 40}
            },
            {
                {119, 120, 121, 122, 40},
                {-104, -103, -102, -101, 40}
            }
        },

        {
            {
                {64, 65, 66, 67, 41},
                {90, 91, 92, 93, 41}
            },
            {
                {123, 124, 125, 126, 41},
                {-100, -99, -98, -97, 41}
            }
        }
    }; // end cc values

    // the digit of each key
    private static final byte[] fallbackCodes =
    {
        32, 33, 34, 35, 36, 37, 38, 39, 40, 41
    };

    /** Returns the code at the given position, or -1 when the position is out of range. */
    public static byte lookup(int key, byte alphabet, byte letterCase, final int tapIndex)
    {

        // Cases above 1 ignore alphabet and tapIndex and take only the key from the flat
        // table.
        if (letterCase > 1)
        {
            // letterCase > 1 uses the flat fallback table

            if (key > -1 && key < fallbackCodes.length)
            {
                return fallbackCodes[key];
            }
        }
        else
        {

            // Only key is range checked; alphabet must be 0 or 1, letterCase 0 or 1, and
            // tapIndex within that row, or the array access throws.
            if (key > -1 && key < codes.length)
            {
                return codes[key][alphabet][letterCase][tapIndex];
            }
        }


        return -1;
    }

    public static int rowLength(int key, byte alphabet)
    {
        // Row length is taken from letterCase 0, which matches case 1 in every row.
        return codes[key][alphabet][0].length;
    }

    public static int columnCount()
    {
        // Returns the alphabet count of the first entry, which is 2.
        return codes[0].length;
    }
}
