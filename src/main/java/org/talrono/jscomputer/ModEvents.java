package org.talrono.jscomputer;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.brinevel.Shell;

@EventBusSubscriber(modid = Jscomputer.MODID)
public class ModEvents {

    /**
     * History is saved on each level save and again once the server has stopped.
     */
    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        Shell.saveHistory();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        Shell.saveHistory();
    }
}
