package com.NordeVo.PhosphorTech.compat;

import com.NordeVo.PhosphorTech.mechanical.GearConnectable;
import com.NordeVo.PhosphorTech.mechanical.GearNetwork;
import com.NordeVo.PhosphorTech.mechanical.JouleProvider;
import com.NordeVo.PhosphorTech.mechanical.ShaftAxis;
import com.NordeVo.PhosphorTech.mechanical.ShaftConnectable;
import com.NordeVo.PhosphorTech.mechanical.SpinningGear;
import com.NordeVo.PhosphorTech.util.ChunkAccess;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.joml.Vector3i;

/**
 * Cross-compatibility bridge between PhosphorTech kinetic blocks and Orbitech's
 * kinetic blocks.
 *
 * Orbitech keeps its live kinetic state in its own KineticComponent /
 * KineticGeneratorComponent. We push our spin into those components, stop them
 * again when we stop, and pull speed from spinning Orbitech neighbours.
 *
 * Only blocks whose id starts with "Orbitech" are read or written.
 *
 * Orbitech is accessed by reflection only, so it does not need to be on the
 * compile classpath.
 */
public final class OrbitechKineticCompat {

  private OrbitechKineticCompat() {}

  /**
   * This is the detection result. UNKNOWN is retried on every isAvailable call; the other two
   * values are final.
   */
  private static final int UNKNOWN = 0, AVAILABLE = 1, ABSENT = 2;
  /**
   * volatile, so the unsynchronized fast path in isAvailable sees the value written under the
   * lock.
   */
  private static volatile int state = UNKNOWN;

  private static Method kcGetSpeed;
  private static Method kcSetSpeed;
  private static Method kcSetTheoricalSpeed;
  private static Method kcGetMaxSpeed;
  private static Method kcSetParentGeneratorPosition;
  private static Method kcSetRelativeParentNeighbor;
  private static Method kcSetPower;
  private static Method kcSetTheoricalPower;
  private static Method kcSetCapacity;
  private static Method kcSetTheoricalCapacity;
  private static Method buGetBlockRef;
  private static Method buGetBaseBlock;
  private static Method wcGetBlockComponentEntity;
  private static Constructor<?> kcConstructor;
  private static Constructor<?> kgcConstructor;
  private static Method kgcSetCurrentSpeed;
  // KineticGeneratorComponent accessors
  private static Method kgcSetOriginalSpeed;
  private static Method kgcGetCurrentSpeed;
  private static Method kgcSetIgnoreRequirements;
  private static Method kgcSetRootGenerator;
  private static Method kgcSetOverloaded;
  private static Method kgcSetTotalCapacity;
  private static Method kgcSetTotalPower;
  private static Method kgcSetUpdatingNetwork;
  private static ComponentType<?, ?> kineticType;
  private static ComponentType<?, ?> generatorType;
  private static Method storePutComponent;

  /**
   * Speeds below this magnitude count as stopped throughout.
   */
  private static final float EPSILON = 0.01f;
  /**
   * Upper bound on speed pulled from Orbitech. A neighbour at -50 is followed at 32.
   */
  private static final double MAX_PULL_SPEED = 32.0;
  /**
   * Joules per unit of pulled speed, injected every tick. A speed of 10 gives 1.0 J.
   */
  private static final double ORBITECH_J_PER_SPEED = 0.1;

  /** The 6 orthogonal neighbors. */
  private static final Vector3i[] ALL_SIX = {
    new Vector3i(1, 0, 0), new Vector3i(-1, 0, 0),
    new Vector3i(0, 1, 0), new Vector3i(0, -1, 0),
    new Vector3i(0, 0, 1), new Vector3i(0, 0, -1)
  };

  // Positions with a KGC install already queued on the world thread.
  private static final java.util.Map<World, java.util.Set<Long>> pendingKgcInstall =
      java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  // Consecutive non-spinning ticks per position before neighbours are stopped.
  private static final int STOP_DELAY_TICKS = 3;
  /**
   * Counts consecutive stopped ticks per packed position.
   */
  private static final java.util.Map<World, java.util.Map<Long, Integer>> stopCountdown =
      java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  // Positions of Orbitech blocks we drive through a KineticGeneratorComponent.
  private static final java.util.Map<World, java.util.Set<Long>> trackedKgc =
      java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  /**
   * Positions are packed without their world and each world ticks on its own thread, so every
   * world keeps its own concurrent sets; a world that is gone lets go of its entries.
   */
  private static java.util.Set<Long> pendingKgcInstall(World world) {
    return pendingKgcInstall.computeIfAbsent(world, w -> java.util.concurrent.ConcurrentHashMap.newKeySet());
  }
  private static java.util.Map<Long, Integer> stopCountdown(World world) {
    return stopCountdown.computeIfAbsent(world, w -> new java.util.concurrent.ConcurrentHashMap<>());
  }
  private static java.util.Set<Long> trackedKgc(World world) {
    return trackedKgc.computeIfAbsent(world, w -> java.util.concurrent.ConcurrentHashMap.newKeySet());
  }
  // Interval for the periodic KGC health log.
  private static long lastDebugLog = 0;
  private static final long DEBUG_INTERVAL_MS = 5000;

