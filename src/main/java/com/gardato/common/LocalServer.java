package com.gardato.common;

import java.net.ServerSocket;

/**
 * 接受 LocalClient 的连接，一定要搭配 LocalClient 使用，不支持外置的其他框架
 * <p>
 * 每个连接都是一个 LocalClient，可用它的 send 向该客户端回复
 *
 * @see LocalClient
 */
public class LocalServer extends ServerSocket {

    /**
     * 在本机端口上监听
     *
     * @param port 端口，0 表示任选一个空闲端口
     */
    public LocalServer(int port) throws Exception {
        super(port);
    }

    /**
     * 接受所有连接的 LocalClient，并把每个客户端发送的 Object 交给 i
     * <p>
     * 调用 close 后停止接受连接
     *
     * @param i {@link IReceive}
     */
    public LocalServer startListener(IReceive i) {
        LocalClient.threadPool.submit(new Runnable() {
            private final LocalServer server = LocalServer.this;
            private final IReceive listener = i;

            @Override
            public void run() {
                while (true) {
                    try {
                        LocalClient client = new LocalClient();
                        server.implAccept(client);
                        client.startListener(listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        return this;
    }

    /**
     * 用于侦听从 LocalClient 收到的 Object
     * <p>
     * 当 LocalClient 发送数据时 onReceive 会调用，其 client 为发送该 Object 的连接，可用 client.send 回复
     */
    public interface IReceive extends LocalClient.IReceive {
    }
}
