/*
 * Shares one open host among its tests, with computers at 0 64 0 and 1 64 0 and a third at 0 65 0
 * placed here. Tests switch computers with use, then write outputs and read them back through the
 * Redstone and Utils script objects. After each test the first computer is opened again and its
 * outputs are cleared, so outputs written by one test do not reach the next.
 */
package org.talrono.jscomputer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talrono.jscomputer.TestHost.console;
import static org.talrono.jscomputer.TestHost.enter;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talrono.jscomputer.example.ExampleHost;

class RedstoneAndWorldTest {
    @BeforeAll
    static void start() throws IOException {
        TestHost.startWithComputerOpen();
        // A third computer on top of the first, placed as the first one was.
        BlockState computer = ServerLifecycleHooks.getCurrentServer().overworld().getBlockState(ExampleHost.COMPUTER);
        ServerLifecycleHooks.getCurrentServer().overworld().setBlock(new BlockPos(0, 65, 0), computer, Block.UPDATE_ALL);
        // The block goes into the client level as well as the server level, so both levels hold a
        // computer there.
        Minecraft.getInstance().level.setBlock(new BlockPos(0, 65, 0), computer, Block.UPDATE_ALL);
    }

    @AfterEach
    void backToTheFirstComputer() {
        // use comes first because Redstone.clear acts on the computer that is open.
        enter("use 0 64 0", "Redstone.clear()");
    }

    @Test
    void scriptsQueryTheWorldAroundTheComputer() {
        // -1 64 0 holds a redstone block, the block one east of the computer is the second
        // computer, and the far-off 5000 64 5000 reads as void_air.
        enter("[Utils.getBlock(-1, 64, 0), Utils.getBlockRelative(1, 0, 0), Utils.getBlock(5000, 64, 5000), Utils.getDimension(),"
                + " Utils.now() > 0].join(' ')");
        assertTrue(console().endsWith("\nminecraft:redstone_block jscomputer:computer minecraft:void_air minecraft:overworld true\n/> "));
    }

    @Test
    void outputsAreClampedAndRelativeSidesFollowTheFacing() {
        // The computer faces south, so its front is south and its left is east.
        enter("[Redstone.write('north', 20), Redstone.write('front', -3), Redstone.write('left', 4), Redstone.getOutput('back'),"
                + " Redstone.getOutput('south'), Redstone.getOutput('east'), Redstone.read('west'), Redstone.read()].join(' ')");
        // Trace: 20 clamps to 15 on north, and -3 clamps to 0 on south, the front. Left is east,
        // so it gets 4. Back is north, so it reads 15. West faces the redstone block, so
        // read('west') and read() give 15.
        assertTrue(console().endsWith("\n15 0 4 15 0 4 15 15\n/> "));
        // A write with no side also sets down, as getOutput('down') shows.
        enter("Redstone.write(9); Redstone.getOutput('down')");
        assertTrue(console().endsWith("\n9\n/> "));
        enter("Redstone.read('sideways')");
        assertTrue(console().contains("Unknown side 'sideways'. Use north/south/east/west/up/down or front/back/left/right/top/bottom."));
    }

    @Test
    void aComputerReadsTheOutputsOfTheComputersBesideIt() {
        enter("Redstone.write('east', 7); Redstone.write('top', 5)");
        // The second computer, east of the first, sees the first one's east output of 7 on its
        // west side.
        enter("use 1 64 0", "Redstone.read('west')");
        assertTrue(console().endsWith("\n7\n/> "));
        // The computer above sees the top output of 5 on its bottom side.
        enter("use 0 65 0", "Redstone.read('bottom')");
        assertTrue(console().endsWith("\n5\n/> "));
    }
}
