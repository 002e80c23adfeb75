// Stand-in for the game's activity, which MainActivity loads by name; the game itself is not rebuilt.
// It only shows that it was started.
package com.kleientertainment.doNotStarvePocket;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class DoNotStarveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("game started");
        this.setContentView(text);
    }
}
