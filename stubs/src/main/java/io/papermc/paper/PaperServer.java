// Stand-in for the Paper 26.3 server, which no registry serves: loads a plug-in jar, enables it,
// lets one player join and shuts down.
package io.papermc.paper;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.network.ChannelInitializeListenerHolder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundLoginPacket;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PaperServer implements Server, PluginManager {

    private final String version;

    public PaperServer(String version) {
        this.version = version;
    }

    @Override
    public String getMinecraftVersion() {
        return version;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    public void enablePlugin(JavaPlugin plugin, File dataFolder) {
        plugin.init(this, dataFolder);
        plugin.setEnabled(true);
    }

    /**
     * Only clears the enabled flag here, whereas Bukkit's plugin manager also cancels the
     * plug-in's scheduled tasks and unregisters its event handlers and services.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    // A new player connection: the server's pipeline, then every registered listener.
    public static EmbeddedChannel connect() {
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast("packet_handler", new ChannelDuplexHandler());
        ChannelInitializeListenerHolder.callListeners(channel);
        return channel;
    }

    // Arguments: PLUGIN_JAR [SERVER_VERSION], the version 26.3 when none is given.
    public static void main(String[] args) throws Exception {
        PaperServer server = new PaperServer(args.length > 1 ? args[1] : "26.3");
        URLClassLoader loader = new URLClassLoader(
                new URL[] {new File(args[0]).toURI().toURL()}, PaperServer.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream input = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(input);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getConstructor().newInstance();
        server.enablePlugin(plugin, new File("plugins", (String) description.get("name")));
        System.out.println("Plug-in enabled: " + plugin.isEnabled());

        EmbeddedChannel channel = connect();
        System.out.println("Pipeline: " + channel.pipeline().names());
        channel.writeOutbound(new ClientboundLoginPacket(1, false, 20, false));
        System.out.println("Sent: " + channel.readOutbound());

        server.disablePlugin(plugin);
        channel.runPendingTasks();
        System.out.println("Pipeline after shutdown: " + channel.pipeline().names());
    }
}
