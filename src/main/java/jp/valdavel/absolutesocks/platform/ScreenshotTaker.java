package jp.valdavel.absolutesocks.platform;

/**
 * @brief Screenshot taker.
 */
public interface ScreenshotTaker
{
    /**
     * @brief Take a screenshot.
     * @param name Filename for the screenshot.
     */
    public void takeScreenshot(final String destination, final String name);
}
