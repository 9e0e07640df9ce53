/*
 * Loads the native library AppMng when the class loads, and main calls its native print once.
 */
package com.torvilor.avcontroller.appmng;

public class AppMng {
    private native String print();

    public static void main(String[] args) {
        AppMng mng = new AppMng();
        mng.print();
    }

    static{
        System.loadLibrary("AppMng");
    }

}
