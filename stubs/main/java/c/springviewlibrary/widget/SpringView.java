// Stand-in for the pull-to-refresh library: a plain container for the list it wraps.
package c.springviewlibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SpringView extends FrameLayout {
	public SpringView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
