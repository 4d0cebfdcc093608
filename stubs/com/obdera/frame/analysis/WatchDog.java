// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.analysis;

/** Periodic session check that sends the kick broadcast (one task with AnalysisThread and SessionTimer). */
public class WatchDog {

	public void setInterval(long millis) {
		SessionCheck.get().setInterval(millis);
	}

	public void start() {
		SessionCheck.get().start();
	}

	public void stop() {
		SessionCheck.get().stop();
	}
}
