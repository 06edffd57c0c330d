// Stand-in for the game server (no registry serves it): loads the plugin its manifest names, runs
// one flat world with one player, and reads console lines that stand in for what that player does
// in game. Type `help` for the lines it takes.
package com.hypixel.hytale.server.core;

import au.ellie.hyui.builders.HyUIPage;

import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.builtin.crafting.component.ProcessingBenchBlock;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.block.components.ItemContainerBlock;
import com.hypixel.hytale.server.core.modules.entity.component.DisplayedBlock;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerInput;
import com.hypixel.hytale.server.core.modules.entity.teleport.TeleportSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.interaction.Interactions;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.plugin.CommandRegistry;
import com.hypixel.hytale.server.core.plugin.InteractionRegistry;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.meta.state.ItemContainerBlockState;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives one plugin from console lines. start registers the host's component types, a teleport
 * system and block types, builds the plugin through its JavaPluginInit constructor, calls setup
 * and start, and spawns one player. handle then turns each line into a world action done as that
 * player, and stop calls shutdown. The world, command registry and permission set are made once
 * per instance and shared by every line.
 */
public class StandInServer {
    /** The host's own block types that plugins name, with the host state components they carry. */
    private static final String[][] HOST_BLOCK_TYPES = {
        {"Rock_Stone"}, {"Water_Source"}, {"Deco_Iron_Chain_Small"}, {"Deco_Rope"}, {"Deco_Rope_Diagonal"},
        {"Furniture_Crude_Chest_Small", "ItemContainerBlock"}, {"Bench_Furnace", "ProcessingBenchBlock,BenchBlock"},
    };
    /**
     * Classpath resource read by loadPluginBlockTypes; when it is absent, only the host block
     * types are registered.
     */
    public static final String PLUGIN_BLOCK_TYPES = "/Server/BlockTypes.properties";

    /**
     * Every host message goes here, and so do the spawned player's own messages, because
     * spawnPlayer gives the Player out::println.
     */
    private final PrintStream out;
    private final World world = new World("default");
    private final CommandRegistry commands = new CommandRegistry();
    /**
     * Filled in start with the permission of each registered command that names one, and handed
     * whole to every command run.
     */
    private final Set<String> permissions = new HashSet<>();
    /**
     * Null before start and after stop; stop relies on this to call shutdown at most once.
     */
    private JavaPlugin plugin;
    private PlayerRef player;
    /**
     * Set only by stop; main's read loop checks it before each line, so a stop line ends the loop.
     */
    private boolean stopped;

    public StandInServer(PrintStream out) { this.out = out; }

    /**
     * Reads UTF-8 lines from standard input until end of input or a stop line. The final stop call
     * shuts the plugin down on end of input, and returns at once when a stop line has already done
     * so.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) server.handle(line);
        server.stop();
    }

    public World getWorld() { return world; }
    public PlayerRef getPlayer() { return player; }
    public JavaPlugin getPlugin() { return plugin; }
    public CommandRegistry getCommands() { return commands; }

    /** Registers the host's parts, loads the plugin, makes the world and the player. */
    public void start() throws Exception {
        world.bindThread();
        Universe.get().setDefaultWorld(world);
        // Host state components are registered under the names the block-type lists use, so
        // containerAt can later turn a state name into a component type through
        // ChunkStore.REGISTRY.getType.
        ComponentRegistry<ChunkStore> chunkRegistry = ChunkStore.REGISTRY;
        chunkRegistry.registerHostComponent("ItemContainerBlock", ItemContainerBlock.getComponentType(), ItemContainerBlock::new);
        chunkRegistry.registerHostComponent("ProcessingBenchBlock", ProcessingBenchBlock.getComponentType(), ProcessingBenchBlock::new);
        chunkRegistry.registerHostComponent("BenchBlock", BenchBlock.getComponentType(), BenchBlock::new);
        EntityStore.REGISTRY.registerSystem(new TeleportSystems.Apply());
        // Each row is an id and an optional comma-separated list of state names. For example, the
        // furnace row gives the states [ProcessingBenchBlock, BenchBlock], and a one-element row
        // gives none.
        for (String[] t : HOST_BLOCK_TYPES) BlockType.register(new BlockType(t[0], t.length > 1 ? List.of(t[1].split(",")) : List.of()));

        String main = manifestMain();
        // The manifest's Main class must have a public constructor taking JavaPluginInit. It gets
        // this server's command registry, so the commands it registers land where command() looks
        // them up.
        plugin = (JavaPlugin) Class.forName(main).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(commands, new InteractionRegistry()));
        // Loaded after the host types and before setup, so the plugin's block types are already
        // registered when setup runs.
        loadPluginBlockTypes();
        invoke(plugin, "setup");
        invoke(plugin, "start");
        // Runs after setup and start, so only commands registered by then have their permissions
        // added to the set.
        for (AbstractPlayerCommand c : commands.getCommands().values()) if (c.getPermission() != null) permissions.add(c.getPermission());
        out.println("[Host] loaded plugin " + main + ": " + commands.getCommands().size() + " commands, "
                + (BlockType.getAssetMap().values().size() - 1) + " block types");

