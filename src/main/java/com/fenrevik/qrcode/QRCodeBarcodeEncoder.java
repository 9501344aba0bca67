/*
 * Turns a text into a QR code module matrix. EncodeBytes runs the whole path: it expands ~dNNN
 * escapes, picks a mode, packs the characters into a bit segment, grows the version until the
 * segment fits, pads the codewords, splits them into Reed-Solomon blocks, interleaves them, places
 * them around the function patterns, picks a mask by penalty score and adds the quiet zone.
 * setupFunctions, drawFormat, applyMask and penalty share the size, level, dark and fixed fields,
 * so level must be set before setupFunctions runs, and the matrices are rebuilt for every version
 * tried. The setters only store values that the next EncodeBytes call reads.
 */
package com.fenrevik.qrcode;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * QR Code Model 2 encoder (ISO/IEC 18004). The whole text is one segment in Numeric,
 * Alphanumeric or Byte mode.
 */
public class QRCodeBarcodeEncoder {
  private String dataToEncode = "";
  private boolean applyTilde = true;
  private int version = 0; //0 = smallest version that holds the data
  private String errorCorrectionLevel = "M";
  private String encodingMode = "Auto";
  /**
   * When false, mask 0 is used without any penalty scoring.
   */
  private boolean bestMask = true;
  /**
   * Width in modules of the light border added on every side of the returned matrix.
   */
  private int quietZone = 1;

