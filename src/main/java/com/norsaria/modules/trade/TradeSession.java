/*
 * Runs a two-player trade in which each player has a 54-slot chest menu showing their own offers,
 * the other player's offers, money and shard controls, and ready and status items. A player adds
 * items by clicking their own inventory, and sets money or shards with buttons or a chat prompt.
 * Any change to an offer resets both ready states through changed(). Each side moves through NONE,
 * READY and CONFIRMED, and when both sides are CONFIRMED a countdown runs before complete() checks
 * everything again and swaps the goods. The shared ended flag is set once by complete() or
 * cancel() and is checked by the handlers, timer ticks and heartbeat(), so late events after the
 * trade finishes do nothing.
 */
package com.norsaria.modules.trade;

import com.norsaria.compat.Compat;
import com.norsaria.economy.EconomyService;
import com.norsaria.gui.Gui;
import com.norsaria.gui.ItemBuilder;
import com.norsaria.modules.economy.Market;
import com.norsaria.modules.tools.ToolsModule;
import com.norsaria.text.Text;
import com.norsaria.util.ChatInput;
import com.norsaria.util.Format;
import com.norsaria.util.Fx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;

/**
 * One instance exists per trade and owns both sides' menus, the offers and the countdown timer.
 */
final class TradeSession {

    private final TradeModule module;
    final Side firstSide;
    final Side secondSide;
    /**
     * Menu slots for this side's own offers: slot i shows offers.get(i). Read once in the
     * constructor.
     */
    private final List<Integer> yourSlots;
    /**
     * Menu slots for the other side's offers, in the same index order as yourSlots.
     */
    private final List<Integer> theirSlots;
    /**
     * Set by complete() or cancel() and never cleared again; every handler that touches state
     * returns early once it is true.
     */
    private boolean ended;
    /**
     * Non-null only while the countdown timer runs; renderFor uses it to choose the countdown
     * labels over the state labels.
     */
    private BukkitTask countdown;
    /**
     * Seconds left on the countdown, shown through the seconds placeholder and lowered once per
     * timer run.
     */
    private int countdownLeft;
    /**
     * Time of the last offer change or reset; clickReady refuses to go from NONE to READY until
     * ready-delay-ms has passed since it. It starts at zero, so the first ready click is never
     * delayed.
     */
    private long lastChange;

    /**
     * Click order for one side: NONE to READY, READY to CONFIRMED once the other side is ready,
     * CONFIRMED back to READY. Both sides CONFIRMED starts the countdown.
     */
    enum State { NONE, READY, CONFIRMED }

    /** An item placed up for trade. The snapshot is taken when it is added and compared against the inventory later. */
    static final class Offer {
        /**
         * Player inventory index (0 to 35) the offered stack came from; take() and validate() read
         * that slot again.
         */
        final int slot;
        /**
         * Cloned at offer time and compared with isSimilar, which ignores stack size, so a
         * different item moved into the slot is caught even when the amount still fits.
         */
        final ItemStack snapshot;
        /**
         * Can be less than the stack. Left clicks add the rest of the stack, and right clicks add
         * or remove one.
         */
        int amount;

        Offer(int slot, ItemStack snapshot, int amount) {
            this.slot = slot;
            this.snapshot = snapshot.clone();
            this.amount = amount;
        }

        /** The snapshot with the offered amount (at least one). */
        ItemStack display() {
            ItemStack stack = snapshot.clone();
            // Clamped to one so an amount of zero still draws an item.
            stack.setAmount(Math.max(1, amount));
            return stack;
        }
    }

    /** GUI owner marker so close/click events belong to this trade. */
    static final class Holder extends Gui {
        /**
         * Lets a close or click handler find the trade that owns this menu.
         */
        final TradeSession session;

        Holder(TradeSession session, String title, TagResolver... context) {
            // Six rows give 54 slots, which is why every slot check in this class allows 0 to 53.
            super(6, title, context);
            this.session = session;
        }
    }

    /**
     * Per-player trade state. It is an inner class so other() can reach both sides of the same
     * session.
     */
    final class Side {
        final Player player;
        final List<Offer> offers = new ArrayList<>();
        /**
         * Money offered, kept between zero and the smaller of the balance and max-money by
         * adjustMoney and the chat prompt.
         */
        double money;
        /**
         * Shards offered, kept between zero and the player's shard balance.
         */
        long shards;
        State state = State.NONE;
        /**
         * Assigned by build() in the constructor; viewing() compares against it.
         */
        Holder gui;
        /** While waiting for a chat amount, accidental inventory closes are ignored. */
        boolean awaitingInput;
        /**
         * When the chat prompt started; heartbeat cancels the trade once input-timeout-seconds
         * have passed since then.
         */
        long inputSince;

        Side(Player player) {
            this.player = player;
        }

        Side other() {
            // Compares by reference with the two sides of this session.
            return this == firstSide ? secondSide : firstSide;
        }

        boolean viewing() {
            // True only while the player's top inventory is held by this side's own trade menu,
            // not by any other menu.
            return Compat.topInventory(player).getHolder() == gui;
        }
    }

