/*
 * A billing failure that carries a numeric code in what, one of the constants 600 to 606,
 * alongside the message. GoogleBillingService builds these when setup, an inventory query or a
 * purchase fails, and passes them to the listener's onError; toString shows both fields.
 */
package com.bravador.billing.google2.api.model;

public class BillingException extends Exception {
    public final static int CANCEL = 600;
    public final static int NOT_SUPPORTED = 601;
    public final static int INVENTORY_FAIL = 602;
    public final static int ALREADY_OWNED = 603;
    public final static int CAN_NOT_BUY = 604;
    public final static int VERIFY_ERROR = 605;
    public final static int NULL_PURCHASE = 606;
    private static final long serialVersionUID = -9109731676584179820L;
    public final int what;
    public final String message;

    public BillingException(int what, String message) {
        super(message);
        this.what = what;
        this.message = message;
    }

    @Override
    public String toString() {
        return " BillingException {  " +
                "what = " + what +
                ", message=' " + message + '\'' +
                '}';
    }
}
