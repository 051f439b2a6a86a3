/*
 * Builds the example page in code: a vertical layout with a title above a fixed-height container.
 * The example run puts ad views into the container and clicks it, so both views are kept in public
 * fields.
 */
package cn.jiguang.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One page with a title and a container for an ad.
 */
public class ExampleActivity extends Activity {
    public TextView title;
    public FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setText("Example");
        container = new FrameLayout(this);
        root.addView(title);
        // The container gets full width and a fixed height of 400 pixels, not wrap_content, so it
        // has a size before anything is added to it.
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        setContentView(root);
    }
}
