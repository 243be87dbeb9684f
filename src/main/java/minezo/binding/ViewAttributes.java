/*
 * Maps a layout attribute name to the built-in Attribute that reads and writes the matching view
 * property. The attributes that watch their view (checked, progress, selectedPosition) take the
 * view's own listener slot and call notifyChanged, so a two-way binding carries user changes to
 * the model. The others only pass model values to the view. itemSource and itemLayout both
 * configure one ItemsAdapter, installed on first use; each row it shows is a fresh
 * inflate-and-bind of the item layout, with the item as model.
 */
package minezo.binding;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import minezo.binding.listeners.OnClickListenerMulticast;

/**
 * The view attributes that layouts can bind without an IBindableView: text, checked, progress
 * (a SeekBar's position as a Float from 0 to 1 of its max), background (a Drawable or a colour),
 * activated, onClick, and an adapter view's itemSource, itemLayout and selectedPosition.
 */
class ViewAttributes {
	/**
	 * Each name casts the view to the type it needs, so a name on the wrong kind of view throws
	 * ClassCastException. An unknown name returns null, which bindView reports as no such
	 * attribute.
	 */
	static Attribute<?, ?> create(View view, String name) {
		if (name.equals("text"))
			return new Text((TextView) view);
		if (name.equals("checked"))
			return new Checked((CompoundButton) view);
		if (name.equals("progress"))
			return new Progress((SeekBar) view);
		if (name.equals("background"))
			return new Background(view);
		if (name.equals("activated"))
			return new Activated(view);
		if (name.equals("onClick"))
			return new OnClick(view);
		if (name.equals("itemSource") || name.equals("itemLayout"))
			return new Items((AdapterView<?>) view, name);
		if (name.equals("selectedPosition"))
			return new SelectedPosition((AdapterView<?>) view);
		return null;
	}

	static class Text extends ViewAttribute<TextView, CharSequence> {
		Text(TextView view) {
			super(CharSequence.class, view, "text");
		}

		public CharSequence get() {
			return getView().getText();
		}

		@Override
		protected void doSetAttributeValue(Object newValue) {
			// A null value shows as empty text; anything else shows its toString.
			getView().setText(newValue == null ? "" : newValue.toString());
		}
	}

