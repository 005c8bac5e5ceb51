/*
 * Holds per-computer state: a redstone output strength for each side and an instance id string.
 * The output setters clamp to 0–15. Only when a stored value actually changes do they mark the
 * entity dirty, send a block update to clients and notify neighbours. Both values are saved to and
 * loaded from NBT, and the whole tag is sent to clients on updates.
 */
package org.talrono.jscomputer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.talrono.jscomputer.Jscomputer;

public class ComputerBlockEntity extends BlockEntity {
    private static final String INSTANCE_ID_KEY = "instance_id";
    private static final String OUTPUTS_KEY = "outputs";

    /**
     * One slot per direction, indexed by get3DDataValue, and every side starts at 0.
     */
    private final int[] outputs = new int[Direction.values().length];
    /**
     * An empty string means no id, and setInstanceId turns null or blank input into this.
     */
    private String instanceId = "";

    public ComputerBlockEntity(BlockPos pos, BlockState blockState) {
        super(Jscomputer.COMPUTER_BLOCK_ENTITY.get(), pos, blockState);
    }

    public int getOutput(Direction side) {
        return outputs[side.get3DDataValue()];
    }

    public String getInstanceId() {
        return instanceId == null ? "" : instanceId;
    }

    public boolean hasInstanceId() {
        return instanceId != null && !instanceId.isBlank();
    }

    public void setInstanceId(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) {
            this.instanceId = "";
        } else {
            this.instanceId = instanceId;
        }
        // Marks the entity dirty and pushes a client update even when the id is unchanged, so
        // clients receive it through getUpdateTag.
        setChanged();
        if (level != null) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS | Block.UPDATE_ALL);
        }
    }

    public int setOutput(Direction side, int power) {
        // Returns the value actually stored, so setOutput(side, 20) stores and returns 15.
        int clamped = clampPower(power);
        int sideIndex = side.get3DDataValue();
        // An unchanged value returns early without notifying anything.
        if (outputs[sideIndex] == clamped) {
            return clamped;
        }

        outputs[sideIndex] = clamped;
        markOutputChanged();
        return clamped;
    }

    public void setAllOutputs(int power) {
        int clamped = clampPower(power);
        boolean changed = false;
        for (int i = 0; i < outputs.length; i++) {
            if (outputs[i] != clamped) {
                outputs[i] = clamped;
                changed = true;
            }
        }

        // Notifies at most once, however many sides changed.
        if (changed) {
            markOutputChanged();
        }
    }

    public void clearOutputs() {
        setAllOutputs(0);
    }

    private void markOutputChanged() {
        setChanged();
        notifyNeighbors();
    }

    private void notifyNeighbors() {
        if (level == null) {
            return;
        }

        BlockState state = getBlockState();
        level.sendBlockUpdated(worldPosition, state, state, Block.UPDATE_CLIENTS | Block.UPDATE_ALL);
        // Updates the computer's own neighbours and then the neighbours of each adjacent block,
        // reaching blocks two steps away.
        level.updateNeighborsAt(worldPosition, state.getBlock());
        for (Direction direction : Direction.values()) {
            level.updateNeighborsAt(worldPosition.relative(direction), state.getBlock());
        }
    }

    private int clampPower(int power) {
        // Out-of-range powers are clamped, for example -3 becomes 0 and 20 becomes 15.
        if (power < 0) {
            return 0;
        }
        return Math.min(power, 15);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without the key keeps the current id.
        if (tag.contains(INSTANCE_ID_KEY)) {
            instanceId = tag.getString(INSTANCE_ID_KEY);
        }
        int[] savedOutputs = tag.getIntArray(OUTPUTS_KEY);
        // A saved array of any other length is ignored, leaving the current outputs.
        if (savedOutputs != null && savedOutputs.length == outputs.length) {
            System.arraycopy(savedOutputs, 0, outputs, 0, outputs.length);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A blank id is not written, so loading that tag keeps the default empty id.
        if (instanceId != null && !instanceId.isBlank()) {
            tag.putString(INSTANCE_ID_KEY, instanceId);
        }
        // The clone gives the tag its own copy instead of the live array.
        tag.putIntArray(OUTPUTS_KEY, outputs.clone());
    }

    /**
     * Clients get the whole tag, so a block update carries the instance id to them.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from this entity's update tag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
