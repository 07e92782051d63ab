/*
 * Runs the ambient_sound, water_drip and cave_quake modules through the server's tick loop and
 * checks the sounds, particles, block changes and player state they leave behind. Each test writes
 * a small config.yml through Host, shapes the world with box, floor or single blocks, joins a
 * player and then ticks. The assertions read each world's recorded sounds and particles, which
 * hold every play since the world was made. chance_per_check 1.0 in every config makes each
 * qualifying check play, so the counts are exact.
 */
package draratec.logiccraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ambient sound, water drip and cave quake; the stand-in's worlds are air where no block was set. */
class AmbienceJobsTest {
    /**
     * The sounds the deep-cave profile may pick. The first test filters the world's sound log by
     * this list, so only cave-profile plays are counted.
     */
    private static final List<Sound> CAVE = List.of(Sound.AMBIENT_CAVE, Sound.BLOCK_DRIPSTONE_BLOCK_STEP, Sound.BLOCK_DEEPSLATE_BREAK);

    @TempDir
    Path dir;

    /**
     * Joins at the centre of column 0,0 at height y in any world, where Host.join only uses
     * host.world.
     */
    private static Player join(Host host, World w, double y) {
        return host.server.join("Steve", new Location(w, 0.5, y, 0.5));
    }

    /**
     * Sets a cube of side 2r+1 centred on x 0, z 0 and y cy, so r 0 sets just (0, cy, 0). box(w,
     * STONE, 12, 1) fills x and z from -12 to 12 and y from -11 to 13.
     */
    private static void box(World w, Material m, int r, int cy) {
        for (int x = -r; x <= r; x++) {
            for (int y = cy - r; y <= cy + r; y++) {
                for (int z = -r; z <= r; z++) w.getBlockAt(x, y, z).setType(m, false);
            }
        }
    }

    @Test
    void ambientSoundPlaysCaveSoundsToAPlayerDeepInAnOpenCave() throws Exception {
        Host host = new Host(dir, "modules:\n  ambient_sound:\n    chance_per_check: 1.0\n");
        join(host, host.world, 0);

        host.server.tick(60);
        // Only one cave sound plays in the first 60 ticks.
        assertEquals(1, host.world.sounds.stream().filter(CAVE::contains).count());
        host.server.tick(160); // checks within cooldown_ticks
        assertEquals(1, host.world.sounds.stream().filter(CAVE::contains).count());
    }

    @Test
    void ambientSoundProfilesFollowHeightCaveSizeAndDisabledWorlds() throws Exception {
        Host host = new Host(dir, "modules:\n  ambient_sound:\n    chance_per_check: 1.0\n    disabled_worlds: [quiet]\n");
        World high = host.world, ground = host.server.createWorld("ground");
        World enclosed = host.server.createWorld("enclosed"), quiet = host.server.createWorld("quiet");
        // The stone cube and the two air blocks at y 0 and 1 leave a one-wide, two-high pocket
        // around the player at y 0, so this enclosed cave plays nothing, unlike the open air
        // around a player at y 0 in the first test.
        box(enclosed, Material.STONE, 12, 1);
        box(enclosed, Material.AIR, 0, 0);
        box(enclosed, Material.AIR, 0, 1);
        join(host, high, 150);
        join(host, ground, 65);
        join(host, enclosed, 0);
        join(host, quiet, 150);

        host.server.tick(60);

        assertTrue(high.sounds.contains(Sound.BLOCK_CAVE_VINES_BREAK));
        assertEquals(List.of(), ground.sounds);
        assertEquals(List.of(), enclosed.sounds);
        assertEquals(List.of(), quiet.sounds);
    }

    @Test
    void ambientSoundFadesInBeforePlayingAndCuesTheLeaving() throws Exception {
        Host host = new Host(dir, "modules:\n  ambient_sound:\n    chance_per_check: 1.0\n"
                + "    cooldown_ticks: 0\n    min_intensity_to_play: 0.3\n");
        Player p = join(host, host.world, 150);

        // With cooldown_ticks 0, nothing plays in the first 60 ticks, and the high-profile sound
        // comes within the next 40. The first play waits until min_intensity_to_play 0.3 is
        // reached.
        host.server.tick(60);
        assertEquals(List.of(), host.world.sounds);
        host.server.tick(40);
        assertTrue(host.world.sounds.contains(Sound.BLOCK_CAVE_VINES_BREAK));

        // Moving to y 65, a height that plays nothing in the profile test, yields exactly one
        // BLOCK_STONE_HIT within 40 ticks. The log is cleared first, so only this leaving cue is
        // seen.
        p.teleport(new Location(host.world, 0.5, 65, 0.5));
        host.world.sounds.clear();
        host.server.tick(40);
        assertEquals(List.of(Sound.BLOCK_STONE_HIT), host.world.sounds);
    }