    /**
     * Both sides are created before build() runs, because the title needs other().player.
     */
    TradeSession(TradeModule module, Player first, Player second) {
        this.module = module;
        this.firstSide = new Side(first);
        this.secondSide = new Side(second);
        ConfigurationSection gui = gui();
        // The slot lists are read before build(), since build() leaves these slots empty when
        // laying the filler.
        this.yourSlots = gui.getIntegerList("your-slots");
        this.theirSlots = gui.getIntegerList("their-slots");
        build(firstSide);
        build(secondSide);
    }

    /**
     * Creates an empty gui section when it is missing, so later lookups return their defaults
     * instead of failing on null.
     */
    private ConfigurationSection gui() {
        ConfigurationSection section = module.config().getConfigurationSection("gui");
        return section != null ? section : module.config().createSection("gui");
    }

    private ConfigurationSection settings() {
        return module.settings();
    }

    boolean ended() {
        return ended;
    }

    /** The side this player is on, or null. */
    Side side(Player player) {
        // Compares UUIDs, so a different Player object for the same account still matches.
        if (firstSide.player.getUniqueId().equals(player.getUniqueId())) {
            return firstSide;
        }
        if (secondSide.player.getUniqueId().equals(player.getUniqueId())) {
            return secondSide;
        }
        return null;
    }

    boolean involves(Player player) {
        return side(player) != null;
    }

    /**
     * The smaller list is used so every offer of one side also has a slot in the other side's
     * view; for example, 12 your-slots and 9 their-slots allow 9 offers.
     */
    int maxOffers() {
        return Math.min(yourSlots.size(), theirSlots.size());
    }

    private void build(Side me) {
        ConfigurationSection gui = gui();
        // The title's player placeholder is the other trader's name.
        me.gui = new Holder(this, gui.getString("title", "Trade with <player>"),
                Text.ph("player", me.other().player.getName()));

        ItemStack filler = ItemBuilder.pane(ItemBuilder.material(gui.getString("filler"),
                Material.GRAY_STAINED_GLASS_PANE));
        ItemStack divider = ItemBuilder.pane(ItemBuilder.material(gui.getString("divider"),
                Material.PURPLE_STAINED_GLASS_PANE));
        Set<Integer> areas = new HashSet<>(yourSlots);
        areas.addAll(theirSlots);
        // Fills every slot outside the two offer areas; offer slots are left for renderFor to set
        // or clear.
        for (int slot = 0; slot < 54; slot++) {
            if (areas.contains(slot)) {
                continue;
            }
            me.gui.set(slot, filler);
        }
        // Dividers are drawn after the filler, so a divider slot replaces filler there.
        for (int slot : gui.getIntegerList("divider-slots")) {
            me.gui.set(slot, divider);
        }
        // Clicks in the player's own inventory offer items, and closing the menu may cancel the
        // trade (see closed).
        me.gui.onBottomClick(event -> bottomClick(me, event));
        me.gui.onClose(player -> closed(me));
    }

    void open() {
        // Renders first so both menus open with current contents.
        render();
        firstSide.gui.open(firstSide.player);
        secondSide.gui.open(secondSide.player);
        fx(firstSide.player, "open");
        fx(secondSide.player, "open");
    }

    /** Reopens this side's menu after an input prompt. */
    void reopen(Side me) {
        // A prompt can finish after the trade ended or the player left, and in those cases nothing
        // is opened.
        if (ended || !me.player.isOnline()) {
            return;
        }
        render();
        me.gui.open(me.player);
    }

    /**
     * Both menus are redrawn, because every change shows in one side's own area and the other
     * side's view of it.
     */
    void render() {
        if (ended) {
            return;
        }
        renderFor(firstSide);
        renderFor(secondSide);
    }