	static class Checked extends ViewAttribute<CompoundButton, Boolean>
		implements CompoundButton.OnCheckedChangeListener {
		Checked(CompoundButton view) {
			super(Boolean.class, view, "checked");
			// Takes the button's single checked-change slot, replacing any listener set before
			// binding.
			view.setOnCheckedChangeListener(this);
		}

		public Boolean get() {
			return getView().isChecked();
		}

		@Override
		protected void doSetAttributeValue(Object newValue) {
			// Only Boolean.TRUE checks the box; null or any other value unchecks it.
			getView().setChecked(Boolean.TRUE.equals(newValue));
		}

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Called for user taps and for setChecked alike, so a set from the model notifies here
			// too; the binding's update guard drops that echo.
			notifyChanged();
		}
	}

	static class Progress extends ViewAttribute<SeekBar, Float>
		implements SeekBar.OnSeekBarChangeListener {
		Progress(SeekBar view) {
			super(Float.class, view, "progress");
			view.setOnSeekBarChangeListener(this);
		}

		public Float get() {
			// Progress as a fraction of max: a progress of 250 with a max of 1000 gives 0.25.
			return getView().getProgress() / (float) getView().getMax();
		}

		@Override
		protected void doSetAttributeValue(Object newValue) {
			// The inverse, rounded: 0.3337 times a max of 1000 is 333.7, which sets 334.
			// Non-numbers are ignored.
			if (newValue instanceof Number)
				getView().setProgress(Math.round(((Number) newValue).floatValue() * getView().getMax()));
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Fires for user drags and for setProgress alike.
			notifyChanged();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {}

		public void onStopTrackingTouch(SeekBar seekBar) {}
	}

	static class Background extends ViewAttribute<View, Object> {
		Background(View view) {
			super(Object.class, view, "background");
		}

		public Object get() {
			return getView().getBackground();
		}

		@Override
		protected void doSetAttributeValue(Object newValue) {
			// An Integer is taken as a colour, such as a converter's result; anything else must be
			// a Drawable, and null removes the background.
			if (newValue instanceof Integer)
				getView().setBackgroundColor((Integer) newValue);
			else
				getView().setBackground((Drawable) newValue);
		}
	}

	static class Activated extends ViewAttribute<View, Boolean> {
		Activated(View view) {
			super(Boolean.class, view, "activated");
		}

		public Boolean get() {
			return getView().isActivated();
		}

		@Override
		protected void doSetAttributeValue(Object newValue) {
			// As with Checked, only Boolean.TRUE activates the view; the view's own activation
			// changes are not reported.
			getView().setActivated(Boolean.TRUE.equals(newValue));
		}
	}

	/**
	 * Listens through the view's OnClickListenerMulticast, so it runs beside the view's own click
	 * handler.
	 */
	static class OnClick extends EventAttribute<View> implements OnClickListener {
		OnClick(View view) {
			super(view, "onClick");
		}

		@Override
		protected void registerToListener(View host) {
			// Uses only the host parameter, since it runs inside the EventAttribute constructor,
			// and adds this attribute to the host's shared multicast.
			Binder.getMulticastListenerForView(host, OnClickListenerMulticast.class).register(this);
		}

		public void onClick(View v) {
			// Nothing happens until a Command is set; the clicked view is passed with no further
			// arguments.
			Command cmd = get();
			if (cmd != null)
				cmd.Invoke(v);
		}
	}

	/**
	 * Sets the item list (itemSource) or the item layout (itemLayout) of the adapter view's
	 * ItemsAdapter; each item is the model of its own bound copy of the item layout.
	 */
	static class Items extends ViewAttribute<AdapterView<?>, Object> {
		/**
		 * True for itemSource and false for itemLayout; it picks which adapter field get and set
		 * use.
		 */
		private final boolean mSource;

		Items(AdapterView<?> view, String name) {
			super(Object.class, view, name);
			mSource = name.equals("itemSource");
		}

		@SuppressWarnings("unchecked")
		private ItemsAdapter adapter() {
			AdapterView<BaseAdapter> view = (AdapterView<BaseAdapter>) getView();
			// The first use installs an ItemsAdapter and replaces any other adapter, so itemSource
			// and itemLayout on one view share the same instance.
			if (!(view.getAdapter() instanceof ItemsAdapter))
				view.setAdapter(new ItemsAdapter(view.getContext()));
			return (ItemsAdapter) view.getAdapter();
		}

		public Object get() {
			ItemsAdapter adapter = adapter();
			// The layout id is boxed, so both cases fit the Object type.
			return mSource ? adapter.mItems : (Object) adapter.mLayoutId;
		}

		@Override
		protected void doSetAttributeValue(Object newValue) {
			ItemsAdapter adapter = adapter();
			// The value must be a List for itemSource and an Integer resource id for itemLayout,
			// or the cast throws.
			if (mSource)
				adapter.mItems = (List<?>) newValue;
			else
				adapter.mLayoutId = (Integer) newValue;
			// Every set refreshes the rows, whichever field changed.
			adapter.notifyDataSetChanged();
		}
	}

	static class ItemsAdapter extends BaseAdapter {
		private final Context mContext;
		List<?> mItems;
		int mLayoutId;

		ItemsAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			// No rows until both the list and a non-zero layout id are set, so the two attributes
			// may bind in either order; 3 items with layout 0 still count 0.
			return mItems == null || mLayoutId == 0 ? 0 : mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// Positions double as ids.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused: every call inflates and binds a new copy, and the item's
			// public fields bind as that row's model.
			Binder.InflateResult result = Binder.inflateView(mContext, mLayoutId, parent, false);
			return Binder.bindView(mContext, result, mItems.get(position));
		}
	}

	static class SelectedPosition extends ViewAttribute<AdapterView<?>, Integer>
		implements AdapterView.OnItemSelectedListener {
		SelectedPosition(AdapterView<?> view) {
			super(Integer.class, view, "selectedPosition");
			view.setOnItemSelectedListener(this);
		}

		public Integer get() {
			// AdapterView returns INVALID_POSITION, -1, when nothing is selected.
			return getView().getSelectedItemPosition();
		}

		@Override
		protected void doSetAttributeValue(Object newValue) {
			// Non-Integer values are ignored.
			if (newValue instanceof Integer)
				getView().setSelection((Integer) newValue);
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The adapter view may deliver this through a posted message, so the model can see the
			// change only after the main looper runs.
			notifyChanged();
		}

		public void onNothingSelected(AdapterView<?> parent) {}
	}
}
