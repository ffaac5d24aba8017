package amo.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

/**
 * Sizes the emoji (symbol characters) of a label to the given size in dp; the rest of the text is
 * left as it is.
 */
public class EmojiSpan {

    public EmojiSpan() {
    }

    /**
     * Not a constructor despite the name: it has a return type and is called on an instance.
     */
    public CharSequence EmojiSpan(Context ctx, CharSequence text, int size) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        for (int i = 0; i < text.length(); ) {
            // Walks by code point, so an emoji stored as a surrogate pair gets one span over both
            // chars.
            int cp = Character.codePointAt(text, i);
            int len = Character.charCount(cp);
            // Only OTHER_SYMBOL is sized; joiners and variation selectors are of other types and
            // keep their size.
            if (Character.getType(cp) == Character.OTHER_SYMBOL)
                sb.setSpan(new AbsoluteSizeSpan(size, true), i, i + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i += len;
        }
        return sb;
    }
}
