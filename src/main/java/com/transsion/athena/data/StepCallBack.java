/*
 * Callback that receives the step code and message reported for a tid.
 */
package com.transsion.athena.data;

/**
 * Receives each step an event or request goes through, with a code and a message.
 */
public interface StepCallBack {
    void step(long tid, int code, String msg);
}
