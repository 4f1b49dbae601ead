/*
 * Moves a point through waypoints by linear interpolation over wall-clock time, one segment per
 * duration, and reports the end through a script callback. update recomputes currentX and currentY
 * on each call; finish clears WorldView.activeMover and runs the callback.
 */
package shaft.scene;

import com.tordetix.cache2.ScriptVm;

public class PathMover {
   private int[] xs;
   private int[] ys;
   private int[] durations;
   private int segmentIndex;
   private int callbackId;
   private long startTime;
   public ScriptVm listener;
   public int currentX;
   public int currentY;

   /**
    * xs and ys need one more entry than durations, since segment i runs from point i to point i +
    * 1 over durations[i] milliseconds.
    */
   public PathMover(int[] xs, int[] ys, int[] durations, int callbackId, ScriptVm listener) {
      this.xs = xs;
      this.ys = ys;
      this.durations = durations;
      this.callbackId = callbackId;
      this.listener = listener;
      this.startTime = System.currentTimeMillis();
      this.currentX = xs[0];
      this.currentY = ys[0];
   }

   public void update() {
      int elapsed = (int)(System.currentTimeMillis() - this.startTime);
      if(elapsed >= this.durations[this.segmentIndex]) {
         if(this.segmentIndex == this.durations.length - 1) {
            if(this.listener != null) {
               this.finish();
            }
         } else {
            ++this.segmentIndex;
            this.currentX = this.xs[this.segmentIndex];
            this.currentY = this.ys[this.segmentIndex];
            this.startTime = System.currentTimeMillis();
         }
      } else {
         // Example: from x 0 to x 100 over 1000 ms, 250 ms elapsed gives 0 + 250 * 100 / 1000 =
         // 25.
         this.currentX = this.xs[this.segmentIndex] + elapsed * (this.xs[this.segmentIndex + 1] - this.xs[this.segmentIndex]) / this.durations[this.segmentIndex];
         this.currentY = this.ys[this.segmentIndex] + elapsed * (this.ys[this.segmentIndex + 1] - this.ys[this.segmentIndex]) / this.durations[this.segmentIndex];
      }

   }

   public void finish() {
      WorldView.activeMover = null;
      if(this.listener != null && this.callbackId > 0) {
         this.listener.runCall(this.callbackId, null);
      }

   }
}
