// Stand-in for the BetterModel plug-in and its API class: applyModel records the model on the
// entity and prints it, and refuses while the plug-in is disabled.
package kr.toxicity.model.api;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public class BetterModel extends JavaPlugin {
    public void applyModel(Entity entity, String model) {
        if (!isEnabled()) throw new IllegalStateException("BetterModel is disabled");
        entity.model = model;
        getLogger().info("Model " + model + " applied to " + entity.getName() + " at " + entity.getLocation());
    }
}