        world.loadArea(0, 0, 4);
        // The player stands at the centre of the cell above the column at x 0, z 0, one block over
        // WorldChunk.GROUND_Y.
        player = spawnPlayer("Player", 0.5, WorldChunk.GROUND_Y + 1, 0.5);
        out.println("[Host] world ready; " + player.getUsername() + " stands at " + pos(player.getReference()));
    }

    /** Calls the plugin's shutdown once. */
    public void stop() throws Exception {
        // A second call, such as main's after a stop line, returns here without calling shutdown
        // again.
        if (plugin == null) return;
        invoke(plugin, "shutdown");
        plugin = null;
        stopped = true;
        out.println("[Host] server stopped");
    }

    /**
     * Looks the parameterless method up on JavaPlugin itself and lifts its access check; the call
     * still dispatches to the plugin's override. An exception thrown inside it arrives wrapped in
     * an InvocationTargetException.
     */
    private static void invoke(JavaPlugin p, String name) throws Exception {
        Method m = JavaPlugin.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(p);
    }

    private static String manifestMain() throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("/manifest.json")) {
            if (in == null) throw new IllegalStateException("No manifest.json on the classpath");
            // The first "Main" key anywhere in the text wins, at any nesting depth, and its value
            // cannot contain a quote. For example, {"Main": "a.b.P"} gives a.b.P.
            Matcher m = Pattern.compile("\"Main\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("manifest.json names no Main");
            return m.group(1);
        }
    }

    /** Each line: BlockId = state=Comp[,Comp] InteractionType=RootInteractionId ... */
    private static void loadPluginBlockTypes() throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream(PLUGIN_BLOCK_TYPES)) {
            if (in == null) return;
            Properties p = new Properties();
            p.load(in);
            // Ids are registered in sorted order, because Properties keeps no file order; this
            // gives the same registration order on every run.
            for (String id : new java.util.TreeSet<>(p.stringPropertyNames())) {
                List<String> states = List.of();
                List<String[]> uses = new ArrayList<>();
                for (String part : p.getProperty(id).trim().split("\\s+")) {
                    // An empty value splits into one empty token, which is skipped here, giving a
                    // block type with no states and no interactions.
                    if (part.isEmpty()) continue;
                    String[] kv = part.split("=", 2);
                    // A later state token replaces an earlier one. Example: 'Chest =
                    // state=ItemContainerBlock Use=Open_Chest' gives the states
                    // [ItemContainerBlock] and maps Use to Open_Chest.
                    if (kv[0].equals("state")) states = List.of(kv[1].split(","));
                    else uses.add(kv);
                }
                BlockType bt = new BlockType(id, states);
                // A key that is not an InteractionType constant makes valueOf throw, and so does a
                // token without '=' at kv[1]; either one ends start.
                for (String[] kv : uses) bt.getInteractions().put(InteractionType.valueOf(kv[0]), kv[1]);
                BlockType.register(bt);
            }
        }
    }

    /**
     * Builds the player's entity with the components the host's actions read, adds it to the
     * entity store, and links the PlayerRef to the new Ref. The UUID comes from the name bytes, so
     * the same name gives the same UUID on every run.
     */
    private PlayerRef spawnPlayer(String name, double x, double y, double z) {
        PlayerRef ref = new PlayerRef(name);
        Player p = new Player(name, out::println);
        Holder<EntityStore> h = new Holder<>();
        h.addComponent(PlayerRef.getComponentType(), ref);
        h.addComponent(Player.getComponentType(), p);
        h.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(x, y, z), new Vector3f()));
        h.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8))));
        h.addComponent(NetworkId.getComponentType(), NetworkId.next());
        h.addComponent(MovementStatesComponent.getComponentType(), new MovementStatesComponent());
        h.addComponent(Velocity.getComponentType(), new Velocity());
        h.addComponent(PlayerInput.getComponentType(), new PlayerInput());
        h.addComponent(EntityTrackerSystems.EntityViewer.getComponentType(), new EntityTrackerSystems.EntityViewer(ref.getPacketHandler()));
        // This Ref is what player.getReference() returns later, and every action of this class
        // reaches the player's components through it.
        ref.setReference(world.getEntityStore().getStore().addEntity(h, AddReason.SPAWN));
        world.addPlayer(ref);
        return ref;
    }

    /** Runs one console line; a wrong line prints what was wrong. */
    public void handle(String line) {
        line = line.trim();
        // Blank lines and lines starting with # are dropped without an echo, so a script of lines
        // can carry comments.
        if (line.isEmpty() || line.startsWith("#")) return;
        out.println("> " + line);
        // w[0] is never empty here, because the line has been trimmed and is not empty.
        String[] w = line.split("\\s+");
        try {
            // A leading slash makes the whole line a plugin command, and the switch is never
            // reached.
            if (w[0].startsWith("/")) { command(w); return; }
            switch (w[0]) {
                // Example: 'place 1 65 2 Rock_Stone 3' places with rotation 3; without a sixth
                // word the rotation is 0.
                case "place" -> place(xyz(w), w[4], w.length > 5 ? Integer.parseInt(w[5]) : 0);
                case "break" -> breakBlock(xyz(w));
                // The fifth word is read as an InteractionType unless it is crouch, and crouch
                // anywhere among the words sets crouching. Example: 'use 1 65 2 crouch' is a
                // crouched Use, and 'use 1 65 2 Secondary' is an upright Secondary.
                case "use" -> use(xyz(w), w.length > 4 && !w[4].equals("crouch") ? InteractionType.valueOf(w[4]) : InteractionType.Use,
                        Arrays.asList(w).contains("crouch"));
                // The slot is parsed as a short, so a value outside the short range is a bad
                // number.
                case "put" -> put(xyz(w), Short.parseShort(w[4]), w[5], Integer.parseInt(w[6]));
                case "page" -> page();
                case "click" -> click(w[1]);
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "block" -> block(xyz(w));
                case "tp" -> tp(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                case "player" -> out.println(describe(player.getReference()));
                case "entities" -> entities();
                case "stop" -> stop();
                case "help" -> out.println("Lines: /<command> [args] | place x y z BlockType [rotation] | break x y z | "
                        + "use x y z [InteractionType] [crouch] | put x y z slot ItemId qty | page | click id | tick [n] | "
                        + "block x y z | tp x y z | player | entities | stop");
                default -> out.println("Unknown line '" + w[0] + "'; type help");
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            out.println("Bad line: missing arguments; type help");
        } catch (IllegalArgumentException e) {
            out.println("Bad line: " + e.getMessage() + "; type help");
        } catch (Exception e) {
            out.println("Failed: " + e);
        }
    }

    /**
     * Takes words 1 to 3 as block x, y and z. Fewer words throw ArrayIndexOutOfBoundsException,
     * which handle reports as missing arguments.
     */
    private static int[] xyz(String[] w) {
        return new int[]{Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])};
    }

    private void command(String[] w) {
        // Looks the command up by its name without the slash. For '/foo a b' the arguments passed
        // are [a, b].
        AbstractPlayerCommand c = commands.get(w[0].substring(1));
        if (c == null) { out.println("Unknown command " + w[0]); return; }
        c.run(player, permissions, Arrays.copyOfRange(w, 1, w.length), world);
    }

    /**
     * Only x and z choose the chunk. Example: block (17, 65, -1) lies in chunk (1, -1), because 17
     * >> 4 is 1 and -1 >> 4 is -1.
     */
    private WorldChunk chunkAt(int[] p) { return world.getChunk(ChunkUtil.indexChunkFromBlock(p[0], p[2])); }

    private BlockType blockType(String id) {
        int i = BlockType.getAssetMap().getIndex(id);
        // Integer.MIN_VALUE is the asset map's answer for an unknown id. It becomes an
        // IllegalArgumentException, which handle prints as a bad line.
        if (i == Integer.MIN_VALUE) throw new IllegalArgumentException("Unknown block type " + id);
        return BlockType.getAssetMap().getAsset(i);
    }

    /** Places the block as a player does: a block type with state gets a new block entity. */
    private void place(int[] p, String id, int rotation) {
        BlockType bt = blockType(id);
        WorldChunk chunk = chunkAt(p);
        // An occupied cell is set to EMPTY before the new block goes in, so the new block is
        // always set into an empty cell.
        if (chunk.getBlock(p[0], p[1], p[2]) != 0) chunk.setBlock(p[0], p[1], p[2], 0, BlockType.EMPTY, 0, 0, 0);
        chunk.setBlock(p[0], p[1], p[2], BlockType.getAssetMap().getIndex(id), bt, rotation, 0, 0);
        out.println("placed " + id + " at " + Arrays.toString(p));
    }

    private void breakBlock(int[] p) {
        Ref<EntityStore> ref = player.getReference();
        // The event goes to the player's event systems before the cell changes, so they still see
        // the old block. The block is then cleared whatever they did.
        ref.getStore().invoke(ref, new BreakBlockEvent(new org.joml.Vector3i(p[0], p[1], p[2])));
        WorldChunk chunk = chunkAt(p);
        // The old type is read before clearing, so the message names what was there.
        String was = chunk.getBlockType(p[0], p[1], p[2]).getId();
        chunk.setBlock(p[0], p[1], p[2], 0, BlockType.EMPTY, 0, 0, 0);
        out.println("broke " + was + " at " + Arrays.toString(p));
    }

    /**
     * Runs the root interaction the block's type names for the interaction type; a block with none
     * passes the use on to a usable entity standing in that cell.
     */
    private void use(int[] p, InteractionType type, boolean crouch) {
        Ref<EntityStore> self = player.getReference();
        Store<EntityStore> es = self.getStore();
        // Crouching holds for this one use only; the finally block resets it to false even when
        // the interaction throws, so no later line sees a crouch.
        es.getComponent(self, MovementStatesComponent.getComponentType()).getMovementStates().crouching = crouch;
        try {
            // The block's own interaction for this type takes precedence over any entity standing
            // in the cell.
            String rootId = chunkAt(p).getBlockType(p[0], p[1], p[2]).getInteractions().get(type);
            Ref<EntityStore> target = null;
            if (rootId == null) {
                target = entityAt(p, type);
                // entityAt returns only entities that have an id for this type, so rootId is set
                // whenever target is.
                if (target != null) rootId = es.getComponent(target, Interactions.getComponentType()).getInteractionId(type);
            }
            if (rootId == null) { out.println("Nothing to " + type + " at " + Arrays.toString(p)); return; }
            RootInteraction root = RootInteraction.getAssetMap().getAsset(rootId);
            if (root == null) { out.println("No root interaction " + rootId); return; }
            // Changes the interaction queues go to this buffer and are applied by flush after
            // execute returns; if execute throws, nothing queued here is applied.
            CommandBuffer<EntityStore> buffer = new CommandBuffer<>(es);
            new InteractionContext(self, target, new BlockPosition(p[0], p[1], p[2]), type, buffer).execute(root);
            buffer.flush();
            out.println("used " + rootId + " at " + Arrays.toString(p));
        } finally {
            es.getComponent(self, MovementStatesComponent.getComponentType()).getMovementStates().crouching = false;
        }
    }

    /**
     * Returns the first entity, in the order entities were added, whose position floors to the
     * cell and whose Interactions name an id for this type. Example: an entity at (2.5, 65.0,
     * -0.3) is in cell (2, 65, -1), because floor(-0.3) is -1.
     */
    private Ref<EntityStore> entityAt(int[] p, InteractionType type) {
        List<Ref<EntityStore>> found = new ArrayList<>();
        world.getEntityStore().getStore().forEachEntity((r, h) -> {
            Interactions in = h.getComponent(Interactions.getComponentType());
            TransformComponent tc = h.getComponent(TransformComponent.getComponentType());
            if (in == null || tc == null || in.getInteractionId(type) == null) return;
            if ((int) Math.floor(tc.getPosition().x) == p[0] && (int) Math.floor(tc.getPosition().y) == p[1]
                    && (int) Math.floor(tc.getPosition().z) == p[2]) found.add(r);
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** Stands in for the window the game opens on a container block: sets the slot. */
    private void put(int[] p, short slot, String itemId, int qty) {
        ItemContainer c = containerAt(p);
        if (c == null) { out.println("No item container at " + Arrays.toString(p)); return; }
        c.setItemStackForSlot(slot, new ItemStack(itemId, qty));
        out.println("put " + itemId + " x" + qty + " into slot " + slot + ": " + c);
    }

    /** The container of the block's host container state, or of its first state that has one. */
    private ItemContainer containerAt(int[] p) {
        WorldChunk chunk = chunkAt(p);
        Holder<ChunkStore> h = chunk.getBlockComponentHolder(p[0], p[1], p[2]);
        if (h == null) return null;
        // The two host container states are checked by type first; the loop below covers plugin
        // states.
        ItemContainerBlock icb = h.getComponent(ItemContainerBlock.getComponentType());
        if (icb != null) return icb.getItemContainer();
        ProcessingBenchBlock pbb = h.getComponent(ProcessingBenchBlock.getComponentType());
        if (pbb != null) return pbb.getItemContainer();
        // States are tried in the block type's listed order. The first one that is an
        // ItemContainerBlockState, or that has a public no-argument method returning an
        // ItemContainer, gives the result.
        for (String state : chunk.getBlockType(p[0], p[1], p[2]).getStateComponentIds()) {
            Object comp = h.getComponent(ChunkStore.REGISTRY.getType(state));
            if (comp instanceof ItemContainerBlockState s) return s.getItemContainer();
            // A block state that keeps its container under another getter.
            for (Method m : comp == null ? new Method[0] : comp.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && ItemContainer.class.isAssignableFrom(m.getReturnType())) {
                    // A getter that fails reflectively is skipped, and one that returns null ends
                    // the search with null. getMethods returns methods in no fixed order, so when
                    // a state has two such getters, either one may be used.
                    try { return (ItemContainer) m.invoke(comp); } catch (ReflectiveOperationException ignored) {}
                }
            }
        }
        return null;
    }

    private void page() {
        // An open window and an open HyUI page are both printed when both exist; 'No page open'
        // appears only when neither is open.
        var open = HyUIPage.openPageOf(player);
        Player p = player.getReference().getStore().getComponent(player.getReference(), Player.getComponentType());
        if (!p.getPageManager().getWindows().isEmpty()) out.println("[window] " + p.getPageManager().describeWindows());
        if (open.isPresent()) out.println("[page]\n" + open.get().render());
        if (open.isEmpty() && p.getPageManager().getWindows().isEmpty()) out.println("No page open");
    }

    private void click(String id) {
        var open = HyUIPage.openPageOf(player);
        if (open.isEmpty()) { out.println("No page open"); return; }
        // fire returning false means the open page has no element with this id.
        if (!open.get().fire(id)) { out.println("No element " + id + " to click"); return; }
        out.println("clicked " + id);
    }

    /** Runs n world ticks at the server's rate, then closes windows whose block is gone. */
    public void tick(int n) throws InterruptedException {
        // Nanoseconds per tick; for example, a TPS of 20 would give 50,000,000.
        long period = 1_000_000_000L / World.TPS;
        // Deadlines are counted from the start rather than from each tick's end, so a slow tick is
        // made up by shorter waits later. A deadline already passed gives no sleep.
        long next = System.nanoTime();
        for (int i = 0; i < n; i++) {
            world.tick();
            Player p = player.getReference().getStore().getComponent(player.getReference(), Player.getComponentType());
            // After each tick, a window whose isStillValid is false makes the page manager close.
            if (p.getPageManager().getWindows().stream().anyMatch(win -> !win.isStillValid())) {
                p.getPageManager().close();
                out.println("[window] closed: its block is gone");
            }
            next += period;
            long wait = next - System.nanoTime();
            // Thread.sleep takes milliseconds plus a nanosecond remainder below 1,000,000. A wait
            // of 12,345,678 ns becomes 12 ms and 345,678 ns.
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
        out.println("ticked " + n + " (world tick " + world.getTick() + ")");
    }

    /**
     * Prints the block's type and rotation, then each component of its block entity: through its
     * registered codec when there is one, otherwise through toString. A block without a holder
     * prints only the first line.
     */
    private void block(int[] p) {
        WorldChunk chunk = chunkAt(p);
        out.println(chunk.getBlockType(p[0], p[1], p[2]).getId() + " at " + Arrays.toString(p)
                + " rotation=" + chunk.getRotationIndex(p[0], p[1], p[2]));
        Holder<ChunkStore> h = chunk.getBlockComponentHolder(p[0], p[1], p[2]);
        if (h == null) return;
        var arch = h.getArchetype();
        // Archetype slots between getMinIndex and length can be empty, so null slots are skipped.
        for (int i = arch.getMinIndex(); i < arch.length(); i++) {
            ComponentType<ChunkStore, Component<ChunkStore>> t = arch.get(i);
            if (t == null) continue;
            String id = ChunkStore.REGISTRY.getId(t);
            BuilderCodec<Component<ChunkStore>> codec = ChunkStore.REGISTRY.getCodec(t);
            Component<ChunkStore> c = h.getComponent(t);
            out.println("  " + (id != null ? id : t) + ": " + (codec != null ? codec.encode(c) : c));
        }
    }

    private void tp(double x, double y, double z) {
        Ref<EntityStore> ref = player.getReference();
        // Only the position is written; the rotation stays as it was.
        ref.getStore().getComponent(ref, TransformComponent.getComponentType()).setPosition(x, y, z);
        out.println("player at " + pos(ref));
    }

    private void entities() {
        Store<EntityStore> es = world.getEntityStore().getStore();
        // The count is kept in a one-element array because a lambda may only capture effectively
        // final locals.
        int[] n = {0};
        es.forEachEntity((r, h) -> { n[0]++; out.println("  " + describe(r)); });
        out.println(n[0] + " entities");
    }

    private String pos(Ref<EntityStore> ref) {
        TransformComponent tc = ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        return tc == null ? "nowhere" : tc.getPosition().toString();
    }

    /** An entity: what it is, where, and its other components. */
    private String describe(Ref<EntityStore> ref) {
        // getHolder gives null for a removed ref, and the calls below would then throw a
        // NullPointerException. The callers here pass the player's ref and the refs from
        // forEachEntity.
        Holder<EntityStore> h = ref.getStore().getHolder(ref);
        StringBuilder sb = new StringBuilder(ref.toString());
        PlayerRef pr = h.getComponent(PlayerRef.getComponentType());
        DisplayedBlock shown = h.getComponent(DisplayedBlock.getComponentType());
        ItemComponent item = h.getComponent(ItemComponent.getComponentType());
        // The label takes the first match in the order player, displayed block, item drop; any
        // other entity is labelled 'entity'.
        sb.append(pr != null ? " player " + pr.getUsername() : shown != null ? " block visual " + shown.getBlockTypeId()
                : item != null ? " item drop " + item.getItem() : " entity");
        var arch = h.getArchetype();
        for (int i = arch.getMinIndex(); i < arch.length(); i++) {
            ComponentType<EntityStore, Component<EntityStore>> t = arch.get(i);
            if (t == null) continue;
            Object c = h.getComponent(t);
            // Components already named in the label are left out, and so are the player-side
            // Player, UUIDComponent, PlayerInput and EntityViewer. Every other component is listed
            // through its toString.
            if (c == pr || c == shown || c instanceof Player || c instanceof UUIDComponent || c instanceof PlayerInput
                    || c instanceof EntityTrackerSystems.EntityViewer) continue;
            sb.append(" | ").append(c);
        }
        return sb.toString();
    }
}
