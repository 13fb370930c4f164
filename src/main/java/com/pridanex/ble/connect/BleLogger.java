/*
 * Sends messages to the Android verbose log under one fixed tag; logWithDetail joins its two
 * strings with no separator between them.
 */
package com.pridanex.ble.connect;

import android.os.Environment;
import android.util.Log;

public class BleLogger
{
    private static String tag = "KestrelBLE";
    private static String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"//KestrelBLE";
    private static String logFileName = "kestrelblelog.txt";

    static void log(String logmessage)
    {
        Log.v(tag, logmessage);
    }

    static void logWithDetail(String shortMessage, String details)
    {
        Log.v(tag, shortMessage + details);
    }


}
