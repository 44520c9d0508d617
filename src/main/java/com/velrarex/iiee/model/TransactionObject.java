/*
 * Groups a transaction's number, payment channel, status and timestamps with its line items, which
 * are held as a list of the nested TransactionDetailsObject. Every amount is a String and no total
 * is computed here, so a caller deriving a sum has to parse each price, discount and fee itself.
 */
package com.velrarex.iiee.model;

import java.util.List;

/**
 * A member's transaction with its line items.
 */
public class TransactionObject {

    private String transactionNumber;
    private String paymentChannel;
    private String status;
    private String dateCreated;
    private String dateUpdated;
    /**
     * Null until setDetails runs. The setter stores the caller's list and the getter returns that
     * same reference, so edits made through either one affect both.
     */
    private List<TransactionDetailsObject> details;

    public String getTransactionNumber() {
        return transactionNumber;
    }

    public void setTransactionNumber(String transactionNumber) {
        this.transactionNumber = transactionNumber;
    }

    public String getPaymentChannel() {
        return paymentChannel;
    }

    public void setPaymentChannel(String paymentChannel) {
        this.paymentChannel = paymentChannel;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getDateUpdated() {
        return dateUpdated;
    }

    public void setDateUpdated(String dateUpdated) {
        this.dateUpdated = dateUpdated;
    }

    public List<TransactionDetailsObject> getDetails() {
        return details;
    }

    public void setDetails(List<TransactionDetailsObject> details) {
        this.details = details;
    }

    /**
     * A static nested class, so a line item holds no reference to its TransactionObject and can be
     * built on its own.
     */
    public static class TransactionDetailsObject {

        /**
         * quantity is an int that defaults to 0, while price, discount and membershipFee are
         * Strings. Nothing here multiplies price by quantity or applies the discount.
         */
        private int quantity;
        private String price;
        private String discount;
        private String membershipFee;

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getMembershipFee() {
            return membershipFee;
        }

        public void setMembershipFee(String membershipFee) {
            this.membershipFee = membershipFee;
        }
    }
}
