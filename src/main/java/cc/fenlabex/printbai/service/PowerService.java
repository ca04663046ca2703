/*
 * Runs two background threads against the shared DeviceChannel: one writes AppPaths.markerBytes
 * every five seconds while the channel is connected, and the other reads three-byte packets and
 * passes them to a handler. The handler classifies each packet and calls the PowerCallback
 * registered through the binder. The threads and the handler are static, so they are shared across
 * service instances, and lock guards starting, waking and pausing them. onCreate starts the
 * threads; clients then use PowerBinder to set the listener, pause or resume both threads, and
 * stop them.
 */
package cc.fenlabex.printbai.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import printsdk.core.common.channel.DeviceChannel;
import cc.fenlabex.printbai.labelio.AppPaths;

public class PowerService extends Service {

    private PowerBinder binder = new PowerBinder();
    /**
     * Static, so a new service instance reuses threads that an earlier one left running instead of
     * starting duplicates; startThreads checks them under lock.
     */
    private static KeepAliveThread keepAliveThread;
    private static ReadThread readThread;
    private static Object lock = new Object();
    /**
     * Static so that the static ReadThread can reach it; ReadThread skips dispatch while it is
     * null.
     */
    private static ServiceHandler handler;
    /**
     * Set by clients through PowerBinder.setListener and read by handleData, which runs on the
     * reading thread.
     */
    private PowerCallback listener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The threads start before the handler exists, so until the next line runs, ReadThread
        // drops any packet because handler is null.
        startThreads();
        handler = new ServiceHandler();
    }

    /**
     * 分包器，对读到的数据进行校验，类型区分(key code ,状态码)
     * 200-204: 状态码, 205: key code, 206: 未识别
     *
     * @param data 要分类的数据
     * @return 状态码
     */
    private static int classifyPacket(byte[] data) {
        if (bytesEqual(data, new byte[]{})) {
            return 201;
        }

        if (bytesEqual(data, new byte[]{})) {
            return 202;
        }

        if (bytesEqual(data, new byte[]{})) {
            return 203;
        }

        if (bytesEqual(data, new byte[]{})) {
            return 204;
        }

        if (bytesEqual(data, new byte[]{})) {
            return 200;
        }

        // Only three-byte buffers from ReadThread reach this point, so indexes 0 and 2 are in
        // range; a packet framed by '_' in its first and last byte carries a value in its middle
        // byte.
        if ((data[0] == '_') && (data[2] == '_')) {
            return 205;
        }

        // Unrecognised packets fall through to 206, which handleData ignores.
        return 206;

    }

    /**
     * 比较两个byte数组的值是否是相同
     *
     * @param b1 byte数组1
     * @param b2 byte数组2
     * @return 是否相同
     */
    private static boolean bytesEqual(byte[] b1, byte[] b2) {
        // Arrays of different lengths are unequal without their contents being read; a null first
        // argument throws NullPointerException when its length is read.
        if (b1.length == b2.length) {
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 释放线程
     */
    private void releaseThreads() {
        // Each thread is flagged as stopped and interrupted, so one blocked in awaitSignal wakes.
        // The static reference is then cleared, so the next startThreads creates a fresh thread.
        if (readThread != null) {
            readThread.setRunning(false);
            readThread.interrupt();
            readThread = null;
        }

        if (keepAliveThread != null) {
            keepAliveThread.setRunning(false);
            keepAliveThread.interrupt();
            keepAliveThread = null;
        }
    }

    /**
     * 处理handler发送过来的数据
     *
     * @param readBuf 数据缓冲区
     */
    private void handleData(byte[] readBuf) {
        // A packet that arrives before a client has set the listener has no one to tell.
        if (listener == null) {
            return;
        }

        int state = classifyPacket(readBuf);

        // Code 206 is dropped and 205 carries a value, while every other code maps to one status
        // callback.
        if ((state == 206) || (state == 205)) {
            if (state == 205) {
                // Bytes are signed in Java, so values above 127 arrive negative; adding 256 maps
                // them into 0 to 255. For example, byte 0xC8 reads as -56 and becomes 200.
                int keyCode = readBuf[1];
                if (keyCode < 0) {
                    keyCode += 256;
                }

                listener.onBatteryChanged(keyCode);
            }
        } else {
            if (state == 201) {
                listener.onOutOfPaper();
            } else if (state == 202) {
                listener.onLowPower();
            } else if (state == 203) {
                listener.onGapNotFound();
            } else if (state == 204) {
                listener.onHeadOverheating();
            } else if (state == 200) {
                listener.onNormal();
            }
        }

    }

    /**
     * 开启读取数据线程和保持连接（心跳包发送）线程
     */
    private void startThreads() {
        // A thread that exists and reports running is woken with signal rather than replaced, so
        // repeated calls do not pile up threads; running only becomes true once run has begun.
        synchronized (lock) {
            if ((readThread == null) || !readThread.isRunning()) {
                readThread = new ReadThread();
                readThread.start();
            } else {
                readThread.signal();
            }

            if ((keepAliveThread == null) || !keepAliveThread.isRunning()) {
                keepAliveThread = new KeepAliveThread();
                keepAliveThread.start();
            } else {
                keepAliveThread.signal();
            }
        }
    }

    public class PowerBinder extends Binder {
        public void resume() {
            PowerService.this.startThreads();
        }

        /** Frees the channel for a firmware exchange, as pause does. */
        public void acquire() {
            pause();
        }

        public void release() {
            resume();
        }

        public void setListener(PowerCallback listener) {
            PowerService.this.listener = listener;
        }

        public PowerCallback getListener() {
            return PowerService.this.listener;
        }

        public void pause() {
            // Pausing only clears the signaled flags. Each thread finishes its current pass, the
            // keep-alive thread through its five-second sleep, and then blocks in awaitSignal
            // until resume calls signal.
            synchronized (lock) {
                if (keepAliveThread != null) {
                    keepAliveThread.clearSignal();
                }

                if (readThread != null) {
                    readThread.clearSignal();
                }
            }
        }

        public void stop() {
            PowerService.this.releaseThreads();
        }
    }

    /**
     * 处理handler发送的数据
     */
    class ServiceHandler extends Handler {
        /**
         * ReadThread calls dispatchMessage directly, which invokes handleMessage on the reading
         * thread rather than posting to the looper, so the callbacks arrive off the UI thread.
         */
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                handleData((byte[]) msg.obj);
            }
        }
    }

    /**
     * 持续保持与硬件底层连接的线程
     */
    private static class KeepAliveThread extends Thread {
        private volatile boolean running;
        private volatile boolean signaled;

        @Override
        public void run() {
            try {
                // Both flags are set inside run, so isRunning reads false until the thread has
                // actually begun.
                running = true;
                signaled = true;

                while (running) {
                    if (DeviceChannel.getInstance().isConnected()) {
                        DeviceChannel.getInstance().write(AppPaths.markerBytes);
                        // SystemClock.sleep does not throw on interrupt, so the five-second
                        // interval always completes before the running check.
                        SystemClock.sleep(5 * 1000);
                        // If the thread is still signaled, the loop sends the next marker; after
                        // pause it falls through to wait.
                        if (signaled) {
                            continue;
                        }
                    } else {
                        // When the channel is disconnected, the thread clears its own signal and
                        // waits, sending nothing until signal is called.
                        clearSignal();
                    }
                    awaitSignal();
                }
            } catch (Exception e) {
                // Any failure closes the shared channel and marks the thread as not running, so
                // the next startThreads builds a replacement.
                e.printStackTrace();

                if (DeviceChannel.getInstance() != null) {
                    DeviceChannel.getInstance().close();
                }
                running = false;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void clearSignal() {
            signaled = false;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        synchronized void signal() {
            signaled = true;
            notifyAll();
        }

        /**
         * Waits with no condition check; an interrupt is printed and swallowed and control returns
         * to the loop, which then sees running false after releaseThreads.
         */
        synchronized void awaitSignal() {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * 从硬件端读取数据的线程
     */
    private static class ReadThread extends Thread {
        private volatile boolean running;
        private volatile boolean signaled;

        @Override
        public void run() {
            running = true;
            signaled = true;

            try {
                // One three-byte buffer is reused for every read and sent as msg.obj; this works
                // because dispatchMessage finishes processing it before the next read overwrites
                // it.
                byte[] readBuf = new byte[3];

                while (true) {
                    // When the thread is stopped or the channel is disconnected, it clears its
                    // signal so the check below blocks it until signal is called.
                    if (!DeviceChannel.getInstance().isConnected() || !running) {
                        clearSignal();
                    } else {
                        int readLen = DeviceChannel.getInstance().read(readBuf);
                        // Short or failed reads are discarded; only a full three-byte packet is
                        // dispatched.
                        if (readLen == 3) {
                            if (handler != null) {
                                Message msg = Message.obtain();
                                msg.what = 1000;

                                msg.obj = readBuf;
                                handler.dispatchMessage(msg);
                            }
                        }
                    }

                    // While signaled, the loop goes straight on to the next read.
                    if (!isSignaled()) {
                        awaitSignal();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (DeviceChannel.getInstance() != null) {
                    DeviceChannel.getInstance().close();
                }

                running = false;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void clearSignal() {
            signaled = false;
        }

        public boolean isSignaled() {
            return signaled;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        synchronized void signal() {
            signaled = true;
            notifyAll();
        }

        synchronized void awaitSignal() {
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onBatteryChanged and the status callbacks will be called in other thread beside UI thread
     */
    public interface PowerCallback {

        /**
         * Receives the middle byte of a packet framed by '_', already converted to the range 0 to
         * 255.
         */
        void onBatteryChanged(int level);

        void onGapNotFound();

        void onHeadOverheating();

        void onLowPower();

        void onNormal();

        void onOutOfPaper();
    }
}
