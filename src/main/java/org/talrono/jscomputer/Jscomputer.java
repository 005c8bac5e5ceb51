package org.talrono.jscomputer;

import com.mojang.logging.LogUtils;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.talrono.jscomputer.block.ComputerBlock;
import org.talrono.jscomputer.block.ComputerBlockEntity;
import org.talrono.jscomputer.network.ComputerNetwork;

/**
 * Mod entry class. The registers and their entries are created when the class loads, and they are
 * attached to the mod event bus in the constructor. Nothing is registered until that happens.
 */
@Mod(Jscomputer.MODID)
public class Jscomputer
{
    // Define mod id in a common place for everything to reference
    public static final String MODID = "jscomputer";
    // Directly reference a slf4j logger using LogUtils
    private static final Logger LOGGER = LogUtils.getLogger();
    // Create a Deferred Register to hold Blocks which will all be registered under the "jscomputer" namespace
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MODID);
    // Create a Deferred Register to hold Items which will all be registered under the "jscomputer" namespace
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    // Create a Deferred Register to hold BlockEntityTypes which will all be registered under the "jscomputer" namespace
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MODID);
    // Create a Deferred Register to hold CreativeModeTabs which will all be registered under the "jscomputer" namespace
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    // Creates a new Block with the id "jscomputer:computer", combining the namespace and path
    public static final DeferredBlock<ComputerBlock> COMPUTER = BLOCKS.register("computer",
            () -> new ComputerBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(1.5F, 3600000.0F)));

    /**
     * Block entity type valid only on the computer block. COMPUTER.get() runs inside the supplier,
     * so it is called when the registry is filled rather than at class load. The null third
     * argument is the data fixer type, and this type has none.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ComputerBlockEntity>> COMPUTER_BLOCK_ENTITY = BLOCK_ENTITY_TYPES.register(
            "computer",
            () -> new BlockEntityType<>(ComputerBlockEntity::new, Set.of(COMPUTER.get()), null)
    );

    // Creates a new BlockItem with the id "jscomputer:computer", combining the namespace and path
    public static final DeferredItem<BlockItem> COMPUTER_ITEM = ITEMS.registerSimpleBlockItem("computer", COMPUTER);

    // Creates a creative tab with the id "jscomputer:tab" containing the computer block
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB = CREATIVE_MODE_TABS.register("tab", () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.jscomputer")) //The language key for the title of your CreativeModeTab
            .icon(() -> COMPUTER.get().asItem().getDefaultInstance())
            .displayItems((parameters, output) -> {
                // The tab lists a single entry, the computer block, added in its item form.
                output.accept(COMPUTER.get());
            }).build());

    // The constructor for the mod class is the first code that is run when your mod is loaded.
    // FML will recognize some parameter types like IEventBus or ModContainer and pass them in automatically.
    public Jscomputer(IEventBus modEventBus, ModContainer modContainer)
    {
         // Register the Deferred Register to the mod event bus so blocks get registered
         BLOCKS.register(modEventBus);
         // Register the Deferred Register to the mod event bus so items get registered
         ITEMS.register(modEventBus);
         // Register the Deferred Register to the mod event bus so block entities get registered
         BLOCK_ENTITY_TYPES.register(modEventBus);
         // Register the Deferred Register to the mod event bus so tabs get registered
         CREATIVE_MODE_TABS.register(modEventBus);
         // Register the computer's payloads when the network asks for them
         modEventBus.addListener(RegisterPayloadHandlersEvent.class, event -> ComputerNetwork.register(event.registrar("1")));
    }

}
