/*
 * Counts loaded items and refreshes the canvas each time completion reaches the next 10 percent
 * step.
 */
package unnamed;

public class ProgressTracker {
	public int threshold;
	public int total;
	public int done;
	public AppController owner;

	public void reportProgress() {
		AppController.refreshCanvas();
	}

	public void advance(Object resource) {
		this.done += 1;
		if (this.done > this.total) {
			this.done = this.total;
		}

		// With threshold 10 and total 20, done 2 reaches 10 percent and reports.
		if (this.done * 100 / this.total >= this.threshold) {
			this.threshold += 10;
			reportProgress();
		}
	}
}
