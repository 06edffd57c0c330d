/*
 * Builds a solid cube of float block offsets around a centre point placed above the player and
 * loads the chunks under its footprint. It then passes the centre and offsets to a new
 * FreePhysicsCluster, which it registers in ACTIVE. Unlike the independent-blocks command, it
 * gives one shared centre and local offsets, with no per-block world positions or velocities. A
 * per-tick spawn count spreads creation over roughly SPAWN_TICKS ticks.
 */
package com.NordeVo.PhosphorTech.commands;

import com.NordeVo.PhosphorTech.physics.FreePhysicsCluster;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * /spawnphysicscube [size]
 *
 * Spawns a size³ cube of Rock_Stone as a single {@link FreePhysicsCluster}
 * above the player.
 */
public class SpawnPhysicsCubeCommand extends AbstractPlayerCommand {

    private static final String BLOCK_ID   = "Rock_Stone";
    private static final int    DEFAULT_SIZE  = 22;// 22³ ≈ 10 648 blocks
    /**
     * Target tick count; it feeds only the spawnsPerTick division and the chat message.
     */
    private static final int    SPAWN_TICKS   = 30;

    private final DefaultArg<Integer> sizeArg;
    /**
     * Block width of one chunk, used to convert footprint coordinates into chunk coordinates.
     */
    private static final int CHUNK_SIZE = 16;

    public SpawnPhysicsCubeCommand() {
        super("spawnphysicscube", "Spawns a ~10k block physics cube above you.");
        setPermissionGroup(GameMode.Creative);
        requirePermission("phosphortech.spawnphysicscube");
        this.sizeArg = this.withDefaultArg("size", "Side length (default 22)",
                ArgTypes.INTEGER, DEFAULT_SIZE, String.valueOf(DEFAULT_SIZE));
    }

    @Override
    protected void execute(
            @Nonnull CommandContext ctx,
            @Nonnull Store<EntityStore> es,
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        int size = ctx.get(sizeArg);
        // Size is clamped to 1..50, so total never exceeds 125000 and the int product cannot
        // overflow.
        if (size < 1) size = 1;
        if (size > 50) {
            ctx.sendMessage(Message.raw("[PhosphorTech] Size capped at 50."));
            size = 50;
        }

        final int   total = size * size * size;
        // For size 22, half is 10.5, so offsets span -10.5..10.5 around the centre.
        final float half  = (size - 1) * 0.5f;
        // Radius of the sphere enclosing the cube, plus half a block.
        final float bsphere = (float) (Math.sqrt(3.0) * half) + 0.5f;

        // Centre of the cube: bounding-sphere radius plus 5 blocks above the player.
        double cx = playerRef.getTransform().getPosition().x;
        // For size 22, bsphere = sqrt(3) * 10.5 + 0.5 ≈ 18.69, which puts the centre about 23.69
        // blocks above the player.
        double cy = playerRef.getTransform().getPosition().y + bsphere + 5.0;
        double cz = playerRef.getTransform().getPosition().z;

        // Offsets are relative to (cx, cy, cz); entry idx = dx*size*size + dy*size + dz, with dz
        // varying fastest.
        float[] lx = new float[total];
        float[] ly = new float[total];
        float[] lz = new float[total];

        int idx = 0;
        for (int dx = 0; dx < size; dx++) {
            for (int dy = 0; dy < size; dy++) {
                for (int dz = 0; dz < size; dz++) {
                    lx[idx] = dx - half;
                    ly[idx] = dy - half;
                    lz[idx] = dz - half;
                    idx++;
                }
            }
        }

        // Pre-load the square of chunks the cube footprint spans before spawning.
        prewarmSpawnChunks(world, cx - half, cx + half, cz - half, cz + half);

        // Ceiling division spreads total over SPAWN_TICKS: size 1 gives (1 + 29) / 30 = 1 per
        // tick, and the default 10648 gives 355.
        int spawnsPerTick = Math.max(1, (total + SPAWN_TICKS - 1) / SPAWN_TICKS);

        FreePhysicsCluster cluster = new FreePhysicsCluster(
                world, BLOCK_ID, spawnsPerTick, cx, cy, cz, lx, ly, lz);
        // Registration in ACTIVE makes the cluster visible to /entityclean.
        FreePhysicsCluster.ACTIVE.put(cluster.id, cluster);

        ctx.sendMessage(Message.raw("[PhosphorTech] Spawning " + total + " blocks ("
                + size + "³) as cluster #" + cluster.id
                + " over ~" + SPAWN_TICKS + " ticks."));
    }

    /**
     * Walks the square of chunks covered by the given X/Z footprint and
     * loads each through {@link ChunkAccess#getChunkAsync}, blocking until
     * each one has finished. Load failures are ignored.
     */
    private static void prewarmSpawnChunks(World world,
                                           double minX, double maxX,
                                           double minZ, double maxZ) {
        // Flooring first makes negative positions round down: -0.5 becomes -1, which is chunk -1,
        // where a plain int cast would give chunk 0.
        int minChunkX = Math.floorDiv((int) Math.floor(minX),CHUNK_SIZE);
        int maxChunkX = Math.floorDiv((int) Math.floor(maxX),CHUNK_SIZE);
        int minChunkZ = Math.floorDiv((int) Math.floor(minZ),CHUNK_SIZE);
        int maxChunkZ = Math.floorDiv((int) Math.floor(maxZ),CHUNK_SIZE);
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                try {
                    // Each chunk is identified by the block coordinates of its minimum corner,
                    // cx*16 and cz*16.
                    ChunkAccess.getChunkAsync(world,
                            ChunkUtil.indexChunkFromBlock(cx * CHUNK_SIZE, cz * CHUNK_SIZE)).join();
                } catch (Throwable ignored) {}
            }
        }
    }
}
