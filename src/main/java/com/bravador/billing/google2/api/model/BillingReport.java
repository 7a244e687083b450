/*
 * The result handed to the listener: the set of products found bought, and whether they came from
 * a restore or a purchase. The set is stored as passed, not copied, so the service's additions
 * show through getProductSet. The state stays null until setState is called.
 */
package com.bravador.billing.google2.api.model;

import java.util.Set;

public class BillingReport {
    final Set<Product> productSet;
    private State state;

    public BillingReport(Set<Product> productSet) {
        this.productSet = productSet;
    }

    public Set<Product> getProductSet() {
        return productSet;
    }

    public State getState() {
        return state;
    }

    /**
     * Returns true as soon as any product in the set is flagged bought; an empty set gives false.
     */
    public boolean hasBout() {
        boolean b = false;
        for (Product product : productSet) {
            if (product.isBought) {
                b = true;
                break;
            }
        }

        return b;
    }

    public void setState(State state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return " BillingReport {  " +
                "productSet = " + productSet +
                ", state= " + state +
                '}';
    }

    public enum State {
        BUY, RESTORE
    }
}
