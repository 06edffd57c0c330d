/*
 * Runs a creative-mode, permission-gated player command that does nothing but print usage unless
 * given the literal confirm token. With the token, it resets all registered linear actuators and
 * rotary pivots, then empties the capture group registry and reports three counts. The actuator
 * and pivot counts are read before the resets run. Each reset has its own try/catch that logs any
 * Throwable, so one failing reset does not stop the other or the final group removal.
 */
package com.NordeVo.PhosphorTech.commands;

import com.NordeVo.PhosphorTech.blocks.LinearActuatorState;
import com.NordeVo.PhosphorTech.blocks.RotaryPivotState;
import com.NordeVo.PhosphorTech.rotary.CaptureGroupRegistry;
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
 * /adhesiveclean --confirm
 *
 * Resets every placed LinearActuator / RotaryPivot, then destroys every
 * Adhesive capture group.
 */
public class AdhesiveCleanCommand extends AbstractPlayerCommand {

    /**
     * Optional confirm argument whose default is an empty string, so a bare /adhesiveclean falls
     * through to the usage message.
     */
    private final DefaultArg<String> confirmArg;

    public AdhesiveCleanCommand() {
        super("adhesiveclean", "Resets all actuators/pivots and clears every Adhesive capture group.");
        setPermissionGroup(GameMode.Creative);
        requirePermission("phosphortech.adhesiveclean");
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
        // The constant-first equals treats a null argument value as unconfirmed instead of
        // throwing, and any other text, such as "confirm" without dashes, is rejected the same
        // way.
        if (!"--confirm".equals(confirm)) {
            ctx.sendMessage(Message.raw("[PhosphorTech] Usage: /adhesiveclean --confirm -- "
                    + "resets ALL actuators/pivots and clears ALL Adhesive groups."));
            return;
        }

        // These sizes are taken before any reset, so the report gives how many entries existed
        // when the command ran, not how many resets succeeded.
        int actuators = LinearActuatorState.REGISTRY.size();
        int pivots    = RotaryPivotState.REGISTRY.size();

        // 1. Reset every placed actuator and pivot; errors are logged and skipped.
        try { LinearActuatorState.resetAllAndClearGroups(); }
        catch (Throwable t) { System.out.println("[AdhesiveClean] LinearActuatorState reset error: " + t); }

        // Runs even if the actuator reset threw, because that call's Throwable was caught and only
        // printed.
        try { RotaryPivotState.resetAllAndClearGroups(); }
        catch (Throwable t) { System.out.println("[AdhesiveClean] RotaryPivotState reset error: " + t); }

        // 2. Destroy every remaining registered group unconditionally.
        int groups = CaptureGroupRegistry.removeAll();

        // The group count is the return value of removeAll, unlike the other two counts, which
        // were sampled up front.
        ctx.sendMessage(Message.raw("[PhosphorTech] Reset " + actuators
                + " actuator(s), " + pivots + " pivot(s), and cleared "
                + groups + " Adhesive group(s)."));
    }
}
