/*
 * Exchanges Java-serialized objects over a socket, each framed by a 4-byte big-endian length
 * header followed by the serialized bytes. `send` queues each object on a per-connection
 * single-thread executor, so frames leave in call order. `startListener` runs a blocking read loop
 * on a shared cached pool: it reads a header, then the payload, then deserializes it and hands it
 * to the listener. A write failure closes the socket, while a read failure only ends the loop.
 */
package com.gardato.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 提供与 LocalServer 通信的方法，一定要搭配 LocalServer 使用，不支持外置的其他框架
 * <p>
 *
 * @see LocalServer
 */
public class LocalClient extends Socket {

    /**
     * Shared by every instance; each started listener holds one of its threads until its read loop
     * ends.
     */
    static final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * 本连接的发送任务逐个执行，按 send 的顺序发出
     */
    private final ExecutorService sendPool = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public LocalClient(String ip, int port) throws Exception {
        super(ip, port);
        // Connects during construction, so a returned instance is already connected.
        super.setKeepAlive(true);
    }

    /**
     * 未连接的 LocalClient，由 LocalServer 接受连接时使用
     */
    LocalClient() {
    }

    /**
     * 连接服务器
     *
     * @param port 服务器端口
     */
    public static LocalClient connect(int port) throws Exception {
        return new LocalClient("127.0.0.1", port);
    }

    /**
     * 连接服务器
     *
     * @param ip   ip
     * @param port 端口
     */
    public static LocalClient connect(String ip, int port) throws Exception {
        return new LocalClient(ip, port);
    }

    /**
     * 关闭连接
     */
    public void close() throws IOException {
        super.close();
    }

    /**
     * int 转 byte[]
     *
     * @param i int
     * @return byte[]
     */
    public byte[] getBytes(int i) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) ((i >> 24) & 0xFF);
        bytes[1] = (byte) ((i >> 16) & 0xFF);
        bytes[2] = (byte) ((i >> 8) & 0xFF);
        bytes[3] = (byte) (i & 0xFF);
        return bytes;
    }

    /**
     * byte[] 转 int
     *
     * @param bytes byte[]
     * @return int
     */
    public int getInt(byte[] bytes) {
        int i = 0;
        for (int j = 0; j < 4; j++) {
            // Reverses `getBytes`; for example, bytes {0,0,1,4} give 1*256 + 4 = 260, and four
            // 0xFF bytes wrap to -1.
            i += (bytes[j] & 0xFF) << ((3 - j) * 8);
        }
        return i;
    }

    /**
     * 向服务器发送消息
     *
     * @param o 要发送的Object。所有需要 输送 的Object都需要继承于 java.io.Serializable
     */
    public LocalClient send(Object o) {
        synchronized (LocalClient.this) {
            sendPool.submit(new Runnable() {
                private final LocalClient client = LocalClient.this;
                private final Object object = o;

                @Override
                public void run() {
                    // Null objects and disconnected sockets drop the task silently, with no frame
                    // written.
                    if (object == null) return;
                    if (!client.isConnected()) return;
                    // This lock is the single `Object` class object, so writes from every
                    // `LocalClient` in the JVM go one frame at a time.
                    synchronized (Object.class) {
                        try {

                            ByteArrayOutputStream bs = new ByteArrayOutputStream();
                            // A fresh stream per message gives each payload its own serialization
                            // header, which the reader's per-payload `ObjectInputStream` expects.
                            new ObjectOutputStream(bs).writeObject(object);

                            byte[] bytes = bs.toByteArray();

                            OutputStream os = client.getOutputStream();

                            // The header holds the payload byte count, so a 260-byte payload is
                            // preceded by 0,0,1,4.
                            os.write(getBytes(bytes.length));

                            os.write(bytes);

                            os.flush();

                        } catch (IOException e) {
                            // `NotSerializableException` is an `IOException`, so sending a
                            // non-serializable object also closes the connection.
                            try {
                                client.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        return this;
    }

    /**
     * 使用方式与 LocalServer 相同
     *
     * @param i {@link IReceive}
     * @see LocalServer#startListener(LocalServer.IReceive)
     */

    public LocalClient startListener(IReceive i) {
        threadPool.submit(new Runnable() {
            private final LocalClient client = LocalClient.this;
            private final IReceive listener = i;

            @Override
            public void run() {
                final DataInputStream in;
                try {
                    in = new DataInputStream(client.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                int i;
                byte[] bytes;
                while (true) {
                    try {
                        // 先读取 4 字节长度头，直到得到有效长度
                        while (true) {
                            bytes = new byte[4];
                            in.readFully(bytes);
                            i = getInt(bytes);
                            // Headers below 1 are discarded, and the next four bytes are read as a
                            // new header.
                            if (i >= 1) break;
                        }
                        bytes = new byte[i];
                        in.readFully(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        final ObjectInputStream objectInput = new ObjectInputStream(new ByteArrayInputStream(bytes));

                        // The listener runs on this reading thread, and its exceptions and
                        // deserialization errors are printed before the loop reads the next frame.
                        listener.onReceive(client, objectInput.readObject());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        return this;
    }

    /**
     * 用于侦听从服务器收到的 Object
     * <p>
     * 当 LocalServer 发送数据时此方法会调用
     */
    public interface IReceive {
        /**
         * 观测是否收到来自 LocalServer 的数据
         * <p>
         * 如果收到，则调用此方法
         *
         * @param client 发送信息的 LocalClient
         * @param o      发送的 Object
         */
        void onReceive(LocalClient client, Object o);
    }
}
