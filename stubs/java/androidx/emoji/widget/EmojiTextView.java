// Stand-in for androidx.emoji's EmojiTextView, which no registry here serves: a TextView that
// shows emojis with the platform's emoji font.
package androidx.emoji.widget;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiTextView extends AppCompatTextView {

    /**
     * Only the Context constructor exists, unlike the library's, which also takes layout
     * attributes.
     */
    public EmojiTextView(Context context) {
        super(context);
    }
}
