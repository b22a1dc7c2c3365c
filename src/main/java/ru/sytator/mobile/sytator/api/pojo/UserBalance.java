/*
 * Holds a user's balance, last discount date and total cost as strings. It adds accessors that
 * parse them and defines value equality over all three fields.
 */
package ru.sytator.mobile.sytator.api.pojo;

public class UserBalance {

    private String balance;

    private String last_discount_date;
    private String allcost;

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getLast_discount_date() {
        return last_discount_date;
    }

    public void setLast_discount_date(String last_discount_date) {
        this.last_discount_date = last_discount_date;
    }

    public String getAllcost() {
        return allcost;
    }

    public void setAllcost(String allcost) {
        this.allcost = allcost;
    }

    /**
     * A value such as "12.5" gives 12.5. A non-numeric string throws NumberFormatException, and an
     * unset balance throws NullPointerException.
     */
    public double getBalanceInDouble() {
        return Double.parseDouble(balance);
    }

    /**
     * Only a whole number parses; "1500" gives 1500L. A decimal, an empty string or null throws
     * NumberFormatException.
     */
    public long getDateTimestamp() {
        return Long.parseLong(last_discount_date);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserBalance that = (UserBalance) o;

        // Each field is compared null-safely: two nulls count as equal, but a null against a value
        // does not.
        if (balance != null ? !balance.equals(that.balance) : that.balance != null) return false;
        if (last_discount_date != null ? !last_discount_date.equals(that.last_discount_date) : that.last_discount_date != null)
            return false;
        return allcost != null ? allcost.equals(that.allcost) : that.allcost == null;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, with null counted as 0 and each step
        // multiplied by 31, so equal objects get equal hashes.
        int result = balance != null ? balance.hashCode() : 0;
        result = 31 * result + (last_discount_date != null ? last_discount_date.hashCode() : 0);
        result = 31 * result + (allcost != null ? allcost.hashCode() : 0);
        return result;
    }
}
