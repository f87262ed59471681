/*
 * Fetches a URL over HTTP on a background thread into a byte array and reports progress to an
 * optional DownloadListener. startDownload stores the URL and starts a thread that runs run, which
 * calls download and then signals completion. download reads the stream one byte at a time,
 * updating progress and data. Listener events use state 0 for start, 2 for a percentage, 1 after
 * download returns, and 3 with value 101 for a failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public class Downloader extends Thread {


    /**
     * Assigned only after the read loop ends, so it keeps its previous value if the connection
     * fails.
     */
    public byte[] data;

    public String url;

    private int progress;

    private boolean cancelled;
 
    /**
     * 监听器：DownloadListener
     */
    public DownloadListener listener;

    public Downloader() {

    }

    /**
     * 初始化下载数据
     *
     * @param url 网址
     */
    public void startDownload(String url) {
        try {
            // The URL round-trips through its UTF-8 bytes and the platform default charset; if
            // encoding fails, url keeps its previous value.
            this.url = new String(url.getBytes("UTF-8"));
        } catch (Exception ex) {
           
        }
        this.progress = 0;
        // 创建线程
        new Thread(this).start();
    }

    /**
     * 得到下载进度
     *
     * @return 返回下载进度，在0-100之间
     */
    public int getProgress() {
        return this.progress;
    }

    /**
     * Overrides Thread.run()
     */
    public void run() {
        try {
            this.download(this.url);

            this.notifyListener(1, 0);
           
        } catch (IOException ex) {

            // 显示消息
            System.out.println(new StringBuffer().append("http get Error:").append(ex.getMessage()).toString());
            

        }
    }

    /**
     * 下载方法
     *
     * @param url 网址
     * @throws java.io.IOException IO 异常
     */
    public void download(String url) throws IOException {
        HttpConnection hc = null;
        InputStream in = null;
        int step = 0;

        // 更新进度
        this.notifyListener(0, 0);
        this.progress = 0;

        try {
            hc = (HttpConnection) Connector.open(url);
            hc.setRequestProperty("Connection", "Close");

            // 获取输入流
            in = ((InputConnection) hc).openInputStream();

            // 读取流的长度
            int length = (int) (((ContentConnection) hc).getLength());
           
            // getLength returns -1 when the server gives no length; the loop then runs until the
            // end of the stream and sends no percentage events.
            int actual = 0;

            // 创建缓冲区（按实际读取的字节增长）
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // 读取数据
            while ((-1 != (step = in.read()))) {
                buffer.write(step);
                actual++;
                
                if((length > 0 && actual >= length) || cancelled )
                {
                	break;
                }
                
                // 更新进度
                if(length > 0 && actual * 100 / length != this.progress)
                {
                	// The percentage is an integer and is sent only when it changes: a length of
                	// 200 and 3 bytes read give 1.
                	this.progress = actual * 100 / length;
                	this.notifyListener(2, actual * 100 / length);
                }
            }
            this.data = buffer.toByteArray();
            this.progress = 100;
            this.notifyListener(2, this.progress);
        } catch (IOException e) {

            System.out.println(new StringBuffer().append("err:").append(e.getMessage()).toString());

            this.notifyListener(3, 101);
        } finally {
            
            // 判断输入流是否为空
            if (in != null) {
                // A null stream or connection here means opening failed, so failure is signalled
                // again from finally, in addition to any signal from the catch block.
                in.close();
            } else {
                this.notifyListener(3, 101);
            }

            // 判断链接是否为空
            if (hc != null) {
                ((Connection) hc).close();
            } else {
                this.notifyListener(3, 101);
            }
        }
    }

    /**
     * 通知监听器（未设置监听器时忽略）
     *
     * @param state 状态
     * @param value 进度值
     */
    public final void notifyListener(int state, int value) {
        if (this.listener != null) {
            this.listener.onDownloadEvent(state, value);
        }
    }

    /**
     * 设置监听器
     *
     * @param listener 监听器
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }



}
