// Stand-in for FML: a registered config file; load opens it as TOML, creates or corrects it, and saves when needed.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;
    private IConfigSpec.ILoadedConfig loadedConfig;

    public ModConfig(Type type, IConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    public IConfigSpec.ILoadedConfig getLoadedConfig() {
        return loadedConfig;
    }

    /** Loads the file from the config directory; says whether it was created, corrected or loaded as it was. */
    public String load(Path configDirectory) throws IOException {
        Path file = configDirectory.resolve(fileName);
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        boolean exists = Files.exists(file);
        if (exists) {
            try (Reader reader = Files.newBufferedReader(file)) {
                TomlFormat.instance().createParser().parse(reader, config, ParsingMode.REPLACE);
            }
        }
        boolean corrected = spec.correct(config);
        loadedConfig = new IConfigSpec.ILoadedConfig() {
            @Override
            public CommentedConfig config() {
                return config;
            }

            @Override
            public void save() {
                try {
                    Files.createDirectories(file.getParent());
                    TomlFormat.instance().createWriter().write(config, file, WritingMode.REPLACE);
                } catch (IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        };
        if (!exists || corrected) loadedConfig.save();
        // No ModConfigEvent.Loading is posted here; NeoForge sends it to the mod's bus once the
        // config is accepted.
        spec.acceptConfig(loadedConfig);
        return !exists ? "created" : corrected ? "corrected" : "loaded";
    }
}
