// Stand-in for androidx.emoji (v1) EmojiCompat (androidx.emoji.text): hands on to androidx.emoji2's EmojiCompat.
package androidx.emoji.text;

public class EmojiCompat {
    /**
     * Returns nothing, unlike androidx.emoji's init, which returns the instance.
     */
    public static void init(Config config) {
        androidx.emoji2.text.EmojiCompat.init(config.config);
    }

    public abstract static class Config {
        final androidx.emoji2.text.EmojiCompat.Config config;

        protected Config(androidx.emoji2.text.EmojiCompat.Config config) {
            this.config = config;
        }

        public Config setReplaceAll(boolean replaceAll) {
            config.setReplaceAll(replaceAll);
            return this;
        }
    }
}