  /**
   * The Orbitech handles are resolved lazily with a double-checked lock. This returns false until
   * Orbitech's KineticComponent type is registered. A missing class or any other failure disables
   * the bridge for the rest of the run.
   */
  public static boolean isAvailable() {
    int s = state;
    if (s != UNKNOWN) return s == AVAILABLE;
    synchronized (OrbitechKineticCompat.class) {
      if (state != UNKNOWN) return state == AVAILABLE;
      try {
        resolveHandles();
        // A null component type means Orbitech is loaded but not yet registered. Resolution is
        // repeated on the next call.
        if (kineticType == null) {
          if (!waitingLogged) {
            waitingLogged = true;
            System.out.println("[PhosphorTech] Orbitech classes found but KineticComponent not yet registered — will retry.");
          }
          return false; // don't cache state
        }
        // state is set only once, so the conduit check below is registered only once.
        state = AVAILABLE;
        System.out.println("[PhosphorTech] Orbitech detected — kinetic cross-compat bridge enabled.");
        // Let GearNetwork treat Orbitech kinetic blocks as conduits.
        GearNetwork.setExternalConduitCheck(OrbitechKineticCompat::isOrbitechKineticAt);
      } catch (Throwable t) {
        // ABSENT is final, and later calls return false without retrying. A missing Orbitech class
        // is expected and is not logged.
        state = ABSENT;
        if (!(t instanceof ClassNotFoundException))
          System.out.println("[PhosphorTech] Orbitech bridge disabled (" + t + ")");
      }
      return state == AVAILABLE;
    }
  }

  /**
   * Limits the retry message to a single log line.
   */
  private static volatile boolean waitingLogged = false;

  private static void resolveHandles() throws Exception {
    Class<?> kc = Class.forName("org.orbitechmod.plugin.components.KineticComponent");
    Class<?> kgc = Class.forName("org.orbitechmod.plugin.components.KineticGeneratorComponent");
    Class<?> bu = Class.forName("org.orbitechmod.plugin.util.BlockUtil");
    Class<?> storeClass = Store.class;

    kcGetSpeed = kc.getMethod("getSpeed");
    kcSetSpeed = kc.getMethod("setSpeed", float.class);
    kcSetTheoricalSpeed = kc.getMethod("setTheoricalSpeed", float.class);
    kcGetMaxSpeed = kc.getMethod("getMaxSpeed");
    kcSetParentGeneratorPosition = kc.getMethod("setParentGeneratorPosition", Vector3i.class);
    kcSetRelativeParentNeighbor = kc.getMethod("setRelativeParentNeighbor", Vector3i.class);
    kcSetPower = kc.getMethod("setPower", float.class);
    kcSetTheoricalPower = kc.getMethod("setTheoricalPower", float.class);
    kcSetCapacity = kc.getMethod("setCapacity", float.class);
    kcSetTheoricalCapacity = kc.getMethod("setTheoricalCapacity", float.class);
    buGetBlockRef = bu.getMethod("getBlockRef", World.class, int.class, int.class, int.class);
    buGetBaseBlock = bu.getMethod("getBaseBlock", World.class, int.class, int.class, int.class);
    Class<?> wcClass = Class.forName("com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk");
    wcGetBlockComponentEntity = wcClass.getMethod("getBlockComponentEntity", int.class, int.class, int.class);
    // setAccessible allows a non-public no-arg constructor to be used.
    kcConstructor = kc.getDeclaredConstructor();
    kcConstructor.setAccessible(true);

    kgcConstructor = kgc.getDeclaredConstructor();
    kgcConstructor.setAccessible(true);
    kgcSetCurrentSpeed = kgc.getMethod("setCurrentSpeed", float.class);
    // This setter takes Float, not float, so the lookup must name Float.class.
    kgcSetOriginalSpeed = kgc.getMethod("setOriginalSpeed", Float.class);
    kgcGetCurrentSpeed = kgc.getMethod("getCurrentSpeed");
    kgcSetIgnoreRequirements = kgc.getMethod("setIgnoreRequirements", boolean.class);
    kgcSetRootGenerator = kgc.getMethod("setRootGenerator", boolean.class);
    kgcSetOverloaded = kgc.getMethod("setOverloaded", boolean.class);
    kgcSetTotalCapacity = kgc.getMethod("setTotalCapacity", float.class);
    kgcSetTotalPower = kgc.getMethod("setTotalPower", float.class);
    kgcSetUpdatingNetwork = kgc.getMethod("setUpdatingNetwork", boolean.class);
    storePutComponent = storeClass.getMethod("putComponent", Ref.class, ComponentType.class, com.hypixel.hytale.component.Component.class);

    // getComponentType is static, so it is invoked with a null receiver.
    kineticType = (ComponentType<?, ?>) kc.getMethod("getComponentType").invoke(null);
    generatorType = (ComponentType<?, ?>) kgc.getMethod("getComponentType").invoke(null);
  }

  /** No-op, kept for existing callers. */
  @Deprecated(since = "0.2.7", forRemoval = false)
  public static void registerOurBlocks() {
  }

  // ─── bridge API ─────────────────────────────────────────────────────

  /** True if an Orbitech KineticComponent exists at {@code pos}. */
  public static boolean isOrbitechKineticAt(World world, Vector3i pos) {
    // This is registered as GearNetwork's conduit check. It returns false until the bridge is
    // available.
    if (state != AVAILABLE) return false;
    return kineticAt(world, pos) != null;
  }

