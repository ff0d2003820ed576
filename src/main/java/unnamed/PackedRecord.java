/*
 * Unpacks a fixed record passed in as single bytes: every three bytes form one unsigned 24-bit
 * code, high byte first, and the level bytes are stored as is. The header and the two reserved
 * bytes are accepted but not kept.
 */
package unnamed;

public final class PackedRecord {
   public final int codeA;
   public final byte levelA;
   public final int codeB;
   public final byte levelB;
   public final int codeC;
   public final int codeD;
   public final int codeE;
   public final byte levelC;
   public final int codeF;
   public final byte levelD;

   public PackedRecord(short header, byte codeAHigh, byte codeAMid, byte codeALow, byte levelA, byte codeBHigh, byte codeBMid, byte codeBLow, byte levelB, byte codeCHigh, byte codeCMid, byte codeCLow, byte reserved1, byte codeDHigh, byte codeDMid, byte codeDLow, byte reserved2, byte codeEHigh, byte codeEMid, byte codeELow, byte levelC, byte codeFHigh, byte codeFMid, byte codeFLow, byte levelD) {
      // Masking with 255 stops sign extension, so byte -1 counts as 255; bytes 1, 2 and -1 give
      // 65536 + 512 + 255 = 66303.
      this.codeA = (codeAHigh & 255) << 16 | (codeAMid & 255) << 8 | codeALow & 255;
      this.levelA = levelA;
      this.codeB = (codeBHigh & 255) << 16 | (codeBMid & 255) << 8 | codeBLow & 255;
      this.levelB = levelB;
      this.codeC = (codeCHigh & 255) << 16 | (codeCMid & 255) << 8 | codeCLow & 255;
      this.codeD = (codeDHigh & 255) << 16 | (codeDMid & 255) << 8 | codeDLow & 255;
      this.codeE = (codeEHigh & 255) << 16 | (codeEMid & 255) << 8 | codeELow & 255;
      this.levelC = levelC;
      this.codeF = (codeFHigh & 255) << 16 | (codeFMid & 255) << 8 | codeFLow & 255;
      this.levelD = levelD;
   }
}