    private void renderFor(Side me) {
        Side them = me.other();
        ConfigurationSection gui = gui();

        // Own offers.
        List<String> ownLore = gui.getStringList("your-item-lore");
        // Slots past the number of offers are cleared, so a removed offer leaves no stale item
        // behind.
        for (int i = 0; i < yourSlots.size(); i++) {
            int slot = yourSlots.get(i);
            if (i < me.offers.size()) {
                Offer offer = me.offers.get(i);
                ItemStack stack = ownLore.isEmpty()
                        ? offer.display()
                        : ItemBuilder.of(offer.display()).addLore(ownLore).build();
                // The handler holds the Offer object, not its index, and removeOffer checks it is
                // still listed, so a click on an outdated item does nothing.
                me.gui.set(slot, stack, event -> removeOffer(me, offer, event.getClick()));
            } else {
                me.gui.clear(slot);
            }
        }

        // Their offers.
        for (int i = 0; i < theirSlots.size(); i++) {
            int slot = theirSlots.get(i);
            if (i < them.offers.size()) {
                // The other side's items are for viewing only; clicking them just plays the deny
                // effect.
                me.gui.set(slot, them.offers.get(i).display(), event -> fx(me.player, "deny"));
            } else {
                me.gui.clear(slot);
            }
        }

        // Money buttons.
        if (module.moneyEnabled()) {
            String balance = money(module.plugin().economy().balance(me.player.getUniqueId()));
            // small and large show the left-click and shift-click step sizes from step().
            TagResolver[] moneyPh = {
                    Text.ph("amount", money(me.money)),
                    Text.ph("balance", balance),
                    Text.ph("player", them.player.getName()),
                    Text.ph("small", money(step("money", ClickType.LEFT))),
                    Text.ph("large", money(step("money", ClickType.SHIFT_LEFT)))};
            // The same step is passed negated, so shift-clicking minus removes the large step.
            button(me, "money-minus", moneyPh, event -> adjustMoney(me, -step("money", event.getClick())));
            button(me, "money", moneyPh, event -> askMoney(me));
            button(me, "money-plus", moneyPh, event -> adjustMoney(me, step("money", event.getClick())));
            // Shown for information only; button() swaps the null handler for a no-op.
            button(me, "their-money", new TagResolver[]{
                    Text.ph("amount", money(them.money)), Text.ph("player", them.player.getName())}, null);
        }

        // Shard buttons.
        if (module.shardsEnabled()) {
            TagResolver[] shardPh = {
                    Text.ph("amount", Format.number(me.shards)),
                    Text.ph("balance", Format.number(ToolsModule.shards(me.player.getUniqueId()))),
                    Text.ph("player", them.player.getName()),
                    Text.ph("small", Format.number(step("shards", ClickType.LEFT))),
                    Text.ph("large", Format.number(step("shards", ClickType.SHIFT_LEFT)))};
            // The step is cast to long, so a configured step of 2.5 moves shards by 2.
            button(me, "shards-minus", shardPh, event -> adjustShards(me, -(long) step("shards", event.getClick())));
            button(me, "shards", shardPh, event -> askShards(me));
            button(me, "shards-plus", shardPh, event -> adjustShards(me, (long) step("shards", event.getClick())));
            button(me, "their-shards", new TagResolver[]{
                    Text.ph("amount", Format.number(them.shards)), Text.ph("player", them.player.getName())}, null);
        }

        // Ready button.
        TagResolver[] statePh = {
                Text.ph("player", them.player.getName()),
                Text.ph("seconds", countdownLeft)};
        String readyKey;
        // A running countdown overrides the per-side state. READY shows ready-waiting while the
        // other side is still NONE and ready-confirm once it is ready, prompting the next click to
        // confirm.
        if (countdown != null) {
            readyKey = "ready-countdown";
        } else if (me.state == State.CONFIRMED) {
            readyKey = "ready-confirmed";
        } else if (me.state == State.READY) {
            readyKey = them.state == State.NONE ? "ready-waiting" : "ready-confirm";
        } else {
            readyKey = "ready-none";
        }
        placeAt(me, "ready", gui.getConfigurationSection("ready." + readyKey),
                statePh, event -> clickReady(me));

        // Their status and head.
        String theirState = switch (them.state) {
            case NONE -> "their-none";
            case READY -> "their-ready";
            case CONFIRMED -> "their-confirmed";
        };
        placeAt(me, "their-status", gui.getConfigurationSection("their-status." + theirState), statePh, null);

        // countdown while the timer runs, both-ready once neither side is NONE, otherwise waiting.
        String statusKey = countdown != null ? "countdown"
                : me.state != State.NONE && them.state != State.NONE ? "both-ready" : "waiting";
        placeAt(me, "status", gui.getConfigurationSection("status." + statusKey), statePh, null);

        // Their head: a player head item gets the other player's skin.
        button(me, "their-head", statePh, null);
        ConfigurationSection head = gui.getConfigurationSection("their-head");
        if (head != null && head.getInt("slot", -1) >= 0
                && head.getString("material", "PLAYER_HEAD").equalsIgnoreCase("PLAYER_HEAD")) {
            ItemBuilder skull = ItemBuilder.fromConfig(head, statePh);
            me.gui.set(head.getInt("slot"),
                    Market.skin(skull, them.player.getUniqueId(), them.player.getName()).build());
        }

        // Tells the player how many offers fit, using maxOffers().
        button(me, "info", new TagResolver[]{Text.ph("max", maxOffers())}, null);
        button(me, "cancel", statePh, event -> {
            fx(me.player, "click");
            // cancel() gets this player as the canceller, and closeMenus skips that player, so the
            // clicker's own menu is closed here on the next tick instead of inside the click
            // event.
            cancel("cancelled-by", me.player);
            Bukkit.getScheduler().runTask(module.plugin(), () -> {
                if (me.player.isOnline() && me.viewing()) {
                    me.player.closeInventory();
                }
            });
        });
    }

    /** Places a configured button item; missing sections are just skipped. */
    private void button(Side me, String key, TagResolver[] placeholders, Consumer<InventoryClickEvent> onClick) {
        // A missing section or a slot outside 0 to 53 leaves the button out without an error.
        ConfigurationSection section = gui().getConfigurationSection(key);
        if (section == null) {
            return;
        }
        int slot = section.getInt("slot", -1);
        if (slot < 0 || slot >= 54) {
            return;
        }
        ItemStack item = ItemBuilder.fromConfig(section, placeholders).hideFlags().build();
        // A null handler becomes a no-op, so clicking a display item still reaches a handler.
        me.gui.set(slot, item, onClick == null ? event -> {} : onClick);
    }

    /** Places a state item at a separately configured slot; a negative slot turns it off. */
    private void placeAt(Side me, String slotKey, ConfigurationSection section, TagResolver[] placeholders,
            Consumer<InventoryClickEvent> onClick) {
        // The slot comes from "<slotKey>-slot" in the gui section, while the item comes from the
        // state section passed in, so one slot shows different items per state.
        int slot = gui().getInt(slotKey + "-slot", -1);
        if (section == null || slot < 0 || slot >= 54) {
            return;
        }
        ItemStack item = ItemBuilder.fromConfig(section, placeholders).hideFlags().build();
        me.gui.set(slot, item, onClick == null ? event -> {} : onClick);
    }

