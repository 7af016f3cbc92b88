package net.dorrerex.yosar.Modules;

import c.d.b.v.c_2;

public class Transaction {
    @c_2("amount")
    private double amount;
    @c_2("description")
    private String description;
    @c_2("id")
    private int id;
    @c_2("notes")
    private String        notes;
    @c_2("paymentDescription")
    private String        paymentDescription;
    @c_2("status")
    private int           status;
    @c_2("subscriptionPlan")
    private String subscriptionPlan;
    @c_2("subscriptionPlanId")
    private int    subscriptionPlanId;
    @c_2("canReorder")
    private boolean canReorder;
    @c_2("activeDate")
    private String activatedOn;
    @c_2("expiryDate")
    private String expiredOn;
    @c_2("createdDate")
    private String purchasedOn;
    private boolean isOnGoing;

    public String getActivatedOn() {
        return activatedOn.split("T")[0];
    }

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
