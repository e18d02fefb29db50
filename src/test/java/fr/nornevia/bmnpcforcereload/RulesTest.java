package fr.nornevia.bmnpcforcereload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.nornevia.bmnpcforcereload.api.BMNpcAPI;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest extends StandInTest {
    /**
     * NPC 2 keeps the default 3 attempts 40 ticks apart, so its tries end near tick 80, and NPC 9
     * is only tried after it. No row exists at tick 79. Each NPC then gets exactly one row,
     * carrying the last try's message.
     */
    @Test void retriesAreUsedUpByUnspawnedAndMissingNpcsWithOneRow() throws Exception {
        boot();
        console("bmnpc add 2 mage");
        console("bmnpc add 9 ghost");
        set("npcs.npc_9.retry.attempts", 1);
        console("bmnpc all");
        tick(79);
        assertEquals(List.of(), rows("SELECT npc_id FROM history"));
        assertTrue(tick(30).contains("0 réussi(s), 2 échec(s)"));
        assertEquals(List.of("2|failed|NPC non spawn", "9|failed|NPC Citizens introuvable"), rows("SELECT npc_id,status,message FROM history"));
    }

    /**
     * The first npc 1 starts running at once, so the second one only waits and is not merged. A
     * second API call for NPC 2 while it waits gets false immediately. The waiting future also
     * ends false, because NPC 2 fails. With merging off, a second all is queued rather than
     * merged.
     */
    @Test void duplicatesMergeOnlyWhileWaitingAndTheApiGetsFalse() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        console("bmnpc add 2 mage");
        set("npcs.npc_2.retry.attempts", 1);
        assertEquals("[BMNpc] Réparation ajoutée à la file.", console("bmnpc npc 1"));
        assertEquals("[BMNpc] Réparation ajoutée à la file.", console("bmnpc npc 1"));
        CompletableFuture<Boolean> waiting = BMNpcAPI.reloadNpc(2);
        assertFalse(BMNpcAPI.reloadNpc(2).getNow(null));
        tick(40);
        assertFalse(waiting.getNow(null));
        set("queue.merge-duplicate-requests", false);
        console("bmnpc all");
        assertEquals("[BMNpc] Réparation ajoutée à la file.", console("bmnpc all"));
    }

    /**
     * NPC 1 stands at x 10.5 and z -3.5, so flooring by 16 gives chunk (0,-1), where truncating
     * would give (0,0). A load with on-chunk-load off sets no cooldown, and the load of (0,0) does
     * not match. The load 39 ticks after the matching one adds no row, leaving a single CHUNK_LOAD
     * row.
     */
    @Test void chunkLoadFloorsNegativeCoordinatesAndStampsTheCooldownOnlyOnAMatch() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        set("npcs.npc_1.reload.on-chunk-load", false);
        console("chunk world 0 -1");
        set("npcs.npc_1.reload.on-chunk-load", true);
        console("chunk world 0 0");
        tick(40);
        assertEquals(List.of(), rows("SELECT npc_id FROM history"));
        console("chunk world 0 -1");
        tick(19);
        assertEquals(List.of(), rows("SELECT npc_id FROM history"));
        tick(20);
        console("chunk world 0 -1");
        tick(40);
        assertEquals(List.of("1|CHUNK_LOAD"), rows("SELECT npc_id,trigger_name FROM history"));
    }

    /**
     * Sync reads this trait's model field and reports the source as trait:BetterModelTrait.
     */
    public static class BetterModelTrait extends Trait { String model = "mage"; }

    /**
     * NPC 1's metadata knight wins over its trait's mage, and NPC 2 has only the trait. For NPC 3
     * the saved traits.bettermodel.model wizard beats the plain top-level model. NPC 4's model
     * contains a space and is not imported. Keys are listed in insertion order.
     */
    @Test void detectionPrefersMetadataThenTraitsThenTheBestSavedPath() throws Exception {
        boot("""
                npc:
                  '1': {name: Knight, spawned: true, metadata: {model: knight}}
                  '2': {name: Archer, spawned: true}
                  '3': {name: Wizard, model: plain, traits: {bettermodel: {model: wizard}}}
                  '4': {name: Bad, metadata: {model: my model}}
                """, quietConfig());
        npc(1).addTrait(new BetterModelTrait());
        npc(2).addTrait(new BetterModelTrait());
        console("bmnpc sync");
        assertEquals(List.of("knight|metadata:model", "mage|trait:BetterModelTrait", "wizard|citizens-saves:traits.bettermodel.model"),
                plugin.getConfig().getConfigurationSection("npcs").getKeys(false).stream().map(k -> plugin.getConfig().getString("npcs." + k + ".model", "") + "|" + plugin.getConfig().getString("npcs." + k + ".sync-source", "")).toList());
    }

    /**
     * The colour code and the punctuation are stripped, giving shop_keeper. Both shop_keeper and
     * shop_keeper_7 are already taken, so the import ends up under shop_keeper_7_2.
     */
    @Test void syncKeysAvoidClashes() throws Exception {
        boot("npc:\n  '7': {name: '§aShop Keeper!', metadata: {model: seller}}\n", quietConfig());
        console("bmnpc add 5 a shop_keeper");
        console("bmnpc add 6 b shop_keeper_7");
        assertTrue(console("bmnpc sync").contains("importés 1"));
        assertEquals(7, plugin.getConfig().getInt("npcs.shop_keeper_7_2.npc-id", 0));
    }

    /**
     * With a limit of 2 rows per NPC, two successes and one failure from an unknown command leave
     * only the two newest rows, failed then success. The state still counts 2 successes and 1
     * failure and keeps the last success time.
     */
    @Test void databaseCountsKeepsLastSuccessTrimsAndListsNewestFirst() throws Exception {
        boot();
        set("sqlite.history-limit-per-npc", 2);
        console("bmnpc add 1 knight");
        set("npcs.npc_1.retry.attempts", 1);
        for (String template : List.of("npc select %npc_id%", "npc select %npc_id%", "nosuch %model%")) {
            set("settings.command-template", template);
            set("bettermodel.mode", "command");
            console("bmnpc npc 1");
            tick(20);
        }
        Database.State s = plugin.database().state(1);
        assertEquals(List.of("failed", 2L, 1L, true), List.of(s.status(), s.successes(), s.failures(), s.lastSuccess() > 0));
        assertEquals(List.of("failed", "success"), plugin.database().history(1, 10).stream().map(Database.History::status).toList());
    }

    /**
     * With BetterModel disabled, api mode without fallback fails with no adapter. The auto and
     * command modes succeed through the command adapter. The last template is split on &&, with
     * the model filled in, and fails on the refused middle step. The NPC's data holds knight,
     * while its entity has no model.
     */
    @Test void betterModelModesAndFallback() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        set("npcs.npc_1.retry.attempts", 1);
        server.pluginManager.disablePlugin((JavaPlugin) server.pluginManager.getPlugin("BetterModel"));
        for (String mode : List.of("api", "auto", "command")) {
            set("bettermodel.mode", mode);
            set("bettermodel.fallback-to-command", !mode.equals("api"));
            console("bmnpc npc 1");
            tick(20);
        }
        set("bettermodel.fallback-to-command", true);
        set("bettermodel.mode", "api");
        set("settings.command-template", "npc select %npc_id% && nosuch %model% && npc model never");
        console("bmnpc npc 1");
        tick(20);
        assertEquals(List.of("failed||null", "success|command|", "success|command|", "failed||Commande refusée: nosuch knight"), rows("SELECT status,adapter,message FROM history ORDER BY id"));
        assertEquals("knight", npc(1).data().get("model"));
        assertNull(npc(1).getEntity().model);
    }

    /**
     * A variable such as <red>x is inserted literally, not read as formatting. Once the removed
     * line is deleted from fr.yml and the plug-in reloads, the reply names the missing key.
     */
    @Test void messagesEscapeVariablesAndShowMissingKeys() throws Exception {
        boot();
        assertEquals("[BMNpc] NPC 3 ajouté avec le modèle <red>x.", console("bmnpc add 3 <red>x"));
        Files.writeString(data("lang/fr.yml"), Files.readString(data("lang/fr.yml")).replaceAll("(?m)^removed:.*$", ""));
        console("bmnpc reload");
        assertEquals("[BMNpc] Missing message: removed", console("bmnpc remove 3"));
    }
}
