package com.symetix.mobile;

/**
 * Fixed layout constants indexed by size group. <br>
 * <br>
 * <b>resolutionIndex</b> maps a screen resolution to an index, <b>sizeGroup</b>
 * maps an index to a size group. <br>
 * <br>
 * <table cellpadding=0>
 * <tr>
 * <td><b>index</b></td>
 * <td><b>screen resolution(s)</b></td>
 * </tr>
 * <tr>
 * <td>0</td>
 * <td>104x208</td>
 * </tr>
 * <tr>
 * <td>1</td>
 * <td>118x256</td>
 * </tr>
 * <tr>
 * <td>2</td>
 * <td>120x145</td>
 * </tr>
 * <tr>
 * <td>3</td>
 * <td>120x160</td>
 * </tr>
 * <tr>
 * <td>4</td>
 * <td>128x143</td>
 * </tr>
 * <tr>
 * <td>5</td>
 * <td>128x160</td>
 * </tr>
 * <tr>
 * <td>6</td>
 * <td>132x144</td>
 * </tr>
 * <tr>
 * <td>7</td>
 * <td>132x147</td>
 * </tr>
 * <tr>
 * <td>8</td>
 * <td>132x156</td>
 * </tr>
 * <tr>
 * <td>9</td>
 * <td>132x158</td>
 * </tr>
 * <tr>
 * <td>10</td>
 * <td>132x162</td>
 * </tr>
 * <tr>
 * <td>11</td>
 * <td>132x176</td>
 * </tr>
 * <tr>
 * <td>12</td>
 * <td>144x144</td>
 * </tr>
 * <tr>
 * <td>13</td>
 * <td>144x176</td>
 * </tr>
 * <tr>
 * <td>15</td>
 * <td>160x180</td>
 * </tr>
 * <tr>
 * <td>16</td>
 * <td>162x216</td>
 * </tr>
 * <tr>
 * <td>17</td>
 * <td>176x176</td>
 * </tr>
 * <tr>
 * <td>18</td>
 * <td>176x192</td>
 * </tr>
 * <tr>
 * <td>19</td>
 * <td>176x200</td>
 * </tr>
 * <tr>
 * <td>20</td>
 * <td>176x208</td>
 * </tr>
 * <tr>
 * <td>21</td>
 * <td>176x220</td>
 * </tr>
 * <tr>
 * <td>22</td>
 * <td>170x220</td>
 * </tr>
 * <tr>
 * <td>23</td>
 * <td>240x160</td>
 * </tr>
 * <tr>
 * <td>24</td>
 * <td>240x260</td>
 * </tr>
 * <tr>
 * <td>25</td>
 * <td>240x320</td>
 * </tr>
 * <tr>
 * <td>26</td>
 * <td>320x240, 320x480</td>
 * </tr>
 * <tr>
 * <td>28</td>
 * <td>352x416</td>
 * </tr>
 * <tr>
 * <td>29</td>
 * <td>360x640</td>
 * </tr>
 * <tr>
 * <td>30</td>
 * <td>480x360</td>
 * </tr>
 * </table>
 */
public final class ScreenTables {

	/**
	 * Each layout table has four entries, one per size group 0 to 3 as returned by sizeGroup.
	 */
	public static final short slotHeight[] = {
			24,
		 24,
		 24,
		 24,
			};

	public static final short itemHeightLarge[] = {
		30,
	 30,
	 30,
	 30,
		};

	public static final short headerHeight[] = {
			20,
		 20,
		 20,
	 	20,
			};

	public static final short itemHeightSmall[] = {
			14,
		 14,
		 14,
	 	14,
			};

	public static final short scrollBarWidths[] = {
			4, 5, 6, 8 };

	/**
	 * The leading zeros make 04, 05 and 06 octal literals, which still equal 4, 5 and 6. The same
	 * holds for the 02 and 04 entries in textInsets and gapSizes.
	 */
	public static final short textPaddings[] = {
			04, 05, 06, 6 };

