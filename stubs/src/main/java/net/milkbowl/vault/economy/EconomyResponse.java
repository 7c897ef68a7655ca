// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse: only the members NorsaRia calls.
package net.milkbowl.vault.economy;

/** The outcome of an economy call. Only its type is kept: nothing here reads the amount, balance or error message. */
public class EconomyResponse {

    /** Whether the call succeeded, failed, or is not offered by the provider. */
    public enum ResponseType {
        SUCCESS, FAILURE, NOT_IMPLEMENTED
    }

    public final ResponseType type;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
