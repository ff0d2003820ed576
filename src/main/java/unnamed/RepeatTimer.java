/*
 * Turns a held key into repeated listener calls. press records the key and calls the listener at
 * once. Once delay milliseconds have passed, tick calls it once more and switches to repeat mode.
 * From then on, each tick adds elapsed time times rate and makes one call for each full 1000,
 * keeping the remainder. release stops repeating only for the key being held.
 */
package unnamed;

public final class RepeatTimer {
   // -500 marks that no key is held.
   private int keyCode;
   private int keyValue;
   private long pressTime;
   private int delay;
   private int rate;
   private long accumulated;
   private boolean fired;
   private RepeatListener listener;

   public RepeatTimer(int delay, int rate) {
      this.delay = delay;
      this.rate = rate;
      this.keyCode = -500;
      this.keyValue = -500;
      this.fired = false;
      this.listener = null;
   }

   public final void setListener(RepeatListener listener) {
      this.listener = listener;
   }

   public final void tick(long elapsed) {
      // Only codes above -500 count as held, so codes at or below -500 never repeat.
      if (this.keyCode > -500) {
         int repeats;
         if (!this.fired) {
            if (System.currentTimeMillis() - this.pressTime > (long)this.delay) {
               if (this.listener != null) {
                  this.listener.onRepeat(this.keyCode, this.keyValue);
               }

               this.fired = true;
               this.accumulated = 0L;
               return;
            }
         } else {
            // With rate 20 and 30 ms ticks, 600 is added per tick: the second tick reaches 1200,
            // makes one call, and keeps 200.
            this.accumulated += elapsed * (long)this.rate;
            repeats = (int)(this.accumulated / 1000L);
            for(int i = 0; i < repeats; ++i) {
               if (this.listener != null) {
                  this.listener.onRepeat(this.keyCode, this.keyValue);
               }
            }

            if (repeats != 0) {
               this.accumulated %= 1000L;
            }
         }

      }
   }

   public final int press(int keyCode, int keyValue) {
      this.keyCode = keyCode;
      this.keyValue = keyValue;
      this.pressTime = System.currentTimeMillis();
      this.fired = false;
      // Returns the listener's result, or -1 when there is none.
      return this.listener != null ? this.listener.onRepeat(this.keyCode, this.keyValue) : -1;
   }

   public final void release(int keyCode, int keyValue) {
      // Releasing a different key leaves the held key repeating.
      if (keyCode == this.keyCode) {
         this.keyCode = -500;
         this.keyValue = -500;
         this.fired = false;
      }

   }
}
