package base;

/**
 * Base of the program's limit holders (app.limits.AppLimits).
 */
public class BaseLimits {
}
