package com.solvatro.iznote.iosimpl;

import android.content.Context;

import com.solvatro.iznote.R;

import java.util.HashMap;
import java.util.Map;

public class SysBookHelper {
	/**
	 * Reads the built-in notebook ids and names from app resources. `getSysBooks` pairs them by
	 * index into a map.
	 */
	public static final String getSysBookDefaultId(Context ctx){
		return ctx.getString(R.string.noteBookDefaultID);
	}
	public static final String[] getSysBookIds(Context ctx){
		return ctx.getResources().getStringArray(R.array.noteBookIds);
	}
	public static final String[] getSysBookNames(Context ctx){
		return ctx.getResources().getStringArray(R.array.noteBookNames);
	}
	public static final Map<String,String> getSysBooks(Context ctx){
		String[] keys = getSysBookIds(ctx);
		String[] vals = getSysBookNames(ctx);
		// Extra entries in the longer array are ignored: 3 ids and 2 names give 2 map entries. If
		// an id repeats, the later name wins.
		final int minLen = Math.min(keys.length, vals.length);
		// An anonymous `HashMap` subclass fills itself in its instance initializer, with `minLen`
		// as its initial capacity.
		return new HashMap<String,String>(minLen){
			private static final long serialVersionUID = 1876097262549852654L;

			{
				for(int i = 0; i < minLen; i++){
					this.put(keys[i], vals[i]);
				}
			}
		};
	}
}
