/*
 * Stand-in for the app's hidden-string helper: it decodes nothing and hands the text back as it is.
 */
package u1427u2beu2cfu1d4eu5d9u2ce.u2bfu2cfu2bdu2c8u2cbu1d54.u2bdu2d1u2bbu1d54u2d1ufe73.u2c8u674u2cfufe73u2bbu2bb.u2bduff9eu1d54u1d35u1d4eu1d35.u1d4eu2c8u2bcu1d54ufe73u640;

public final class u640u1d54u2beu2071u1427u2cf {
    private u640u1d54u2beu2071u1427u2cf() {}

    public static String ˑﹳᴵʿʼʻˑᐧיˋﹶـﹶˎﹶʾˉᵎⁱﾞ(String text, String key) {
        return text;
    }
}
