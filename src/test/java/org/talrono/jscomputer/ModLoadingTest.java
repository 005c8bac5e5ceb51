/*
 * Loads the mod into the host once, then checks what it registered under the jscomputer namespace.
 * It also checks how the example host's placed computer ends up in the world, and that script
 * world queries refuse to run before a computer is opened. Only the placement test starts a
 * server, and no test here opens a computer screen.
 */
package org.talrono.jscomputer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;

import org.brinevel.Utils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talrono.jscomputer.block.ComputerBlock;
import org.talrono.jscomputer.block.ComputerBlockEntity;
import org.talrono.jscomputer.example.ExampleHost;

class ModLoadingTest {
    /**
     * The block, item and block entity type all share this id.
     */
    private static final ResourceLocation COMPUTER_ID = ResourceLocation.fromNamespaceAndPath("jscomputer", "computer");

    @BeforeAll
    static void load() {
        ExampleHost.loadMod();
    }

    @Test
    void theModRegistersItsBlockItemBlockEntityTypeAndTab() {
        assertInstanceOf(ComputerBlock.class, BuiltInRegistries.BLOCK.get(COMPUTER_ID));
        assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.get(COMPUTER_ID));
        // The registry must hold the very type object the mod's holder returns, not an equal copy.
        assertSame(Jscomputer.COMPUTER_BLOCK_ENTITY.get(), BuiltInRegistries.BLOCK_ENTITY_TYPE.get(COMPUTER_ID));

        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("jscomputer", "tab"));
        // Display items are filled only by buildContents, so it has to run before they are read.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        assertEquals("itemGroup.jscomputer", tab.getDisplayName().getString());
        // The tab holds exactly one entry, the computer's block item.
        assertEquals(1, tab.getDisplayItems().size());
        assertSame(BuiltInRegistries.ITEM.get(COMPUTER_ID), tab.getDisplayItems().get(0).getItem());
    }

    @Test
    void aPlacedComputerFacesThePlayerAndGetsItsBlockEntity() throws IOException {
        MinecraftServer server = ExampleHost.startServer();
        // The player looks north, so the front faces south, toward the player.
        assertEquals(Direction.SOUTH, server.overworld().getBlockState(ExampleHost.COMPUTER).getValue(ComputerBlock.FACING));
        assertInstanceOf(ComputerBlockEntity.class, server.overworld().getBlockEntity(ExampleHost.COMPUTER));
    }

    @Test
    void worldQueriesNeedAnOpenedComputer() {
        // A Utils made outside any opened computer has no context, so getBlock throws instead of
        // reading the world.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new Utils().getBlock(0, 64, 0));
        assertEquals("No computer context. Open a computer block first.", e.getMessage());
    }
}
