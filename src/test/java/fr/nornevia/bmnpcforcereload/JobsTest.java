package fr.nornevia.bmnpcforcereload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.nornevia.bmnpcforcereload.api.BMNpcAPI;
import fr.nornevia.bmnpcforcereload.api.event.BMNpcReloadFailureEvent;
import fr.nornevia.bmnpcforcereload.api.event.BMNpcReloadStartEvent;
import fr.nornevia.bmnpcforcereload.api.event.BMNpcReloadSuccessEvent;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.junit.jupiter.api.Test;

/** One test for each job of ../shared/JOBS.md (stats excepted), driven as its users run it. */
class JobsTest extends StandInTest {
    /**
     * The null config makes the plug-in write its own bundled files. The test then expects config,
     * both language files and the database on disk, the enable log line with Folia=false, the
     * bmnpc command owned by this plug-in, and a total placeholder of 0 because no NPC is
     * configured yet.
     */
    @Test void enableWritesFilesRegistersAndLogs() throws Exception {
        boot(SAVES, null);
        for (String f : List.of("config.yml", "lang/fr.yml", "lang/en.yml", "data.db")) assertTrue(Files.exists(data(f)), f);
        assertTrue(server.output.contains("[BMNpcForceReload] BMNpcForceReload 3.1.0 universel activé (Folia=false)."));
        assertEquals(plugin, server.getCommand("bmnpc").getPlugin());
        assertEquals("0", console("papi parse Steve %bmnpc_total%"));
    }

