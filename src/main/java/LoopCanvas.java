/*
 * Runs a timed loop on a full-screen canvas. start sets frameDelay, clears stopped and spawns a
 * thread whose run calls the overridable update once per frame.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class LoopCanvas
    extends FullCanvas
    implements Runnable
{

  private Thread thread;

  public int frameDelay = 1000;

  public boolean stopped = true;

  /**
   * 绘制图片
   * @param gc
   */
  public void paint(Graphics gc)
  {
  }

  public void update()
  {

  }

  /**
   * 运行线程，一般用来绘制动画
   */
  public void run()
  {
    while (!stopped)
    {
      long start = System.currentTimeMillis();
      update();
      // Waits, yielding, until frameDelay ms have passed since update began, so a slow update
      // shortens the wait rather than adding to it.
      while ( (System.currentTimeMillis() - start) < this.frameDelay)
      {
        Thread.yield();
      }
      if (stopped)
      {
        return;
      }
    }
  }

  /**
   * 启动循环线程
   * @param delay int 时间延迟
   */
  public void start(int delay)
  {
    frameDelay = delay;
    stopped = false;
    thread = new Thread(this);
    thread.start();
  }

}
