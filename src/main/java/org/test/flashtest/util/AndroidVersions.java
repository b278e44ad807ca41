/*
 * Maps an integer version number to a human-readable codename label for display. withCodename
 * places a caller-supplied version string in parentheses after the codename. describeVersion uses
 * its own built-in version strings and prefixes the number in the form "[*n] ". The two methods
 * share no state, and each is a single switch with no side effects.
 */
package org.test.flashtest.util;

public class AndroidVersions {
    /**
     * For a matched number the result is the codename followed by code in parentheses, so
     * withCodename(23, "6.0") yields "Marshmallow (6.0)"; code is concatenated as-is, so a null
     * code appears as the text "null".
     */
    public static String withCodename(int version, String code) {
        switch (version) {
            case 3:
                return "Cupcake (" + code + ")";
            case 4:
                return "Donut (" + code + ")";
            case 5:
                return "Eclair (" + code + ")";
            case 6:
                return "Eclair_01 (" + code + ")";
            case 7:
                return "Eclair Mr1 (" + code + ")";
            case 8:
                return "Froyo (" + code + ")";
            case 9:
                return "Gingerbread (" + code + ")";
            case 10:
                return "Gingerbread Mr1 (" + code + ")";
            case 11:
                return "Honycomb (" + code + ")";
            case 12:
                return "Honycomb Mr1 (" + code + ")";
            case 13:
                return "Honycomb Mr2 (" + code + ")";
            case 14:
                return "Icream sandwith (" + code + ")";
            case 15:
                return "Icream sandwith Mr1 (" + code + ")";
            case 16:
                return "Jelly bean (" + code + ")";
            case 17:
                return "Jelly bean Mr1 (" + code + ")";
            case 18:
                return "Jelly bean Mr2 (" + code + ")";
            case 19:
                return "KitKat (" + code + ")";
            case 21:
                return "Lollipop (" + code + ")";
            case 22:
                return "Lollipop Mr1 (" + code + ")";
            case 23:
                return "Marshmallow (" + code + ")";
            case 24:
                return "Nougat (" + code + ")";
            case 25:
                return "Nougat Mr1 (" + code + ")";
            case 26:
                return "Oreo (" + code + ")";
            case 27:
                return "Oreo Mr1 (" + code + ")";
            case 28:
                return "Pie (" + code + ")";
            case 29:
                return "Q (" + code + ")";
            // Numbers with no case, including anything below 3 or above 29, get no codename and
            // return code unchanged, so withCodename(1, "1.0") gives "1.0".
            default:
                return code;
        }
    }

    /**
     * The result always starts with the number in "[*n] " form whatever the switch finds, so
     * describeVersion(28) gives "[*28] Pie (9.0)".
     */
    public static String describeVersion(int version) {
        // This default survives when no case matches, giving for example "[*2] Unknown" or "[*30]
        // Unknown".
        String versionName = "Unknown";
        // Each case must end in break; without it control would fall through and a later case's
        // assignment would overwrite the label.
        switch (version) {
            case 3:
                versionName = "Cupcake (1.5)";
                break;
            case 4:
                versionName = "Donut (1.6)";
                break;
            case 5:
                versionName = "Eclair (2.0)";
                break;
            case 6:
                versionName = "Eclair_01 (2.0.1)";
                break;
            case 7:
                versionName = "Eclair Mr1 (2.1.x)";
                break;
            case 8:
                versionName = "Froyo (2.2.x)";
                break;
            case 9:
                versionName = "Gingerbread (2.3)";
                break;
            case 10:
                versionName = "Gingerbread Mr1 (2.3.3)";
                break;
            case 11:
                versionName = "Honycomb (3.0.x)";
                break;
            case 12:
                versionName = "Honycomb Mr1 (3.1.x)";
                break;
            case 13:
                versionName = "Honycomb Mr2 (3.2)";
                break;
            case 14:
                versionName = "Icream sandwith (4.0)";
                break;
            case 15:
                versionName = "Icream sandwith Mr1 (4.0.3)";
                break;
            case 16:
                versionName = "Jelly bean (4.1.2)";
                break;
            case 17:
                versionName = "Jelly bean (4.2)";
                break;
            case 18:
                versionName = "Jelly bean Mr2 (4.3)";
                break;
            case 19:
                versionName = "KitKat (4.4)";
                break;
            case 21:
                versionName = "Lollipop (5.0)";
                break;
            case 22:
                versionName = "Lollipop (5.1)";
                break;
            case 23:
                versionName = "Marshmallow (6.0)";
                break;
            case 24:
                versionName = "Nougat (7.0)";
                break;
            case 25:
                versionName = "Nougat Mr1(7.0)";
                break;
            case 26:
                versionName = "Oreo (8.0)";
                break;
            case 27:
                versionName = "Oreo (8.1)";
                break;
            case 28:
                versionName = "Pie (9.0)";
                break;
            case 29:
                versionName = "Q (10.0)";
                break;
        }
        return "[*" + version + "] " + versionName;
    }
}
