package example;

import android.app.Activity;
import android.os.Bundle;

import app.ui.list.StoryListView;

/**
 * Example of the stories library: the story groups of a token, on screen.
 */
public class StoriesExampleActivity extends Activity {

    public static final String EXTRA_TOKEN = "token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoryListView storyList = new StoryListView(this);
        setContentView(storyList);
        // The token comes from the starting intent under EXTRA_TOKEN, and load fetches that
        // token's story groups from the server.
        storyList.load(getIntent().getStringExtra(EXTRA_TOKEN));
    }
}
