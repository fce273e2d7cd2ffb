/*
 * Callback that receives whether the user has premium after a billing check.
 */
package com.eldanor.sidebar.util.billing;

/**
 * Told when the premium state found by the billing query changes.
 */
public interface PremiumListener {

    void setPremiumChecked(boolean isPremium);
}
