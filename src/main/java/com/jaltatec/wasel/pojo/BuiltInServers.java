/*
 * Gson target holding the "servers" and "smoke_servers" lists. Each starts as an empty list unless
 * deserialization replaces it.
 */
package com.jaltatec.wasel.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BuiltInServers {

    @SerializedName("servers")
    private List<Server> servers = new ArrayList<>();

    @SerializedName("smoke_servers")
    private List<SmokeServer> smokeServers = new ArrayList<>();

    public List<Server> getServers() {
        return servers;
    }

    public List<SmokeServer> getSmokeServers() {
        return smokeServers;
    }

}
