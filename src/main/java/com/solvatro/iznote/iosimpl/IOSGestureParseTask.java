/*
 * Turns a drawn gesture into a Word by passing it to WordParseUtil.parse with fixed ignore-length
 * and margin constants, the stroke colour, width and span image type inherited from
 * AGestureParseTask, and span string type P.
 */
package com.solvatro.iznote.iosimpl;

import org.peltevia.handwrite.MyGesture;
import org.peltevia.handwrite.parser.AGestureParseTask;
import org.peltevia.richword.Word;

public class IOSGestureParseTask extends AGestureParseTask {

    private static final String TAG = IOSGestureParseTask.class.getSimpleName();
	
	private static final float IGNORE_LENGTH = 10 ;
	private static final float DEFAULT_MARGIN = 10 ;
	
	@Override
	protected Word parse(MyGesture myGes, float reqWidth, float reqHeight) {
		
		return WordParseUtil.parse(myGes, 
				0 ,
				reqHeight ,
				IGNORE_LENGTH ,
				stroke_color ,
				DEFAULT_MARGIN ,
				stroke_width ,
				spanImageType ,
				getFmi(),
				SpanStrType.P) ;
	}

}
