// Part of the stand-in for the sign-in SDK (com.lenovo.lsf.lenovoid): receives the profile getUkiInfo looks up.
package com.lenovo.lsf.lenovoid;

public interface OnUkiInfoListener {
    void onResult(UkiInfo ukiInfo);
}
