package com.belvato.billing;

/**
 * Stand-in for the store's billing service (see README): the answers and purchase states that
 * InAppProductManager and PurchaseTask read.
 */
public class Consts {

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}

	public enum PurchaseState {
		PURCHASED, REFUNDED
	}
}
