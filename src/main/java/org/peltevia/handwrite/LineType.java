/*
 * Enumerates guide-line styles with int codes. val(int) returns the constant whose code matches,
 * or null if none does.
 */
package org.peltevia.handwrite;

public enum  LineType {
    BOTTOM(0), CROSS(1) ;
    public int val;
    LineType(int val){
        this.val=val;
    }
    public static LineType val(int val){
        LineType[] types = LineType.values();
        for(int i=0;i<types.length;i++){
            if(types[i].val==val){
                return types[i];
            }
        }
        return null;
    }
}
