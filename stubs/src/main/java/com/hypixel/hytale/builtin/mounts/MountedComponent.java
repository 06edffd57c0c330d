// Stand-in for the game server's mount: the entity rides a block (seat) or another entity.
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockMountType;
import com.hypixel.hytale.protocol.MountController;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MountedComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MountedComponent> TYPE = new ComponentType<>(MountedComponent.class);

    private final Ref<?> mount;
    private final Rotation3f rotation;
    private final Object kind;

    public MountedComponent(Ref<?> mount, Rotation3f rotation, BlockMountType type) { this(mount, rotation, (Object) type); }

    public MountedComponent(Ref<?> mount, Rotation3f rotation, MountController controller) { this(mount, rotation, (Object) controller); }

    private MountedComponent(Ref<?> mount, Rotation3f rotation, Object kind) { this.mount = mount; this.rotation = rotation; this.kind = kind; }

    public static ComponentType<EntityStore, MountedComponent> getComponentType() { return TYPE; }

    public Ref<?> getMount() { return mount; }

    /**
     * Returns this same instance rather than a copy, unlike a real clone, so Holder.copy shares
     * this component between the original and the copy.
     */
    @Override
    public MountedComponent clone() { return this; }

    @Override public String toString() { return "mounted on " + mount + " (" + kind + ")"; }
}
