/*
 * A shared instance that supplies the default theme colors as packed ints: a red highlight, a
 * matching orange base and border, and a dark gray background.
 */
package com.minezo.evaClock;

import android.content.Context;
import android.graphics.Color;

public class ThemeManager {
	private static ThemeManager _instance;
	
	
	public static ThemeManager getInstance(Context context){
		if (_instance==null){
			_instance = new ThemeManager();
		}
		return _instance;
	}
	
	public int getDefaultHighlight(){
		return Color.rgb(255, 0, 0);
	}
	
	public int getDefaultBase(){
		return Color.rgb(251, 155, 17);
	}
	
	public int getDefaultBorder(){
		return Color.rgb(251, 155, 17);
	}

	public int getDefaultBack(){
		return Color.rgb(65, 65, 65);
	}
}
