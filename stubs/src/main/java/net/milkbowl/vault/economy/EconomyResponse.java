// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: only the members NorsaRia calls.
package net.milkbowl.vault.economy;

/** The outcome of an economy call: the amount moved, the balance after it, its type and why it failed. */
public class EconomyResponse {

    /** Whether the call succeeded, failed, or is not offered by the provider. */
    public enum ResponseType {
        SUCCESS, FAILURE, NOT_IMPLEMENTED
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