  /**
   * Per-tick bridge: push our spin into adjacent Orbitech blocks, stop them a few
   * ticks after we stop, and pull speed from spinning Orbitech neighbours.
   */
  public static void bridgeTick(World world, Vector3i pos, Object self,
                                boolean selfSpinning, double selfSpeed) {
    if (!isAvailable()) return;
    // Periodic diagnostic of all tracked KGC positions.
    long tickNow = System.currentTimeMillis();
    // The timer is shared by all callers, so at most one health check runs every 5 s, whichever
    // block ticks.
    if (tickNow - lastDebugLog > DEBUG_INTERVAL_MS) {
      lastDebugLog = tickNow;
      debugCheckKgc(world, pos);
    }
    Vector3i[] neighbors = resolveNeighbors(pos, self);
    // Positions are packed into one long: x shifted left by 42, y by 21, and z masked to 21 bits.
    // For example, (2, 64, -1) becomes (2 << 42) | (64 << 21) | 0x1FFFFF. The same packing is used
    // for every key in trackedKgc, pendingKgcInstall and stopCountdown.
    long posKey = ((long) pos.x << 42) | ((long) pos.y << 21) | ((long) pos.z & 0x1FFFFF);

    // ── PUSH (we spin, they follow) ──
    // Push to all bridgeable neighbours every tick.
    if (selfSpinning && Math.abs(selfSpeed) >= EPSILON) {
      // Any spinning tick resets the stop countdown.
      stopCountdown(world).remove(posKey);
      // The pushed speed has the opposite sign to ours.
      float pushSpd = -(float) selfSpeed;
      // Counted only for the log line below.
      int changed = 0;
      for (Vector3i nb : neighbors) {
        if (nb == null || !isBridgeableBlock(world, nb)) continue;
        if (!axisCompatible(world, pos, nb, self)) continue;
        if (pushSpeed(world, nb, pos, pushSpd)) changed++;
      }
      if (changed > 0) {
        System.out.println("[OrbitechBridge] PUSH @" + pos.x + "," + pos.y + "," + pos.z
            + " speed=" + pushSpd + " updated " + changed + " blocks");
      }
    } else {
      // ── STOP (we stopped spinning) ──
      // Don't zero immediately — require STOP_DELAY_TICKS consecutive
      // zero samples to avoid flicker.
      int delay = stopCountdown(world).merge(posKey, 1, Integer::sum);
      // merge counts consecutive stopped ticks: 1, 2, then 3 fires. The key is removed after
      // firing, so while we stay stopped the stop pass repeats every third tick. stopOrbitechBlock
      // returns at once for blocks we do not track.
      if (delay >= STOP_DELAY_TICKS) {
        stopCountdown(world).remove(posKey);
        for (Vector3i nb : neighbors) {
          if (nb == null || !isBridgeableBlock(world, nb)) continue;
          if (!axisCompatible(world, pos, nb, self)) continue;
          stopOrbitechBlock(world, nb);
        }
      }
    }

    // ── PULL (they spin, we follow) ──
    // Take the fastest Orbitech neighbour that we don't drive ourselves, even
    // while we spin.
    float bestSource = 0;
    for (Vector3i nb : neighbors) {
      if (nb == null) continue;
      if (orbitechIdAt(world, nb) == null) continue;
      if (!axisCompatible(world, pos, nb, self)) continue;
      long nbKey = ((long) nb.x << 42) | ((long) nb.y << 21) | ((long) nb.z & 0x1FFFFF);
      // Neighbours we track are skipped, so the speed we pushed into them is not read back as a
      // source.
      if (trackedKgc(world).contains(nbKey)) continue;
      Object kc = kineticAt(world, nb);
      float kcSpd = kc != null ? speedOf(kc) : 0;
      float kgcSpd = kgcSpeedAt(world, nb);
      // Use whichever component has the higher absolute speed.
      float spd = Math.abs(kcSpd) >= Math.abs(kgcSpd) ? kcSpd : kgcSpd;
      // The strict comparison keeps the earlier neighbour on ties. Neighbour order comes from
      // resolveNeighbors.
      if (Math.abs(spd) > Math.abs(bestSource)) bestSource = spd;
    }
    // Pull only when the source reaches EPSILON and, if we are spinning ourselves, is at least as
    // fast as we are. For example, if we spin at 4 and the best neighbour reads -6, we follow at
    // 6. Only the magnitude is used, so the pulled speed is never negative.
    if (Math.abs(bestSource) >= EPSILON && (!selfSpinning || Math.abs(bestSource) >= Math.abs(selfSpeed))) {
      // Cap the pulled speed.
      double pullSpd = Math.min(Math.abs(bestSource), MAX_PULL_SPEED);
      // Selves that are not SpinningGear only get the network propagation below.
      if (self instanceof SpinningGear sg) {
        sg.receiveSpinSignal(pullSpd);
      }
      GearNetwork.propagateFrom(pos, pullSpd);
      // Inject virtual joules proportional to the pulled speed every tick.
      double joulesThisTick = pullSpd * ORBITECH_J_PER_SPEED;
      // A new source is created each tick, so unused joules never carry over. For example, a
      // pullSpd of 32 gives 3.2 J this tick.
      GearNetwork.pushFromProvider(pos, new OrbitechJouleSource(joulesThisTick, pullSpd), joulesThisTick, world);
    }
  }

  /** Called when one of our kinetic blocks is removed — stop all connected Orbitech blocks. */
  public static void onRemoved(World world, Vector3i pos) {
    // Unlike bridgeTick, this checks all six sides without the axis test. Only blocks we track are
    // actually stopped.
    if (!isAvailable()) return;
    for (Vector3i off : ALL_SIX) {
      Vector3i nb = new Vector3i(pos.x + off.x, pos.y + off.y, pos.z + off.z);
      if (!isBridgeableBlock(world, nb)) continue;
      stopOrbitechBlock(world, nb);
    }
  }

  // ─── helpers ────────────────────────────────────────────────────────