	public static final short textInsets[] = {
			02,
		 02,
		 02,
		 02,
	};

	public static final short spacingSteps[] = {
			2,
		 4,
		 6,
	 	10,
			};

	public static final short columnWidths[] = {
			12,
		 12,
		 12,
	 	12,
			};

	public static final short rowHeights[] = {
			20,
		 20,
		 20,
	 	20,
			};

	public static final short gapSizes[] = {
			04,
		 04,
		 04,
	 	04,
			};

	public static final short offsetsA[] = {
			0,   0,   0,   2
	};

	public static final short offsets[] = {
			0,  23,  32,  43
	};

	public static final short offsetsB[] = {
			0,  31,  43,  57
	};

	/**
	 * This table is int while the other tables are short, so code reading it gets int values.
	 */
	public static final int menuRowHeights[] = {
			19, 19, 25, 30 };
	public static final short pickRadius[] = {
			20, 25, 30, 40
	};

	/**
	 * Width is matched first and height second. Any pair not listed returns -1. Both 320x240 and
	 * 320x480 map to index 26. For example, 176x220 gives index 21.
	 */
	public static int resolutionIndex(int width, int height) {
		if (width == 104) {
			if (height == 208) {
				return 0;
			}
		} else if (width == 118) {
			if (height == 256) {
				return 1;
			}
		} else if (width == 120) {
			if (height == 145) {
				return 2;
			} else if (height == 160) {
				return 3;
			}
		} else if (width == 128) {
			if (height == 143) {
				return 4;
			}
			if (height == 160) {
				return 5;
			}
		} else if (width == 132) {
			if (height == 144) {
				return 6;
			} else if (height == 147) {
				return 7;
			}
			if (height == 156) {
				return 8;
			} else if (height == 158) {
				return 9;
			}
			if (height == 162) {
				return 10;
			} else if (height == 176) {
				return 11;
			}
		} else if (width == 144) {
			if (height == 144) {
				return 12;
			} else if (height == 176) {
				return 13;
			}
		}
		else if (width == 160) {
			if (height == 180) {
				return 15;
			}
		} else if (width == 162) {
			if (height == 216) {
				return 16;
			}
		} else if (width == 176) {
			if (height == 176) {
				return 17;
			} else if (height == 192) {
				return 18;
			}
			if (height == 200) {
				return 19;
			} else if (height == 208) {
				return 20;
			}
			if (height == 220) {
				return 21;
			}
		} else if (width == 170) {
			if (height == 220) {
				return 22;
			}
		} else if (width == 240) {
			if (height == 160) {
				return 23;
			} else if (height == 260) {
				return 24;
			}
			if (height == 320) {
				return 25;
			}
		} else if (width == 320) {
			if (height == 240) {
				return 26;
			}
			if (height == 480) {
				return 26;
			}
		} else if (width == 352) {
			if (height == 416) {
				return 28;
			}
		} else if (width == 360) {
			if (height == 640) {
				return 29;
			}
		} else if (width == 480) {
			if (height == 360) {
				return 30;
			}
		}

		return -1;
	}

	/**
	 * The index ranges map as 5..13 to group 0, 14..22 to group 1, 23..25 to group 2 and 26..29 to
	 * group 3. Every other value returns -1, which cannot index the tables, so callers must check
	 * for it. That includes the -1 from resolutionIndex, indices 0..4 and index 30. For example,
	 * index 21 gives group 1 and index 25 gives group 2.
	 */
	public static int sizeGroup(int index) {
		if (index >= 5 && index <= 13) {
			return 0;
		} else if (index >= 14 && index <= 22) {
			return 1;
		} else if (index >= 23 && index <= 25) {
			return 2;
		} else if (index >= 26 && index <= 29) {
			return 3;
		}
		return -1;
	}

}
