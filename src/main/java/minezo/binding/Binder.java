/*
 * Inflates a layout in two steps. inflateView creates every view through its own factory and
 * records the binding attributes. bindView then resolves each recorded value against a model and
 * binds it to an Attribute of the view. Values are read by reflection over the model's public
 * fields, or built as Converters loaded through the application passed to init. Observable values
 * get a two-way link; other values are set once. The class also keeps, per host and listener
 * class, the single MulticastListener that attributes share.
 */
package minezo.binding;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import minezo.binding.observables.IntegerObservable;

/**
 * Inflates layouts whose views carry attributes in the NAMESPACE namespace and binds them to a
 * model. An attribute's value is one of:
 * <ul>
 * <li>the name of a public field of the model: an IObservable is bound both ways, anything else
 * (a Command, a list) is set once;</li>
 * <li>a converter: a Converter's class name with its arguments, each a field name or an integer
 * literal, such as "com.example.Gradient(Color, 16)";</li>
 * <li>a resource reference, such as "@layout/item", set as its id.</li>
 * </ul>
 */
public class Binder {
	public static final String NAMESPACE = "http://schemas.minezo.com/binding";

	/**
	 * Set by init, and read by resolve for its class loader whenever a layout names a converter,
	 * so init must run before such a layout is bound.
	 */
	private static Application sApplication;
	/**
	 * Hosts are weak keys, so a collected host drops its map; the listener values are weak as
	 * well, which is why getMulticastListenerForView checks each reference for null.
	 */
	private static final WeakHashMap<Object, HashMap<Class<?>, WeakReference<MulticastListener<?, ?>>>> sMulticasts =
		new WeakHashMap<Object, HashMap<Class<?>, WeakReference<MulticastListener<?, ?>>>>();

	/**
	 * Converters named in layouts are loaded through the application's class loader.
	 */
	public static void init(Application application) {
		sApplication = application;
	}

	/**
	 * rootView is whatever the inflater returned, which is the parent itself when attachToRoot is
	 * true.
	 */
	public static class InflateResult {
		public View rootView;
		final ArrayList<Object[]> attributes = new ArrayList<Object[]>();
	}

	/**
	 * Inflates the layout and notes each view's binding attributes as {view, name, value}, for
	 * bindView.
	 */
	public static InflateResult inflateView(Context context, int layoutId, ViewGroup parent, boolean attachToRoot) {
		final InflateResult result = new InflateResult();
		// A clone, so setting a factory leaves the context's shared inflater alone; an inflater
		// accepts only one factory.
		final LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				// Both factory entry points share one path, so every view, bound or not, is
				// created here.
				return onCreateView(name, context, attrs);
			}

