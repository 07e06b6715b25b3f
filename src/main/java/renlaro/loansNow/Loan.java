/*
 * Holds the terms and running state of one loan. The lender, borrower, principal and interest rate
 * are fixed when the loan is built. The paid amount, status and collection times change through
 * setters that callers use. What is owed is worked out on each call rather than stored, so
 * changing amountPaid alone moves the remaining balance.
 */
package renlaro.loansNow;

import java.util.UUID;

/**
 * One loan between two players. The interest is a percentage of the original amount.
 */
public class Loan {
    public enum LoanStatus {
        PENDING_ACCEPTANCE, ACTIVE, COMPLETED, REJECTED
    }

    private final UUID lenderId;
    private final UUID borrowerId;
    private final double originalAmount;
    private final double interest;
    /**
     * Taken from the clock when the object is built, in milliseconds since the epoch, and never
     * passed in.
     */
    private final long timestamp = System.currentTimeMillis();
    private double amountPaid;
    /**
     * Every new loan starts awaiting acceptance. setStatus takes any value, so callers keep the
     * order of status changes.
     */
    private LoanStatus status = LoanStatus.PENDING_ACCEPTANCE;
    // 0 until a partial collection starts a cooldown.
    private long nextAllowedCollectionTime;
    private long lastCollectionTime;

    public Loan(UUID lenderId, UUID borrowerId, double originalAmount, double interest) {
        this.lenderId = lenderId;
        this.borrowerId = borrowerId;
        this.originalAmount = originalAmount;
        this.interest = interest;
    }

    // Divided last, so 100 at 10% owes 110.0 and not 110.00000000000001.
    public double getTotalOwed() {
        return originalAmount + originalAmount * interest / 100;
    }

    public double getRemainingAmount() {
        // Total minus what has been paid: 100 at 10% with 40 paid gives 110 - 40 = 70.
        return getTotalOwed() - amountPaid;
    }

    public UUID getLenderId() {
        return lenderId;
    }

    public UUID getBorrowerId() {
        return borrowerId;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public double getInterest() {
        return interest;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getAmountPaid() {
        return amountPaid;
    }

    public void setAmountPaid(double amountPaid) {
        this.amountPaid = amountPaid;
    }

    public LoanStatus getStatus() {
        return status;
    }

    public void setStatus(LoanStatus status) {
        this.status = status;
    }

    public long getNextAllowedCollectionTime() {
        return nextAllowedCollectionTime;
    }

    public void setNextAllowedCollectionTime(long nextAllowedCollectionTime) {
        this.nextAllowedCollectionTime = nextAllowedCollectionTime;
    }

    public void setLastCollectionTime(long lastCollectionTime) {
        this.lastCollectionTime = lastCollectionTime;
    }
}
