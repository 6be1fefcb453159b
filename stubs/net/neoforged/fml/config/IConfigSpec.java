// Stand-in for FML: a config specification that corrects a loaded TOML file and reads its values from it.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Corrects what is missing or wrong in the config; true when something changed. */
    boolean correct(CommentedConfig config);

    void acceptConfig(ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
