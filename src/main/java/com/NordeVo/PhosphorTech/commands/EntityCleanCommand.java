/*
 * Runs a creative-mode, permission-gated player command that destroys every cluster held in the
 * FreePhysicsCluster and IndependentPhysicsCluster ACTIVE maps and reports how many there were. It
 * acts only when the argument is exactly the confirm token; otherwise it prints usage and returns.
 * Free clusters are destroyed before independent ones, and each destroy call sits in its own
 * try/catch, so a failure is printed and the loop carries on.
 */
package com.NordeVo.PhosphorTech.commands;

import com.NordeVo.PhosphorTech.physics.FreePhysicsCluster;
import com.NordeVo.PhosphorTech.physics.IndependentPhysicsCluster;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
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
 * /entityclean --confirm
 *
 * Destroys every active physics cluster (FreePhysicsCluster and
 * IndependentPhysicsCluster).
 */
public class EntityCleanCommand extends AbstractPlayerCommand {

    /**
     * Defaults to an empty string, so omitting the flag leads to the usage message.
     */
    private final DefaultArg<String> confirmArg;

    public EntityCleanCommand() {
        super("entityclean", "Removes all active physics cluster entities and placeholders.");
        setPermissionGroup(GameMode.Creative);
        requirePermission("phosphortech.entityclean");
        this.confirmArg = this.withDefaultArg(
                "confirm",
                "Pass --confirm to proceed",
                ArgTypes.STRING,
                "",
                "--confirm"
        );
    }

    @Override
    protected void execute(
            @Nonnull CommandContext ctx,
            @Nonnull Store<EntityStore> es,
            @Nonnull Ref<EntityStore> playerEntityRef,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        String confirm = ctx.get(confirmArg);
        // A null argument value counts as unconfirmed here rather than causing an exception.
        if (!"--confirm".equals(confirm)) {
            ctx.sendMessage(Message.raw("[PhosphorTech] Usage: /entityclean --confirm"));
            return;
        }

        // These are the map sizes at the moment the command ran; a cluster whose destroy throws is
        // still included in the reported totals.
        int freeClusters  = FreePhysicsCluster.ACTIVE.size();
        int indepClusters = IndependentPhysicsCluster.ACTIVE.size();

        // The loop walks a copied array instead of the live values() view, so if destroy removes
        // its own entry from ACTIVE the iteration is unaffected.
        for (FreePhysicsCluster c : FreePhysicsCluster.ACTIVE.values().toArray(new FreePhysicsCluster[0])) {
            try { c.destroy(); } catch (Throwable t) { System.out.println("[EntityClean] FreePhysicsCluster destroy error: " + t); }
        }
        // Uses the same snapshot pattern and begins only after every free cluster has been
        // handled.
        for (IndependentPhysicsCluster c : IndependentPhysicsCluster.ACTIVE.values().toArray(new IndependentPhysicsCluster[0])) {
            try { c.destroy(); } catch (Throwable t) { System.out.println("[EntityClean] IndependentPhysicsCluster destroy error: " + t); }
        }

        ctx.sendMessage(Message.raw("[PhosphorTech] Cleaned "
                + freeClusters + " rigid cluster(s) and "
                + indepClusters + " independent cluster(s)."));
    }
}
