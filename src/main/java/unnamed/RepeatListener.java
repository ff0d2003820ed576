/*
 * A callback given a key code and value on each press and repeat; its int result is what press
 * returns.
 */
package unnamed;

public interface RepeatListener {
   int onRepeat(int keyCode, int keyValue);
}
