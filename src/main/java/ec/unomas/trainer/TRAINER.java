package ec.unomas.trainer;

import android.app.Application;

import ec.unomas.trainer.wallets.TransactionsMultichainFragment;
import ec.unomas.trainer.wallets.WalletMultichainFragment;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

/**
 * The application. Screens register themselves in the public fields so others can reach them,
 * and all of them share one socket.
 */
public class TRAINER extends Application {

    public MainActivity mainActivity;
    public WalletMultichainFragment walletMultichainFragment;
    public TransactionsMultichainFragment transactionsMultichainFragment;

    private Socket socket;

    /**
     * The one socket to the socket_url server, made on first use and not yet connected.
     */
    public Socket getSocket() {
        if (socket == null) {
            try {
                socket = IO.socket(getString(R.string.socket_url));
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return socket;
    }
}
