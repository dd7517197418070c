// Stand-in for the app's socket.io server, for local runs and tests: accepts the app's connection
// and prints its "unregister" event. netty-socketio serves the client's protocol (engine.io v3) as well as v4.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

public final class SocketServer {
    static SocketIOServer server;

    public static synchronized void main(String[] args) {
        if (server != null) return;
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(Integer.getInteger("stub.socket.port", 8766));
        configuration.getSocketConfig().setReuseAddress(true);
        SocketIOServer socketServer = new SocketIOServer(configuration);
        socketServer.addConnectListener(client -> ApiServer.log("[stub-socket] connect " + client.getSessionId()));
        socketServer.addEventListener("unregister", String.class, (client, id, ack) -> ApiServer.log("[stub-socket] unregister " + id));
        socketServer.start();
        server = socketServer;
        ApiServer.log("[stub-socket] listening on 127.0.0.1:" + configuration.getPort());
    }
}
