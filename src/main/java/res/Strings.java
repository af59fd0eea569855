package res;

/**
 * DialogAndKeyboardTest expects this hint to read "Enter text".
 */
public final class Strings
{
    // The software keyboard's hint text
    public static final String keyboardHint = "Enter text";
}
