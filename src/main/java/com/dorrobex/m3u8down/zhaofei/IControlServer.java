package com.dorrobex.m3u8down.zhaofei;

/**
 * Answer of the local server's start: "succ", or the reason it failed.
 */
public interface IControlServer {

    void onSucc(String message);
}
