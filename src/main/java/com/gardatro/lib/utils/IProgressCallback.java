package com.gardatro.lib.utils;

public interface IProgressCallback {
    void publishProgress1(int progress);
}