    /**
     * Shift clicks use the large step and other clicks the small one. When unset, money steps are
     * 100 and shard steps 10 for both, and negative settings become zero.
     */
    private double step(String type, ClickType click) {
        String key = click.isShiftClick() ? "large" : "small";
        return Math.max(0, settings().getDouble(type + "-steps." + key, type.equals("money") ? 100 : 10));
    }

    /**
     * Formats with the economy service's own format.
     */
    private String money(double amount) {
        return module.plugin().economy().format(amount);
    }

    private void bottomClick(Side me, InventoryClickEvent event) {
        // Only clicks in the player inventory below the menu offer items.
        if (ended || !(event.getClickedInventory() instanceof PlayerInventory)) {
            return;
        }
        // Double clicks are ignored, since they would gather items rather than target one slot.
        if (event.getClick() == ClickType.DOUBLE_CLICK) {
            return;
        }
        int slot = event.getSlot();
        // Slots 0 to 35 are the main storage and hotbar; armor and offhand slots are refused.
        if (slot < 0 || slot > 35) {
            fail(me.player, "slot-not-allowed");
            return;
        }
        ItemStack current = me.player.getInventory().getItem(slot);
        if (current == null || current.getType().isAir()) {
            return;
        }
        if (module.isBlocked(current)) {
            fail(me.player, "item-blocked");
            return;
        }
        // Looks for an offer already made from this slot, so more of the same stack is added to
        // that offer.
        Offer existing = null;
        for (Offer offer : me.offers) {
            if (offer.slot == slot) {
                existing = offer;
            }
        }
        // A different item now sits in that slot; the stale offer is dropped.
        if (existing != null && !existing.snapshot.isSimilar(current)) {
            me.offers.remove(existing);
            existing = null;
        }
        // For example, a stack of 64 with 40 already offered leaves 24. A left click adds all 24,
        // and a right click adds 1.
        int reserved = existing == null ? 0 : existing.amount;
        int available = current.getAmount() - reserved;
        if (available <= 0) {
            fail(me.player, "already-offered");
            return;
        }
        int add = event.getClick().isRightClick() ? 1 : available;
        if (existing != null) {
            existing.amount += add;
        } else {
            // Only a new offer needs a free offer slot; adding to an existing one always fits.
            if (me.offers.size() >= maxOffers()) {
                fail(me.player, "area-full");
                return;
            }
            // The Offer constructor clones the stack, so later changes to the inventory item do
            // not change the snapshot.
            me.offers.add(new Offer(slot, current, add));
        }
        fx(me.player, "add-item");
        changed(me);
    }

    /**
     * A right click on an amount above one lowers it by one; any other click removes the whole
     * offer.
     */
    private void removeOffer(Side me, Offer offer, ClickType click) {
        if (ended || !me.offers.contains(offer)) {
            return;
        }
        if (click.isRightClick() && offer.amount > 1) {
            offer.amount--;
        } else {
            me.offers.remove(offer);
        }
        fx(me.player, "remove-item");
        changed(me);
    }

    // ---- Money ----

    private void adjustMoney(Side me, double delta) {
        if (ended || !module.moneyEnabled()) {
            return;
        }
        double balance = module.plugin().economy().balance(me.player.getUniqueId());
        // The cap is the smaller of the current balance and max-money (default 1e12).
        double max = Math.min(balance, settings().getDouble("max-money", 1_000_000_000_000d));
        // For example, balance 250, offering 200 and a +100 step give min(250, 300) = 250; another
        // +100 leaves 250 unchanged and reports money-limit.
        double value = Math.max(0, Math.min(max, me.money + delta));
        // An unchanged value means the clamp stopped the step, so the direction of the delta picks
        // the limit message or the zero message.
        if (value == me.money) {
            fail(me.player, delta > 0 ? "money-limit" : "money-zero", Text.ph("balance", money(balance)));
            return;
        }
        me.money = value;
        fx(me.player, "click");
        changed(me);
    }

    private void askMoney(Side me) {
        if (ended || !module.moneyEnabled()) {
            return;
        }
        // startInput sets awaitingInput before the prompt, so the menu closing for chat input does
        // not cancel the trade.
        startInput(me);
        // Both callbacks clear awaitingInput and reopen the menu; only the first receives the
        // typed text.
        ChatInput.ask(me.player, module.raw("money-prompt"), input -> {
            me.awaitingInput = false;
            // The trade may have been cancelled or completed while the player was typing.
            if (ended) {
                return;
            }
            double amount = Format.parseAmount(input);
            double balance = module.plugin().economy().balance(me.player.getUniqueId());
            // A negative parse result counts as unparseable, and the typed text is echoed back.
            if (amount < 0) {
                fail(me.player, "invalid-amount", Text.ph("input", input));
            } else if (amount > balance || amount > settings().getDouble("max-money", 1_000_000_000_000d)) {
                fail(me.player, "money-limit", Text.ph("balance", money(balance)));
            } else {
                // Floor to cents.
                me.money = Format.cents(amount);
                changed(me);
            }
            // The menu is reopened on every outcome, including a rejected amount.
            reopen(me);
        }, () -> {
            me.awaitingInput = false;
            reopen(me);
        });
    }

    // ---- Shards ----

