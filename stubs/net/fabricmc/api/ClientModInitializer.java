// Stand-in for Fabric Loader's ClientModInitializer: a "client" entrypoint, called after "main".
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
