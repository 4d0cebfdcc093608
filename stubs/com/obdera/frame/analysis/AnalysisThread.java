// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.analysis;

/** Another name of the periodic session check (see WatchDog). */
public class AnalysisThread {

	public void setInterval(int millis) {
		SessionCheck.get().setInterval(millis);
	}

	public void start() {
		SessionCheck.get().start();
	}

	public void stop() {
		SessionCheck.get().stop();
	}
}