    private void adjustShards(Side me, long delta) {
        if (ended || !module.shardsEnabled()) {
            return;
        }
        // Only the balance caps shards; there is no separate maximum setting.
        long balance = ToolsModule.shards(me.player.getUniqueId());
        long value = Math.max(0, Math.min(balance, me.shards + delta));
        if (value == me.shards) {
            fail(me.player, delta > 0 ? "shards-limit" : "shards-zero", Text.ph("balance", Format.number(balance)));
            return;
        }
        me.shards = value;
        fx(me.player, "click");
        changed(me);
    }

    private void askShards(Side me) {
        if (ended || !module.shardsEnabled()) {
            return;
        }
        startInput(me);
        ChatInput.ask(me.player, module.raw("shards-prompt"), input -> {
            me.awaitingInput = false;
            if (ended) {
                return;
            }
            // Parsed as a decimal and floored below, so 12.9 offers 12 shards.
            double amount = Format.parseAmount(input);
            long balance = ToolsModule.shards(me.player.getUniqueId());
            if (amount < 0) {
                fail(me.player, "invalid-amount", Text.ph("input", input));
            } else if (amount > balance) {
                fail(me.player, "shards-limit", Text.ph("balance", Format.number(balance)));
            } else {
                me.shards = (long) Math.floor(amount);
                changed(me);
            }
            reopen(me);
        }, () -> {
            me.awaitingInput = false;
            reopen(me);
        });
    }

    /** Chat input resets both ready states and stops the countdown. */
    private void startInput(Side me) {
        // Setting this first protects the menu close that follows from counting as a cancel.
        me.awaitingInput = true;
        me.inputSince = System.currentTimeMillis();
        // Renders only when something was actually reset.
        if (firstSide.state != State.NONE || secondSide.state != State.NONE || countdown != null) {
            firstSide.state = State.NONE;
            secondSide.state = State.NONE;
            stopCountdown();
            render();
        }
    }

    /** Any offer change resets both ready states and the countdown. */
    private void changed(Side who) {
        // Recorded before the reset so the other player learns whether their ready state was
        // dropped.
        boolean wasReady = firstSide.state != State.NONE || secondSide.state != State.NONE;
        firstSide.state = State.NONE;
        secondSide.state = State.NONE;
        stopCountdown();
        // Restarts the ready delay, so neither side can ready straight after seeing a change.
        lastChange = System.currentTimeMillis();
        render();
        Side other = who.other();
        // The action bar and effect go only to the other player, who did not make the change.
        if (other.player.isOnline()) {
            Text.actionBar(other.player, module.raw(wasReady ? "offer-changed-reset" : "offer-changed"),
                    Text.ph("player", who.player.getName()));
            fx(other.player, "offer-changed");
        }
    }

    // ---- Ready states ----

    private void clickReady(Side me) {
        if (ended) {
            return;
        }
        Side them = me.other();

        // Readying requires a delay after the last offer change.
        long delay = Math.max(0, settings().getLong("ready-delay-ms", 1500));
        if (me.state == State.NONE && System.currentTimeMillis() - lastChange < delay) {
            fail(me.player, "ready-too-fast");
            return;
        }
        // Never mark ready on an invalid or empty trade.
        if (me.state == State.NONE && validate()) {
            return; // validate already reset both sides
        }
        // The trade is empty only when neither side offers items, money or shards.
        if (me.state == State.NONE && me.offers.isEmpty() && them.offers.isEmpty()
                && me.money <= 0 && them.money <= 0 && me.shards <= 0 && them.shards <= 0) {
            fail(me.player, "trade-empty");
            return;
        }

        switch (me.state) {
            case NONE -> me.state = State.READY;
            // Clicking READY while the other side is still NONE toggles back to NONE; otherwise it
            // confirms.
            case READY -> me.state = them.state == State.NONE ? State.NONE : State.CONFIRMED;
            case CONFIRMED -> me.state = State.READY;
        }
        // Any step away from CONFIRMED stops a running countdown, for example a confirmed side
        // clicking back to READY.
        if (me.state != State.CONFIRMED) {
            stopCountdown();
        }
        // A side unreadying drops a confirmed other side back to ready.
        if (me.state == State.NONE && them.state == State.CONFIRMED) {
            them.state = State.READY;
        }
        fx(me.player, me.state == State.NONE ? "unready" : me.state == State.READY ? "ready" : "confirm");
        // The other side is told only about moves toward readiness, not about unreadying.
        if (them.player.isOnline() && me.state != State.NONE) {
            Text.actionBar(them.player, module.raw(me.state == State.READY ? "other-ready" : "other-confirmed"),
                    Text.ph("player", me.player.getName()));
            fx(them.player, "ready");
        }

        // The countdown starts only when both sides are CONFIRMED in the same click.
        if (firstSide.state == State.CONFIRMED && secondSide.state == State.CONFIRMED) {
            startCountdown();
        }
        render();
    }

    private void startCountdown() {
        // Any earlier timer is cancelled first, so two timers never run at once.
        stopCountdown();
        countdownLeft = Math.max(0, settings().getInt("countdown-seconds", 3));
        // A countdown-seconds of zero or less completes at once without a timer.
        if (countdownLeft == 0) {
            complete();
            return;
        }
        // The first tick shows the full count immediately. The timer then runs every 20 ticks, one
        // second, so with 3 seconds the display goes 3, 2, 1 and completes on the third run.
        tick();
        countdown = Bukkit.getScheduler().runTaskTimer(module.plugin(), () -> {
            // The timer cancels itself if the trade ended between runs.
            if (ended) {
                stopCountdown();
                return;
            }
            countdownLeft--;
            if (countdownLeft <= 0) {
                stopCountdown();
                complete();
                return;
            }
            tick();
            render();
        }, 20L, 20L);
    }

