package pelmelix.customview;

/**
 * The keys of the PIN keyboard.
 */
public enum PinButton {
    BUTTON_0("0"),
    BUTTON_1("1"),
    BUTTON_2("2"),
    BUTTON_3("3"),
    BUTTON_4("4"),
    BUTTON_5("5"),
    BUTTON_6("6"),
    BUTTON_7("7"),
    BUTTON_8("8"),
    BUTTON_9("9"),
    BUTTON_CANCEL(null),
    BUTTON_OK(null);

    private final String digit;

    PinButton(String digit) {
        this.digit = digit;
    }

    /**
     * @return the digit of a number key, null for the other keys
     */
    public String getDigit() {
        return digit;
    }
}
