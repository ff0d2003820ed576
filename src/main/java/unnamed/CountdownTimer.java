/*
 * Counts a value toward a target over time, driven by repeated update calls that pass the time
 * elapsed. After start, nothing moves until delay milliseconds have passed, and counting begins
 * only if value is above a nonzero target. Without looping, the count runs forward until value
 * minus the counted units drops below target, then runs back to zero, pausing for the delay at
 * each turn. With looping, it wraps around instead.
 */
package unnamed;

public final class CountdownTimer {
   private boolean started = false;
   private boolean counting = false;
   private long startTime;
   private int delay;
   private int value;
   private int target;
   private int direction = 1;
   private int rate;
   /**
    * Progress in thousandths of a unit; getSeconds divides by 1000, so 2500 reads as 2.
    */
   private int elapsed = 0;
   private boolean looping;
   private int extra;

   public CountdownTimer() {
      this.value = 0;
      this.target = 0;
      this.delay = 0;
      this.rate = 0;
      this.looping = false;
      this.extra = 0;
      this.startTime = System.currentTimeMillis();
   }

   public final void start(int value, int target) {
      this.value = value;
      this.target = target;
      this.started = false;
      this.counting = false;
      this.direction = 1;
      this.elapsed = 0;
      this.startTime = System.currentTimeMillis();
   }

   public final void setDelay(int delay) {
      this.delay = delay;
   }

   public final void setLooping(boolean looping) {
      this.looping = looping;
   }

   public final void setExtra(int extra) {
      this.extra = extra;
   }

   public final void setRate(int rate) {
      this.rate = rate;
   }

   public final boolean isOverTarget() {
      return this.value > this.target;
   }

   public final void update(long delta) {
      // Once the delay has passed, started stays set until a turn at either end clears it and
      // restarts the delay from a new startTime.
      if (!this.started && System.currentTimeMillis() - this.startTime > (long)this.delay) {
         this.started = true;
         this.counting = false;
         if (this.value > this.target && this.target != 0) {
            this.counting = true;
         }
      }

      if (this.counting) {
         // Each call adds delta times rate in thousandths, signed by direction: delta 50 with rate
         // 20 adds 1000, one whole unit.
         this.elapsed = (int)((long)this.elapsed + (long)this.direction * delta * (long)this.rate);
         if (!this.looping) {
            if (this.elapsed < 0) {
               this.direction = 1;
               this.started = false;
               this.counting = false;
               this.startTime = System.currentTimeMillis();
               this.elapsed = 0;
               return;
            }

            // With value 10 and target 3, once elapsed reaches 8000 the result 10 - 8 = 2 is below
            // 3, so the count turns and starts back from 7000, the whole span.
            if (this.value - this.elapsed / 1000 < this.target) {
               this.direction = -1;
               this.started = false;
               this.counting = false;
               this.startTime = System.currentTimeMillis();
               this.elapsed = (this.value - this.target) * 1000;
               return;
            }
         } else {
            // Wraps by value plus extra units: value 5, extra 1 and elapsed 7500 give 5 + 1 - 7 =
            // -1, so 6000 is taken off, leaving 1500.
            while(this.value + this.extra - this.elapsed / 1000 < 0) {
               this.elapsed -= (this.value + this.extra) * 1000;
            }
         }
      }

   }

   public final int getSeconds() {
      return this.elapsed / 1000;
   }
}
