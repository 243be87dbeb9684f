/*
 * A text view that shows a color as its background and exposes it to the binding library as the
 * attribute "color". Clicking it opens an RGBColorPickerDialog titled with the view's text and
 * seeded with the current color. The dialog's choice comes back through colorChanged and is stored
 * through the attribute.
 */
package com.minezo.evaClock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import minezo.binding.Binder;
import minezo.binding.IBindableView;
import minezo.binding.ViewAttribute;
import minezo.binding.listeners.OnClickListenerMulticast;

public class RGBColorPicker extends TextView implements IBindableView<RGBColorPicker>,
	View.OnClickListener, RGBColorPickerDialog.OnColorChangedListener
{
	private ColorAttribute mColorAttr = new ColorAttribute(this);
	
	public RGBColorPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public RGBColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RGBColorPicker(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		// Click handling goes through the binder's multicast listener for this view rather than
		// through setOnClickListener directly.
		Binder.getMulticastListenerForView(this, OnClickListenerMulticast.class).register(this);
	}
	public ViewAttribute<? extends View, ?> createViewAttribute(String attributeId) {
		// Any other attribute id yields null.
		return attributeId.equals("color") ? mColorAttr : null;
	}

	public class ColorAttribute extends ViewAttribute<RGBColorPicker, Integer>{

		public ColorAttribute(RGBColorPicker view) {
			super(Integer.class, view, "color");
		}
		
		private int mValue = 0;

		@Override
		protected void doSetAttributeValue(Object newValue) {
			if (newValue instanceof Integer) {
				getView().setBackgroundColor((Integer)newValue);
				mValue = (Integer)newValue;
			}
			else {
				mValue = 0;
				getView().setBackgroundColor(0);
			}
		}
		@Override
		public Integer get() {
			return mValue;
		}
	}

	public void onClick(View v) {
		new RGBColorPickerDialog(getContext(), this, getText(), mColorAttr.get()).show();
	}

	public void colorChanged(int color) {
		mColorAttr.set(color);
	}
}
