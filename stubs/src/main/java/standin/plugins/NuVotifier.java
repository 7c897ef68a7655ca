// Stand-in for the NuVotifier plug-in: its /testvote, which fires a vote as one arriving from a vote site would.
package standin.plugins;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** {@code /testvote <username> [service]}: fires a {@link VotifierEvent} for that vote on the main thread. */
public final class NuVotifier extends JavaPlugin {

    @Override
    public void onEnable() {
        getServer().getCommandMap().register("nuvotifier", Vault.command("testvote", this::testVote));
    }

    private void testVote(CommandSender sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage("/testvote <username> [service]");
            return;
        }
        Vote vote = new Vote(args.length > 1 ? args[1] : "TestVote", args[0], "127.0.0.1",
                String.valueOf(System.currentTimeMillis()));
        getServer().getPluginManager().callEvent(new VotifierEvent(vote));
        sender.sendMessage("Test vote executed: " + vote);
    }
}
