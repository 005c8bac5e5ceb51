/*
 * Hooks game events: the shell history is saved whenever a level is saved and again when the
 * server stops. When a player logs out, that player's computer session is removed.
 */
package org.talrono.jscomputer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.brinevel.Shell;
import org.talrono.jscomputer.network.ComputerNetwork;

@EventBusSubscriber(modid = Jscomputer.MODID)
public class ModEvents {

    /**
     * Save events fire per level, so one world save can save the history several times.
     */
    @SubscribeEvent
    public static void onLevelSave(LevelEvent.Save event) {
        Shell.saveHistory();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        Shell.saveHistory();
    }

    /**
     * A player who leaves sends no Close, so the session and its output listener end here.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server players are passed on, since removeSession takes a ServerPlayer.
        if (event.getEntity() instanceof ServerPlayer player) {
            ComputerNetwork.removeSession(player);
        }
    }
}
