/*
 * Keeps at most two BitmapFont objects, looked up by fontName. loadFont reuses the slot already
 * holding the same name, or else the first empty one, and always builds a fresh font there. Slots
 * fill from index 0 upward, which lets findFont stop at the first empty slot.
 */
package unnamed;

import java.io.IOException;

public final class FontTable {
   private final BitmapFont[] fonts = new BitmapFont[2];

   public FontTable(int count) {
      for(int i = 0; i < this.fonts.length; ++i) {
         this.fonts[i] = null;
      }

   }

   public final void loadFont(String source, String fontName) {
      try {
         int slot;
         // Stops at the first empty slot or the slot whose font has the same name: with slots [A,
         // empty], loading A replaces slot 0 and loading B fills slot 1.
         for(slot = 0; slot < this.fonts.length && this.fonts[slot] != null && !this.fonts[slot].fontName.equals(fontName); ++slot) {
         }

         if (slot < this.fonts.length) {
            this.fonts[slot] = new BitmapFont(source, fontName);
         } else {
            // Both slots hold other names, so an IOException is raised, passed on unchecked.
            throw new IOException("To many fonts loaded.");
         }
      } catch (Throwable thrown) {
         throw throwUnchecked(thrown);
      }
   }

   public final BitmapFont findFont(String fontName) {
      // No slot is ever cleared, so nothing is stored past the first empty slot.
      for(int i = 0; i < this.fonts.length && this.fonts[i] != null; ++i) {
         if (this.fonts[i].fontName.equals(fontName)) {
            return this.fonts[i];
         }
      }

      return null;
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
