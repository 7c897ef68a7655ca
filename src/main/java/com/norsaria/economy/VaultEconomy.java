package com.norsaria.economy;

import com.norsaria.NorsaRia;

import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;

/**
 * Offers the plugin's {@link EconomyService} to other plugins through Vault. World names are
 * ignored (one balance per player) and there are no banks.
 */
public final class VaultEconomy implements Economy {

    private final NorsaRia plugin;

    private VaultEconomy(NorsaRia plugin) {
        this.plugin = plugin;
    }

    /** Registers the provider with the services manager; call only while Vault is loaded. */
    public static void register(NorsaRia plugin) {
        Bukkit.getServicesManager().register(Economy.class, new VaultEconomy(plugin), plugin, ServicePriority.Normal);
        plugin.getLogger().info("Registered the economy with Vault.");
    }

    private EconomyService eco() {
        return plugin.economy();
    }

    @SuppressWarnings("deprecation")
    private static UUID uuid(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    private EconomyResponse withdraw(UUID uuid, double amount) {
        if (amount < 0) return new EconomyResponse(0, eco().balance(uuid), ResponseType.FAILURE, "Cannot withdraw a negative amount");
        boolean done = eco().withdraw(uuid, amount);
        return new EconomyResponse(done ? amount : 0, eco().balance(uuid),
                done ? ResponseType.SUCCESS : ResponseType.FAILURE, done ? null : "Insufficient funds");
    }

    private EconomyResponse deposit(UUID uuid, double amount) {
        if (amount < 0) return new EconomyResponse(0, eco().balance(uuid), ResponseType.FAILURE, "Cannot deposit a negative amount");
        eco().deposit(uuid, amount);
        return new EconomyResponse(amount, eco().balance(uuid), ResponseType.SUCCESS, null);
    }

    private static EconomyResponse noBanks() {
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED, "NorsaRia has no banks");
    }

    @Override public boolean isEnabled() { return plugin.isEnabled(); }
    @Override public String getName() { return "NorsaRia"; }
    @Override public boolean hasBankSupport() { return false; }
    @Override public int fractionalDigits() { return 2; }
    @Override public String format(double amount) { return eco().format(amount); }
    @Override public String currencyNamePlural() { return plugin.getConfig().getString("economy.currency-symbol", "$"); }
    @Override public String currencyNameSingular() { return currencyNamePlural(); }

    @Override public boolean hasAccount(String playerName) { return true; }
    @Override public boolean hasAccount(OfflinePlayer player) { return true; }
    @Override public boolean hasAccount(String playerName, String worldName) { return true; }
    @Override public boolean hasAccount(OfflinePlayer player, String worldName) { return true; }

    @Override public double getBalance(String playerName) { return eco().balance(uuid(playerName)); }
    @Override public double getBalance(OfflinePlayer player) { return eco().balance(player.getUniqueId()); }
    @Override public double getBalance(String playerName, String world) { return getBalance(playerName); }
    @Override public double getBalance(OfflinePlayer player, String world) { return getBalance(player); }

    @Override public boolean has(String playerName, double amount) { return eco().has(uuid(playerName), amount); }
    @Override public boolean has(OfflinePlayer player, double amount) { return eco().has(player.getUniqueId(), amount); }
    @Override public boolean has(String playerName, String worldName, double amount) { return has(playerName, amount); }
    @Override public boolean has(OfflinePlayer player, String worldName, double amount) { return has(player, amount); }

    @Override public EconomyResponse withdrawPlayer(String playerName, double amount) { return withdraw(uuid(playerName), amount); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) { return withdraw(player.getUniqueId(), amount); }
    @Override public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) { return withdrawPlayer(playerName, amount); }
    @Override public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) { return withdrawPlayer(player, amount); }

    @Override public EconomyResponse depositPlayer(String playerName, double amount) { return deposit(uuid(playerName), amount); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, double amount) { return deposit(player.getUniqueId(), amount); }
    @Override public EconomyResponse depositPlayer(String playerName, String worldName, double amount) { return depositPlayer(playerName, amount); }
    @Override public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) { return depositPlayer(player, amount); }

    @Override public EconomyResponse createBank(String name, String player) { return noBanks(); }
    @Override public EconomyResponse createBank(String name, OfflinePlayer player) { return noBanks(); }
    @Override public EconomyResponse deleteBank(String name) { return noBanks(); }
    @Override public EconomyResponse bankBalance(String name) { return noBanks(); }
    @Override public EconomyResponse bankHas(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse bankWithdraw(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse bankDeposit(String name, double amount) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String name, String playerName) { return noBanks(); }
    @Override public EconomyResponse isBankOwner(String name, OfflinePlayer player) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String name, String playerName) { return noBanks(); }
    @Override public EconomyResponse isBankMember(String name, OfflinePlayer player) { return noBanks(); }
    @Override public List<String> getBanks() { return List.of(); }

    // Accounts exist for everyone: balances are kept per UUID, created on first use.
    @Override public boolean createPlayerAccount(String playerName) { return false; }
    @Override public boolean createPlayerAccount(OfflinePlayer player) { return false; }
    @Override public boolean createPlayerAccount(String playerName, String worldName) { return false; }
    @Override public boolean createPlayerAccount(OfflinePlayer player, String worldName) { return false; }
}
