/*
 * Builds a 54-slot admin chest menu of the configured NPCs and turns clicks in it into repair,
 * enable/disable and config-reload actions. open fills up to 45 slots with one dye per entry,
 * records for each player which NPC id sits in each slot, and puts a repair-all button in slot 49
 * and a config-reload button in slot 53. click recognises the menu by comparing the view title
 * with the same rendered text open uses, so the two strings must stay identical; it then maps the
 * raw slot back to an NPC id through the recorded list.
 */
package fr.nornevia.bmnpcforcereload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class AdminGui implements Listener {
    /**
     * Maps a player's UUID to NPC ids in slot order, so list index i is slot i. Each call to open
     * replaces the player's list, and nothing here removes it.
     */
    private final BMNpcForceReloadPlugin plugin; private final Map<UUID,List<Integer>> shown=new HashMap<>();
    public AdminGui(BMNpcForceReloadPlugin plugin){this.plugin=plugin;}
    /**
     * The dye is gray when the entry is disabled, lime when Citizens reports it spawned, and red
     * otherwise. Entries past the 45th are left out so the bottom row stays free for the buttons.
     * A missing database state is shown as "never".
     */
    public void open(Player x){Inventory inv=Bukkit.createInventory(null,54,plugin.messages().raw("<dark_gray>BMNpcForceReload — Administration"));List<Integer> ids=new ArrayList<>();int slot=0;for(NpcEntry e:plugin.reloadService().entries()){if(slot>=45)break;var i=plugin.citizens().inspect(e.npcId());var s=plugin.database().state(e.npcId());Material m=!e.enabled()?Material.GRAY_DYE:i.spawned()?Material.LIME_DYE:Material.RED_DYE;ItemStack it=new ItemStack(m);ItemMeta im=it.getItemMeta();im.displayName(plugin.messages().raw("<aqua>"+e.key()+" <gray>#"+e.npcId()));im.lore(List.of(plugin.messages().raw("<gray>Modèle: <white>"+e.model()),plugin.messages().raw("<gray>Spawn: <white>"+i.spawned()),plugin.messages().raw("<gray>État: <white>"+(s==null?"never":s.status())),plugin.messages().raw("<yellow>Clic gauche: réparer"),plugin.messages().raw("<yellow>Clic droit: activer/désactiver")));it.setItemMeta(im);inv.setItem(slot++,it);ids.add(e.npcId());}inv.setItem(49,item(Material.ANVIL,"<green>Réparer tous les NPC"));inv.setItem(53,item(Material.COMPARATOR,"<yellow>Recharger la configuration"));shown.put(x.getUniqueId(),ids);x.openInventory(inv);}
    private ItemStack item(Material m,String n){ItemStack i=new ItemStack(m);ItemMeta x=i.getItemMeta();x.displayName(plugin.messages().raw(n));i.setItemMeta(x);return i;}
    /**
     * Cancelling the click keeps items from being moved out of the menu. A right click toggles the
     * NPC and reopens the menu so the dye colours refresh. Any other click queues a repair. Raw
     * slots outside the recorded list, such as the player's own inventory at 54 and up, do
     * nothing.
     */
    @EventHandler public void click(InventoryClickEvent e){if(!(e.getWhoClicked() instanceof Player x)||!e.getView().title().equals(plugin.messages().raw("<dark_gray>BMNpcForceReload — Administration")))return;e.setCancelled(true);if(e.getRawSlot()==49){plugin.reloadService().enqueueAll(ReloadService.Trigger.GUI,x);return;}if(e.getRawSlot()==53){plugin.reloadPlugin();open(x);return;}var ids=shown.get(x.getUniqueId());if(ids!=null&&e.getRawSlot()>=0&&e.getRawSlot()<ids.size()){int id=ids.get(e.getRawSlot());if(e.isRightClick()){plugin.toggle(id);open(x);}else plugin.reloadService().enqueueNpc(id,ReloadService.Trigger.GUI,x);}}
}
