/*
 * STAND-IN, not part of the product: the BlackVue dash camera is a device and is not rebuilt. This
 * plain stand-in answers on this machine where BlackVueCameraApi and BlackVueCameraRPCClient talk
 * to the camera: the binary command socket (port 9771: time, system information, SD card checks,
 * configuration apply, restart, format) and the camera's small web server (recording folder and
 * file lists, recordings, config.ini download and upload.cgi).
 *
 * It "records" one clip per configured clip length from the moment it is started, named by its own
 * clock the way the camera names them (yyyyMMdd_HHmmss_NF.mp4 in folders yyyyMMdd_HH). The clips
 * hold placeholder bytes, not video. The code reaches it when the camera address setting (system
 * property com.pelrarel.ignition.camera.address, "host[:http port]") points at this machine.
 */
package com.pelrarel.ignition.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CameraStandIn
{
    /** The command port that BlackVueCameraRPCClient connects to. */
    public static final int RPC_PORT = 9771;

    private static final int HEADER_SIZE = 12;
    private static final short PACKET_VERSION = 2000;
    private static final Pattern CLIP_LENGTH = Pattern.compile("NormalRecordTime=(\\d+)");

    private final String mModel;
    private final String mMacAddress;
    private final String mFirmwareVersion;
    private final long mStartedMs = System.currentTimeMillis();

    private ServerSocket mRpcServer;
    private ServerSocket mHttpServer;
    private long mClockOffsetMs;
    private volatile boolean mDropsUploads;
    private String mConfig = "[Tab1]\r\nTimeZone=0\r\nImageSetting=1\r\nNormalRecordTime=1\r\nVoiceRecord=1\r\nDateDisplay=1\r\nRearRec=1\r\n[Wifi]\r\nap_pw=blackvue\r\n";

    public CameraStandIn(String model, String macAddress, String firmwareVersion)
    {
        mModel = model;
        mMacAddress = macAddress;
        mFirmwareVersion = firmwareVersion;
    }

    /**
     * Starts both servers on the loopback address.
     *
     * @param httpPort port of the web server, 0 for any free one
     * @return the value for the camera address setting, "127.0.0.1:port"
     */
    public String start(int httpPort) throws IOException
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mRpcServer = new ServerSocket(RPC_PORT, 10, loopback);
        mHttpServer = new ServerSocket(httpPort, 10, loopback);
        accept(mRpcServer, true);
        accept(mHttpServer, false);
        return loopback.getHostAddress() + ":" + mHttpServer.getLocalPort();
    }

    /** From now on an upload.cgi request is dropped unanswered, as when the WiFi link breaks. */
    public void dropUploads()
    {
        mDropsUploads = true;
    }

    public void stop()
    {
        close(mRpcServer);
        close(mHttpServer);
    }

    private synchronized String getConfig()
    {
        return mConfig;
    }

    private void accept(final ServerSocket server, final boolean rpc)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (!server.isClosed())
                {
                    try (Socket socket = server.accept())
                    {
                        socket.setSoTimeout(10000);
                        if (rpc)
                        {
                            command(socket.getInputStream(), socket.getOutputStream());
                        }
                        else
                        {
                            http(socket.getInputStream(), socket.getOutputStream());
                        }
                    }
                    catch (IOException e)
                    {
                        // the client went away or the server was stopped
                    }
                }
            }
        }, "CameraStandIn-" + (rpc ? "rpc" : "http"));
        thread.setDaemon(true);
        thread.start();
    }

    // =============================================================================================
    // Command socket: 12-byte big-endian header (start word, version, type, data size), then data
    // =============================================================================================

    private void command(InputStream in, OutputStream out) throws IOException
    {
        ByteBuffer header = ByteBuffer.wrap(readFully(in, HEADER_SIZE));
        short type = header.getShort(6);
        int dataSize = header.getInt(8);
        // requests carry their value in the header's trailing int, never more than 4 bytes
        byte[] data = dataSize > 0 && type == 3 ? readFully(in, 4) : new byte[0];
        ByteBuffer answer;
        switch (type)
        {
            case 2: // get time: error, epoch seconds, offset minutes (the clock keeps UTC)
                answer = packet(type, 8);
                answer.putShort((short) 0).putInt((int) (clockMs() / 1000)).putShort((short) 0);
                break;
            case 3: // set time
                setClock(ByteBuffer.wrap(data).getInt() * 1000L);
                answer = packet(type, 4);
                answer.putShort((short) 0);
                break;
            case 12: // system information: make, model, mac, firmware
                byte[] info = String.join(",", "BlackVue", mModel, mMacAddress, mFirmwareVersion).getBytes(StandardCharsets.UTF_8);
                answer = packet(type, 2 + info.length);
                answer.putShort((short) 0).put(info);
                break;
            case 15: // direct SD card check: total and free space, error code
                answer = packet(type, 10);
                answer.putInt(32000).putInt(16000).putShort((short) 0);
                break;
            case 17: // SD card identifier
                byte[] cid = ("SD" + mMacAddress.replace(":", "")).getBytes(StandardCharsets.UTF_8);
                answer = packet(type, 2 + cid.length);
                answer.putShort((short) 0).put(cid);
                break;
            default: // apply configuration, restart, format card
                answer = packet(type, 2);
                answer.putShort((short) 0);
                break;
        }
        out.write(answer.array());
        out.flush();
    }

    private static ByteBuffer packet(short type, int dataSize)
    {
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + dataSize);
        buffer.putInt(1).putShort(PACKET_VERSION).putShort(type).putInt(dataSize);
        return buffer;
    }

    private synchronized long clockMs()
    {
        return System.currentTimeMillis() + mClockOffsetMs;
    }

    private synchronized void setClock(long utcMs)
    {
        mClockOffsetMs = utcMs - System.currentTimeMillis();
    }

    // =============================================================================================
    // Web server: GET lists, recordings and config.ini; POST upload.cgi with a new config.ini
    // =============================================================================================

    private void http(InputStream in, OutputStream out) throws IOException
    {
        String requestLine = readLine(in);
        int contentLength = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
        {
            if (line.toLowerCase(Locale.US).startsWith("content-length:"))
            {
                contentLength = Integer.parseInt(line.substring(15).trim());
            }
        }
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";

        byte[] body;
        int status = 200;
        if ("POST".equals(parts[0]) && path.endsWith("/upload.cgi"))
        {
            if (mDropsUploads)
            {
                return;
            }
            String upload = new String(readFully(in, contentLength), StandardCharsets.UTF_8);
            int start = upload.indexOf('[');
            if (start >= 0)
            {
                synchronized (this)
                {
                    mConfig = upload.substring(start).trim() + "\r\n";
                }
            }
            body = new byte[0];
        }
        else if (path.endsWith("/blackvue_vod.cgi"))
        {
            body = listing(query).getBytes(StandardCharsets.UTF_8);
        }
        else if (path.endsWith("/Config/config.ini"))
        {
            body = getConfig().getBytes(StandardCharsets.UTF_8);
        }
        else if (path.startsWith("/Record/") && clips().contains(path.substring(path.lastIndexOf('/') + 1)))
        {
            body = ("camera stand-in clip " + path).getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            status = 404;
            body = new byte[0];
        }
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Length: " + body.length
                + "\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /** Without a path: the folders, "d:/Record/<folder>,s:0"; with one: its files, "n:/Record/<folder>/<file>,s:...". */
    private String listing(String query)
    {
        StringBuilder answer = new StringBuilder("v:1.00\r\n");
        Matcher folder = Pattern.compile("path=d:/Record/([^/]+)/?").matcher(query);
        TreeSet<String> clips = clips();
        if (folder.find())
        {
            for (String clip : clips)
            {
                if (clip.startsWith(folder.group(1)))
                {
                    answer.append("n:/Record/").append(folder.group(1)).append('/').append(clip).append(",s:1000000\r\n");
                }
            }
        }
        else
        {
            TreeSet<String> folders = new TreeSet<>();
            for (String clip : clips)
            {
                folders.add(clip.substring(0, 11));
            }
            for (String name : folders)
            {
                answer.append("d:/Record/").append(name).append(",s:0\r\n");
            }
        }
        return answer.toString();
    }

    /** The clips recorded since the start, one per clip length, named by the camera's local clock. */
    private synchronized TreeSet<String> clips()
    {
        Matcher matcher = CLIP_LENGTH.matcher(mConfig);
        long clipMs = (matcher.find() ? Math.max(1, Integer.parseInt(matcher.group(1))) : 1) * 60000L;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        TreeSet<String> clips = new TreeSet<>();
        for (long t = mStartedMs; t <= System.currentTimeMillis(); t += clipMs)
        {
            clips.add(format.format(new Date(t + mClockOffsetMs)) + "_NF.mp4");
        }
        return clips;
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
        {
            if (c != '\r')
            {
                line.write(c);
            }
        }
        return line.toString("US-ASCII");
    }

    private static byte[] readFully(InputStream in, int count) throws IOException
    {
        byte[] buffer = new byte[count];
        int read = 0;
        while (read < count)
        {
            int n = in.read(buffer, read, count - read);
            if (n < 0)
            {
                throw new IOException("closed after " + read + " of " + count + " bytes");
            }
            read += n;
        }
        return buffer;
    }

    private static void close(ServerSocket server)
    {
        try
        {
            if (server != null)
            {
                server.close();
            }
        }
        catch (IOException ignored)
        {
        }
    }
}
