package CalnoRio;

/**
 * The licence check of the teltetix components. No licence key exists for this build,
 * so every component that asks is refused.
 */
public class LicenseCheck {

    public static void verify(int product, String key) {
        throw new IllegalStateException("teltetix component " + product + " is not licensed.");
    }
}
