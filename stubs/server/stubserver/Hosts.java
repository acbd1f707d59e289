/* The hosts that the stub server (stand-in for the app's remote servers) replaces. */
package stubserver;

class Hosts {
    static void registerAll(StubServer server) {
        server.register(BackendHost.HOST, new BackendHost(server));
        server.register(PollHost.HOST, new PollHost(server));
        server.register("api.bosch-wdw.com", new PushRegistryHost(server));
        StubServer.Host spotify = new SpotifyApiHost(server);
        server.register(SpotifyApiHost.HOST, spotify);
        server.register(SpotifyApiHost.ACCOUNTS_HOST, spotify);
        server.register(JalvibexApi.HOST, new JalvibexApi(server));
        server.register(JalvibexStorage.HOST, new JalvibexStorage());
        server.register(StreamHost.HOST, new StreamHost(server));
        server.register(CoverHost.HOST, new CoverHost(server));
        server.register(SessionHost.HOST, new SessionHost());
        server.register(DataCollectorHost.HOST, new DataCollectorHost(server));
        TvStreamHost.register(server);
    }
}
