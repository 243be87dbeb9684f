/*
 * Reads the layout id from the metadata xml, then inflates that layout without a parent and binds
 * it to the model before making it the content view.
 */
package minezo.binding.v30.app;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import minezo.binding.Binder;

/**
 * An activity laid out by a metadata xml, whose root element names the layout:
 * &lt;BindingActivity layoutId="@layout/main" /&gt;.
 */
public class BindingActivityV30 extends Activity {
	protected void inflateAndBind(int xmlId, Object model) {
		int layoutId;
		XmlResourceParser parser = getResources().getXml(xmlId);
		try {
			// Skips ahead to the root element, the first start tag.
			while (parser.next() != XmlPullParser.START_TAG) {
			}
			// 0 when the root has no layoutId reference.
			layoutId = parser.getAttributeResourceValue(null, "layoutId", 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			parser.close();
		}
		Binder.InflateResult result = Binder.inflateView(this, layoutId, null, false);
		setContentView(Binder.bindView(this, result, model));
	}
}
