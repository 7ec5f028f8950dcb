package com.github.kayvannj.permission_utils;

/**
 * Stand-in for Func of the permission_utils library (com.github.kayvannj.permission_utils), which
 * no reachable registry serves. Written from the app's calls: the callback of a permission request.
 */
public abstract class Func {
    protected abstract void call();
}
