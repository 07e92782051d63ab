package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import standin.Server;

/**
 * Stand-in for a Minecraft world: blocks kept sparse by position (AIR where none was set), a biome per
 * column (PLAINS unless set), its entities, and the sounds and particles played in it.
 */
public class World {
    private record Pos(int x, int y, int z) {}

    private final String name;
    private final Map<Pos, BlockData> blocks = new HashMap<>();
    private final Map<Pos, Inventory> containers = new HashMap<>();
    private final Map<Pos, Biome> biomes = new HashMap<>();
    public final List<Entity> entities = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    /**
     * The height range is fixed at -64 to 320 for every world, unlike Bukkit, where it depends on
     * the world's dimension and settings.
     */
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    /**
     * Every chunk counts as loaded, unlike Bukkit, where this is false for chunks not in memory.
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) { return true; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** The stored data of a block (not a copy); AIR where none was set. */
    public BlockData dataAt(int x, int y, int z) {
        BlockData data = blocks.get(new Pos(x, y, z));
        return data != null ? data : BlockData.of(Material.AIR);
    }

    public void putData(int x, int y, int z, BlockData data) {
        if (data.getMaterial().isAir()) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), data);
    }

    /** The inventory of the container block at a position, made on first use. */
    public Inventory containerAt(int x, int y, int z) {
        return containers.computeIfAbsent(new Pos(x, y, z), p -> new Inventory(InventoryType.CHEST, 27));
    }

    public Biome getBiome(int x, int z) { return biomes.getOrDefault(new Pos(x, 0, z), Biome.PLAINS); }

    public void setBiome(int x, int z, Biome biome) { biomes.put(new Pos(x, 0, z), biome); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public List<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            Location l = e.getLocation();
            // An entity counts as inside by its location point alone, unlike Bukkit, which tests
            // its whole bounding box.
            if (box.contains(l.getX(), l.getY(), l.getZ())) out.add(e);
        }
        return out;
    }

    /** Walks the ray and returns the first block that is not AIR, LIGHT or WATER, or null. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block b = getBlockAt((int) Math.floor(start.getX() + direction.getX() * d),
                    (int) Math.floor(start.getY() + direction.getY() * d),
                    (int) Math.floor(start.getZ() + direction.getZ() * d));
            Material m = b.getType();
            if (m != Material.AIR && m != Material.LIGHT && m != Material.WATER) return new RayTraceResult(b);
        }
        return null;
    }

    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        return new FallingBlock(location, data.clone());
    }

    /**
     * The item appears exactly at the location, unlike Bukkit, which offsets it by a small random
     * amount.
     */
    public Item dropItemNaturally(Location location, ItemStack item) {
        Item entity = new Item(location, item.clone());
        ItemSpawnEvent event = new ItemSpawnEvent(entity);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) entity.remove();
        return entity;
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
        Server.print("sound " + sound + " at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, T data) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 0.0, data);
    }

    public <T> void spawnParticle(Particle particle, Location location, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        particles.add(particle);
        Server.print("particle " + count + "x " + particle + " at " + location);
    }
}
