// Stand-in for FML: the side GameHost runs, a client with its integrated server.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Fixed here; FML reports the side actually launched.
     */
    private static final Dist DIST = Dist.CLIENT;

    public static Dist getDist() {
        return DIST;
    }
}
