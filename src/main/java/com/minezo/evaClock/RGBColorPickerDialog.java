/*
 * A dialog that edits one ARGB color as four 0–1 float observables bound to the rgb_colorpicker
 * layout, with this dialog as the binding model. The constructor stores the starting color in
 * ColorOrig, and onCreate splits it into the four components. ColorComp recombines the components
 * whenever one of them changes. Select reports that combined color to the listener and closes the
 * dialog, while Cancel only closes it.
 */
package com.minezo.evaClock;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import minezo.binding.Binder;
import minezo.binding.Command;
import minezo.binding.DependentObservable;
import minezo.binding.observables.FloatObservable;
import minezo.binding.observables.IntegerObservable;

public class RGBColorPickerDialog extends Dialog  {
	public final IntegerObservable ColorOrig = new IntegerObservable();
	public final FloatObservable RComp = new FloatObservable();
	public final FloatObservable GComp = new FloatObservable();
	public final FloatObservable BComp = new FloatObservable();
	public final FloatObservable AComp = new FloatObservable();
	
	private CharSequence mTitle;
	private OnColorChangedListener mListener;
	
	public final Command Select = new Command(){
		@Override
		public void Invoke(View view, Object... args) {
			// With no listener the choice is dropped, but the dialog still closes.
			if (mListener!=null)
				mListener.colorChanged(ColorComp.get());
			RGBColorPickerDialog.this.dismiss();
		}
	};
	
	public final Command Cancel = new Command(){
		@Override
		public void Invoke(View view, Object... args) {
			RGBColorPickerDialog.this.dismiss();
		}
	};
	
	public final DependentObservable<Integer> ColorComp
		= new DependentObservable<Integer>(Integer.class, RComp, GComp, BComp, AComp) {
		@Override
		public Integer calculateValue(Object... args) throws Exception {
			// Each component is scaled back to 0–255 and truncated, so 1.0 gives 255 and 0.5 gives
			// 127.
			return Color.argb(
				(int)(255*AComp.get()),
				(int)(255*RComp.get()),
				(int)(255*GComp.get()),
				(int)(255*BComp.get()));
		}
	};	
	
    public RGBColorPickerDialog(Context context, OnColorChangedListener listener,
            CharSequence title, int initialColor) {
        super(context);

        mTitle = title;
        mListener = listener;
        ColorOrig.set(initialColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        
        // The components are set from ColorOrig before the layout is bound below, so the bound
        // controls start at the initial color.
        int initialColor = ColorOrig.get();
        
        RComp.set(Color.red(initialColor)/255.0f);
        GComp.set(Color.green(initialColor)/255.0f);
        BComp.set(Color.blue(initialColor)/255.0f);
        AComp.set(Color.alpha(initialColor)/255.0f);
        WindowManager wm            = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        
        Binder.InflateResult rgbColorPicker = Binder.inflateView(getContext(), R.layout.rgb_colorpicker, null, false);
        // Width is 80% of the display width, for example 576 pixels on a 720-pixel-wide screen,
        // and the height wraps the content.
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams((int) (wm.getDefaultDisplay().getWidth() * 0.8f), ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(Binder.bindView(getContext(), rgbColorPicker, this), param);
        
        setTitle(mTitle);
    }

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }
	
}
