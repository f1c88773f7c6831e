// Stand-in for Fabric Loader (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public interface FabricLoader {
    /** The mods that the stand-in launcher loaded. */
    List<ModContainer> MODS = new CopyOnWriteArrayList<>();

    static FabricLoader getInstance() {
        return id -> MODS.stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    Optional<ModContainer> getModContainer(String id);
}
