// Stand-in for the host platform's multi-language value as loaded from storage.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
}