    /**
     * The repair of NPC 1 writes one row. The world load then queues another repair just before
     * the stop, and the 100 ticks after the stop must not add a row. Exactly one row remains, and
     * history() on the closed database returns an empty list instead of that row.
     */
    @Test void disableStopsTasksAndClosesTheDatabase() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        console("bmnpc npc 1");
        tick(20);
        console("world nether");
        server.stop();
        assertFalse(plugin.isEnabled());
        server.tick(100);
        assertEquals(List.of("1"), rows("SELECT count(*) FROM history"));
        assertTrue(plugin.database().history(1, 10).isEmpty());
    }

    /**
     * A bare command, help, an unknown word, a sub-command missing its id, and the long alias with
     * an incomplete add all answer with the help header.
     */
    @Test void helpForNoUnknownOrIncompleteSubCommand() throws Exception {
        boot();
        for (String line : List.of("bmnpc", "bmnpc help", "bmnpc foo", "bmnpc npc", "bmnpcforcereload add 1")) assertTrue(console(line).contains("Commandes /bmnpc"), line);
    }

    /**
     * Alex is not an operator at first, so the refusal leaves npc_5 unwritten. After op, the same
     * chat line creates the entry.
     */
    @Test void permissionsRefuseUntilOperator() throws Exception {
        boot();
        Player alex = server.player("Alex");
        server.chat(alex, "/bmnpc add 5 knight");
        assertEquals("[BMNpc] Vous n'avez pas la permission.", alex.received.get(0));
        assertNull(plugin.getConfig().get("npcs.npc_5"));
        console("op Alex");
        server.chat(alex, "/bmnpc add 5 knight");
        assertEquals(5, plugin.getConfig().getInt("npcs.npc_5.npc-id", 0));
    }

    /**
     * The key my.npc is stored as my_npc, since a dot would split the config path. The defaults
     * checked are enabled, the three reload triggers on, 3 attempts and a 40-tick retry delay.
     * Without a key the entry is named npc_<id>, here npc_8.
     */
    @Test void addWritesASafeKeyWithDefaults() throws Exception {
        boot();
        assertEquals("[BMNpc] NPC 7 ajouté avec le modèle knight.", console("bmnpc add 7 knight my.npc 1"));
        assertEquals(List.of(7, "knight", true, true, true, true, 3, 40), Stream.of("npc-id", "model", "enabled", "reload.on-startup", "reload.on-world-load", "reload.on-chunk-load", "retry.attempts", "retry.delay-ticks").map(k -> plugin.getConfig().get("npcs.my_npc." + k)).toList());
        console("bmnpc add 8 mage");
        assertEquals("mage", plugin.getConfig().getString("npcs.npc_8.model", null));
        assertEquals("[BMNpc] ID de NPC invalide : x", console("bmnpc add x knight"));
    }

    /**
     * Each edit is visible at once through reloadService().entry(). After remove, the whole
     * npcs.npc_1 section is gone.
     */
    @Test void removeSetModelEnableDisableEditTheEntry() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        assertEquals("[BMNpc] Modèle du NPC 1 : mage.", console("bmnpc setmodel 1 mage"));
        assertEquals("mage", plugin.reloadService().entry(1).model());
        assertEquals("[BMNpc] NPC 1 désactivé.", console("bmnpc disable 1"));
        assertFalse(plugin.reloadService().entry(1).enabled());
        console("bmnpc enable 1");
        assertTrue(plugin.reloadService().entry(1).enabled());
        assertEquals("[BMNpc] NPC 1 retiré.", console("bmnpc remove 1"));
        assertNull(plugin.getConfig().get("npcs.npc_1"));
    }

    /**
     * Before any repair both entries show the state never. After NPC 1's repair, inspect reports
     * success and a loaded chunk in world, while the unspawned NPC 2 shows no world ("-"). The
     * history line for NPC 1 ends with its status.
     */
    @Test void listStatusInspectAndHistory() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        console("bmnpc add 2 mage");
        assertEquals("[BMNpc] npc_1 #1 modèle knight état never\n[BMNpc] npc_2 #2 modèle mage état never", console("bmnpc list"));
        assertEquals("[BMNpc] Version 3.1.0, NPC configurés 2, file 0, en cours false, Folia false", console("bmnpc status"));
        console("bmnpc npc 1");
        tick(20);
        assertEquals("[BMNpc] NPC #1 : existe true, spawn true, chunk chargé true, monde world, état success", console("bmnpc inspect 1"));
        assertEquals("[BMNpc] NPC #2 : existe true, spawn false, chunk chargé false, monde -, état never", console("bmnpc inspect 2"));
        assertTrue(console("bmnpc history 1").matches("\\[BMNpc] .+ success "), "history");
    }

    /**
     * A single repair finishes within 20 ticks. It sets the entity's model and writes one row with
     * trigger MANUAL_SINGLE and adapter api. An unconfigured id is refused. The following all
     * keeps the queue busy, so the first npc 1 waits and the second identical one merges into it.
     */
    @Test void repairOneAppliesTheModelAndRecordsIt() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        assertEquals("[BMNpc] Réparation ajoutée à la file.", console("bmnpc npc 1"));
        assertTrue(tick(20).startsWith("[BMNpc] Terminé : 1 réussi(s), 0 échec(s), 0 ignoré(s)"));
        assertEquals("knight", npc(1).getEntity().model);
        assertEquals(List.of("1|success|MANUAL_SINGLE|api"), rows("SELECT npc_id,status,trigger_name,adapter FROM history"));
        assertEquals("[BMNpc] NPC 9 non configuré.", console("bmnpc npc 9"));
        console("bmnpc all");
        console("bmnpc npc 1");
        assertEquals("[BMNpc] Une demande identique attend déjà : fusionnée.", console("bmnpc npc 1"));
    }

    /**
     * With no delay between NPCs the whole run ends within 10 ticks. NPC 1 (spawned) succeeds, and
     * NPC 2 (not spawned, 1 attempt) fails without a retry wait. NPC 3 is disabled and counts as
     * skipped.
     */
    @Test void repairAllCountsSuccessFailureAndSkipped() throws Exception {
        boot();
        set("settings.delay-between-npcs-ticks", 0);
        console("bmnpc add 1 knight");
        console("bmnpc add 2 mage");
        set("npcs.npc_2.retry.attempts", 1);
        console("bmnpc add 3 archer");
        console("bmnpc disable 3");
        console("bmnpc all");
        assertTrue(tick(10).startsWith("[BMNpc] Terminé : 1 réussi(s), 1 échec(s), 1 ignoré(s)"));
    }

    /**
     * The no-NPC warning drops away once entries exist. Entry other reuses id 1 and has 0
     * attempts, which gives two errors. The 10-second interval, below 30, gives the one remaining
     * warning, and errors are listed before warnings.
     */
    @Test void validateReportsErrorsAndWarnings() throws Exception {
        boot();
        assertEquals("[BMNpc] Validation : 0 erreur(s), 1 avertissement(s).\n[BMNpc] Attention : Aucun NPC configuré.", console("bmnpc validate"));
        console("bmnpc add 1 knight");
        console("bmnpc add 1 mage other");
        set("npcs.other.retry.attempts", 0);
        set("settings.interval-seconds", 10);
        assertEquals("[BMNpc] Validation : 2 erreur(s), 1 avertissement(s).\n[BMNpc] Erreur : ID dupliqué: 1\n[BMNpc] Erreur : other: tentatives invalides\n[BMNpc] Attention : Intervalle inférieur à 30 secondes.", console("bmnpc validate"));
    }

    /**
     * The first sync imports NPC 1 under the key knight, taken from its name, with the model from
     * its metadata. NPC 2 has no model and is only counted. The import queues a repair with
     * trigger SYNC. A second sync skips the existing entry. With overwrite, the changed model mage
     * is set back to the detected knight.
     */
    @Test void syncImportsSkipsThenOverwritesAndRepairs() throws Exception {
        boot();
        assertTrue(console("bmnpc sync").contains("Détectés 1, importés 1, mis à jour 0, ignorés 0, sans modèle 1."));
        assertEquals("metadata:model", plugin.getConfig().getString("npcs.knight.sync-source", null));
        tick(20);
        assertEquals(List.of("1|SYNC"), rows("SELECT npc_id,trigger_name FROM history"));
        assertTrue(console("bmnpc sync").contains("importés 0, mis à jour 0, ignorés 1"));
        console("bmnpc setmodel 1 mage");
        assertTrue(console("bmnpc sync overwrite").contains("importés 0, mis à jour 1, ignorés 0"));
        assertEquals("knight", plugin.reloadService().entry(1).model());
    }

    /**
     * The reply is already English, so reload has applied the language. STARTUP rows may appear
     * within the first 600 ticks, so only the AUTOMATIC trigger is checked: it is absent at tick
     * 590 and present by tick 620, despite the 10-second interval.
     */
    @Test void reloadSwitchesLanguageAndRestartsTheTimer() throws Exception {
        boot();
        set("language", "en");
        set("settings.interval-seconds", 10);
        console("bmnpc add 1 knight");
        assertEquals("[BMNpc] Configuration reloaded.", console("bmnpc reload"));
        tick(590);
        assertFalse(rows("SELECT trigger_name FROM history").contains("AUTOMATIC"));
        tick(30);
        assertTrue(rows("SELECT trigger_name FROM history").contains("AUTOMATIC"));
    }

    /**
     * Slots 0 and 1 hold one item per NPC, and 49 and 53 hold the all-repair and reload buttons. A
     * right click on slot 1 disables NPC 2 and turns its item gray. The 20 ticks let the single
     * repair end before the all-run. That run then counts NPC 2 as skipped. The reload button
     * applies the new language. A click on empty slot 30 is still cancelled, the console gets no
     * menu, and Steve's view stays open.
     */
    @Test void adminMenuRepairsTogglesAndReloads() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        console("bmnpc add 2 mage");
        console("op Steve");
        Player steve = server.player("Steve");
        server.chat(steve, "/bmnpc gui");
        var menu = steve.getOpenInventory().getTopInventory();
        assertEquals(List.of(Material.LIME_DYE, Material.RED_DYE, Material.ANVIL, Material.COMPARATOR), Stream.of(0, 1, 49, 53).map(i -> menu.getItem(i).getType()).toList());
        console("click Steve 0");
        assertEquals("[BMNpc] Réparation ajoutée à la file.", steve.received.get(0));
        console("click Steve 1 right");
        assertFalse(plugin.reloadService().entry(2).enabled());
        assertEquals(Material.GRAY_DYE, steve.getOpenInventory().getTopInventory().getItem(1).getType());
        tick(20);
        console("click Steve 49");
        tick(30);
        assertTrue(steve.received.get(steve.received.size() - 1).contains("1 réussi(s), 0 échec(s), 1 ignoré(s)"));
        set("language", "en");
        console("click Steve 53");
        server.chat(steve, "/bmnpc foo");
        assertTrue(steve.received.get(steve.received.size() - 1).contains("/bmnpc commands"));
        var open = steve.getOpenInventory();
        InventoryClickEvent empty = new InventoryClickEvent(open, 30, false);
        server.pluginManager.callEvent(empty);
        assertTrue(empty.isCancelled());
        assertEquals("", console("bmnpc gui"));
        assertEquals(open, steve.getOpenInventory());
    }

    /**
     * A local HTTP server on a free port serves the version lists. /current.json is served inline,
     * and every other path comes from stubs/update. updates.url is set after boot and is read
     * again at each check. The downloaded file takes the running jar's name,
     * BMNpcForceReload-3.1.0.jar, in plugins/update. Once the server is stopped, the check fails
     * with ConnectException.
     */
    @Test void updateTellsAndDownloads() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            byte[] body = path.equals("/current.json") ? "[{\"version_number\": \"3.1.0\"}]".getBytes() : Files.readAllBytes(Path.of("stubs/update" + path));
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        http.start();
        try {
            boot();
            set("updates.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/versions.json");
            assertEquals("[BMNpc] Nouvelle version 3.2.0 disponible (actuelle 3.1.0).", await("bmnpc update"));
            assertTrue(await("bmnpc update download").startsWith("[BMNpc] Version 3.2.0 téléchargée dans "));
            assertEquals(Files.readString(Path.of("stubs/update/BMNpcForceReload-3.2.0.jar")), Files.readString(dir.resolve("plugins/update/BMNpcForceReload-3.1.0.jar")));
            set("updates.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/current.json");
            assertEquals("[BMNpc] BMNpcForceReload 3.1.0 est à jour.", await("bmnpc update"));
        } finally { http.stop(0); }
        assertTrue(await("bmnpc update").startsWith("[BMNpc] Vérification des mises à jour impossible : java.net.ConnectException"));
    }
    /** Types the line, then ticks until the console receives an answer, 10 s at most. */
    String await(String line) throws InterruptedException {
        String got = console(line);
        for (int i = 0; i < 500 && got.isEmpty(); i++) { Thread.sleep(20); got = tick(1); }
        return got;
    }

    /**
     * Sub-commands are filtered by prefix in the order shown. sync offers overwrite as its next
     * word, and history offers the configured ids.
     */
    @Test void tabCompletesSubCommandsSyncModeAndIds() throws Exception {
        boot();
        console("bmnpc add 4 knight");
        assertEquals(List.of("sync", "setmodel", "status"), server.tabComplete(server.console, "bmnpc s"));
        assertEquals(List.of("overwrite"), server.tabComplete(server.console, "bmnpc sync "));
        assertEquals(List.of("4"), server.tabComplete(server.console, "bmnpc history "));
    }

    /**
     * NPC 2 is excluded by on-startup false. NPC 1's STARTUP row appears after tick 399 and by
     * tick 599.
     */
    @Test void startupRepairTakesOnlyEntriesWithOnStartup() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        console("bmnpc add 2 mage");
        set("npcs.npc_2.reload.on-startup", false);
        tick(399);
        assertEquals(List.of(), rows("SELECT npc_id FROM history"));
        tick(200);
        assertEquals(List.of("1|STARTUP"), rows("SELECT npc_id,trigger_name FROM history"));
    }

    /**
     * The world-load repair lands between ticks 39 and 59. Enabling Citizens, /citizens reload and
     * a player's /bm reload each add one PLUGIN_RELOAD row, in that order.
     */
    @Test void worldLoadPluginEnableAndReloadCommandsQueueRepairs() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        console("world nether");
        tick(39);
        assertEquals(List.of(), rows("SELECT npc_id FROM history"));
        tick(20);
        console("enable Citizens");
        tick(80);
        console("citizens reload");
        tick(80);
        server.chat(server.player("Alex"), "/bm reload");
        tick(80);
        assertEquals(List.of("WORLD_LOAD", "PLUGIN_RELOAD", "PLUGIN_RELOAD", "PLUGIN_RELOAD"), rows("SELECT trigger_name FROM history ORDER BY id"));
    }

    /**
     * Two legacy shapes, name: id and 'id': model, both become npc_<id> entries. An entry that
     * already is a map keeps its key, mage. config-version goes to 3, and the old text is kept in
     * config-v2-backup.yml.
     */
    @Test void migrationRewritesBothLegacyShapes() throws Exception {
        boot(SAVES, "config-version: 2\nstats: false\nupdates: {enabled: false}\nnpcs:\n  knight: 12\n  '13': archer\n  mage: {npc-id: 14, model: wizard}\n");
        assertEquals(List.of(3, 12, "knight", 13, "archer", 14, "wizard"), Stream.of("config-version", "npcs.npc_12.npc-id", "npcs.npc_12.model", "npcs.npc_13.npc-id", "npcs.npc_13.model", "npcs.mage.npc-id", "npcs.mage.model").map(k -> plugin.getConfig().get(k)).toList());
        assertTrue(Files.readString(data("config-v2-backup.yml")).contains("knight: 12"));
    }

    /**
     * After NPC 1's repair the placeholders read total 1, queue 0, running false, status success,
     * model knight and 0 failures. A non-numeric id is left unreplaced, and the unconfigured id 5
     * reads never.
     */
    @Test void placeholdersAnswerTheirValues() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        console("bmnpc npc 1");
        tick(20);
        assertEquals("1 0 false success knight 0 %bmnpc_status_x% never", console("papi parse Steve %bmnpc_total% %bmnpc_queue% %bmnpc_running% %bmnpc_status_1% %bmnpc_model_1% %bmnpc_failures_1% %bmnpc_status_x% %bmnpc_status_5%"));
    }

    /**
     * The API future is complete after 20 ticks and the listener sees a start and a success event.
     * Unknown id 9 completes false at once, before any tick. NPC 2 is not spawned and has 1
     * attempt, so its future ends false. The third event recorded is its failure, carrying the
     * error of the last try.
     */
    @Test void apiRepairsAndFiresEvents() throws Exception {
        boot();
        console("bmnpc add 1 knight");
        List<String> seen = new ArrayList<>();
        server.pluginManager.registerEvents(new Listener() {
            @EventHandler public void start(BMNpcReloadStartEvent e) { seen.add(e.getNpcId() + " " + e.getModel() + " " + e.getTrigger()); }
            @EventHandler public void success(BMNpcReloadSuccessEvent e) { seen.add(e.getNpcId() + " " + e.getModel() + " " + e.getAdapter()); }
            @EventHandler public void failure(BMNpcReloadFailureEvent e) { seen.add(e.getNpcId() + " " + e.getModel() + " " + e.getError()); }
        }, plugin);
        CompletableFuture<Boolean> ok = BMNpcAPI.reloadNpc(1);
        tick(20);
        assertTrue(ok.getNow(null));
        assertEquals(List.of("1 knight API", "1 knight api"), seen);
        assertFalse(BMNpcAPI.reloadNpc(9).getNow(null));
        console("bmnpc add 2 mage");
        set("npcs.npc_2.retry.attempts", 1);
        CompletableFuture<Boolean> failed = BMNpcAPI.reloadNpc(2);
        tick(20);
        assertFalse(failed.getNow(null));
        assertEquals("2 mage NPC non spawn", seen.get(2));
    }
}
