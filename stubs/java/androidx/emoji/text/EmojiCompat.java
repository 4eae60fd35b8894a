// Stand-in for androidx.emoji's EmojiCompat, which no registry here serves. The platform's own
// emoji font draws the emojis, so processing hands the text back as it is.
package androidx.emoji.text;

public class EmojiCompat {

    private static final EmojiCompat INSTANCE = new EmojiCompat();

    /**
     * This get() works without init(), unlike EmojiCompat, which throws until initialised.
     */
    public static EmojiCompat get() {
        return INSTANCE;
    }

    public CharSequence process(CharSequence charSequence) {
        return charSequence;
    }
}
