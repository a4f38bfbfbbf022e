/*
 * Background reachability probe that opens a TCP connection to a host and port and reports the
 * outcome as the string "true" or "false".
 */
package com.brilero.app.brilero.base;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketTask extends AsyncTask<Void, Void, String> {

    private String host;
    private int port;

    public SocketTask(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays "false" unless the connect succeeds, so timeouts and resolution errors report
        // "false".
        String isConnected = "false";
        Socket socket = new Socket();
        InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
        try {
            // 5 seconds timeout
            socket.connect(inetSocketAddress, 5000);
            if (socket.isConnected()) {
                isConnected = "true";
            } else {
                Log.d("error", "서버 연결실패");
            }
        } catch (IOException e) {
            Log.d("error", e.getMessage());
        } finally {
            try {
                // Runs on success and failure alike, so the probe socket never stays open.
                socket.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
        return isConnected;
    }

    @Override
    protected void onPostExecute(String result) {
        // Nothing is done with the result here, so callers read it through get().
        super.onPostExecute(result);
    }
}