    private void tick() {
        ConfigurationSection section = module.config().getConfigurationSection("effects.countdown");
        float base = section == null ? 1f : (float) section.getDouble("pitch", 1.0);
        // Pitch rises by 0.15 per elapsed second; with base 1.0, a 3-second countdown and 1 second
        // left, it plays at 1.3.
        float pitch = base + 0.15f * (settings().getInt("countdown-seconds", 3) - countdownLeft);
        for (Side side : List.of(firstSide, secondSide)) {
            // The sound plays only when an effects.countdown section exists; the action bar always
            // shows.
            if (section != null) {
                Fx.sound(side.player, section.getString("sound"),
                        (float) section.getDouble("volume", 1.0), pitch);
            }
            Text.actionBar(side.player, module.raw("countdown"), Text.ph("seconds", countdownLeft));
        }
    }

    private void stopCountdown() {
        // Safe to call with no timer running; clearing the field lets renderFor leave countdown
        // mode.
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
    }

    // ---- Validation and completion ----

    /** Drops changed or missing offers and caps amounts, money and shards to what is available. Returns true if changes were made. */
    boolean validate() {
        boolean changed = false;
        Side changedSide = null;
        // Each side is checked against its live inventory, economy balance and shard balance.
        for (Side side : List.of(firstSide, secondSide)) {
            PlayerInventory inventory = side.player.getInventory();
            // Loops over a copy because offers are removed during the loop.
            for (Offer offer : new ArrayList<>(side.offers)) {
                ItemStack current = inventory.getItem(offer.slot);
                // A slot that is now empty or holds a different item drops the offer; a smaller
                // stack only lowers the amount.
                if (current == null || current.getType().isAir() || !current.isSimilar(offer.snapshot)) {
                    side.offers.remove(offer);
                    changed = true;
                    changedSide = side;
                    continue;
                }
                if (current.getAmount() < offer.amount) {
                    offer.amount = current.getAmount();
                    changed = true;
                    changedSide = side;
                }
            }
            double balance = module.plugin().economy().balance(side.player.getUniqueId());
            if (side.money > balance) {
                // Capped money is floored to cents, so a balance of 12.345 caps the offer at
                // 12.34.
                side.money = Math.max(0, Math.floor(balance * 100) / 100);
                changed = true;
                changedSide = side;
            }
            if (side.shards > 0) {
                // With shards turned off, the cap is zero, so any shard offer is cleared.
                long shards = module.shardsEnabled() ? ToolsModule.shards(side.player.getUniqueId()) : 0;
                if (side.shards > shards) {
                    side.shards = Math.max(0, shards);
                    changed = true;
                    changedSide = side;
                }
            }
        }
        // changedSide holds the last side adjusted, so the notice goes to the other player of that
        // side.
        if (changed) {
            changed(changedSide); // resets ready states and notifies the other side
        }
        return changed;
    }

