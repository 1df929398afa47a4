/*
 * Sends single datagrams to a device server on a fixed port and never waits for a reply. send only
 * queues the job, and the shared thread opens a fresh socket, sends the packet and closes the
 * socket.
 */
package com.wy.soundcardapp.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 描述：UDP 发送，把指令或数据包发到设备服务器（server_ip）的固定端口
 * 发送在后台线程中进行（可在主线程中调用），所有数据包按调用顺序依次发出。
 */
public class UdpClient {

    /**
     * 设备服务器的 UDP 端口
     */
    public static final int PORT = 18081;

    /**
     * 所有发送共用的后台线程（守护线程，不阻止进程退出），保证数据包顺序
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "UdpClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * 发送一个数据包
     * @param data 数据
     * @param ip   目的地址
     */
    public void send(final byte[] data, final String ip) {
        // Packets leave in the order send was called, but UDP itself does not promise delivery or
        // arrival order.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    // An unbound DatagramSocket takes a free local port for each packet. Name
                    // lookup and send failures are both IOExceptions and are only logged, so
                    // callers never learn of them.
                    socket = new DatagramSocket();
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), PORT));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        });
    }
}