  /**
   * Whether the Orbitech block at {@code to} may link with {@code self} at
   * {@code from}, judged by the Orbitech block's rotation axis. Blocks without a
   * known axis, {@link ShaftConnectable} selves and selves that are not
   * {@link GearConnectable} always link.
   */
  private static boolean axisCompatible(World world, Vector3i from, Vector3i to, Object self) {
    ShaftAxis theirAxis = orbitechBlockAxis(world, to);
    if (theirAxis == null) return true;         // not rotation-driven
    if (self instanceof ShaftConnectable) return true;
    if (!(self instanceof GearConnectable)) return true;
    // from and to are adjacent, so exactly one of dx, dy and dz is non-zero. The step axis is the
    // direction between them.
    int dx = to.x - from.x, dy = to.y - from.y;
    ShaftAxis stepAxis = dx != 0 ? ShaftAxis.X : (dy != 0 ? ShaftAxis.Y : ShaftAxis.Z);
    // Ids without any of the bridgeable keywords take the rule below. A null id falls through to
    // the shaft rule.
    String id = orbitechIdAt(world, to);
    if (id != null && !id.contains("Shaft") && !id.contains("Cogwheel") &&
        !id.contains("Gearbox") && !id.contains("Conveyor")) {
      // Other Orbitech blocks: along their axis, or from above/below.
      return stepAxis == theirAxis || stepAxis == ShaftAxis.Y;
    }
    // For example, a shaft with axis X accepts a gear stepping in along Y or Z, but not along X.
    return theirAxis != stepAxis;          // Shaft-like: perpendicular only
  }