    /** Transfers items, money and shards; earlier withdrawals are refunded if a later one fails. */
    private void complete() {
        if (ended) {
            return;
        }
        // The disconnect check comes first, then a fresh validate, so nothing is moved on stale
        // offers.
        if (!firstSide.player.isOnline() || !secondSide.player.isOnline()) {
            cancel("cancelled-left", null);
            return;
        }
        // A true result means a stake shrank; validate already reset both sides, so both must
        // confirm again.
        if (validate()) {
            broadcast("trade-changed");
            return;
        }
        // On by default. Each direction is checked after the receiver's own offers leave, and the
        // message names the player lacking space.
        if (settings().getBoolean("require-space", true)) {
            if (!fits(firstSide, secondSide)) {
                resetWith("no-space", firstSide.player.getName());
                return;
            }
            if (!fits(secondSide, firstSide)) {
                resetWith("no-space", secondSide.player.getName());
                return;
            }
        }
        EconomyService economy = module.plugin().economy();
        // Money is withdrawn first from the first side, then the second; if the second fails, the
        // first side's money is deposited back.
        if (firstSide.money > 0 && !economy.withdraw(firstSide.player.getUniqueId(), firstSide.money)) {
            resetWith("cant-afford", firstSide.player.getName());
            return;
        }
        if (secondSide.money > 0 && !economy.withdraw(secondSide.player.getUniqueId(), secondSide.money)) {
            if (firstSide.money > 0) {
                economy.deposit(firstSide.player.getUniqueId(), firstSide.money);
            }
            resetWith("cant-afford", secondSide.player.getName());
            return;
        }
        boolean shards = module.shardsEnabled();
        // Both money withdrawals have succeeded by now, so a shard failure refunds both with
        // refundMoney.
        if (shards && firstSide.shards > 0 && !ToolsModule.takeShards(firstSide.player.getUniqueId(), firstSide.shards)) {
            refundMoney();
            resetWith("cant-afford", firstSide.player.getName());
            return;
        }
        if (shards && secondSide.shards > 0 && !ToolsModule.takeShards(secondSide.player.getUniqueId(), secondSide.shards)) {
            // When the second side's shards fail, the first side's shards already taken are
            // returned first.
            if (firstSide.shards > 0) {
                ToolsModule.addShards(firstSide.player.getUniqueId(), firstSide.shards);
            }
            refundMoney();
            resetWith("cant-afford", secondSide.player.getName());
            return;
        }

        // Set before items move, so close handlers, timer runs and heartbeat triggered by later
        // steps return early.
        ended = true;
        stopCountdown();
        // Both inventories are taken from before anything is given, so take only sees each
        // player's own items from before the trade.
        List<ItemStack> fromFirst = take(firstSide);
        List<ItemStack> fromSecond = take(secondSide);
        for (ItemStack item : fromFirst) {
            Market.give(secondSide.player, item);
        }
        for (ItemStack item : fromSecond) {
            Market.give(firstSide.player, item);
        }
        // A payment tax, if configured, goes to no one — it vanishes with the trade.
        double tax = Math.max(0, Math.min(100, settings().getDouble("money-tax-percent", 0))) / 100;
        // The tax is clamped to 0 to 100 percent; with 5 percent, paying 1000 deposits 950.
        if (firstSide.money > 0) {
            economy.deposit(secondSide.player.getUniqueId(), firstSide.money * (1 - tax));
        }
        if (secondSide.money > 0) {
            economy.deposit(firstSide.player.getUniqueId(), secondSide.money * (1 - tax));
        }
        if (shards && firstSide.shards > 0) {
            ToolsModule.addShards(secondSide.player.getUniqueId(), firstSide.shards);
        }
        if (shards && secondSide.shards > 0) {
            ToolsModule.addShards(firstSide.player.getUniqueId(), secondSide.shards);
        }
        // The session is reported ended before the menus close.
        module.sessionEnded(this);
        closeMenus(null);

        for (Side side : List.of(firstSide, secondSide)) {
            Side other = side.other();
            List<ItemStack> received = side == firstSide ? fromSecond : fromFirst;
            // received uses the taxed money and given the full money, so each summary shows what
            // actually changed hands for that player.
            module.msg(side.player, "completed",
                    Text.ph("player", other.player.getName()),
                    Text.ph("received", TradeLog.summary(module, received,
                            other.money * (1 - tax), other.shards)),
                    Text.ph("given", TradeLog.summary(module,
                            side == firstSide ? fromFirst : fromSecond, side.money, side.shards)));
            fx(side.player, "completed");
            Fx.burst(side.player.getLocation().add(0, 1, 0), Particle.HAPPY_VILLAGER, 20, 0.15);
            side.player.updateInventory();
        }
        // The log gets the amounts before tax.
        module.log().record(firstSide.player, secondSide.player, fromFirst, fromSecond,
                firstSide.money, secondSide.money, firstSide.shards, secondSide.shards);
    }

    /**
     * Used only after both money withdrawals succeeded, to undo them when a shard withdrawal
     * fails.
     */
    private void refundMoney() {
        EconomyService economy = module.plugin().economy();
        if (firstSide.money > 0) {
            economy.deposit(firstSide.player.getUniqueId(), firstSide.money);
        }
        if (secondSide.money > 0) {
            economy.deposit(secondSide.player.getUniqueId(), secondSide.money);
        }
    }

    /** Removes this side's offered amounts from its inventory and returns the traded stacks. */
    private static List<ItemStack> take(Side side) {
        PlayerInventory inventory = side.player.getInventory();
        List<ItemStack> taken = new ArrayList<>();
        for (Offer offer : side.offers) {
            ItemStack current = inventory.getItem(offer.slot);
            // Offers whose slot no longer matches or holds too few are skipped and not traded.
            if (current == null || !current.isSimilar(offer.snapshot) || current.getAmount() < offer.amount) {
                continue;
            }
            ItemStack out = current.clone();
            out.setAmount(offer.amount);
            // For example, a stack of 64 with 20 offered trades 20 and leaves a clone of 44 in the
            // slot.
            int left = current.getAmount() - offer.amount;
            if (left <= 0) {
                inventory.setItem(offer.slot, null);
            } else {
                ItemStack rest = current.clone();
                rest.setAmount(left);
                inventory.setItem(offer.slot, rest);
            }
            taken.add(out);
        }
        return taken;
    }

