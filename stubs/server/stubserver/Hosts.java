/* The hosts that the stub server (stand-in for the app's remote servers) replaces; each issue adds its own. */
package stubserver;

class Hosts {
    static void registerAll(StubServer server) {
        server.register(BackendHost.HOST, new BackendHost(server));
        server.register(PollHost.HOST, new PollHost(server));
        server.register("api.bosch-wdw.com", new PushRegistryHost(server));
        server.register(DataCollectorHost.HOST, new DataCollectorHost(server));
    }
}
