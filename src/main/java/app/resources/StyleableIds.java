/*
 * Defines fixed int tables: scalar constants holding small non-negative positions, and arrays
 * holding ascending lists of larger int ids. Nothing in the class links a particular position
 * constant to a particular array, so callers must pair them themselves. A position read against
 * the wrong array returns an unrelated id or throws ArrayIndexOutOfBoundsException. The scalar
 * fields are compile-time constants that javac copies into every class reading them, while the
 * arrays are ordinary objects created once when the class initializes. The class has no methods
 * and no state beyond these static fields.
 */
package app.resources;

/** Styleable attribute id arrays and the indices into them. */
public abstract class StyleableIds {
  /**
   * Each position constant is a primitive static final int with a literal value, so it is inlined
   * at every use site, and changing a value without recompiling the readers leaves them using the
   * old number. Values are not unique: attrIdxA is 2, and so are attrIdxI, attrIdxG1 and
   * attrIdxX3. The name, not the value, is what tells the constants apart.
   */
  public static final int attrIdxA = 2;
  public static final int attrIdxA0 = 6;
  public static final int attrIdxA1 = 3;
  public static final int attrIdxA2 = 12;
  public static final int attrIdxA3 = 16;
  public static final int attrIdxB = 3;
  public static final int attrIdxB0 = 8;
  public static final int attrIdxB1 = 4;
  public static final int attrIdxB2 = 13;
  public static final int attrIdxB3 = 17;
  public static final int attrIdxC = 4;
  public static final int attrIdxC0 = 9;
  public static final int attrIdxC1 = 5;
  public static final int attrIdxC2 = 14;
  public static final int attrIdxC3 = 18;
  public static final int attrIdxD = 5;
  public static final int attrIdxD2 = 15;
  public static final int attrIdxD3 = 19;
  public static final int attrIdxE0 = 0;
  /**
   * attrIdxE0 and attrIdxE1 are both 0, the first slot of whichever array they are paired with.
   * Index 0 exists in every array here except attrIdsX, which is empty.
   */
  public static final int attrIdxE1 = 0;
  public static final int attrIdxE2 = 16;
  public static final int attrIdxE3 = 20;
  public static final int attrIdxF0 = 1;
  public static final int attrIdxF1 = 1;
  public static final int attrIdxF3 = 21;
  public static final int attrIdxG = 0;
  /**
   * The values from attrIdxG0 at 80 up to attrIdxR0 at 120 exceed the length of every array in
   * this class except attrIdsD0Big. That array has 121 entries, so 120 addresses its last element.
   * Any of these values used against a shorter array throws ArrayIndexOutOfBoundsException.
   */
  public static final int attrIdxG0 = 80;
  public static final int attrIdxG1 = 2;
  public static final int attrIdxG2 = 0;
  public static final int attrIdxG3 = 22;
  public static final int attrIdxH = 1;
  public static final int attrIdxH0 = 110;
  public static final int attrIdxH1 = 3;
  public static final int attrIdxH2 = 1;
  /**
   * attrIdxH3 at 23 through attrIdxM3 at 28 fit only arrays with at least 24 entries. Here those
   * are attrIdsA and attrIdsK3Arr, with 29 entries each so 28 is their last slot, and
   * attrIdsD0Big. The 23-entry attrIdsD1Big already stops at index 22.
   */
  public static final int attrIdxH3 = 23;
  public static final int attrIdxI = 2;
  public static final int attrIdxI0 = 111;
  public static final int attrIdxI1 = 4;
  public static final int attrIdxI2 = 2;
  public static final int attrIdxI3 = 24;
  public static final int attrIdxJ = 3;
  public static final int attrIdxJ0 = 112;
  public static final int attrIdxJ1 = 5;
  public static final int attrIdxJ2 = 3;
  public static final int attrIdxJ3 = 25;
  public static final int attrIdxK = 4;
  public static final int attrIdxK0 = 113;
  public static final int attrIdxK1 = 6;
  public static final int attrIdxK2 = 4;
  public static final int attrIdxK3 = 26;
  public static final int attrIdxL = 5;
  public static final int attrIdxL0 = 114;
  public static final int attrIdxL1 = 7;
  public static final int attrIdxL3 = 27;
  public static final int attrIdxM = 6;
  public static final int attrIdxM0 = 115;
  public static final int attrIdxM1 = 8;
  public static final int attrIdxM3 = 28;
  public static final int attrIdxN = 7;
  public static final int attrIdxN0 = 116;
  public static final int attrIdxN1 = 9;
  public static final int attrIdxO0 = 117;
  public static final int attrIdxO1 = 10;
  public static final int attrIdxO2 = 0;
  public static final int attrIdxO3 = 0;
  /**
   * attrIdxP through attrIdxU count 0 to 5 one apart, as attrIdxG through attrIdxN count 0 to 7.
   * Every array keeps its ids in ascending order, so inserting an id shifts every later entry by
   * one. Each constant past the insertion point would then read its neighbour instead of its old
   * entry.
   */
  public static final int attrIdxP = 0;
  public static final int attrIdxP0 = 118;
  public static final int attrIdxP1 = 11;
  public static final int attrIdxP2 = 1;
  public static final int attrIdxP3 = 4;
  public static final int attrIdxQ = 1;
  public static final int attrIdxQ0 = 119;
  public static final int attrIdxQ1 = 12;
  public static final int attrIdxQ2 = 2;
  public static final int attrIdxR = 2;
  public static final int attrIdxR0 = 120;
  public static final int attrIdxR1 = 13;
  public static final int attrIdxR2 = 3;
  public static final int attrIdxR3 = 0;
  public static final int attrIdxS = 3;
  public static final int attrIdxS1 = 14;
  public static final int attrIdxS2 = 4;
  public static final int attrIdxS3 = 1;
  public static final int attrIdxT = 4;
  public static final int attrIdxT0 = 0;
  public static final int attrIdxT1 = 15;
  public static final int attrIdxT2 = 5;
  public static final int attrIdxT3 = 2;
  public static final int attrIdxU = 5;
  public static final int attrIdxU1 = 16;
  public static final int attrIdxU2 = 6;
  public static final int attrIdxV1 = 17;
  public static final int attrIdxV2 = 7;
  public static final int attrIdxV3 = 0;
  public static final int attrIdxW = 0;
  public static final int attrIdxW0 = 0;
  public static final int attrIdxW1 = 18;
  public static final int attrIdxW2 = 8;
  public static final int attrIdxW3 = 1;
  public static final int attrIdxX = 1;
  public static final int attrIdxX0 = 1;
  public static final int attrIdxX1 = 19;
  public static final int attrIdxX2 = 9;
  public static final int attrIdxX3 = 2;
  public static final int attrIdxY0 = 2;
  public static final int attrIdxY1 = 20;
  public static final int attrIdxY2 = 10;
  public static final int attrIdxZ = 0;
  public static final int attrIdxZ1 = 21;
  public static final int attrIdxZ2 = 11;
  public static final int attrIdxa0 = 1;
  public static final int attrIdxa2 = 22;
  public static final int attrIdxa3 = 12;
  public static final int attrIdxb = 0;
  public static final int attrIdxb0 = 2;
  public static final int attrIdxb3 = 13;
  public static final int attrIdxc = 1;
  public static final int attrIdxc0 = 3;
  public static final int attrIdxc2 = 1;
  public static final int attrIdxd = 2;
  public static final int attrIdxd2 = 5;
  public static final int attrIdxd3 = 0;
  public static final int attrIdxe = 3;
  public static final int attrIdxe0 = 1;
  public static final int attrIdxe2 = 7;
  public static final int attrIdxe3 = 1;
  /**
   * From attrIdxe at 3, the lowercase series jumps to 7, 9, 10, 12 and on to attrIdxs at 28, so
   * these are sparse slots rather than a contiguous run. Values from attrIdxp at 25 upward again
   * fit only the two 29-entry arrays and attrIdsD0Big.
   */
  public static final int attrIdxf = 7;
  public static final int attrIdxf0 = 2;
  public static final int attrIdxf2 = 8;
  public static final int attrIdxf3 = 2;
  public static final int attrIdxg = 9;
  public static final int attrIdxg0 = 3;
  public static final int attrIdxg3 = 3;
  public static final int attrIdxh = 10;
  public static final int attrIdxh1 = 0;
  public static final int attrIdxh2 = 0;
  public static final int attrIdxh3 = 10;
  public static final int attrIdxi = 12;
  public static final int attrIdxi0 = 0;
  public static final int attrIdxi1 = 1;
  public static final int attrIdxi2 = 2;
  public static final int attrIdxi3 = 11;
  public static final int attrIdxj = 13;
  public static final int attrIdxj0 = 1;
  public static final int attrIdxj1 = 2;
  public static final int attrIdxj3 = 12;
  public static final int attrIdxk = 14;
  public static final int attrIdxk0 = 2;
  public static final int attrIdxk1 = 3;
  public static final int attrIdxl = 15;
  public static final int attrIdxl0 = 3;
  public static final int attrIdxl1 = 4;
  public static final int attrIdxl2 = 0;
  public static final int attrIdxl3 = 0;
  public static final int attrIdxm = 17;
  public static final int attrIdxm1 = 5;
  public static final int attrIdxm2 = 1;
  public static final int attrIdxm3 = 2;
  public static final int attrIdxn = 20;
  public static final int attrIdxn0 = 0;
  public static final int attrIdxn1 = 6;
  public static final int attrIdxn3 = 3;
  public static final int attrIdxo = 22;
  public static final int attrIdxo0 = 1;
  public static final int attrIdxo1 = 7;
  public static final int attrIdxo2 = 0;
  public static final int attrIdxo3 = 4;
  public static final int attrIdxp = 25;
  public static final int attrIdxp0 = 2;
  public static final int attrIdxp1 = 8;
  public static final int attrIdxp2 = 1;
  public static final int attrIdxp3 = 5;
  public static final int attrIdxq = 26;
  public static final int attrIdxq0 = 3;
  public static final int attrIdxq2 = 2;
  public static final int attrIdxq3 = 6;
  public static final int attrIdxr = 27;
  public static final int attrIdxr0 = 4;
  public static final int attrIdxr1 = 0;
  public static final int attrIdxr2 = 3;
  public static final int attrIdxr3 = 7;
  public static final int attrIdxs = 28;
  public static final int attrIdxs0 = 5;
  public static final int attrIdxs1 = 3;
  public static final int attrIdxs2 = 4;
  public static final int attrIdxs3 = 8;
  public static final int attrIdxt0 = 6;
  public static final int attrIdxt2 = 5;
  public static final int attrIdxt3 = 9;
  public static final int attrIdxu = 0;
  public static final int attrIdxu1 = 0;
  public static final int attrIdxu2 = 6;
  public static final int attrIdxu3 = 10;
  public static final int attrIdxv0 = 1;
  public static final int attrIdxv1 = 1;
  public static final int attrIdxv2 = 7;
  public static final int attrIdxv3 = 11;
  public static final int attrIdxw = 0;
  public static final int attrIdxw0 = 2;
  public static final int attrIdxw2 = 8;
  public static final int attrIdxw3 = 12;
  public static final int attrIdxx0 = 3;
  public static final int attrIdxx1 = 0;
  public static final int attrIdxx2 = 9;
  public static final int attrIdxx3 = 13;
  public static final int attrIdxy0 = 4;
  public static final int attrIdxy1 = 1;
  public static final int attrIdxy2 = 10;
  public static final int attrIdxy3 = 14;
  public static final int attrIdxz = 0;
  public static final int attrIdxz0 = 5;
  public static final int attrIdxz1 = 2;
  public static final int attrIdxz2 = 11;
  public static final int attrIdxz3 = 15;
  /**
   * Each array is final only as a reference, so its elements can still be overwritten at run time.
   * Because every reader shares the one instance, such a write is seen everywhere. Every array in
   * this class lists its values in strictly ascending order. attrIdsA has 29 entries, indices 0
   * through 28.
   */
  public static final int[] attrIdsA = new int[]{2130968632, 2130968633, 2130968634, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968758, 2130968771, 2130968772, 2130968785, 2130968839, 2130968844, 2130968849, 2130968850, 2130968852, 2130968865, 2130968877, 2130968964, 2130968979, 2130969001, 2130969020, 2130969021, 2130969085, 2130969088, 2130969164, 2130969174};
  /**
   * Several arrays mix values near 16.8 million with values near 2.13 billion. The ascending order
   * always puts the smaller group first: in attrIdsA1Arr, index 0 holds 16842931 and indices 1 to
   * 6 hold the larger ids.
   */
  public static final int[] attrIdsA1Arr = new int[]{16842931, 2130968890, 2130968891, 2130968892, 2130968936, 2130968945, 2130968946};
  public static final int[] attrIdsB1Arr = new int[]{2130968624, 2130968625, 2130968637, 2130968721, 2130968776, 2130968836, 2130969068, 2130969155};
  /**
   * 16842926 sits at index 0 here but at index 1 in attrIdsD0Big, so a position found for a value
   * in one array cannot be reused in another.
   */
  public static final int[] attrIdsB2Arr = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969018, 2130969083};
  public static final int[] attrIdsC1Arr = new int[]{2130968823, 2130968824, 2130968825, 2130968826, 2130968827, 2130968828, 2130968829, 2130968830};
  public static final int[] attrIdsC3Arr = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 2130968822, 2130969127};
  public static final int[] attrIdsD0 = new int[]{16843033, 2130969072, 2130969162, 2130969163};
  /**
   * With 121 entries this is the longest array in the class. Removing even its final entry would
   * leave attrIdxR0, which is 120, pointing past the end.
   */
  public static final int[] attrIdsD0Big = new int[]{16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968609, 2130968614, 2130968615, 2130968616, 2130968617, 2130968626, 2130968647, 2130968661, 2130968662, 2130968663, 2130968664, 2130968665, 2130968670, 2130968671, 2130968683, 2130968688, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968733, 2130968751, 2130968762, 2130968767, 2130968768, 2130968773, 2130968775, 2130968778, 2130968779, 2130968781, 2130968782, 2130968784, 2130968849, 2130968864, 2130968953, 2130968954, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968963, 2130968991, 2130968992, 2130968993, 2130969000, 2130969002, 2130969025, 2130969026, 2130969027, 2130969028, 2130969046, 2130969049, 2130969051, 2130969052, 2130969069, 2130969070, 2130969097, 2130969138, 2130969139, 2130969140, 2130969141, 2130969143, 2130969144, 2130969145, 2130969146, 2130969149, 2130969150, 2130969176, 2130969177, 2130969178, 2130969179, 2130969186, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198};
  public static final int[] attrIdsD1Arr = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968821, 2130968831, 2130968832, 2130968833, 2130969184};
  public static final int[] attrIdsD1Big = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968608, 2130968623, 2130968738, 2130968859, 2130968860, 2130968983, 2130969055, 2130969180};
  public static final int[] attrIdsE = new int[]{2130968794, 2130968866};
  public static final int[] attrIdsE1Arr = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
  public static final int[] attrIdsF = new int[]{16842994, 2130968667, 2130968668, 2130968955, 2130968956, 2130968976, 2130969060, 2130969061};
  public static final int[] attrIdsF1Arr = new int[]{16843173, 16844052};
  public static final int[] attrIdsF2Arr = new int[]{16842930, 16843126, 16843131, 16843362, 2130969001};
  public static final int[] attrIdsG1Arr = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968772, 2130968774, 2130968973, 2130969056};
  public static final int[] attrIdsG2Arr = new int[]{16843126, 16843465, 2130968986};
  public static final int[] attrIdsH0 = new int[]{16843074, 2130969159, 2130969160, 2130969161};
  /**
   * Single-entry arrays accept only index 0, and any other position throws. The arrays of this
   * kind are this one, attrIdsM2Arr, attrIdsS0, attrIdsT and attrIdsV.
   */
  public static final int[] attrIdsJ2Arr = new int[]{2130969074};
  public static final int[] attrIdsK2Arr = new int[]{2130968987, 2130968990};
  /**
   * 2130969001 appears at index 22 in attrIdsA, index 4 in attrIdsF2Arr and index 16 here. It is
   * another case where one id has a different position in each array that holds it.
   */
  public static final int[] attrIdsK3Arr = new int[]{16842927, 16843072, 2130968666, 2130968717, 2130968718, 2130968739, 2130968740, 2130968741, 2130968742, 2130968743, 2130968744, 2130968964, 2130968965, 2130968969, 2130968977, 2130968978, 2130969001, 2130969085, 2130969086, 2130969087, 2130969164, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173};
  public static final int[] attrIdsL2Arr = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
  public static final int[] attrIdsM0 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
  public static final int[] attrIdsM2Arr = new int[]{16843161};
  public static final int[] attrIdsN2Arr = new int[]{16842970, 16843039, 16843296, 16843364, 2130968709, 2130968734, 2130968759, 2130968837, 2130968861, 2130968888, 2130969022, 2130969023, 2130969044, 2130969045, 2130969084, 2130969089, 2130969187};
  public static final int[] attrIdsN2Big = new int[]{16843044, 16843045, 16843074, 2130969059, 2130969071, 2130969093, 2130969094, 2130969098, 2130969156, 2130969157, 2130969158, 2130969181, 2130969182, 2130969183};
  public static final int[] attrIdsN3 = new int[]{16842752, 16842970, 2130968988, 2130968989, 2130969154};
  /**
   * attrIdsO holds the same six values in the same order as attrIdsL2Arr, but it is a separate
   * array object. The two compare unequal with == and equal with Arrays.equals, and a write to one
   * does not change the other.
   */
  public static final int[] attrIdsO = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
  public static final int[] attrIdsQ1Arr = new int[]{16842931, 16842996, 16842997, 16843137};
  public static final int[] attrIdsQ3Arr = new int[]{16842964, 2130968635, 2130968636};
  public static final int[] attrIdsS0 = new int[]{2130968621};
  public static final int[] attrIdsT = new int[]{16842931};
  public static final int[] attrIdsT1Arr = new int[]{16843436, 16843437};
  /**
   * The last two values of attrIdsC3Arr, 2130968822 and 2130969127, also appear here at indices 7
   * and 10, but they sit at indices 11 and 12 in that array.
   */
  public static final int[] attrIdsU0 = new int[]{16842804, 2130968627, 2130968628, 2130968629, 2130968630, 2130968631, 2130968819, 2130968822, 2130968887, 2130968951, 2130969127};
  public static final int[] attrIdsU0Big = new int[]{16843173, 16843551, 16844359, 2130968622, 2130968885};
  public static final int[] attrIdsU3Arr = new int[]{16842960, 16842994, 16842995};
  public static final int[] attrIdsV = new int[]{16843071};
  /**
   * 16843161 is index 1 here but index 0 in attrIdsM2Arr and attrIdsYBig, so one id again takes a
   * different position in each array.
   */
  public static final int[] attrIdsVArr = new int[]{16842960, 16843161};
  public static final int[] attrIdsVZero = new int[]{16843015, 2130968672, 2130968673};
  public static final int[] attrIdsW1Arr = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
  /**
   * attrIdsX is empty, so its length is 0 and every index, including 0, throws
   * ArrayIndexOutOfBoundsException. A loop bounded by its length reads nothing.
   */
  public static final int[] attrIdsX = new int[0];
  public static final int[] attrIdsY = new int[]{2130968632, 2130968633, 2130968716, 2130968839, 2130969088, 2130969174};
  public static final int[] attrIdsYBig = new int[]{16843161, 16843849, 16843850, 16843851};
  /**
   * With two entries, only positions 0 and 1 are valid. Like every array here, it is built once
   * during class initialization, and each access returns that same instance.
   */
  public static final int[] attrIdsZZero = new int[]{2130968884, 2130969079};
}
