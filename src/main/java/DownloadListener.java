/**
 * Told of a download's progress; Downloader lists the states and their values.
 */
public interface DownloadListener
{

  /**
   * 下载状态改变时候调用的监听器
   * @param state int
   * @param value int
   */
  public void onDownloadEvent(int state, int value);
}
