package com.belvato.billing;

import android.content.Context;

/**
 * Stand-in for the store's billing service, which can't be had here (see README). Billing is
 * supported, but nothing is ever paid: a purchase request is answered RESULT_USER_CANCELED and a
 * restore owns no item. Only a test's own call to answerPaidForTest makes it report an item in
 * the state the test names.
 */
public class BillingService {
	private static String sTestItemId;
	private static Consts.PurchaseState sTestItemState;

	/**
	 * For tests only: the next purchase request for itemId is answered RESULT_OK followed by a
	 * state change to state, and a restore reports itemId in that state. null clears it.
	 */
	public static synchronized void answerPaidForTest(String itemId, Consts.PurchaseState state) {
		sTestItemId = itemId;
		sTestItemState = state;
	}

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	/** The stand-in binds to no service, so it keeps no context. */
	public void setContext(Context context) {
	}

	public void checkBillingSupported() {
		ResponseHandler.answer(new ResponseHandler.Answer() {
			public void to(PurchaseObserver observer) {
				observer.onBillingSupported(true);
			}
		});
	}

	public boolean requestPurchase(final String productId, final String developerPayload) {
		final RequestPurchase request = new RequestPurchase(productId);
		synchronized (BillingService.class) {
			if (!productId.equals(sTestItemId)) {
				ResponseHandler.answer(new ResponseHandler.Answer() {
					public void to(PurchaseObserver observer) {
						observer.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_USER_CANCELED);
					}
				});
				return true;
			}
			ResponseHandler.answer(new ResponseHandler.Answer() {
				public void to(PurchaseObserver observer) {
					observer.onRequestPurchaseResponse(request, Consts.ResponseCode.RESULT_OK);
				}
			});
			answerStateChange(developerPayload);
			sTestItemId = null;
		}
		return true;
	}

	public void restoreTransactions() {
		final RestoreTransactions request = new RestoreTransactions();
		synchronized (BillingService.class) {
			if (sTestItemId != null) {
				answerStateChange(null);
			}
		}
		ResponseHandler.answer(new ResponseHandler.Answer() {
			public void to(PurchaseObserver observer) {
				observer.onRestoreTransactionsResponse(request, Consts.ResponseCode.RESULT_OK);
			}
		});
	}

	public void unbind() {
	}

	private static void answerStateChange(final String developerPayload) {
		final String itemId = sTestItemId;
		final Consts.PurchaseState state = sTestItemState;
		final long purchaseTime = System.currentTimeMillis();
		ResponseHandler.answer(new ResponseHandler.Answer() {
			public void to(PurchaseObserver observer) {
				observer.onPurchaseStateChange(state, itemId, 1, purchaseTime, developerPayload);
			}
		});
	}
}
