/* The hosts that the stub server (stand-in for the app's remote servers) replaces; each issue adds its own. */
package stubserver;

class Hosts {
    static void registerAll(StubServer server) {
        server.register(JalvibexApi.HOST, new JalvibexApi(server));
        server.register(JalvibexStorage.HOST, new JalvibexStorage());
    }
}
