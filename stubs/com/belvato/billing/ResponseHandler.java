package com.belvato.billing;

/**
 * Stand-in for the store's billing service (see README): keeps the registered observer and hands
 * the service's answers to it.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static synchronized void answer(final Answer answer) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					answer.to(observer);
				}
			});
		}
	}

	interface Answer {
		void to(PurchaseObserver observer);
	}
}