			public View onCreateView(String name, Context context, AttributeSet attrs) {
				View view = createView(inflater, name, attrs);
				// The cast lets the loop read each attribute's namespace through XmlPullParser.
				XmlPullParser parser = (XmlPullParser) attrs;
				for (int i = 0; i < attrs.getAttributeCount(); i++) {
					if (!NAMESPACE.equals(parser.getAttributeNamespace(i)))
						continue;
					// 0 unless the value is a resource reference; a reference is kept as its
					// Integer id and never goes through resolve.
					int resId = attrs.getAttributeResourceValue(i, 0);
					result.attributes.add(new Object[]{view, attrs.getAttributeName(i),
						resId != 0 ? (Object) resId : attrs.getAttributeValue(i)});
				}
				return view;
			}
		});
		result.rootView = inflater.inflate(layoutId, parent, attachToRoot);
		return result;
	}

	private static View createView(LayoutInflater inflater, String name, AttributeSet attrs) {
		try {
			// A dotted name is a full class name. A bare name is tried as android.widget and then
			// android.view, so "TextView" becomes android.widget.TextView and "View" falls through
			// to android.view.View.
			if (name.indexOf('.') >= 0)
				return inflater.createView(name, null, attrs);
			try {
				return inflater.createView(name, "android.widget.", attrs);
			} catch (ClassNotFoundException e) {
				return inflater.createView(name, "android.view.", attrs);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Binds the noted attributes to the model and returns the root view.
	 */
	public static View bindView(Context context, InflateResult result, Object model) {
		// Attributes are bound in document order, the order the factory met them.
		for (Object[] a : result.attributes) {
			View view = (View) a[0];
			String name = (String) a[1];
			Attribute<?, ?> attr = null;
			if (view instanceof IBindableView)
				attr = ((IBindableView<?>) view).createViewAttribute(name);
			if (attr == null)
				attr = ViewAttributes.create(view, name);
			try {
				if (attr == null)
					throw new IllegalArgumentException("no such attribute");
				// Only String values go through resolve; Integer resource ids reach bind unchanged
				// and, not being observable, are set once.
				bind(attr, a[2] instanceof String ? resolve(context, model, (String) a[2]) : a[2]);
			} catch (Exception e) {
				// Any failure to resolve or bind is rethrown with the attribute, its value and the
				// view, so the bad layout entry can be found.
				throw new RuntimeException("Cannot bind " + name + "=\"" + a[2] + "\" of " + view, e);
			}
		}
		return result.rootView;
	}

	private static Object resolve(Context context, Object model, String expression) throws Exception {
		expression = expression.trim();
		// An integer literal such as "16" or "-3" becomes a new IntegerObservable, so it can be a
		// converter argument. Digits beyond the int range make parseInt throw, which bindView
		// reports.
		if (expression.matches("-?\\d+"))
			return new IntegerObservable(Integer.parseInt(expression));
		int open = expression.indexOf('(');
		// Without a parenthesis the expression is a public field of the model, found by getField;
		// a missing field throws NoSuchFieldException.
		if (open < 0)
			return model.getClass().getField(expression).get(model);
		// Arguments lie between the first '(' and the last ')', and each is trimmed and resolved
		// recursively and must yield an IObservable. For "Gradient(Color, 16)" that gives the
		// model's Color field and IntegerObservable(16).
		String[] args = expression.substring(open + 1, expression.lastIndexOf(')')).split(",");
		IObservable<?>[] dependents = new IObservable<?>[args.length];
		for (int i = 0; i < args.length; i++)
			dependents[i] = (IObservable<?>) resolve(context, model, args[i]);
		ClassLoader loader = sApplication.getClassLoader();
		// The converter class needs a public constructor taking IObservable[]. The array is cast
		// to Object so it goes in as that one argument rather than being spread as varargs.
		Converter<?> converter = (Converter<?>) Class.forName(expression.substring(0, open).trim(), true, loader)
			.getConstructor(IObservable[].class).newInstance((Object) dependents);
		// Set only after construction, so getContext returns null inside the converter's
		// constructor.
		converter.mContext = context;
		return converter;
	}

	/**
	 * An observable source is shown on the attribute now and whenever it changes, and a change
	 * of the attribute is set back on the source. A change that one side makes while it is
	 * being updated from the other is not sent back.
	 */
	@SuppressWarnings("unchecked")
	private static void bind(final Attribute<?, ?> attr, Object source) {
		// Commands, lists and resource ids are handed to the attribute once, and never tracked.
		if (!(source instanceof IObservable)) {
			attr.set(source);
			return;
		}
		final IObservable<Object> observable = (IObservable<Object>) source;
		IObservable.Observer observer = new IObservable.Observer() {
			// One flag per binding, so it blocks only this pair; other bindings on the same source
			// still receive the change.
			private boolean mUpdating;

			public void onPropertyChanged(IObservable<?> prop) {
				if (mUpdating)
					return;
				mUpdating = true;
				try {
					// prop gives the direction: a change from the attribute is written to the
					// source, and anything else is the source changing.
					if (prop == attr)
						observable.set(attr.get());
					else
						attr.set(observable.get());
				} finally {
					mUpdating = false;
				}
			}
		};
		// The first value is shown before subscribing, so this set's own notification reaches no
		// binding observer and is not written back to the source.
		attr.set(observable.get());
		observable.subscribe(observer);
		attr.subscribe(observer);
	}

	/**
	 * The host's one multicast listener of the given class, made and registered to the host on
	 * the first call. The host keeps it alive as its listener.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends MulticastListener<?, ?>> T getMulticastListenerForView(Object host, Class<T> type) {
		HashMap<Class<?>, WeakReference<MulticastListener<?, ?>>> forHost = sMulticasts.get(host);
		if (forHost == null) {
			forHost = new HashMap<Class<?>, WeakReference<MulticastListener<?, ?>>>();
			sMulticasts.put(host, forHost);
		}
		WeakReference<MulticastListener<?, ?>> ref = forHost.get(type);
		// A reference whose listener was collected counts as missing, so a new instance is made
		// and registered to the host again.
		MulticastListener<?, ?> listener = ref == null ? null : ref.get();
		if (listener == null) {
			try {
				// type needs an accessible no-argument constructor.
				listener = type.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			((MulticastListener<Object, ?>) listener).registerToHost(host);
			forHost.put(type, new WeakReference<MulticastListener<?, ?>>(listener));
		}
		return (T) listener;
	}
}