    @Test
    void waterDripPlaysUnderAWetCeilingOncePerCooldown() throws Exception {
        Host host = new Host(dir, "modules:\n  water_drip:\n    chance_per_check: 1.0\n");
        join(host, host.world, 0);
        host.world.getBlockAt(0, 6, 0).setType(Material.WATER, false);

        // Water six blocks over the player's feet plays one drip sound and one DRIPPING_WATER
        // particle within 80 ticks.
        host.server.tick(80);
        assertTrue(host.world.sounds.contains(Sound.BLOCK_POINTED_DRIPSTONE_DRIP_WATER));
        assertEquals(List.of(Particle.DRIPPING_WATER), host.world.particles);
        host.server.tick(80); // within cooldown_ticks
        assertEquals(List.of(Particle.DRIPPING_WATER), host.world.particles);
    }

    @Test
    void waterDripNeedsWaterOrDripstoneAboveAndALowEnoughPlayer() throws Exception {
        Host host = new Host(dir, "modules:\n  water_drip:\n    chance_per_check: 1.0\n");
        World dripstone = host.world, stone = host.server.createWorld("stone"), high = host.server.createWorld("high");
        // A dripstone block 8 above a player at y 0 counts like water, and stone 3 above does not.
        // Water 3 above a player at y 41 plays nothing, since that player is too high.
        dripstone.getBlockAt(0, 8, 0).setType(Material.DRIPSTONE_BLOCK, false);
        stone.getBlockAt(0, 3, 0).setType(Material.STONE, false);
        high.getBlockAt(0, 44, 0).setType(Material.WATER, false);
        join(host, dripstone, 0);
        join(host, stone, 0);
        join(host, high, 41);

        host.server.tick(80);

        assertEquals(List.of(Particle.DRIPPING_WATER), dripstone.particles);
        assertEquals(List.of(), stone.particles);
        assertEquals(List.of(), high.particles);
    }

    /**
     * Builds the quake cave: a stone floor at y -31 and a stone ceiling at y -20, with gravel set
     * into the ceiling at (3, -20, 3) and pointed dripstone hanging under it at (0, -21, 0). extra
     * is appended under cave_quake.
     */
    private static Host quakeHost(Path dir, String extra) throws Exception {
        Host host = new Host(dir, "modules:\n  cave_quake:\n    chance_per_check: 1.0\n" + extra);
        host.floor(Material.STONE, -31);
        host.floor(Material.STONE, -20);
        host.world.getBlockAt(3, -20, 3).setType(Material.GRAVEL, false);
        host.world.getBlockAt(0, -21, 0).setType(Material.POINTED_DRIPSTONE, false);
        return host;
    }

    @Test
    void caveQuakeWarnsShakesThenDropsGravelAndDripstone() throws Exception {
        Host host = quakeHost(dir, "");
        Player p = join(host, host.world, -30);

        // Traced order: warning sounds by tick 60, and a yaw shake 3 ticks later. Within 40 more
        // ticks the yaw returns to 0, a sideways push lands, and the sonic boom plays. The gravel
        // also falls from y -20 onto the floor at y -30, the dripstone is gone and health is down
        // from 20 to 16.
        host.server.tick(60);
        assertTrue(host.world.sounds.containsAll(List.of(Sound.ENTITY_WARDEN_DIG, Sound.BLOCK_BASALT_BREAK)));
        host.server.tick(3);
        assertNotEquals(0f, p.getLocation().getYaw());
        host.server.tick(40);

        assertEquals(0f, p.getLocation().getYaw());
        assertNotEquals(0.0, p.getVelocity().getX());
        assertTrue(host.world.sounds.contains(Sound.ENTITY_WARDEN_SONIC_BOOM));
        assertEquals(Material.AIR, host.world.getBlockAt(3, -20, 3).getType());
        assertEquals(Material.GRAVEL, host.world.getBlockAt(3, -30, 3).getType());
        assertEquals(Material.AIR, host.world.getBlockAt(0, -21, 0).getType());
        assertEquals(16.0, p.getHealth());
    }

    @Test
    void caveQuakeSparesHighPlayersAndDoesNotShakeFlyersOrHurtWhenTurnedOff() throws Exception {
        // falling_hurts false keeps the flyer at 20 health while the dripstone still falls. Flying
        // stops the sideways push, and a player at y 60 in another world gets no sound and no
        // message.
        Host host = quakeHost(dir, "    falling_hurts: false\n");
        World surface = host.server.createWorld("surface");
        Player high = join(host, surface, 60);
        Player flyer = join(host, host.world, -30);
        flyer.setFlying(true);

        host.server.tick(100);

        assertEquals(List.of(), surface.sounds);
        assertEquals(List.of(), high.received);
        assertEquals(0.0, flyer.getVelocity().getX());
        assertEquals(Material.AIR, host.world.getBlockAt(0, -21, 0).getType());
        assertEquals(20.0, flyer.getHealth());
    }
}