  /**
   * Axis an Orbitech block spins around, by its rotation index
   * (0/2 = Z, 1/3 = X, 4/5 = Y), or null if unknown.
   */
  private static ShaftAxis orbitechBlockAxis(World world, Vector3i pos) {
    try {
      com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk wc =
          ChunkAccess.getChunk(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
      if (wc == null) return null;
      // Rotation indices outside 0 to 5 yield null, which axisCompatible treats as always linking.
      int rot = wc.getRotationIndex(pos.x, pos.y, pos.z);
      switch (rot) {
        case 0: case 2: return ShaftAxis.Z;
        case 1: case 3: return ShaftAxis.X;
        case 4: case 5: return ShaftAxis.Y;
        default: return null;
      }
    } catch (Throwable t) { return null; }
  }

  /** Positions our block at {@code pos} can exchange spin with, by its kind and axis. */
  private static Vector3i[] resolveNeighbors(Vector3i pos, Object self) {
    // For a gear the result covers all six neighbours. Only the order differs: the gear's plane
    // comes first, then its axle.
    if (self instanceof GearConnectable gc) {
      // The four neighbours in the gear's plane, then the two along its axle.
      ShaftAxis axis = gc.getGearAxis();
      // These switch expressions over the enum have no default, so adding a ShaftAxis value will
      // not compile until they are extended.
      Vector3i[] perp = switch (axis) {
        case Y -> new Vector3i[] {
            new Vector3i(pos.x + 1, pos.y, pos.z), new Vector3i(pos.x - 1, pos.y, pos.z),
            new Vector3i(pos.x, pos.y, pos.z + 1), new Vector3i(pos.x, pos.y, pos.z - 1)};
        case X -> new Vector3i[] {
            new Vector3i(pos.x, pos.y + 1, pos.z), new Vector3i(pos.x, pos.y - 1, pos.z),
            new Vector3i(pos.x, pos.y, pos.z + 1), new Vector3i(pos.x, pos.y, pos.z - 1)};
        case Z -> new Vector3i[] {
            new Vector3i(pos.x + 1, pos.y, pos.z), new Vector3i(pos.x - 1, pos.y, pos.z),
            new Vector3i(pos.x, pos.y + 1, pos.z), new Vector3i(pos.x, pos.y - 1, pos.z)};
      };
      Vector3i[] axial = switch (axis) {
        case Y -> new Vector3i[] {new Vector3i(pos.x, pos.y + 1, pos.z), new Vector3i(pos.x, pos.y - 1, pos.z)};
        case X -> new Vector3i[] {new Vector3i(pos.x + 1, pos.y, pos.z), new Vector3i(pos.x - 1, pos.y, pos.z)};
        case Z -> new Vector3i[] {new Vector3i(pos.x, pos.y, pos.z + 1), new Vector3i(pos.x, pos.y, pos.z - 1)};
      };
      Vector3i[] all = new Vector3i[perp.length + axial.length];
      System.arraycopy(perp, 0, all, 0, perp.length);
      System.arraycopy(axial, 0, all, perp.length, axial.length);
      return all;
    }
    if (self instanceof ShaftConnectable sc) {
      // Shaft: only along own axis (2 ends).
      ShaftAxis axis = sc.getShaftAxis();
      return switch (axis) {
        case Y -> new Vector3i[] {new Vector3i(pos.x, pos.y + 1, pos.z), new Vector3i(pos.x, pos.y - 1, pos.z)};
        case X -> new Vector3i[] {new Vector3i(pos.x + 1, pos.y, pos.z), new Vector3i(pos.x - 1, pos.y, pos.z)};
        case Z -> new Vector3i[] {new Vector3i(pos.x, pos.y, pos.z + 1), new Vector3i(pos.x, pos.y, pos.z - 1)};
      };
    }
    // Anything else: the four horizontal neighbours.
    return new Vector3i[] {
      new Vector3i(pos.x + 1, pos.y, pos.z), new Vector3i(pos.x - 1, pos.y, pos.z),
      new Vector3i(pos.x, pos.y, pos.z + 1), new Vector3i(pos.x, pos.y, pos.z - 1)
    };
  }

  /** Diagnostic: log the state of every tracked KGC position. */
  private static void debugCheckKgc(World world, Vector3i pos) {
    if (trackedKgc(world).isEmpty()) return;
    System.out.println("[OrbitechBridge-DBG] === KGC Health Check ===");
    for (Long key : trackedKgc(world)) {
      // This reverses the packing from bridgeTick. x comes back signed through the arithmetic
      // shift. y and z are 21-bit fields that are sign-extended by hand: dz = 0x1FFFFF = 2097151
      // is at least 1 << 20, so it becomes 2097151 - 2097152 = -1.
      int dx = (int)(key >> 42);
      int dy = (int)((key >> 21) & 0x1FFFFF); if (dy >= (1 << 20)) dy -= (1 << 21);
      int dz = (int)(key & 0x1FFFFF); if (dz >= (1 << 20)) dz -= (1 << 21);
      try {
        com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk wc =
            ChunkAccess.getChunk(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(dx, dz));
        if (wc == null) {
          System.out.println("[OrbitechBridge-DBG] KGC at " + dx + "," + dy + "," + dz + " — chunk null");
          continue;
        }
        Object refObj = wcGetBlockComponentEntity.invoke(wc, dx, dy, dz);
        if (!(refObj instanceof Ref) || !((Ref<?>)refObj).isValid()) {
          System.out.println("[OrbitechBridge-DBG] KGC at " + dx + "," + dy + "," + dz + " — entity ref invalid/unavailable");
          continue;
        }
        Ref eRef = (Ref) refObj;
        Store chunkStore = world.getChunkStore().getStore();
        Object kgc = chunkStore.getComponent(eRef, generatorType);
        if (kgc == null) {
          System.out.println("[OrbitechBridge-DBG] KGC at " + dx + "," + dy + "," + dz + " — REMOVED (entity ref: " + eRef + ")");
        } else {
          float kgcSpeed = (float) kgcGetCurrentSpeed.invoke(kgc);
          System.out.println("[OrbitechBridge-DBG] KGC at " + dx + "," + dy + "," + dz + " — alive, speed=" + kgcSpeed + " (entity ref: " + eRef + ")");
        }
      } catch (Throwable t) {
        System.out.println("[OrbitechBridge-DBG] KGC check at " + dx + "," + dy + "," + dz + " error: " + t);
      }
    }
    System.out.println("[OrbitechBridge-DBG] =========================");
  }

  private static boolean pushSpeed(World world, Vector3i target, Vector3i sourceIgnored, float speed) {
    // Multi-block targets are read and written at their base block. baseOf falls back to the
    // target itself.
    Vector3i base = baseOf(world, target);
    Object kc = kineticAt(world, base);
    if (kc == null) return false;
    // Clamp speed to the target's maxSpeed.
    try {
      float max = (float) kcGetMaxSpeed.invoke(kc);
      // The speed is clamped only when the target reports a positive max, and its sign is kept.
      // For example, with max 8, a speed of -12 becomes -8.
      if (max > 0 && Math.abs(speed) > max) speed = speed < 0 ? -max : max;
    } catch (Throwable ignored) {}
    try {
      float cur = (float) kcGetSpeed.invoke(kc);
      long tKey = ((long) base.x << 42) | ((long) base.y << 21) | ((long) base.z & 0x1FFFFF);
      boolean alreadyTracked = trackedKgc(world).contains(tKey);
      // A block we already track passes this check even while it spins, so later pushes keep
      // updating it.
      if (Math.abs(cur) >= EPSILON && !alreadyTracked) return false; // already driven by Orbitech itself
      // If an adjacent block is already driven by us, this one only follows it.
      boolean adjacentOwned = false;
      // Only the six neighbours are checked, not the block's own key. So a tracked block next to
      // another tracked block is demoted to a follower below.
      for (Vector3i off : ALL_SIX) {
        long adjKey = ((long) (base.x + off.x) << 42) | ((long) (base.y + off.y) << 21) | ((long) (base.z + off.z) & 0x1FFFFF);
        if (trackedKgc(world).contains(adjKey)) { adjacentOwned = true; break; }
      }
      // This is measured before the writes below. It reports whether this push moved the speed by
      // at least EPSILON.
      boolean changed = Math.abs(cur - speed) >= EPSILON;
      // Write directly into Orbitech's KineticComponent.
      kcSetSpeed.invoke(kc, speed);
      // Keep the theoretical speed equal too.
      kcSetTheoricalSpeed.invoke(kc, speed);
      // Power follows our speed.
      kcSetPower.invoke(kc, Math.abs(speed));
      kcSetTheoricalPower.invoke(kc, Math.abs(speed));
      // Capacity high enough not to overload.
      float cap = 100000f;
      // Both live and theoretical capacity are set. The value matches the KGC total capacity used
      // in scheduleKgcInstallOnEntity.
      kcSetCapacity.invoke(kc, cap);
      kcSetTheoricalCapacity.invoke(kc, cap);
      // This runs in both the follower and the root branch, before either returns.
      forceUnoverload(world, base);
      // A block next to one we already track only takes speed; it does not become a generator
      // itself.
      if (adjacentOwned) {
        // Follower only: drop any KGC we installed here earlier.
        if (trackedKgc(world).remove(tKey)) neutralizeKgcOnEntity(world, base);
        return changed;
      }
      // This block becomes its own parent generator.
      kcSetParentGeneratorPosition.invoke(kc, base);
      kcSetRelativeParentNeighbor.invoke(kc, new Vector3i(0, 0, 0));
      // Install or update a KineticGeneratorComponent on the block entity.
      scheduleKgcInstallOnEntity(world, base, speed);
      return changed;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Install or update a KineticGeneratorComponent on the Orbitech block entity
   * via the chunk store. An existing one is updated at once; a new one is
   * installed on the world thread.
   */
  @SuppressWarnings("unchecked")
  private static void scheduleKgcInstallOnEntity(World world, Vector3i pos, float speed) {
    long key = ((long) pos.x << 42) | ((long) pos.y << 21) | ((long) pos.z & 0x1FFFFF);
    // The position is tracked before any lookup, so it counts as ours even if the install fails or
    // is still pending. Only the stop path and the follower branch of pushSpeed clear it.
    trackedKgc(world).add(key);
    try {
      com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk wc =
          ChunkAccess.getChunk(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
      if (wc != null) {
        Object refObj = wcGetBlockComponentEntity.invoke(wc, pos.x, pos.y, pos.z);
        if (refObj instanceof Ref) {
          Ref entityRef = (Ref) refObj;
          if (entityRef.isValid()) {
            Store chunkStore = world.getChunkStore().getStore();
            Object existingKgc = chunkStore.getComponent(entityRef, generatorType);
            // An existing KGC is updated in place on the calling thread, and no task is queued.
            // Its root flag and current speed are left as they are.
            if (existingKgc != null) {
              float absSpeed = Math.abs(speed);
              kgcSetIgnoreRequirements.invoke(existingKgc, true);
              kgcSetUpdatingNetwork.invoke(existingKgc, false);
              kgcSetOriginalSpeed.invoke(existingKgc, absSpeed);
              kgcSetTotalCapacity.invoke(existingKgc, 100000.0f);
              kgcSetTotalPower.invoke(existingKgc, absSpeed);
              kgcSetOverloaded.invoke(existingKgc, false);
              return;
            }
          }
        }
      }
    } catch (Throwable ignored) {}
    // Later pushes for the same position queue nothing until the task's finally block releases the
    // key.
    if (!pendingKgcInstall(world).add(key)) return; // Another install task is already pending.

    // The coordinates are copied now, so the task uses this position even if the caller's Vector3i
    // changes later.
    int fx = pos.x, fy = pos.y, fz = pos.z;
    float fspeed = speed;
    // This runs later on the world thread. The chunk, entity and KGC are looked up again because
    // they may have changed since scheduling.
    world.execute(() -> {
      try {
        com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk chunk =
            ChunkAccess.getChunk(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(fx, fz));
        if (chunk == null) { pendingKgcInstall(world).remove(key); return; }
        Object refObj = wcGetBlockComponentEntity.invoke(chunk, fx, fy, fz);
        if (!(refObj instanceof Ref)) { pendingKgcInstall(world).remove(key); return; }
        Ref entityRef = (Ref) refObj;
        if (!entityRef.isValid()) { pendingKgcInstall(world).remove(key); return; }
        Store chunkStore = world.getChunkStore().getStore();
        Object kgc = chunkStore.getComponent(entityRef, generatorType);
        // A KGC that appeared after scheduling only gets its original speed refreshed.
        if (kgc != null) {
          float absSpeed = Math.abs(fspeed);
          kgcSetOriginalSpeed.invoke(kgc, absSpeed);
          pendingKgcInstall(world).remove(key);
          return;
        }
        // A new KGC is flagged as root generator and set to ignore requirements. It gets the same
        // capacity, power and overload values as the in-place update.
        kgc = kgcConstructor.newInstance();
        kgcSetIgnoreRequirements.invoke(kgc, true);
        kgcSetRootGenerator.invoke(kgc, true);
        float absSpeed = Math.abs(fspeed);
        kgcSetOriginalSpeed.invoke(kgc, absSpeed);
        kgcSetTotalCapacity.invoke(kgc, 100000.0f);
        kgcSetTotalPower.invoke(kgc, absSpeed);
        kgcSetOverloaded.invoke(kgc, false);
        // Block entities live in the chunk store, not the entity store.
        storePutComponent.invoke(chunkStore, entityRef, generatorType, kgc);
        System.out.println("[OrbitechBridge] Installed KGC on entity at " + fx + "," + fy + "," + fz + " speed=" + fspeed);
      } catch (Throwable t) {
        System.out.println("[OrbitechBridge] KGC install on entity failed: " + t + " at " + fx + "," + fy + "," + fz);
      } finally {
        // The key is always released, including after the early returns and failures above.
        pendingKgcInstall(world).remove(key);
      }
    });
  }

  /**
   * Stop an Orbitech block we drive, then cascade through adjacent tracked
   * blocks that still spin (at most 128 blocks). Untracked blocks are left alone.
   */
  private static void stopOrbitechBlock(World world, Vector3i target) {
    // Resolved to the base block, so the key matches the one pushSpeed tracked.
    Vector3i base = baseOf(world, target);
    long key = ((long) base.x << 42) | ((long) base.y << 21) | ((long) base.z & 0x1FFFFF);
    if (!trackedKgc(world).contains(key)) return;
    Object kc = kineticAt(world, base);
    if (kc == null) return;
    try {
      float cur = (float) kcGetSpeed.invoke(kc);
      // The block is already stopped, so it is only forgotten.
      if (Math.abs(cur) < EPSILON) {
        trackedKgc(world).remove(key);
        return;
      }
    } catch (Throwable t) { return; }

    java.util.ArrayDeque<Vector3i> queue = new java.util.ArrayDeque<>();
    java.util.Set<String> visited = new java.util.HashSet<>();
    visited.add(base.x + "," + base.y + "," + base.z);
    queue.add(base);
    int stopped = 0;
    // At most 128 blocks are dequeued per call. Anything left stays tracked for a later stop.
    int limit = 128;

    while (!queue.isEmpty() && limit-- > 0) {
      Vector3i cur = queue.poll();
      // Remove from tracking as we zero — one-shot
      long curKey = ((long) cur.x << 42) | ((long) cur.y << 21) | ((long) cur.z & 0x1FFFFF);
      // Untracked even if zeroing fails below.
      trackedKgc(world).remove(curKey);

      if (zeroKineticBlock(world, cur)) {
        stopped++;
      }
      // Cascade to tracked neighbours on all six sides.
      for (int[] d : new int[][] {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}}) {
        Vector3i nb = new Vector3i(cur.x + d[0], cur.y + d[1], cur.z + d[2]);
        long nbKey = ((long) nb.x << 42) | ((long) nb.y << 21) | ((long) nb.z & 0x1FFFFF);
        if (!trackedKgc(world).contains(nbKey)) continue;
        // visited uses string keys. The base is added first, so the cascade never returns to it.
        if (!visited.add(nb.x + "," + nb.y + "," + nb.z)) continue;
        // Only cascade if nb is still spinning
        Object nbKc = kineticAt(world, nb);
        // Tracked neighbours that are already at rest, or have no KineticComponent, are not queued
        // and stay tracked.
        if (nbKc != null) {
          try {
            float nbSpeed = (float) kcGetSpeed.invoke(nbKc);
            if (Math.abs(nbSpeed) >= EPSILON) {
              queue.add(nb);
            }
          } catch (Throwable ignored) {}
        }
      }
    }
    if (stopped > 0) {
      System.out.println("[OrbitechBridge] STOP chain from @" + base.x + "," + base.y + "," + base.z
          + " — " + stopped + " blocks");
    }
  }

  /** Zero a single block's KC and KineticGenerator. Returns true if it was zeroed. */
  private static boolean zeroKineticBlock(World world, Vector3i pos) {
    Object kc = kineticAt(world, pos);
    if (kc == null) return false;
    try {
      // Capacity is left unchanged; only speeds and power are zeroed.
      kcSetSpeed.invoke(kc, 0.0f);
      kcSetTheoricalSpeed.invoke(kc, 0.0f);
      kcSetPower.invoke(kc, 0.0f);
      kcSetTheoricalPower.invoke(kc, 0.0f);
      // Zero any KineticGeneratorComponent on the entity too.
      com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk wc =
          ChunkAccess.getChunk(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
      if (wc != null) {
        Object refObj = wcGetBlockComponentEntity.invoke(wc, pos.x, pos.y, pos.z);
        if (refObj instanceof Ref) {
          Ref entityRef = (Ref) refObj;
          if (entityRef.isValid()) {
            Store chunkStore = world.getChunkStore().getStore();
            Object kgc = chunkStore.getComponent(entityRef, generatorType);
            if (kgc != null) {
              // The root-generator flag is left set here. neutralizeKgcOnEntity is the path that
              // clears it.
              kgcSetCurrentSpeed.invoke(kgc, 0.0f);
              kgcSetOriginalSpeed.invoke(kgc, 0.0f);
            }
          }
        }
      }
      // Reset the Conveyor Belt's block state
      String id = orbitechIdAt(world, pos);
      // The conveyor's block state is reset separately from its kinetic values.
      if (id != null && id.contains("Conveyor")) {
        com.NordeVo.PhosphorTech.blocks.BlockAnimator.applyBlockState(world, pos, "default");
      }
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /** Clear the overload flag on an Orbitech KineticGeneratorComponent. */
  private static void forceUnoverload(World world, Vector3i pos) {
    try {
      com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk wc =
          ChunkAccess.getChunk(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
      if (wc == null) return;
      Object refObj = wcGetBlockComponentEntity.invoke(wc, pos.x, pos.y, pos.z);
      if (!(refObj instanceof Ref)) return;
      Ref entityRef = (Ref) refObj;
      if (!entityRef.isValid()) return;
      Store chunkStore = world.getChunkStore().getStore();
      Object kgc = chunkStore.getComponent(entityRef, generatorType);
      if (kgc != null) kgcSetOverloaded.invoke(kgc, false);
    } catch (Throwable ignored) {}
  }

  /** Demote the KineticGeneratorComponent on a block entity: not root, speeds zeroed. */
  private static void neutralizeKgcOnEntity(World world, Vector3i pos) {
    try {
      com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk wc =
          ChunkAccess.getChunk(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
      if (wc == null) return;
      Object refObj = wcGetBlockComponentEntity.invoke(wc, pos.x, pos.y, pos.z);
      if (!(refObj instanceof Ref)) return;
      Ref entityRef = (Ref) refObj;
      if (!entityRef.isValid()) return;
      Store chunkStore = world.getChunkStore().getStore();
      Object kgc = chunkStore.getComponent(entityRef, generatorType);
      if (kgc == null) return;
      // Reached when a block becomes a follower of an adjacent tracked block.
      kgcSetRootGenerator.invoke(kgc, false);
      kgcSetCurrentSpeed.invoke(kgc, 0.0f);
      kgcSetOriginalSpeed.invoke(kgc, 0.0f);
    } catch (Throwable ignored) {}

  }

  /** Read the KineticComponent of the block at {@code pos}, or null. */
  private static Object kineticAt(World world, Vector3i pos) {
    try {
      // BlockUtil.getBlockRef is static, hence the null receiver.
      Object ref = buGetBlockRef.invoke(null, world, pos.x, pos.y, pos.z);
      if (!(ref instanceof Ref)) return null;
      Ref chunkRef = (Ref) ref;
      if (!chunkRef.isValid()) return null;
      // Try the chunk store first, then the entity store.
      try {
        // The same ref is tried against the chunk store, then against the entity store. A failure
        // in either falls through to the next step or to null.
        Store chunkStore = world.getChunkStore().getStore();
        Object comp = chunkStore.getComponent(chunkRef, kineticType);
        if (comp != null) return comp;
      } catch (Throwable ignored) {}
      try {
        Store store = world.getEntityStore().getStore();
        return store.getComponent(chunkRef, kineticType);
      } catch (Throwable t) {
        return null;
      }
    } catch (Throwable t) {
      return null;
    }
  }

  private static float speedOf(Object kc) {
    try { return (float) kcGetSpeed.invoke(kc); }
    catch (Throwable t) { return 0f; }
  }

  /** Read the KineticGeneratorComponent speed from a chunk-store entity (may differ from KineticComponent). */
  private static float kgcSpeedAt(World world, Vector3i pos) {
    try {
      com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk wc =
          ChunkAccess.getChunk(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
      if (wc == null) return 0f;
      Object refObj = wcGetBlockComponentEntity.invoke(wc, pos.x, pos.y, pos.z);
      if (!(refObj instanceof Ref)) return 0f;
      Ref entityRef = (Ref) refObj;
      if (!entityRef.isValid()) return 0f;
      Store chunkStore = world.getChunkStore().getStore();
      Object kgc = chunkStore.getComponent(entityRef, generatorType);
      if (kgc == null) return 0f;
      return (float) kgcGetCurrentSpeed.invoke(kgc);
    } catch (Throwable t) { return 0f; }
  }

  private static Vector3i baseOf(World world, Vector3i pos) {
    try {
      // A static call. Any result that is not a Vector3i, or any failure, keeps the original
      // position.
      Object base = buGetBaseBlock.invoke(null, world, pos.x, pos.y, pos.z);
      if (!(base instanceof Vector3i v)) return pos;
      return v;
    } catch (Throwable e) {
      return pos;
    }
  }

  /** Strip a leading "*" from a block id. */
  private static String cleanId(String raw) {
    if (raw == null) return null;
    // Only one leading "*" is removed.
    return raw.startsWith("*") ? raw.substring(1) : raw;
  }

  /**
   * Returns the Orbitech block id at the given position, or null if the
   * block is not an Orbitech block (its id does not start with "Orbitech").
   */
  private static String orbitechIdAt(World world, Vector3i pos) {
    try {
      com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk wc =
          ChunkAccess.getChunk(world, com.hypixel.hytale.math.util.ChunkUtil.indexChunkFromBlock(pos.x, pos.z));
      if (wc == null) return null;
      com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType bt =
          wc.getBlockType(pos.x, pos.y, pos.z);
      if (bt == null) return null;
      String id = cleanId(bt.getId());
      // The prefix match is case-sensitive.
      return id != null && id.startsWith("Orbitech") ? id : null;
    } catch (Throwable t) {
      return null;
    }
  }

  private static boolean isBridgeableBlock(World world, Vector3i pos) {
    String id = orbitechIdAt(world, pos);
    if (id == null) return false;
    // Keywords match anywhere in the id, so any Orbitech id containing them counts.
    return id.contains("Shaft") || id.contains("Cogwheel") || id.contains("Gearbox") || id.contains("Conveyor");
  }

  /**
   * Suggest a ShaftAxis for a block at {@code pos} pointing at an adjacent
   * bridgeable Orbitech block. If strict, the first one found decides; otherwise
   * the first found is used as well. Returns null if there is none.
   */
  public static ShaftAxis suggestShaftAxis(World world, Vector3i pos, boolean strict) {
    // Both modes return the step axis toward the first bridgeable neighbour in ALL_SIX order: +X,
    // -X, +Y, -Y, +Z, -Z.
    if (!isAvailable()) return null;
    ShaftAxis fallback = null;
    for (Vector3i off : ALL_SIX) {
      Vector3i p = new Vector3i(pos.x + off.x, pos.y + off.y, pos.z + off.z);
      if (!isBridgeableBlock(world, p)) continue;
      ShaftAxis step = stepAxis(pos, p);
      if (strict) return step;
      if (fallback == null) fallback = step;
    }
    return fallback;
  }

  private static ShaftAxis stepAxis(Vector3i a, Vector3i b) {
    // Assumes a and b differ in at most one coordinate, as the ALL_SIX neighbours do.
    if (b.x != a.x) return ShaftAxis.X;
    if (b.y != a.y) return ShaftAxis.Y;
    return ShaftAxis.Z;
  }

  /**
   * One-tick joule source for speed pulled from Orbitech. Its capacity equals
   * the joules still available.
   */
  private static final class OrbitechJouleSource implements JouleProvider {
    /** Energy left this tick. */
    private double joulesAvailable;
    private final double speed;

    OrbitechJouleSource(double joules, double speed) {
      this.joulesAvailable = joules;
      this.speed = speed;
    }

    @Override public double getJoulesStored() { return joulesAvailable; }
    /**
     * Capacity equals what is left, so the source always reads as full.
     */
    @Override public double getJoulesCapacity() { return joulesAvailable; }
    @Override public double getSpeed() { return speed; }
    @Override public double extractJoules(double amount, boolean simulate) {
      // For example, with 3.2 J left and 5 requested, this returns 3.2 and leaves 0. A simulated
      // call leaves the balance untouched.
      double actual = Math.min(joulesAvailable, amount);
      if (!simulate) joulesAvailable -= actual;
      return actual;
    }
  }
}
