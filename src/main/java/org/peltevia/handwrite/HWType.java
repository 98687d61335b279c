/*
 * Enumerates handwriting modes with int codes. val(int) scans the constants for a matching code
 * and returns null when none matches.
 */
package org.peltevia.handwrite;

/**
 * 手写模式枚举
 */
public enum HWType {
    FOUR_PATCH(0), NINE_PATH(1), FULL_PATCH(2),TRI_LINE(3) ;
    public int val;
    HWType(int val){
        this.val=val;
    }
    public static HWType val(int val){
        HWType[] types = HWType.values();
        for(int i=0;i<types.length;i++){
            if(types[i].val==val){
                return types[i];
            }
        }
        return null;
    }

}
