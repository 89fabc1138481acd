/*
 * Opens a two-way byte stream to a device, using Bluetooth RFCOMM or TCP port 8002 over Wi-Fi
 * depending on the validated address format. Callers construct it, call connect(), then use
 * getInputStream/getOutputStream. close() may come from another thread to cancel. For Bluetooth, a
 * one-second watchdog closes the link after 20 s with no received bytes. A close timestamp shared
 * by all instances enforces a 20 s gap before the next Bluetooth connect, and modem setup runs
 * over the new streams before connect() returns.
 */
package app.device;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class RssiConnection implements Closeable {
    public final Context context;
    public final String address;
    public Socket socket;
    public InputStream input;
    public OutputStream output;
    public BluetoothSocket bluetoothSocket;
    public volatile boolean closed;
    public volatile long lastActivityNanos;
    public ScheduledExecutorService watchdog;
    /**
     * Set by close() in elapsedRealtime milliseconds, shared by every instance. It starts at 0, so
     * the first connect normally does not wait.
     */
    public static volatile long lastCloseRealtime;

    public RssiConnection(Context context, String address) {
        this.context = context;
        this.address = address;
    }

    public void connect() throws IOException {
        DeviceAddress.validateDeviceAddress(address);
        if (DeviceAddress.isBtAddress(address)) connectBluetooth();
        else connectWifi();
    }

    public final void connectBluetooth() throws IOException {
        if (Build.VERSION.SDK_INT >= 31 && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            throw new IOException("请允许附近设备权限");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) throw new IOException("手机不支持蓝牙");
        if (!adapter.isEnabled()) throw new IOException("请先打开手机蓝牙");
        BluetoothDevice device = adapter.getRemoteDevice(DeviceAddress.normalizeBtAddress(address));
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) throw new IOException("请先在系统蓝牙设置中配对对讲机");
        // Checking closed and publishing the socket and watchdog under the same lock as close()
        // means a concurrent close either happens first and cancels here, or sees the socket and
        // closes it.
        synchronized (this) {
            if (closed) throw new IOException("连接已取消");
            bluetoothSocket = device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            // Pushed 20 s into the future so the watchdog cannot fire during the cooldown sleep
            // below, which can itself last up to 20 s.
            lastActivityNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(20L);
            watchdog = Executors.newSingleThreadScheduledExecutor();
            watchdog.scheduleAtFixedRate(this::checkIdle, 1, 1, TimeUnit.SECONDS);
        }
        // From API 31, cancelDiscovery needs BLUETOOTH_SCAN, so it is skipped without that
        // permission.
        if (Build.VERSION.SDK_INT < 31 || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
            adapter.cancelDiscovery();
        }
        // Wait until 20 s have passed since the last Bluetooth socket was closed.
        long wait = 20000L - (SystemClock.elapsedRealtime() - lastCloseRealtime);
        // Example: closed 5 s ago gives wait = 20000 − 5000 = 15000 ms.
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before turning the interrupt into a cancellation.
                Thread.currentThread().interrupt();
                throw new IOException("连接已取消", ex);
            }
        }
        // close() may have run during the sleep.
        if (closed) throw new IOException("连接已取消");
        // Restarts the idle clock. connect() blocks, so if it takes over 20 s, the watchdog's
        // close() is what ends it.
        lastActivityNanos = System.nanoTime();
        Log.i("RSSIBluetooth", "SPP connecting");
        bluetoothSocket.connect();
        lastActivityNanos = System.nanoTime();
        // Only successfully read bytes count as activity. End of stream, zero-length reads and
        // writes do not refresh the clock.
        input = new FilterInputStream(bluetoothSocket.getInputStream()) {
            @Override public int read() throws IOException {
                int value = super.read();
                if (value >= 0) lastActivityNanos = System.nanoTime();
                return value;
            }
            @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                int read = super.read(buffer, offset, count);
                if (read > 0) lastActivityNanos = System.nanoTime();
                return read;
            }
        };
        output = bluetoothSocket.getOutputStream();
        Log.i("RSSIBluetooth", "SPP connected; preparing modem");
        // Runs with the watchdog active, so a modem that stays silent for 20 s gets the connection
        // closed.
        BluetoothAtInit.initModem(input, output, message -> Log.i("RSSIBluetooth", message));
    }

    /**
     * The whole method holds the lock, so a concurrent close() waits until the connect attempt
     * ends.
     */
    public final synchronized void connectWifi() throws IOException {
        if (closed) throw new IOException("连接已取消");
        socket = new Socket();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Binds to the first network with Wi-Fi transport. If none is found, the socket uses
        // default routing.
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                network.bindSocket(socket);
                break;
            }
        }
        socket.connect(new InetSocketAddress(address, 8002), 5000);
        // The Wi-Fi path has no watchdog. A read silent for 15 s throws SocketTimeoutException
        // instead.
        socket.setSoTimeout(15000);
        socket.setTcpNoDelay(true);
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    public InputStream getInputStream() { return input; }
    public OutputStream getOutputStream() { return output; }

    public final void checkIdle() {
        long timeout = TimeUnit.SECONDS.toNanos(20L);
        // Example: last byte at t and a check at t + 21 s gives 21 s > 20 s, so the link closes.
        if (System.nanoTime() - lastActivityNanos > timeout) close();
    }

    @Override public synchronized void close() {
        // Repeated calls from the watchdog and the user are harmless.
        if (closed) return;
        closed = true;
        if (watchdog != null) watchdog.shutdownNow();
        try {
            // The cooldown time is recorded only when the Bluetooth close does not throw.
            if (bluetoothSocket != null) { bluetoothSocket.close(); lastCloseRealtime = SystemClock.elapsedRealtime(); }
        } catch (IOException ignored) {}
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
    }

}