    /** Simulates whether {@code into} can hold all of {@code from}'s offers after its own leave. */
    private static boolean fits(Side into, Side from) {
        ItemStack[] storage = into.player.getInventory().getStorageContents();
        // Works on clones, so the real inventory is never changed by the check.
        ItemStack[] sim = new ItemStack[storage.length];
        for (int i = 0; i < storage.length; i++) {
            sim[i] = storage[i] == null || storage[i].getType().isAir() ? null : storage[i].clone();
        }
        for (Offer offer : into.offers) {
            // First removes the receiver's own offered amounts, since those leave their inventory
            // before anything arrives.
            if (offer.slot >= 0 && offer.slot < sim.length && sim[offer.slot] != null) {
                int left = sim[offer.slot].getAmount() - offer.amount;
                if (left <= 0) {
                    sim[offer.slot] = null;
                } else {
                    sim[offer.slot].setAmount(left);
                }
            }
        }
        // Each incoming offer first tops up similar partial stacks, then fills empty slots with up
        // to a full stack; for example, 130 of a 64-stack item with no partial stacks needs three
        // empty slots (64, 64, 2).
        for (Offer offer : from.offers) {
            ItemStack item = offer.display();
            int left = offer.amount;
            int max = Math.max(1, item.getMaxStackSize());
            for (int i = 0; i < sim.length && left > 0; i++) {
                if (sim[i] != null && sim[i].isSimilar(item) && sim[i].getAmount() < max) {
                    int add = Math.min(left, max - sim[i].getAmount());
                    sim[i].setAmount(sim[i].getAmount() + add);
                    left -= add;
                }
            }
            for (int i = 0; i < sim.length && left > 0; i++) {
                if (sim[i] == null) {
                    int add = Math.min(left, max);
                    sim[i] = item.clone();
                    sim[i].setAmount(add);
                    left -= add;
                }
            }
            // One offer that cannot be placed fails the whole check.
            if (left > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like changed(), this drops both ready states and restarts the ready delay, but it sends the
     * message to both players with the given name.
     */
    private void resetWith(String key, String who) {
        firstSide.state = State.NONE;
        secondSide.state = State.NONE;
        stopCountdown();
        lastChange = System.currentTimeMillis();
        render();
        for (Side side : List.of(firstSide, secondSide)) {
            module.msg(side.player, key, Text.ph("player", who));
            fx(side.player, "error");
        }
    }

    /**
     * Sends a message without placeholders to both players, with the error effect.
     */
    private void broadcast(String key) {
        for (Side side : List.of(firstSide, secondSide)) {
            module.msg(side.player, key);
            fx(side.player, "error");
        }
    }

    // ---- Cancellation ----

    private void closed(Side me) {
        if (ended || me.awaitingInput) {
            return; // closing after the trade ended or during chat input does not cancel
        }
        cancel("cancelled-by", me.player);
    }

    /**
     * Runs only once because of the ended check; a null canceller means the trade ended for a
     * reason such as timeout or distance.
     */
    void cancel(String messageKey, Player by) {
        if (ended) {
            return;
        }
        // ended is set before the menus close, so the close handlers this triggers do not call
        // cancel again.
        ended = true;
        stopCountdown();
        module.sessionEnded(this);
        // The canceller is skipped here; their own menu is closed elsewhere or is already closing.
        closeMenus(by);
        for (Side side : List.of(firstSide, secondSide)) {
            if (!side.player.isOnline()) {
                continue;
            }
            // The canceller gets cancelled-self. Everyone else gets the given key naming the
            // canceller, or the other player when there is none.
            if (by != null && side.player.equals(by)) {
                module.msg(side.player, "cancelled-self");
            } else {
                module.msg(side.player, messageKey,
                        Text.ph("player", by == null ? side.other().player.getName() : by.getName()));
            }
            fx(side.player, "cancelled");
            side.player.updateInventory();
        }
    }

    /** Closes both menus; the still-running close handlers see {@link #ended} and stay quiet. */
    private void closeMenus(Player skip) {
        for (Side side : List.of(firstSide, secondSide)) {
            // Only players still online and looking at their own trade menu are closed, so a
            // different open menu is left alone.
            if (side.player.equals(skip) || !side.player.isOnline() || !side.viewing()) {
                continue;
            }
            side.player.closeInventory();
        }
    }

    /** Periodic safety checks: online state, block reasons, input timeout, menu state and distance. */
    void heartbeat() {
        if (ended) {
            return;
        }
        // The timeout is at least 10 seconds; the default 60 gives 60000 ms.
        long inputTimeout = Math.max(10, settings().getLong("input-timeout-seconds", 60)) * 1000;
        for (Side side : List.of(firstSide, secondSide)) {
            if (!side.player.isOnline()) {
                // The leaving player is passed as the canceller, so the player still online is
                // told who left.
                cancel("cancelled-left", side.player);
                return;
            }
            String blocked = module.blockReason(side.player);
            if (blocked != null) {
                // The block reason becomes part of the message key, for example cancelled-
                // followed by the reason.
                cancel("cancelled-" + blocked, null);
                return;
            }
            if (side.awaitingInput && System.currentTimeMillis() - side.inputSince > inputTimeout) {
                side.awaitingInput = false;
                cancel("cancelled-timeout", null);
                return;
            }
            // A player neither typing nor viewing their menu has left it by some path the close
            // handler missed, and this is treated as cancelling.
            if (!side.awaitingInput && !side.viewing()) {
                cancel("cancelled-by", side.player);
                return;
            }
        }
        String distance = module.distanceProblem(firstSide.player, secondSide.player);
        // The distance is computed every time, but it only cancels the trade when the setting is
        // on and neither player holds the distance bypass (which let the trade open).
        if (distance != null && settings().getBoolean("check-distance-during-trade", true)
                && !firstSide.player.hasPermission("core.trade.bypass.distance")
                && !secondSide.player.hasPermission("core.trade.bypass.distance")) {
            cancel("cancelled-distance", null);
            return;
        }
        validate(); // the offer changed messages fire from inside
    }

    // ---- Helpers ----

    private void fail(Player player, String key, TagResolver... placeholders) {
        Text.actionBar(player, module.raw(key), placeholders);
        fx(player, "deny");
    }

    /**
     * All effects go through Market.fx with this module's config.
     */
    private void fx(Player player, String key) {
        Market.fx(module, player, key);
    }
}
