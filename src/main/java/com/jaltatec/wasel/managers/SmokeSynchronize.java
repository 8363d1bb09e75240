/*
 * Callbacks for reporting a user's connect and disconnect events and for showing a message.
 */
package com.jaltatec.wasel.managers;

public interface SmokeSynchronize {

    void on_connected(String user);

    void on_disconnected(String user);

    void show_message(String s);

}
