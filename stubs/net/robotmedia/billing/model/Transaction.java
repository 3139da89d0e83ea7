package net.robotmedia.billing.model;

/**
 * Stand-in for an in-app billing transaction of the robotmedia billing library
 * (net.robotmedia.billing.model.Transaction): the states a purchase can reach.
 */
public class Transaction {
    public enum PurchaseState {
        PURCHASED, CANCELLED, REFUNDED
    }
}
