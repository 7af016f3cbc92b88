/*
 * Gson model for one subscription order. Some getters format values for display: the three dates
 * are cut at their first 'T', and the amount gets a '$' suffix. isOnGoing has no @SerializedName
 * and is meant to be set by the caller through setIsOnGoing.
 */
package net.dorrerex.yosar.Modules;

import com.google.gson.annotations.SerializedName;

public class Transaction {
    @SerializedName("amount")
    private double amount;
    @SerializedName("description")
    private String description;
    @SerializedName("id")
    private int id;
    @SerializedName("notes")
    private String        notes;
    @SerializedName("paymentDescription")
    private String        paymentDescription;
    @SerializedName("status")
    private int           status;
    @SerializedName("subscriptionPlan")
    private String subscriptionPlan;
    @SerializedName("subscriptionPlanId")
    private int    subscriptionPlanId;
    @SerializedName("canReorder")
    private boolean canReorder;
    @SerializedName("activeDate")
    private String activatedOn;
    @SerializedName("expiryDate")
    private String expiredOn;
    /**
     * JSON keys activeDate, expiryDate and createdDate are stored as activatedOn, expiredOn and
     * purchasedOn, so search by the JSON key when tracing a value.
     */
    @SerializedName("createdDate")
    private String purchasedOn;
    /**
     * Without an annotation, Gson would match this field only to a key spelled exactly isOnGoing.
     */
    private boolean isOnGoing;

    /**
     * split("T")[0] keeps the text before the first T, so a date-time value loses its time part,
     * while a value with no T comes back whole. A null field throws NullPointerException here, and
     * the same holds for getExpiredOn and getPurchasedOn.
     */
    public String getActivatedOn() {
        return activatedOn.split("T")[0];
    }

    /**
     * Formats through String.valueOf(double), so 12.5 becomes "12.5$" and 10 becomes "10.0$". No
     * getter returns the raw number.
     */
    public String getAmount() {
        return String.valueOf(amount)+"$";
    }

    public String getDescription() {
        return description;
    }

    public String getExpiredOn() {
        return expiredOn.split("T")[0];
    }

    public int getId() {
        return id;
    }

    public String getNotes() {
        return notes;
    }

    public String getPaymentDescription() {
        return paymentDescription;
    }

    public String getPurchasedOn() {
        return purchasedOn.split("T")[0];
    }

    public int getStatus() {
        return status;
    }

    public String getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public int getSubscriptionPlanId() {
        return subscriptionPlanId;
    }

    public boolean isCanReorder() {
        return canReorder;
    }
    public void setIsOnGoing(boolean isOnGoing){
        this.isOnGoing=isOnGoing;
    }
    public boolean isOnGoing(){
        return isOnGoing;
    }

}
