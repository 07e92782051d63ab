/*
 * Bukkit entry point that builds each feature module on enable, turns it on, and keeps it in a
 * list so that disable can close them all. start runs a module's enable step before storing it, so
 * a module whose enable throws is never added and never closed. Close failures are logged and
 * skipped, so one failing module does not stop the rest from closing. The language texts load only
 * after the default config is written, and lang() returns null until onEnable has run.
 */
package draratec.logiccraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import draratec.logiccraft.lang.Lang;
import draratec.logiccraft.modules.ambient.AmbientSoundModule;
import draratec.logiccraft.modules.ambient.WaterDripAmbienceModule;
import draratec.logiccraft.modules.blockphysics.BlockPhysicsModule;
import draratec.logiccraft.modules.blockphysics.CampfireCookAssistModule;
import draratec.logiccraft.modules.blockphysics.DoorSyncModule;
import draratec.logiccraft.modules.blockphysics.HarvestReplantModule;
import draratec.logiccraft.modules.cavequake.CaveQuakeModule;
import draratec.logiccraft.modules.dynamiclight.DynamicLightModule;
import draratec.logiccraft.modules.fastflow.FastFlowModule;
import draratec.logiccraft.modules.foodhint.FoodHintModule;
import draratec.logiccraft.modules.ghosthud.BiomeTitleModule;
import draratec.logiccraft.modules.ghosthud.GhostHudModule;
import draratec.logiccraft.util.TickUtil;

import org.bukkit.plugin.java.JavaPlugin;

public final class LogicCraftPlugin extends JavaPlugin {

    /**
     * Every started module, in start order; onDisable closes them in that same order and then
     * empties the list.
     */
    private final List<AutoCloseable> modules = new ArrayList<>();
    private Lang lang;

    @Override
    public void onEnable() {
        // Runs first, so that the data folder holds config.yml before any module is built.
        saveDefaultConfig();
        lang = new Lang(this);

        // Each module checks its own modules.<name>.enabled.
        start(new GhostHudModule(this), GhostHudModule::enable);
        start(new BiomeTitleModule(this), BiomeTitleModule::enable);
        start(new FoodHintModule(this), FoodHintModule::enable);
        start(new DynamicLightModule(this), DynamicLightModule::enable);
        start(new CaveQuakeModule(this), CaveQuakeModule::enable);
        start(new AmbientSoundModule(this), AmbientSoundModule::enable);
        start(new WaterDripAmbienceModule(this), WaterDripAmbienceModule::enable);
        start(new BlockPhysicsModule(this), BlockPhysicsModule::enable);
        start(new CampfireCookAssistModule(this), CampfireCookAssistModule::enable);
        start(new DoorSyncModule(this), DoorSyncModule::enable);
        start(new HarvestReplantModule(this), HarvestReplantModule::enable);
        start(new FastFlowModule(this), FastFlowModule::enable);
    }

    private <M extends AutoCloseable> void start(M module, Consumer<M> enable) {
        // If enable throws, the exception ends onEnable here and this module is never added, so
        // onDisable will not close it.
        enable.accept(module);
        modules.add(module);
    }

    @Override
    public void onDisable() {
        for (AutoCloseable module : modules) {
            try {
                module.close();
            } catch (Exception e) {
                getLogger().warning("Could not close " + module.getClass().getSimpleName() + ": " + e);
            }
        }
        modules.clear();
    }

    public Lang lang() {
        return lang;
    }

    /** The server's current tick. */
    public int nowTick() {
        return (int) TickUtil.now();
    }

    public int getTick() {
        return nowTick();
    }
}
