package app.webdav;

/**
 * Метод с заданной глубиной запроса
 */
public interface DepthAware
{
  /**
   * Request depth. PropFindMethod uses 0, 1, or Integer.MAX_VALUE for infinity.
   */
  int getDepth();
}