  /**
   * MODES and MODE_CHARS are parallel: the index is the mode number, which also gives the 4-bit
   * indicator 1 << mode and the COUNT_BITS row.
   */
  private static final String[] MODES = {"Numeric", "Alphanumeric", "Byte"};
  /**
   * The whole text must match one of these; Byte mode accepts only character codes 0 to 255.
   */
  private static final String[] MODE_CHARS = {"[0-9]*", "[0-9A-Z $%*+./:-]*", "[\\x00-\\xff]*"};
  /**
   * A character's position here is its alphanumeric value, e.g. 'A' is 10 and ' ' is 36.
   */
  private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
  // character count bits by mode, for versions 1-9, 10-26 and 27-40
  private static final int[][] COUNT_BITS = {{10, 12, 14}, {9, 11, 13}, {8, 16, 16}};
  // error correction codewords per block, by level (L, M, Q, H) and version 1-40
  private static final int[][] EC_PER_BLOCK = {
    {7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
    {10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28},
    {13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30, 28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
    {17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28, 30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30}};
  // error correction blocks, by level and version
  private static final int[][] BLOCKS = {
    {1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25},
    {1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49},
    {1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68},
    {1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81}};

  /**
   * Side length in modules, 17 + 4 × version, set by setupFunctions.
   */
  private int size;
  /**
   * Index 0 to 3 into the L, M, Q, H rows of the tables.
   */
  private int level;
  private boolean[][] dark; //[column][row]
  /**
   * Set by set(); placement and masking skip these modules and freeModules counts the rest.
   */
  private boolean[][] fixed; //function pattern modules

  public void setDataToEncode(String dataToEncode1) {
    dataToEncode = dataToEncode1;
  }

  public void setApplyTilde(boolean applyTilde1) {
    applyTilde = applyTilde1;
  }

  public void setVersion(int version1) {
    version = version1;
  }

  public int getVersion() {
    return version;
  }

  public void setErrorCorrectionLevel(String errorCorrectionLevel1) {
    errorCorrectionLevel = errorCorrectionLevel1;
  }

  public void setEncodingMode(String encodingMode1) {
    encodingMode = encodingMode1;
  }

  public void setBestMask(boolean bestMask1) {
    bestMask = bestMask1;
  }

  public void setQuietZone(int quietZone1) {
    quietZone = quietZone1;
  }

  public boolean DemoVersion() {
    return true;
  }

  /**
   * Returns the symbol as [column][row], 1 for a dark module, with the quiet zone around it.
   */
  public int[][] EncodeBytes() throws Exception {
    String text = dataToEncode;
    // Only 000 to 255 match, so text such as ~d256 or ~x stays literal.
    if (applyTilde) { // ~dNNN stands for the character with code NNN
      Matcher m = Pattern.compile("~d([01]\\d\\d|2[0-4]\\d|25[0-5])").matcher(text);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        // quoteReplacement keeps a produced $ or \ from being read as a group reference.
        m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char)Integer.parseInt(m.group(1)))));
      }
      text = m.appendTail(sb).toString();
    }
    // "Auto" or any name not in MODES gives -1 and selects the automatic choice.
    int mode = Arrays.asList(MODES).indexOf(encodingMode);
    if (mode < 0) { //Auto: the first mode that can write every character
      mode = 0;
      while (mode < 2 && !text.matches(MODE_CHARS[mode])) mode++;
    }
    // The automatic loop stops at Byte without testing it, so this check rejects characters above
    // 255; with an explicit mode it rejects e.g. "12AB" in Numeric.
    if (!text.matches(MODE_CHARS[mode])) {
      throw new Exception("The data cannot be encoded in " + MODES[mode] + " mode");
    }
    StringBuilder segment = new StringBuilder();
    for (int i = 0; i < text.length(); ) {
      if (mode == 0) {
        String digits = text.substring(i, Math.min(i + 3, text.length()));
        // 3n + 1 bits per group: three digits take 10 bits, two take 7, one takes 4; "12345" gives
        // 123 in 10 bits and 45 in 7.
        append(segment, Integer.parseInt(digits), digits.length() * 3 + 1);
        i += digits.length();
      } else if (mode == 1) {
        // A pair is written as first × 45 + second in 11 bits, e.g. "AB" is 10 × 45 + 11 = 461; a
        // lone last character takes 6 bits.
        int c = ALPHANUMERIC.indexOf(text.charAt(i++));
        if (i < text.length()) append(segment, c * 45 + ALPHANUMERIC.indexOf(text.charAt(i++)), 11);
        else append(segment, c, 6);
      } else {
        // The character fits 8 bits because the check above limited it to 0 to 255.
        append(segment, text.charAt(i++), 8);
      }
    }

    // Must come before setupFunctions, whose drawFormat call reads level.
    level = "LMQH".indexOf(errorCorrectionLevel);
    int v = Math.max(version, 1);
    int countBits;
    int capacity;
    while (true) {
      // Rebuilds size, dark and fixed for v on every pass.
      setupFunctions(v);
      countBits = COUNT_BITS[mode][v < 10 ? 0 : v < 27 ? 1 : 2];
      // Data codewords left after error correction; at version 1, level M, 208 free modules give
      // 26 codewords, minus 10 × 1, so 16.
      capacity = freeModules() / 8 - EC_PER_BLOCK[level][v - 1] * BLOCKS[level][v - 1];
      // Needs the 4-bit mode indicator, the count field and the segment.
      if (4 + countBits + segment.length() <= capacity * 8) break;
      // A set version is tried alone; automatic growth stops at 40.
      if (version != 0 || v == 40) {
        throw new Exception("The data does not fit in the QR code at level " + errorCorrectionLevel);
      }
      v++;
    }
    StringBuilder bits = new StringBuilder();
    // Mode indicator 0001, 0010 or 0100.
    append(bits, 1 << mode, 4);
    // Character count; in Byte mode it equals the byte count since each character is one byte.
    append(bits, text.length(), countBits);
    bits.append(segment);
    // At most four zero bits, fewer when less room remains; the fit check above keeps the count
    // from going negative.
    append(bits, 0, Math.min(4, capacity * 8 - bits.length())); //terminator
    // Zero bits up to the next byte boundary, e.g. 83 bits get 5.
    append(bits, 0, (8 - bits.length() % 8) % 8);
    // XOR with both pad values swaps them, so the pads alternate 0xEC, 0x11, 0xEC, ...
    for (int pad = 0xEC; bits.length() < capacity * 8; pad ^= 0xEC ^ 0x11) {
      append(bits, pad, 8);
    }

    // split into blocks, add Reed-Solomon codewords and interleave
    int blocks = BLOCKS[level][v - 1];
    int ecLen = EC_PER_BLOCK[level][v - 1];
    // With 43 data codewords in 2 blocks, shortLen is 21 and longFrom is 1, so block 0 holds 21
    // codewords and block 1 holds 22.
    int shortLen = capacity / blocks;
    int longFrom = blocks - capacity % blocks; //blocks from here on hold one more data codeword
    int[][] data = new int[blocks][];
    int[][] ec = new int[blocks][];
    // k walks the bit string eight bits at a time, filling the blocks in order.
    for (int b = 0, k = 0; b < blocks; b++) {
      data[b] = new int[shortLen + (b >= longFrom ? 1 : 0)];
      for (int i = 0; i < data[b].length; i++, k += 8) {
        data[b][i] = Integer.parseInt(bits.substring(k, k + 8), 2);
      }
      // Each block gets its own error correction codewords from its own data.
      ec[b] = reedSolomon(data[b], ecLen);
    }
    StringBuilder all = new StringBuilder();
    // Running to shortLen inclusive emits the extra codeword of the long blocks last; short blocks
    // skip that round.
    for (int i = 0; i <= shortLen; i++) {
      for (int b = 0; b < blocks; b++) {
        if (i < data[b].length) append(all, data[b][i], 8);
      }
    }
    // All blocks have ecLen codewords, interleaved the same way.
    for (int i = 0; i < ecLen; i++) {
      for (int b = 0; b < blocks; b++) append(all, ec[b][i], 8);
    }

    // place the bits in two-module columns, upwards and downwards in turn, from the bottom right
    int k = 0;
    boolean upward = true;
    // x is the column; the direction flips after each two-column pair.
    for (int right = size - 1; right > 0; right -= 2, upward = !upward) {
      // Moving to 5 keeps the pairs at 5-4, 3-2 and 1-0, and the loop ends once right reaches 0.
      if (right == 6) right = 5; //skip the vertical timing pattern
      for (int n = 0; n < size; n++) {
        int y = upward ? size - 1 - n : n;
        for (int x = right; x >= right - 1; x--) {
          // Modules left after all bits are placed stay light.
          if (!fixed[x][y] && k < all.length()) dark[x][y] = all.charAt(k++) == '1';
        }
      }
    }

    int mask = 0;
    if (bestMask) {
      int lowest = Integer.MAX_VALUE;
      for (int m = 0; m < 8; m++) {
        // drawFormat runs first so the format bits for mask m are scored; applyMask flips
        // non-fixed modules only, so the second call below restores the unmasked data.
        applyMask(m);
        drawFormat(m);
        int p = penalty();
        if (p < lowest) {
          lowest = p;
          mask = m;
        }
        applyMask(m);
      }
    }
    applyMask(mask);
    drawFormat(mask);

    int q = quietZone;
    // New int arrays are zero, so the border comes out light; version 1 with q = 1 gives 23 × 23.
    int[][] matrix = new int[size + 2 * q][size + 2 * q];
    for (int x = 0; x < size; x++) {
      for (int y = 0; y < size; y++) {
        matrix[x + q][y + q] = dark[x][y] ? 1 : 0;
      }
    }
    return matrix;
  }

  /**
   * Writes value's lowest length bits, most significant first, as '0' and '1' characters; higher
   * bits are dropped.
   */
  private static void append(StringBuilder bits, int value, int length) {
    for (int i = length - 1; i >= 0; i--) {
      bits.append((value >>> i) & 1);
    }
  }

  /**
   * Every function module goes through here, so later passes leave it alone.
   */
  private void set(int x, int y, boolean d) {
    dark[x][y] = d;
    fixed[x][y] = true;
  }

  // finder, separator, timing and alignment patterns, the dark module and the format and version areas
  private void setupFunctions(int v) {
    size = 17 + 4 * v;
    dark = new boolean[size][size];
    fixed = new boolean[size][size];
    // Even positions of row and column 6 are dark; finders drawn next overwrite the parts inside
    // their areas.
    for (int i = 0; i < size; i++) {
      set(6, i, i % 2 == 0);
      set(i, 6, i % 2 == 0);
    }
    int[][] finders = {{3, 3}, {size - 4, 3}, {3, size - 4}};
    for (int[] f : finders) {
      for (int dx = -4; dx <= 4; dx++) {
        for (int dy = -4; dy <= 4; dy++) {
          // d is the ring distance from the finder centre: 0 and 1 form the dark 3 × 3 centre, 2
          // is a light ring, 3 a dark ring and 4 the light separator, clipped at the symbol edge.
          int d = Math.max(Math.abs(dx), Math.abs(dy));
          int x = f[0] + dx;
          int y = f[1] + dy;
          if (x >= 0 && x < size && y >= 0 && y < size) set(x, y, d != 2 && d != 4);
        }
      }
    }
    if (v > 1) {
      // count coordinates per axis: at[0] is 6 and the others step back from size - 7; at version
      // 7, count is 3, size 45, step (28 + 6 + 1) / 4 × 2 = 16, giving 6, 22, 38.
      int count = v / 7 + 2;
      int step = v == 32 ? 26 : (v * 4 + count * 2 + 1) / (count * 2 - 2) * 2;
      int[] at = new int[count];
      at[0] = 6;
      for (int i = count - 1, p = size - 7; i > 0; i--, p -= step) at[i] = p;
      for (int i = 0; i < count; i++) {
        for (int j = 0; j < count; j++) {
          // These three positions would overlap finders.
          if ((i == 0 && j == 0) || (i == 0 && j == count - 1) || (i == count - 1 && j == 0)) continue;
          // Centre dark, ring 1 light, ring 2 dark.
          for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
              set(at[i] + dx, at[j] + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
            }
          }
        }
      }
    }
    // Marks the format modules and the dark module as fixed before freeModules counts; the chosen
    // mask's bits are drawn later.
    drawFormat(0);
    if (v >= 7) {
      int rem = v;
      // Shifts in twelve zero bits and XORs 0x1F25 whenever bit 12 would be set, leaving a 12-bit
      // remainder.
      for (int i = 0; i < 12; i++) rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
      int bits = v << 12 | rem;
      // Bit i goes to offset i % 3 and line i / 3: columns size-11 to size-9 of rows 0 to 5 near
      // the top right finder, and the transposed block near the bottom left one.
      for (int i = 0; i < 18; i++) {
        boolean b = ((bits >>> i) & 1) != 0;
        set(size - 11 + i % 3, i / 3, b);
        set(i / 3, size - 11 + i % 3, b);
      }
    }
  }

  private void drawFormat(int mask) {
    // Levels map L to 1, M to 0, Q to 3, H to 2, followed by the 3-bit mask.
    int data = new int[] {1, 0, 3, 2}[level] << 3 | mask;
    int rem = data;
    // Same remainder method as the version bits, with ten shifts and 0x537.
    for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
    int bits = (data << 10 | rem) ^ 0x5412;
    // First copy: bits 0 to 5 down column 8 rows 0 to 5, bits 6 and 7 at rows 7 and 8 past the
    // timing row, bit 8 at column 7, bits 9 to 14 along row 8 columns 5 to 0. Second copy: bits 0
    // to 7 leftwards along row 8 from the right edge, bits 8 to 14 down column 8 rows size-7 to
    // size-1.
    for (int i = 0; i < 15; i++) {
      boolean b = ((bits >>> i) & 1) != 0;
      // around the top left finder
      if (i < 6) set(8, i, b);
      else if (i < 8) set(8, i + 1, b);
      else if (i == 8) set(7, 8, b);
      else set(14 - i, 8, b);
      // below the top right finder and right of the bottom left one
      if (i < 8) set(size - 1 - i, 8, b);
      else set(8, size - 15 + i, b);
    }
    set(8, size - 8, true); //dark module
  }

  /**
   * Counts the modules left for data and error correction bits.
   */
  private int freeModules() {
    int n = 0;
    for (boolean[] column : fixed) {
      for (boolean f : column) if (!f) n++;
    }
    return n;
  }

  private void applyMask(int m) {
    for (int x = 0; x < size; x++) {
      for (int y = 0; y < size; y++) {
        // x is the column, y the row; the product p feeds masks 5 to 7.
        int p = x * y;
        boolean flip;
        switch (m) {
          case 0: flip = (x + y) % 2 == 0; break;
          case 1: flip = y % 2 == 0; break;
          case 2: flip = x % 3 == 0; break;
          case 3: flip = (x + y) % 3 == 0; break;
          case 4: flip = (x / 3 + y / 2) % 2 == 0; break;
          case 5: flip = p % 2 + p % 3 == 0; break;
          case 6: flip = (p % 2 + p % 3) % 2 == 0; break;
          default: flip = ((x + y) % 2 + p % 3) % 2 == 0;
        }
        // A flip is an XOR, so applying the same mask twice undoes it.
        if (flip && !fixed[x][y]) dark[x][y] = !dark[x][y];
      }
    }
  }

  // the four penalty rules: runs, 2x2 blocks, finder-like patterns and dark proportion
  private int penalty() {
    int p = 0;
    int darkCount = 0;
    for (int a = 0; a < size; a++) {
      StringBuilder row = new StringBuilder();
      StringBuilder column = new StringBuilder();
      for (int b = 0; b < size; b++) {
        // row holds row a and column holds column a, built in the same pass.
        row.append(dark[b][a] ? '1' : '0');
        column.append(dark[a][b] ? '1' : '0');
        if (dark[a][b]) darkCount++;
        // Scores 3 for each 2 × 2 square of one colour, counted at its bottom right corner, so
        // overlapping squares each count.
        if (a > 0 && b > 0 && dark[a][b] == dark[a - 1][b] && dark[a][b] == dark[a][b - 1] && dark[a][b] == dark[a - 1][b - 1]) p += 3;
      }
      p += linePenalty(row.toString()) + linePenalty(column.toString());
    }
    // Counts whole 5% steps away from half dark, 10 each: 265 dark of 441 gives |5300 - 4410| /
    // 441 = 2, so 20.
    return p + Math.abs(darkCount * 20 - size * size * 10) / (size * size) * 10;
  }

  private static int linePenalty(String line) {
    int p = 0;
    int run = 1;
    // i runs one past the end so the last run is scored in the else branch.
    for (int i = 1; i <= line.length(); i++) {
      if (i < line.length() && line.charAt(i) == line.charAt(i - 1)) {
        run++;
      } else {
        // A run of 5 scores 3, each longer module one more.
        if (run >= 5) p += run - 2;
        run = 1;
      }
    }
    // Overlapping matches are found via i + 1; startsWith returns false for offsets outside the
    // line, so only the side with four light modules in range can score.
    for (int i = line.indexOf("1011101"); i >= 0; i = line.indexOf("1011101", i + 1)) {
      if (line.startsWith("0000", i - 4) || line.startsWith("0000", i + 7)) p += 40;
    }
    return p;
  }

  /**
   * Returns the n remainder codewords of data × x^n divided by the generator.
   */
  private static int[] reedSolomon(int[] data, int n) {
    // generator (x - a^0)(x - a^1)...(x - a^(n-1)), highest power first
    int[] gen = new int[n + 1];
    gen[0] = 1;
    // a runs through 1, 2, 4, ... in the field; each pass multiplies gen by (x + a), and walking j
    // downwards reads gen[j - 1] before it changes.
    for (int i = 0, a = 1; i < n; i++, a = multiply(a, 2)) {
      for (int j = i + 1; j > 0; j--) gen[j] ^= multiply(gen[j - 1], a);
    }
    int[] ec = new int[n];
    for (int d : data) {
      // Shift-register division: factor is the leading coefficient after adding the next codeword;
      // gen[0] is 1, so that term cancels and only gen[1..n] is applied.
      int factor = d ^ ec[0];
      System.arraycopy(ec, 1, ec, 0, n - 1);
      ec[n - 1] = 0;
      for (int j = 0; j < n; j++) ec[j] ^= multiply(gen[j + 1], factor);
    }
    return ec;
  }

  // multiplication in GF(256) modulo x^8 + x^4 + x^3 + x^2 + 1
  private static int multiply(int x, int y) {
    int z = 0;
    for (int i = 7; i >= 0; i--) {
      z = (z << 1) ^ ((z >>> 7) * 0x11D);
      if (((y >>> i) & 1) != 0) z ^= x;
    }
    return z;
  }
}
