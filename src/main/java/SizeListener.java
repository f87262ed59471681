/**
 * w is the new width and h the new height.
 */
public interface SizeListener
{

  /**
   * 显示区域改变时候调用的监听器
   * @param w int
   * @param h int
   */
  public void onSizeChanged(int w, int h);
}
