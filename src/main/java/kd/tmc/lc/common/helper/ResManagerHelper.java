/*
 * Formats every locale value of the given LocaleString in place with String.format and the given
 * arguments, then returns the same object; null arguments return it unchanged.
 */
package kd.tmc.lc.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ResManagerHelper {
    public static LocaleString getLocalString(LocaleString localeString, Object... args){
        if(args == null) {
            return localeString;
        }
        for(Map.Entry<String, String> entry : localeString.entrySet()) {
            localeString.setItem(entry.getKey(), String.format(entry.getValue(), args));
        }
        return localeString;
    }
}
