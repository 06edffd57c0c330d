/*
 * Builds a cubic grid of world positions with small random starting velocities above the player
 * and loads the chunks under the grid's footprint. It then hands everything to a new
 * IndependentPhysicsCluster, which it registers in ACTIVE so /entityclean can later find it. The
 * six double arrays are parallel: index i in each describes the same block. A per-tick spawn count
 * derived from SPAWN_TICKS is passed in so creation is spread over roughly that many ticks.
 */
package com.NordeVo.PhosphorTech.commands;

import com.NordeVo.PhosphorTech.physics.IndependentPhysicsCluster;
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
 * /spawnphysicsblocks [size] [impulse]
 *
 * Spawns a size³ grid of {@link IndependentPhysicsCluster} members above the
 * player, each with a small random initial velocity.
 */
public class SpawnPhysicsBlocksCommand extends AbstractPlayerCommand {

    private static final String BLOCK_ID   = "Rock_Stone";
    private static final int    DEFAULT_SIZE  = 22;  // 22³ ≈ 10 648 blocks
    /**
     * Target number of ticks for spawning; it only feeds the spawnsPerTick division and the chat
     * message.
     */
    private static final int    SPAWN_TICKS   = 30;
    /**
     * Each velocity component is (random - 0.5) times this value, so x and z fall in [-0.02, 0.02)
     * and y, halved again, in [-0.01, 0.01).
     */
    private static final double SCATTER_VEL   = 0.04;

    private final DefaultArg<Integer> sizeArg;
    private final DefaultArg<Boolean> impulseArg;
    /**
     * Block width of one chunk, used when turning block coordinates into chunk coordinates during
     * preloading.
     */
    private static final int CHUNK_SIZE = 16;

    public SpawnPhysicsBlocksCommand() {
        super("spawnphysicsblocks", "Spawns ~10k independent physics blocks above you.");
        setPermissionGroup(GameMode.Creative);
        requirePermission("phosphortech.spawnphysicsblocks");
        this.sizeArg    = this.withDefaultArg("size",    "Side length (default 22)",
                ArgTypes.INTEGER, DEFAULT_SIZE, String.valueOf(DEFAULT_SIZE));
        this.impulseArg = this.withDefaultArg("impulse", "Apply angular impulse on spawn (default true)",
                ArgTypes.BOOLEAN, true, "true");
    }

    @Override
    protected void execute(
            @Nonnull CommandContext ctx,
            @Nonnull Store<EntityStore> es,
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        int     size    = ctx.get(sizeArg);
        // Boolean.TRUE.equals maps a null argument to false instead of failing on unboxing.
        boolean impulse = Boolean.TRUE.equals(ctx.get(impulseArg));

        // Size is clamped to 1..50: values below 1 are raised silently, while values above 50 are
        // lowered with a notice, giving at most 125000 blocks.
        if (size < 1) size = 1;
        if (size > 50) {
            ctx.sendMessage(Message.raw("[PhosphorTech] Size capped at 50."));
            size = 50;
        }

        final int   total = size * size * size;
        // Offset that centres indices 0..size-1 on the origin; for size 22, half is 10.5, so
        // offsets run from -10.5 to 10.5.
        final float half  = (size - 1) * 0.5f;

        double ox = playerRef.getTransform().getPosition().x;
        // The centre is lifted by half plus 5, so the lowest layer, at oy + (0 - half), lies 5
        // blocks above the player's y.
        double oy = playerRef.getTransform().getPosition().y + half + 5.0;
        double oz = playerRef.getTransform().getPosition().z;

        double[] wx = new double[total];
        double[] wy = new double[total];
        double[] wz = new double[total];
        double[] ivx = new double[total];
        double[] ivy = new double[total];
        double[] ivz = new double[total];

        int idx = 0;
        // Fill order gives idx = dx*size*size + dy*size + dz, with dz varying fastest; all six
        // arrays share this indexing.
        for (int dx = 0; dx < size; dx++) {
            for (int dy = 0; dy < size; dy++) {
                for (int dz = 0; dz < size; dz++) {
                    wx[idx] = ox + (dx - half);
                    wy[idx] = oy + (dy - half);
                    wz[idx] = oz + (dz - half);
                    ivx[idx] = (Math.random() - 0.5) * SCATTER_VEL;
                    ivy[idx] = (Math.random() - 0.5) * SCATTER_VEL * 0.5;
                    ivz[idx] = (Math.random() - 0.5) * SCATTER_VEL;
                    idx++;
                }
            }
        }

        prewarmSpawnChunks(world, ox - half, ox + half, oz - half, oz + half);

        // Ceiling division: for the default 10648 blocks, (10648 + 29) / 30 = 355 per tick, and
        // 355 * 30 = 10650 covers them all.
        int spawnsPerTick = Math.max(1, (total + SPAWN_TICKS - 1) / SPAWN_TICKS);

        IndependentPhysicsCluster cluster = new IndependentPhysicsCluster(
                world, BLOCK_ID, spawnsPerTick, wx, wy, wz, ivx, ivy, ivz, impulse);
        // Registering in ACTIVE is what lets /entityclean count and destroy this cluster later.
        IndependentPhysicsCluster.ACTIVE.put(cluster.id, cluster);

        ctx.sendMessage(Message.raw("[PhosphorTech] Spawning " + total + " independent blocks ("
                + size + "³) as cluster #" + cluster.id + " over ~" + SPAWN_TICKS + " ticks."));
    }

    /**
     * Loads, one at a time, each chunk column overlapping the X/Z rectangle and blocks on each
     * load; any failure is swallowed. With the player at x = 0 and half 10.5, the x range
     * -10.5..10.5 maps to chunk columns -1 and 0.
     */
    private static void prewarmSpawnChunks(World world,
                                            double minX, double maxX,
                                            double minZ, double maxZ) {
        // Flooring before the int cast keeps negative coordinates correct: -0.5 floors to -1,
        // which lands in chunk -1, whereas a plain cast would give 0 and chunk 0.
        int minChunkX = Math.floorDiv((int) Math.floor(minX), CHUNK_SIZE);
        int maxChunkX = Math.floorDiv((int) Math.floor(maxX), CHUNK_SIZE);
        int minChunkZ = Math.floorDiv((int) Math.floor(minZ), CHUNK_SIZE);
        int maxChunkZ = Math.floorDiv((int) Math.floor(maxZ), CHUNK_SIZE);
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                try {
                    // The chunk is indexed from its lowest-corner block coordinates; join holds
                    // the command thread until the load completes or throws.
                    ChunkAccess.getChunkAsync(world,
                            ChunkUtil.indexChunkFromBlock(cx * CHUNK_SIZE, cz * CHUNK_SIZE)).join();
                } catch (Throwable ignored) {}
            }
        }
    }
}
